/*
 * Shows the event's sponsors, or its exhibitors, as a grouped list after loading event data from
 * the event web service. onCreate shows a progress dialog and starts the request. A parsed
 * response builds the list in initGui. A failure or an unparsable response falls back to the
 * cached eventinfo.json, and if that also fails, a dialog offers a reload that repeats the same
 * request. A broadcast receiver shows a short-lived banner for incoming private messages or news,
 * and tapping the banner opens the matching screen.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AboutThisApp extends Fragment
{

	ViewGroup leadList, coList;

	private Resources res;

	String title;
	int groupId = -1;

	boolean sponsorsList = true;
	private ProgressDialog progressDialog;
	LayoutInflater inflater;
	TextView text;

	View main;

	private Bitmap placeholder;

	/**
	 * Reads type from the extras: 1 is a private message, 3 is news, and other types are ignored.
	 * Both paths look up the banner views in main, so a broadcast must not arrive before
	 * onCreateView has inflated it.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int type = intent.getExtras().getInt("type");

			if (type == 1) // private message
			{
				String newMessage = intent.getExtras().getString("message");
				// Sender id, name and image timestamp are final so the click listener can pass
				// them on to PrivateConversationActivity.
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);

				// The listener is replaced on each broadcast, so a tap always opens the most
				// recent sender's conversation. It hides the banner before starting the activity.
				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(context, PrivateConversationActivity.class);
						i.putExtra("id", personId);
						i.putExtra("name", personName);
						i.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(i);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				// After the slide-in animation starts, a NotificationHandler bound to the
				// receiving thread's looper hides the banner 5000 ms later. A tap before then
				// hides it sooner.
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				(new NotificationHandler(notificationBtn)).sendMessageDelayed(new Message(), 5000);

			}
			else if (type == 3) // news
			{
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(context, NewsActivity.class);

						notificationBtn.setVisibility(View.GONE);
						startActivity(i);
					}
				});

				// The news banner uses a fixed header string as its title and the message as its
				// body. Tapping it opens NewsActivity with no extras.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				(new NotificationHandler(notificationBtn)).sendMessageDelayed(new Message(), 5000);

			}
		}
	};

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	/**
	 * The flag selects which collection getSponsorsOrExhibitors returns. It is read only when the
	 * list is built after the response, so it must be set before the data arrives. It defaults to
	 * sponsors.
	 */
	public void setSponsorsList()
	{
		this.sponsorsList = true;
	}

	public void setExhibitorsList()
	{
		this.sponsorsList = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root view is kept in main because initGui and the receiver look up their views in
		// it.
		this.main = inflater.inflate(R.layout.event_info_sponsors, container, false);

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// The dialog stays up until a response is handled or onError runs.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getActivity().getString(R.string.getting_data_));

		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);

		// This replaces any title given through setTitle before onCreate.
		title = getString(R.string.sponsors);
		this.loadData();

	}

	private void loadData()
	{
		String url;
		int list_version;
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != -1)
		{
			list_version = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		list_version = 1;
		url = NetworkUtils.EVENT_SERVICE + "?list_version=" + list_version;
		// Marks a request in flight. onError clears the flag, and the reload button checks it
		// before starting another request.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private void initGui()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ListView lv = (ListView) main.findViewById(R.id.schedule_list);
		lv.setDivider(null);
		lv.setDividerHeight(0);

		// This local main is the activity. It shadows the fragment's main view field for the rest
		// of the method.
		MainActivity main = (MainActivity) getActivity();
		// A non-null contentDetails marks the two-pane layout. It is passed to the adapter and
		// also turns on the adapter's xlarge flag.
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(), false, metrics, main.contentDetails != null, false);
		if (main.contentDetails != null)
		{
			adapter.xlarge = true;
		}
		adapter.setMainActivity(((MainActivity) getActivity()));

		lv.setAdapter(adapter);

		// Groups come from App.getEventInfo() through getGroups, so that shared event data must be
		// present when this runs.
		adapter.setItems(getGroups());
		
		inflater = LayoutInflater.from(getActivity());

		// In two-pane mode with data, the first sponsor's details open in the details pane at once
		// and are pushed on the back stack as SponsorDetails. An empty list leaves the pane
		// unchanged.
		if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).contentDetails != null && App.getEventInfo() != null)
		{
			if (adapter.getCount() > 0)
			{
				main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, new EventInfoSponsorDetailsFragment(adapter.getFirst().getId())).addToBackStack("SponsorDetails").commit();
			}
		}
	}

	/**
	 * The groups the list shows; the shopping sections (ShoppingcFragment, ShoppingnFragment) show
	 * theirs the same way.
	 */
	List<List<Sponsor>> getGroups()
	{
		// From each group, only sponsors whose group param is 3 are kept, and groups left empty
		// are dropped. For example, groups [[a(3), b(1)], [c(2)]] give [[a]]. Order within and
		// across groups is kept.
		List<List<Sponsor>> list = new ArrayList<>();

		for (int i = 0; i < App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).size(); i++)
		{
			List<Sponsor> l = new ArrayList<>();

			for (int j = 0; j < App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).size(); j++)
			{
				if (App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getGroupParam() == 3)
				{
					l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
				}
			}

			if (l.size() > 0)
			{
				list.add(l);
			}
		}

		return list;
	}

	private void initSessionGui()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		leadList.removeAllViews();

		for (final List<Sponsor> sponsorList : App.getEventInfo().getSponsorsOrExhibitors(sponsorsList))
		{
			if (sponsorList.size() < 0)
			{
				break;
			}

			View sposnorHeader = inflater.inflate(R.layout.sponsors_header, null);
			TextView sponsorHeaderTv = (TextView) sposnorHeader.findViewById(R.id.sponsors_header_title);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sposnorHeader);

			for (final Sponsor sponsor : sponsorList)
			{
				final View view = inflater.inflate(R.layout.element_sponsors_row, null);
				final ImageView avatar = (ImageView) view.findViewById(R.id.element_sponsors_row_image);

				final ViewTreeObserver vto = avatar.getViewTreeObserver();

				// load the logo once the image view has been measured
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";

						Glide.with(getContext()).load(url).asBitmap().placeholder(new BitmapDrawable(placeholder)).into(avatar);

						if (vto.isAlive())
						{
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				});

				leadList.addView(view);
			}

		}

	}

	/**
	 * Returns true only when the cached file exists, opens and parses. False makes onError show
	 * the reload dialog.
	 */
	private boolean readOfflineState()
	{
		// The cache is read from the content directory under the fixed name eventinfo.json.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/" + "eventinfo.json";

		File file = new File(filename);
		if (file.exists())
		{
			try
			{
				FileInputStream fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try
				{
					// Reads in 1024-byte chunks until the end of the stream. An IOException ends
					// the loop silently, and whatever was read so far is still parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;)
					{
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				}
				catch (IOException ex)
				{
				}
				finally
				{
					// The stream is closed in finally whether or not reading failed, and a failing
					// close is ignored.
					try
					{
						fis.close();
					}
					catch (IOException ex)
					{
					}
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();

				EventInfo eventInfo = parser.getEventInfo(bytes);

				if (eventInfo != null)
				{
					// On success, the offline data builds the list the same way a fresh response
					// does.
					initGui();

				}

				return eventInfo != null;

			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}

		}

		return false;

	}

	boolean loading;

	/**
	 * Keeps the url so the reload button can repeat the same request with a new callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	{

		String url;

		public WebServiceCallback(String url)
		{
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();

			// Parsing happens before the isAdded check, so a response that arrives after the
			// section is left is still parsed.
			EventInfo eventInfo = parser.getEventInfo(response);
			// The section was left while the request ran: nothing is shown.
			if (!isAdded())
			{
				progressDialog.dismiss();
				return;
			}

			// If parsing returns null, the response is handled like a network error.
			if (eventInfo != null)
			{
				initGui();
				progressDialog.dismiss();
			}
			else
			{
				onError(new Exception());
			}

		}

		@Override
		public void onError(Exception exception)
		{
			loading = false;

			// The progress dialog is dismissed before the isAdded check, so it does not stay up
			// after a failed request even when the section is gone.
			progressDialog.dismiss();
			// The section was left while the request ran: nothing is shown.
			if (!isAdded())
			{
				return;
			}

			// The reload dialog appears only when the cached file also fails to give event data.
			if (!readOfflineState())
			{
				if (exception instanceof Exception)
				{
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);

					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));

					dialog.setOkButtonOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Presses while a retried request is pending do nothing, because the
							// flag is cleared again only by onError.
							if (!loading)
							{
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
	}

	/**
	 * Hides the view it was built with on any message and ignores the message content, so delaying
	 * an empty Message works as a timer.
	 */
	public class NotificationHandler extends Handler
	{
		View v;

		public NotificationHandler(View v)
		{
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg)
		{
			v.setVisibility(View.GONE);
		}
	}

}
