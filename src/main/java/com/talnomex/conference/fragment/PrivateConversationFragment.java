/*
 * Shows one private conversation with a recipient and keeps it in step with the server. Messages
 * are held oldest first in messages, and the rows in customMessages follow the same order, below a
 * loading footer at index 0 while an older page is being fetched. The first page loads when the
 * view is built. Older pages of 25 load when the scroll reaches the top, using the oldest held id
 * as cursor, and the latest page is fetched again when a push for this recipient arrives. Sending
 * posts the text and appends a row on success. The loading flag lets one page request run at a
 * time, a handler refreshes relative times every minute while resumed, and a failed load with
 * nothing shown falls back to a cached messages.json.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.BackAppCompatActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Retained across configuration changes through setRetainInstance, so these fields outlive a
 * rebuilt view. The constructor arguments are also written to the saved state bundle, for the case
 * where the fragment is rebuilt through the empty constructor.
 */
public class PrivateConversationFragment extends Fragment implements ScrollViewListener {

	EditText messageText;
	ImageButton send;
	public int recipientId;
	int userId = -1;
	private Resources res;
	private Bitmap placeholder;
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	View main;
	LayoutInflater inflater;
	ViewGroup customMessages;
	ObservableScrollView messageScroll;
	/**
	 * Page size sent as the limit parameter. An older page shorter than this ends paging.
	 */
	final int limit = 25;
	Handler updateHandler;
	int userImageTimestamp;
	int recipientImageTimestamp = 0;
	/**
	 * True while a page request runs. It is set before the request and cleared on every response,
	 * error and early return. A value stuck at true would block both loadData and loadNewerData.
	 */
	private boolean loading;
	/**
	 * Held oldest first: older pages go in front, while new and sent messages go at the end.
	 * updateMessages and the cursor taken from messages.get(0) both rely on this order.
	 */
	List<Message> messages = new ArrayList<Message>();
	/**
	 * Set when rows are added. The layout listener then keeps the view in place above a prepended
	 * page and records the new content height.
	 */
	boolean scrollMessages = false;
	/**
	 * Set after a send, so that the next layout only records the content height without scrolling.
	 */
	boolean setScrollHeight = false;
	String recipientName;
	/**
	 * Id of the oldest message held, used as the older_than cursor. -1 means no page has arrived
	 * yet, which makes loadData show a progress dialog and makes the first response scroll to the
	 * bottom.
	 */
	int lastMessageId = -1;
	int firstMessageId = -1;
	/**
	 * Content height in pixels recorded at an earlier layout pass. It stays 0 until a pass
	 * consumes one of the two flags.
	 */
	int lastScrollHeight = 0;
	boolean fromList = true;
	int fromNotification;
	
	public int offset = 0;
	
	/**
	 * Cleared when an older page comes back short or the cached list is shown, which stops
	 * loadData from requesting more. Each successful response sets it back to true before checking
	 * the page again.
	 */
	boolean isScrollable = true;
	boolean chatEnabledWith;
	
	public PrivateConversationFragment() {
		super();
	}
	/**
	 * Stores the constructor arguments under the keys that onCreate reads back, so the two sets of
	 * keys must match.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("recipient_name", recipientName);
		outState.putInt("recipient_id", recipientId);
		outState.putBoolean("from_list", fromList);
		outState.putInt("recipient_image_timestamp", recipientImageTimestamp);
		outState.putInt("from_notification", fromNotification);
		outState.putBoolean("chat_enabled_with", chatEnabledWith);
	}
	/**
	 * fromL chooses whether initGui hides the keyboard or forces it open. fromNot set to 1 makes
	 * leaving the screen return to MainActivity. chatEnabledWith set to false hides the input row.
	 */
	public PrivateConversationFragment(String name, int id, boolean fromL, int timestamp,int fromNot, boolean chatEnabledWith) {
		recipientName = name;
		recipientId = id;
		fromList = fromL;
		recipientImageTimestamp = timestamp;
		fromNotification = fromNot;
		System.err.println("chatenabledwith: " + chatEnabledWith);
		this.chatEnabledWith = chatEnabledWith;
	}
	
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Inserts a new footer at index 0, above every message row. removeLoadingFooter drops whatever
	 * sits at index 0, so each add must be matched by one remove before any rows are inserted from
	 * index 0.
	 */
	private void addLoadingFooter() {
		 View view = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
		 System.err.println("addloadingfooter");
         view.setVisibility(View.VISIBLE);
         customMessages.addView(view, 0);
    }

	/**
	 * Removes child 0 without checking that it is the footer. It is called only for loads with
	 * isNew false, which are the loads that add a footer.
	 */
	private void removeLoadingFooter() {
		if (customMessages.getChildCount() > 0) {
			customMessages.removeViewAt(0);
		}
	}
	
	/**
	 * Requests one page of older messages, or the first page when no cursor is set, and does
	 * nothing while another request runs. Example: recipient 7 with cursor 120 gives
	 * MESSAGES_SERVICE followed by "7/?limit=25&older_than=120".
	 */
	public void loadData() {
		if (!loading) {
			loading = true;
			if (isScrollable) {
				addLoadingFooter();
				String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + limit;
				if (lastMessageId >= 0) {
					url += "&" + "older_than=" + lastMessageId;
				} else {
					// Only the first load gets a blocking progress dialog; later pages show only
					// the footer. Both response handlers dismiss this same dialog object.
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.show();
					progressDialog.setMessage(getActivity().getString(R.string.getting_messages_));
				}
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			} else {
				loading = false;
			}
		}
	}
	
	/**
	 * Fetches the latest page with no cursor, and the response keeps only the messages after the
	 * last one held. It runs even when paging is disabled and adds neither a footer nor a dialog.
	 */
	public void loadNewerData() {
		if (!loading) {
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}
	
	/**
	 * Posts the typed text as the message parameter. The success handler reads the field again to
	 * build the row and clears it only afterward. On failure the field keeps its text, so the
	 * retry resends it.
	 */
	public void sendData() {
		if (messageText.getText().toString().length() > 0) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getActivity().getString(R.string.sending_message_));
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());
			WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
		} else {
			Toast.makeText(getActivity(), "Type in message", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Resets the MSG_EXCLAMATION preference and refreshes relative times at once, then once a
	 * minute through run. onPause removes the callback, so the refresh runs only while the
	 * fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		updateMessages();
		updateHandler = new Handler();
		updateHandler.postDelayed(run, 60000);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.private_messages_fragment, container,
				false);
		// initNoData must come before initGui, because initGui ends in loadData, whose response
		// calls showNoData and hideNoData on these views.
		initNoData(main);
		initGui();
		// The push receiver below, registered as MainActivity registers its own.
		BackAppCompatActivity.registerDisplayMessageReceiver(getActivity(), mHandleMessageReceiver,
				new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		return main;
	}

	/**
	 * Unregisters the receiver registered in onCreateView, so each view lifetime holds exactly one
	 * registration.
	 */
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mHandleMessageReceiver);
		super.onDestroyView();
	}
	
	/**
	 * Called from onResume and from run every 60 seconds. It touches only labels and makes no
	 * network call.
	 */
	public void updateMessages() {
		Calendar now = Calendar.getInstance();
		// The i-th child of customMessages after the loading footer, when present, is the row for
		// messages[i]. The elapsed time is milliseconds divided down to seconds, so 90,000 ms shows
		// as 90 seconds.
		for (int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			TextView date = (TextView) customMessages.getChildAt(customMessages.getChildCount() - messages.size() + i).findViewById(R.id.element_private_message_time);
			date.setText(Calculation.changeSecondsToDate(
					(int) ((now.getTime().getTime() - (msg.getWhen().getTime())) / 1000),
					getActivity()));
		}
	}
	
	/**
	 * Refreshes the times and reposts itself 60,000 ms later, so it repeats each minute until
	 * onPause removes it.
	 */
	Runnable run = new Runnable() {
		
		@Override
		public void run() {
			updateMessages();
			updateHandler.postDelayed(run, 60000);
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			recipientName = savedInstanceState.getString("recipient_name");
			recipientId = savedInstanceState.getInt("recipient_id");
			fromList = savedInstanceState.getBoolean("from_list");
			recipientImageTimestamp = savedInstanceState.getInt("recipient_image_timestamp");
			fromNotification = savedInstanceState.getInt("from_notification");
			chatEnabledWith = savedInstanceState.getBoolean("chat_enabled_with");
		}
		// Because the instance is retained, messages, the cursor and the flags survive while
		// onCreateView builds a new view and registers the receiver again.
		setRetainInstance(true);
		ActionBarUtil.setTheme();
		// Cache signature for the own avatar in Glide. A new timestamp makes Glide load the
		// picture again instead of reusing its cached copy.
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
				R.drawable.user_picture_placeholder));
		userId = PreferencesUtil.getInt("USER_ID");
	}

	/**
	 * Binds the views and sets up the scroll listener, the layout listener and the send button,
	 * then starts the first load. customMessages must be bound before loadData, because the footer
	 * is added to it.
	 */
	private void initGui() {
		messageText = (EditText) main.findViewById(R.id.private_conversation_edit_text);
		ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), messageText);
		send = (ImageButton) main.findViewById(R.id.private_conversation_send_btn);
		customMessages = (ViewGroup) main.findViewById(R.id.private_conversation_message_list);
		messageScroll = (ObservableScrollView) main.findViewById(R.id.private_conversation_scroll);
		messageScroll.setScrollViewListener(this);
		RelativeLayout msgLayout = (RelativeLayout) main.findViewById(R.id.private_conversation_text);
		// When chatEnabledWith is false, the input row is hidden and only the history is shown.
		if (!chatEnabledWith)
			msgLayout.setVisibility(View.GONE);

		ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();

		// Runs after each layout of the scroll content. When rows were added and a height was
		// recorded earlier, it scrolls down by the growth in height minus 48 dp, so the previous
		// top row sits 48 dp below the top. Example: 2000 px before and 3000 px after at density 2
		// make 48 dp equal 96 px, so the view scrolls to 904.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = messageScroll.getChildAt(0).getMeasuredHeight();
				if (scrollMessages) {
					if (lastScrollHeight > 0) {
						int px = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
								48, getResources().getDisplayMetrics());
						messageScroll.scrollTo(0, (height - lastScrollHeight) - px);
					}
					lastScrollHeight = height;
					scrollMessages = false;
				}
				if (setScrollHeight) {
					lastScrollHeight = height;
					setScrollHeight = false;
				}
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendData();
			}
		});

		inflater = LayoutInflater.from(getActivity());
		// When the screen is opened from the list, the keyboard stays hidden. Otherwise the field
		// takes focus and the keyboard is forced open.
		if (fromList) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			messageText.requestFocus();
	        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}
		
		loadData();
	}
	
	/**
	 * Stops the minute refresh that onResume started.
	 */
	@Override
	public void onPause() {
		updateHandler.removeCallbacks(run);
		super.onPause();
	}

	/**
	 * Handles a page response, where isNew true means a latest-page fetch and false an older or
	 * first page. The url is kept so that the error dialog can retry the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		boolean isNew = false;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		public WebServiceCallback(String url, boolean isNew) {
			this.url = url;
			this.isNew = isNew;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Reset on every response; the short-page check below may clear it again.
			isScrollable = true;
			progressDialog.dismiss();
			// The conversation was left while the request ran: nothing is shown.
			if (!isAdded()) {
				loading = false;
				return;
			}
			// A null list from the parser counts as a failed parse: the footer is removed and no
			// rows change.
			JSonParser parser = new JSonParser();
			List<Message> respMessages = parser.getMessages(response);
			if (respMessages != null) {
				List<Message> newMessages = new ArrayList<Message>();
				
				if (isNew) {
					List<Message> onlyNewMsg = new ArrayList<Message>();
					if (!messages.isEmpty())
						System.err.println("last message: " + messages.get(messages.size() - 1).getMessage());
					// Walks the page from its last element backward, taking each message until it
					// meets the id of the last one held. Inserting at 0 keeps the taken messages
					// oldest first. Example: held last id 40 and page ids 31 to 45 yield 41 to 45.
					// If id 40 is not on the page, or nothing is held, the whole page is taken.
					for (int i = respMessages.size() - 1; i >= 0; i--) {
						Message msg = respMessages.get(i);
						System.err.println(msg.getMessage());
						if (messages.isEmpty() || msg.getId() != messages.get(messages.size() - 1).getId()) {
							onlyNewMsg.add(0, msg);
						} else break;
					}
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					respMessages = onlyNewMsg;
					System.err.println("respmessages: " + respMessages.size());
				} else {
					// An older page goes in front of what is already held.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}

				// From here on, respMessages holds only the rows still to be added.
				messages = newMessages;
				
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_messages), false);
				}

				int iterator = 0;
				// newer data is loaded without a loading footer
				if (!isNew) removeLoadingFooter();
				Calendar now = Calendar.getInstance();
				for (Message message : respMessages) {
					// Rows are skipped while the fragment has no activity.
					if (getActivity() == null) continue;
					View convertView = new View(getActivity());
					// Messages addressed to this user use the left row with the recipient's
					// avatar. Own messages use the right row, tinted with the action bar colour,
					// with a theme-dependent text colour and the own avatar.
					if (message.isToMe()) {
						convertView = inflater.inflate(R.layout.element_private_message_left_row, null);
					} else {
						convertView = inflater.inflate(R.layout.element_private_message_right_row, null);
						View msgBgColor = convertView.findViewById(R.id.msg_bg_color);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}
					ImageView img = (ImageView) convertView.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) convertView.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) convertView
							.findViewById(R.id.element_private_message_text);
					// The avatar size is 50 dp in pixels and goes into the image path. For
					// example, density 3 gives 150, and the path ends in "/150x150.jpg" after
					// STATIC_USER and the user id.
					int px = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
									.getDisplayMetrics());
					if (message.isToMe()) {
						String url = Customization.STATIC_USER + recipientId + "/"
								+ px + "x" + px + ".jpg";
						// The image timestamp is the cache signature, so a changed timestamp loads
						// the picture again.
						Glide.with(getContext()).load(url)
								.placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
								.signature(new StringSignature("" + recipientImageTimestamp))
								.bitmapTransform(new CropCircleTransformation(getContext()))
								.crossFade(600).into(img);
					} else {
						if (Customization.getThemeType() == 0) {
							text.setTextColor(App.getContext().getResources().getColor(R.color.chat_dark));
						} else {
							text.setTextColor(App.getContext().getResources().getColor(R.color.chat_light));
						}
						String url = Customization.STATIC_USER + userId + "/" + px
								+ "x" + px + ".jpg";
						Glide.with(getContext()).load(url)
							.placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
							.signature(new StringSignature("" + userImageTimestamp))
							.bitmapTransform(new CropCircleTransformation(getContext()))
							.crossFade(600).into(img);
					}
					date.setText(Calculation.changeSecondsToDate(
							(int) ((now.getTime().getTime() - (message.getWhen().getTime())) / 1000),
							getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));

					// Tells the layout listener to adjust the scroll once these rows are laid out.
					scrollMessages = true;
					// New messages go at the end, and the view then scrolls to the bottom. An
					// older page is inserted at indices 0, 1, 2 and so on, so it keeps its order
					// above the rows already shown; the footer was removed before this loop.
					if (isNew) {
						customMessages.addView(convertView);
						messageScroll.post(new Runnable() {
							public void run() {
								messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					} else customMessages.addView(convertView, iterator);
					iterator++;
				}
				
				// A full page of 25 may have more behind it. A shorter older page, for example 12
				// messages, means the start of the conversation was reached, so paging stops.
				if (!isNew && respMessages.size() < limit) {
					isScrollable = false;
				}
				
				// Before the cursor is set this is the first page, so the view opens at the bottom
				// on the newest message.
				if (lastMessageId < 0) {
					messageScroll.post(new Runnable() {
						public void run() {
							messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
				// The oldest message held becomes the older_than cursor for the next page request.
				if (messages.size() > 0) {
					lastMessageId = messages.get(0).getId();
				} 
				loading = false;
			} else {
				if (!isNew) removeLoadingFooter();
				loading = false;
			}
		}

		/**
		 * Ends the load and removes the footer before checking isAdded, so both happen even after
		 * the fragment has been removed.
		 */
		@Override
		public void onError(Exception exception) {
			loading = false;
			if (!isNew) removeLoadingFooter();
			progressDialog.dismiss();
			// The conversation was left while the request ran: nothing is shown.
			if (!isAdded())
				return;
			
			// On a failed load with no message shown, the cached messages.json is shown instead.
			// The reload dialog appears when no cache was shown, and it retries the same load.
			boolean offlineSaved = readOfflineState();
			if (!offlineSaved) {
				// Messages still shown stay, without the no-data text over them.
				if (messages.isEmpty())
					showNoData(getString(R.string.no_messages),	false);
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading) {
								loading = true;
								if (!isNew) addLoadingFooter();
								progressDialog.show();
								// Retries with the same url and the same isNew, so an older page
								// uses the same cursor as the failed request. The new callback
								// removes the footer and dismisses the dialog shown for the retry.
								WebServiceClient.doGet(url, new WebServiceCallback(url, isNew));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Handles the reply to a send. The url is kept for the retry.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallbackSend(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// The conversation was left while the message was sent: nothing more is shown.
			if (!isAdded())
				return;
			// An invalid reply adds nothing; the dialog is already gone and the typed text stays
			// in the field.
			if (parser.isValid(response)) {
				int id = parser.getSentMessageId(response);
				View convertView = new View(getActivity());
				convertView = inflater.inflate(R.layout.element_private_message_right_row, null);
				View msgBgColor = convertView.findViewById(R.id.msg_bg_color);
				msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
				ImageView img = (ImageView) convertView.findViewById(R.id.element_private_message_avatar);
				TextView date = (TextView) convertView.findViewById(R.id.element_private_message_time);
				TextView text = (TextView) convertView
						.findViewById(R.id.element_private_message_text);
				if (Customization.getThemeType() == 0) {
					text.setTextColor(App.getContext().getResources().getColor(R.color.chat_dark));
				} else {
					text.setTextColor(App.getContext().getResources().getColor(R.color.chat_light));
				}
				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
								.getDisplayMetrics());
					String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
					Glide.with(getContext()).load(url)
						.placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
						.signature(new StringSignature("" + userImageTimestamp))
						.bitmapTransform(new CropCircleTransformation(getContext()))
						.crossFade(600).into(img);

				// A newly sent message is shown as 0 seconds old.
				date.setText(Calculation.changeSecondsToDate(0, getActivity()));
				text.setText(Html.fromHtml(messageText.getText().toString()));
				// The sent message joins the end of messages with the id from the reply, the field
				// text and the current time. It is then counted by updateMessages like any loaded
				// message.
				Message message = new Message();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setToMe(false);
				message.setWhen(Calendar.getInstance().getTime());
				messages.add(message);
				
				if (messages.size () > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_messages),	false);
				}
				
				
				customMessages.addView(convertView);
				// The next layout only records the new height, so a later older page is scrolled
				// relative to the current content.
				setScrollHeight = true;
				// Cleared only after the row and the model have read the text.
				messageText.setText("");
				
				messageScroll.post(new Runnable() {
					public void run() {
						messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				
				// The host activity must be a MainActivity, or this cast throws
				// ClassCastException. refreshMessages is called after each successful send.
				MainActivity main = (MainActivity) getActivity();
				main.refreshMessages();
			}
			
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				// The conversation was left while the message was sent: nothing more is shown.
				if (!isAdded())
					return;
				final WarningDialog dialog = new WarningDialog(
						getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resends whatever the field holds at tap time, which is the unsent text
						// unless it was edited.
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", messageText.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Hides its view when any message arrives. The receiver sends one after 5000 ms, so each
	 * banner closes by itself.
	 */
	public class NotificationHandler extends Handler {
		View v;
		
		public NotificationHandler(View v ) {
			this.v = v;
		}
		
		@Override public void handleMessage(android.os.Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When opened from a notification (fromNotification 1), leaving brings MainActivity to the
	 * front, reusing an existing instance through CLEAR_TOP and SINGLE_TOP, before this activity
	 * finishes. Otherwise the activity only finishes.
	 */
	private void runHomeOrFinish() {
		if (fromNotification == 1) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} 
		getActivity().finish();
	}
	
	/**
	 * Finishes through runHomeOrFinish, then lets the activity run its own back handling.
	 */
	public void onBackPressed() {
		runHomeOrFinish();
		super.getActivity().onBackPressed();
	}
	
	/**
	 * Returns false for every item, even after handling home.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			runHomeOrFinish();
			break;
		}
		return false;
	}
	
    /**
     * Type 1 carries a message from a person. From anyone but the recipient, it shows a banner for
     * 5 seconds that opens that person's conversation; from the recipient, it fetches the latest
     * page. Type 3 shows a banner that opens NewsActivity. Any other type is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(final Context context, Intent intent) {
        	System.err.println("mhandlemessagereceiver");
        	int type = intent.getExtras().getInt("type");
        	
	        if (type == 1) {
	        	String newMessage = intent.getExtras().getString("message");
	        	final int personId = intent.getExtras().getInt("id");
	        	final String personName = intent.getExtras().getString("name");
	        	final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
	        	if (personId != recipientId) {
	        		String msgBody = intent.getExtras().getString("body");
	            	final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
	            	TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
	            	TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
	            	notificationBtn.setOnClickListener(new View.OnClickListener() {
	            		
	            		@Override
	            		public void onClick(View arg0) {
	            			Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
	            			notificationIntent.putExtra("id", personId);
	            			notificationIntent.putExtra("name", personName);
	            			notificationIntent.putExtra("image_timestamp", imageTimestamp);
	            			notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
	            		}
	            	});
	            	notifTitle.setText(newMessage);
	            	notifBody.setText(msgBody);
	            	notificationBtn.setVisibility(View.VISIBLE);
	            	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	            	NotificationHandler handler = new NotificationHandler(notificationBtn);
	            	handler.sendMessageDelayed(new android.os.Message(), 5000);
	        	} else {
	        		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		        	// Skipped while another load runs, because loadNewerData checks loading.
		        	loadNewerData();
	        	}
	        } else if (type == 3) {
	        	String newMessage = intent.getExtras().getString("message");
	        	final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
	        	TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
	        	TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
	        	notificationBtn.setOnClickListener(new View.OnClickListener() {
	        		
	        		@Override
	        		public void onClick(View arg0) {
	        			Intent notificationIntent = new Intent(context, NewsActivity.class);
	        			notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
	        		}
	        	});
	        	notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
	        	notifBody.setText(newMessage);
	        	notificationBtn.setVisibility(View.VISIBLE);
	        	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	        	NotificationHandler handler = new NotificationHandler(notificationBtn);
	        	handler.sendMessageDelayed(new android.os.Message(), 5000);
	        }
        }
    };

    /**
     * Loads older messages when the scroll crosses into the top 10 px. Scrolling from oldy 40 to y
     * 5 loads, while 5 to 2 does not, so one upward scroll asks only once.
     */
    @Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
    	
    	if (y < 10 && oldy >= 10) {
    		if (!loading) loadData();
    	}
	}

    /**
     * While no message is shown, replaces messages with the cached list and disables paging.
     * Returns false when messages are shown, or the file does not exist, cannot be opened or does
     * not parse. An IOException mid-read stops reading, and whatever bytes were read so far are
     * parsed.
     */
    private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json";
		File file = new File(filename);
		// Used only when nothing is shown, so cached rows never mix with loaded rows.
		if (file.exists() && messages.size() == 0) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				} finally {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<Message> cached = parser.getMessages(bytes);
				if (cached == null)
					return false;
				this.messages = cached;
				// Paging stays off while the cache is shown. The cursor does not move, and the
				// next successful response sets isScrollable again.
				isScrollable = false;
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getActivity().getString(R.string.no_messages), false);
				}

				// Rows go in from index 0 in list order; onError removed the footer before calling
				// this method.
				int iterator = 0;
				
				Calendar now = Calendar.getInstance();
				for (Message message : messages) {
					View convertView = new View(getActivity());
					if (message.isToMe()) {
						convertView = inflater.inflate(R.layout.element_private_message_left_row, null);
					} else {
						convertView = inflater.inflate(R.layout.element_private_message_right_row, null);
						View msgBgColor = convertView.findViewById(R.id.msg_bg_color);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}
					ImageView img = (ImageView) convertView.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) convertView.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) convertView
							.findViewById(R.id.element_private_message_text);
					int px = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
									.getDisplayMetrics());
					if (message.isToMe()) {
						String url = Customization.STATIC_USER + recipientId + "/"
								+ px + "x" + px + ".jpg";
						Glide.with(getContext()).load(url)
								.placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
								.signature(new StringSignature("" + recipientImageTimestamp))
								.bitmapTransform(new CropCircleTransformation(getContext()))
								.crossFade(600).into(img);
					} else {
						if (Customization.getThemeType() == 0) {
							text.setTextColor(App.getContext().getResources().getColor(R.color.chat_dark));
						} else {
							text.setTextColor(App.getContext().getResources().getColor(R.color.chat_light));
						}
						String url = Customization.STATIC_USER + userId + "/" + px
								+ "x" + px + ".jpg";
						Glide.with(getContext()).load(url)
							.placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
							.signature(new StringSignature("" + userImageTimestamp))
							.bitmapTransform(new CropCircleTransformation(getContext()))
							.crossFade(600).into(img);
					}
					date.setText(Calculation.changeSecondsToDate(
							(int) ((now.getTime().getTime() - (message.getWhen().getTime())) / 1000),
							getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));

					scrollMessages = true;
					customMessages.addView(convertView, iterator);
					iterator++;
				}
				// True makes onError skip both the no-data text and the reload dialog.
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
    
}
