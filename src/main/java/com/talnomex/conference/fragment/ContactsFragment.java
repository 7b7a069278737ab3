/*
 * Shows the event's contacts as a list of rows, each with avatar, name, optional description and
 * email and phone buttons. onCreate opens a progress dialog, and onCreateView inflates the layout
 * and starts a GET request. On a parsable response the callback builds rows from
 * App.getEventInfo() and closes the dialog. On failure it tries a cached eventinfo.json, and only
 * if that file is missing does it show a reload dialog. The loading flag, shared by loadData,
 * onError and the reload button, keeps a second request from starting while one is pending. A
 * broadcast receiver can also show a banner for a private message (type 1) or news (type 3) that
 * disappears after five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ContactsFragment extends Fragment {
	View main;
	TextView text;
	ViewGroup placeList;
	private Resources res;
	LayoutInflater inflater;
	private ProgressDialog progressDialog;
	private Bitmap placeholder;

	/**
	 * Reads the "type" extra, so every broadcast must carry extras, and the banner views are
	 * looked up in main, so the view must already be inflated; any type other than 1 or 3 is
	 * ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt(
					"type");
			switch (type) {
			case 1:
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int image_timestamp = intent.getExtras().getInt("image_timestamp");
				final String msg_body = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(
						R.id.button_notification_ll);
				final TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				// The click listener is replaced on every broadcast, so the banner opens the
				// conversation of the latest sender, passing id, name and image_timestamp on.
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent notification_intent = new Intent(context, PrivateConversationActivity.class);
						notification_intent.putExtra("id", personId);
						notification_intent.putExtra("name", personName);
						notification_intent.putExtra("image_timestamp", image_timestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notification_intent);
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msg_body);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				// Earlier handlers are not cancelled, so each one still hides the banner 5000 ms
				// after its own broadcast, even if a newer message is showing.
				NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
				break;
			// News banner: the title comes from a string resource and the body from the "message"
			// extra; tapping it opens the news screen.
			case 3:
				final String newMessage2 = intent.getExtras().getString("message");
				final LinearLayout notificationBtn2 = (LinearLayout) main.findViewById(
						R.id.button_notification_ll);
				final TextView notifTitle2 = (TextView) main.findViewById(R.id.button_notification_title);
				final TextView notifBody2 = (TextView) main.findViewById(R.id.button_notification_body);
				notificationBtn2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent notification_intent = new Intent(context, NewsActivity.class);
						notificationBtn2.setVisibility(View.GONE);
						startActivity(notification_intent);
					}
				});
				notifTitle2.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody2.setText(newMessage2);
				notificationBtn2.setVisibility(View.VISIBLE);
				notificationBtn2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler notificationHandler2 = new NotificationHandler(notificationBtn2);
				notificationHandler2.sendMessageDelayed(new Message(), 5000);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Switches the action bar to a plain title with no custom view each time the fragment comes
	 * back to the front.
	 */
	@Override
	public void onResume() {
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		super.onResume();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// main is assigned before loadData because initGui, run from the request callback, finds
		// its views inside it.
		main = inflater.inflate(R.layout.event_info_contacts, container, false);
		loadData();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// The dialog opens before any view exists and is closed by the callback on success, on
		// failure, or when the fragment has been detached.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
	}

	/**
	 * Runs only after event info has been obtained, either from the network callback or from the
	 * offline file.
	 */
	private void initGui() {
		text = (TextView)main.findViewById(R.id.event_info_contacts_text);
		placeList = (ViewGroup)main.findViewById(R.id.event_info_contacts_list);
		inflater = LayoutInflater.from(getActivity());
		initSessionGui();
	}

	private void initSessionGui() {
		// Clearing first lets initGui run again after a reload without duplicating rows.
		placeList.removeAllViews();
		for (final Contact contact:App.getEventInfo().getContacts()){
			final View view = inflater.inflate(R.layout.element_contacts_row, null);
			Button email = (Button) view.findViewById(R.id.element_contacts_row_email);
			Button phone = (Button) view.findViewById(R.id.element_contacts_row_phone);
			TextView txt = (TextView) view.findViewById(R.id.element_contacts_row_title);
			FrameLayout layout =
					(FrameLayout)view.findViewById(R.id.element_contacts_row_avatar_layout);
			ImageView avatar =
					(ImageView)view.findViewById(R.id.element_contacts_row_avatar);
			TextView desc = (TextView)view.findViewById(R.id.element_contacts_row_position);
			// The avatar size in pixels follows screen density: 50 dp at density 2.0 gives 100, so
			// contact 7 loads STATIC_CONTACT + "7/100x100.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					getResources().getDisplayMetrics());
			final String url = Customization.STATIC_CONTACT + contact.getId() + "/" + px + "x" + px + ".jpg";
			// The contact timestamp is part of Glide's cache key, so a changed timestamp forces a
			// fresh download of the same URL while an unchanged one can come from cache.
			Glide.with(getContext()).load(url)
			.placeholder(new BitmapDrawable(placeholder))
			.signature(new StringSignature(contact.getTimestamp() + ""))
			.bitmapTransform(new CropCircleTransformation(getContext()))
			.crossFade(600).into(avatar);

			txt.setText(contact.getName());
			if (TextUtils.isEmpty(contact.getDescription())){
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(contact.getDescription());
			}
			boolean isEmail = false;
			boolean isPhone = false;
			// getEmail and getPhone are called with length(), so both must be non-null; an empty
			// string hides that button.
			if (contact.getEmail().length()>0)
				isEmail = true;
			if (contact.getPhone().length()>0)
				isPhone = true;
			// A button that is the only one in its row gets the single-cell background; when both
			// show, they keep the backgrounds from the row layout.
			if (isEmail && !isPhone)
				email.setBackgroundResource(R.drawable.selector_btn_cell_single);
			if (!isEmail && isPhone)
				phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
			if (isEmail){
				email.setVisibility(View.VISIBLE);
				email.setText(contact.getEmail());		
			} else {
				email.setVisibility(View.GONE);
			}
			if (isPhone){
				phone.setText(contact.getPhone());
				phone.setVisibility(View.VISIBLE);
			} else 
				phone.setVisibility(View.GONE);

			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// ACTION_SEND with the address in EXTRA_EMAIL opens a mail composer; if no
						// app can take it, the exception is logged and the tap does nothing.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error",e);
					}
				}
			});
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					try {
						// Digits and a leading plus are kept, so "+48 (12) 345" dials "+4812345".
						String number = "";
						for(int i=0;i<contact.getPhone().length();i++){
							if(Character.isDigit(contact.getPhone().charAt(i)) || (contact.getPhone().charAt(i) == '+' && number.length() == 0))
								number = number + contact.getPhone().charAt(i);
						}
						System.err.println(number);
						// ACTION_DIAL only fills the dialer with the number; the user still has to
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error",e);
					}

				}
			});
			// Horizontal padding of 10 dp is set after the background change above, because
			// setting a new background drawable can replace a view's padding.
			email.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
			phone.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
			placeList.addView(view);
		}
	}

	private void loadData() {
		int listVer = -1;
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") !=-1){
			listVer = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		listVer = 1;
		// loading is set before the request so a reload tap cannot start a second one; the URL
		// takes the form EVENT_SERVICE + "?list_version=1".
		loading = true;
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + listVer;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Reads eventinfo.json from the content directory into memory in 1024-byte chunks and parses
	 * it. Returns true whenever the file exists and opens, even if parsing yields null (then no
	 * rows are built). Returns false if the file is missing or cannot be opened. A read error ends
	 * the loop and the bytes read so far are parsed.
	 */
	private boolean readOfflineState(){
		boolean loaded = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo.json";
		File file = new File(filename);
		if (file.exists()) {
			FileInputStream fileInputStream;
			try {
				fileInputStream = new FileInputStream ( file );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					while(true){
						final int readNum = fileInputStream.read(buf);
						if (readNum==-1)
							break;
						baos.write(buf, 0, readNum);
						System.out.println("read "+readNum+" bytes,");
					}
				}catch (IOException e){ }
				byte[] content =  baos.toByteArray();

				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(content);
				if (eventInfo!=null){
					initGui();
				}
				loaded = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return loaded;
	}
	/**
	 * Keeps the request URL so the reload button repeats exactly the same request with a fresh
	 * callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url = "";
		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte response[]) {
			JSonParser parser = new JSonParser();
			EventInfo eventInfo = parser.getEventInfo(response);
			// The contacts were left while the request ran: nothing is shown.
			if (!isAdded()) {
				progressDialog.dismiss();
				return;
			}
			// A null parse is handled like a network error.
			if (eventInfo!=null){
				initGui();
				progressDialog.dismiss();
			} else onError(new IOException("Unparsable event info"));
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			// The contacts were left while the request ran: nothing is shown.
			if (!isAdded())
				return;
			// A cached file suppresses the error dialog, even when its contents could not be
			// parsed.
			boolean loaded = readOfflineState();
			if (!loaded&&exception instanceof Exception){
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The loading check ignores repeated taps while a reload is pending; the
						// warning dialog stays open until a reload is actually started.
						if (!loading) {
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url, new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	/**
	 * Shared between the fragment and its callbacks: true from the moment a request is sent, and
	 * cleared in onError.
	 */
	boolean loading = false;

	/**
	 * Hides the given view on any message; it runs on the looper of the thread that created it,
	 * here the thread running onReceive.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		public void handleMessage(Message msg) {

			v.setVisibility(View.GONE);
		}
	}
}
