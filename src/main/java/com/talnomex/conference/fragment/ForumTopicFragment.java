/*
 * Shows one forum topic as a scrolling list of posts. It pages older posts in from the web service
 * ten at a time when the list is scrolled to its top, and it posts replies or the first post of a
 * new topic. loadData and loadNewerData send GET requests whose WebServiceCallback parses the
 * reply with JSonParser, merges it into messages and inflates one row per post into
 * customMessages; sendData posts with WebServiceCallbackSend, which appends the sent post locally.
 * The callbacks share messages, the lastMessageId cursor, the loading flag that lets one fetch run
 * at a time, and isScrollable, which ends paging. onCreate runs before onCreateView, so the
 * placeholder, userId and me that rows need exist before initGui starts the first fetch; a failed
 * fetch can fall back to a cached forummessages.json.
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
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.model.Person;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Implements ScrollViewListener so that onScrollChanged can start paging. The argument constructor
 * fills the topic fields, and onCreate restores the same fields from the saved bundle when the
 * no-argument constructor is used.
 */
public class ForumTopicFragment extends Fragment implements ScrollViewListener{

	LayoutInflater inflater;
	EditText messageText, newTopicEditText;
	ImageButton send;
	TextView newTopicText;
	/**
	 * A value of 0 stands for a topic still to be created: initGui shows the title field instead
	 * of loading, and sendData then requires a title. The send path on a non-MainActivity host may
	 * replace it with the newest topic's id.
	 */
	public int topicId;
	String topicName;
	ViewGroup customMessages;
	/**
	 * Matches the limit=10 in the request urls. An older page shorter than this means no older
	 * posts remain, so isScrollable is switched off.
	 */
	final int limit = 10;
	/**
	 * Stays -1 until onCreate reads USER_ID. Rows compare each author id with it to decide whose
	 * name to show.
	 */
	int userId = -1, userImageTimestamp = 0;
	private Resources res;
	int topicImageTimestamp = 0;
	private Bitmap placeholder;
	Person me;
	List<ForumMessage> messages = new ArrayList<ForumMessage>();
	ObservableScrollView messageScroll;
	/**
	 * When scrollMessages is true, the next global layout restores the reading position after rows
	 * were added. When setScrollHeight is true, the next layout only records the content height.
	 */
	boolean scrollMessages = false, setScrollHeight = false;
	/**
	 * lastMessageId is the id of the oldest post held and is sent as older_than. At -1 nothing is
	 * loaded yet, so loadData asks for the newest page with no cursor and shows a progress dialog.
	 * lastScrollHeight is the content height seen at the previous restoring layout.
	 */
	int lastMessageId = -1, firstMessageId = -1, lastScrollHeight = 0;
	View main;
	public int offset;
	/**
	 * fromList true hides the soft keyboard on start; false focuses the message field and forces
	 * the keyboard open. isScrollable false makes loadData return without a request.
	 */
	boolean fromList = true, isScrollable = true;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Set by loadData and loadNewerData, and cleared on every success and error path of
	 * WebServiceCallback, so overlapping scrolls or refreshes send only one request.
	 */
	private boolean loading;

	/**
	 * When false, initGui hides the whole message input layout, so no post can be typed.
	 */
	boolean chatEnabledWith;
	

	/**
	 * Created for the first page and for each send, and dismissed by both callback types.
	 */
	private ProgressDialog progressDialog;
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the same MSG_EXCLAMATION flag that the receiver clears when a message for this
		// topic arrives.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// initNoData and initGui both look views up in main, so it must be assigned first.
		main = inflater.inflate(R.layout.private_messages_fragment, container, false);
		initNoData(main);
		initGui();
		
		
		return main;
	}
	int fromNotification;
	/**
	 * Used when the framework recreates the fragment; the topic fields then come from
	 * savedInstanceState in onCreate.
	 */
	public ForumTopicFragment() {
		super();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves each value the argument constructor sets, under the keys that onCreate reads back.
		super.onSaveInstanceState(outState);
		outState.putString("topic_name", topicName);
		outState.putInt("topic_id", topicId);
		outState.putBoolean("from_list", fromList);
		outState.putInt("topic_image_timestamp", topicImageTimestamp);
		outState.putInt("from_notification", fromNotification);
		outState.putBoolean("chat_enabled_with", chatEnabledWith);
	}
	/**
	 * fromNot is compared with 1 in runHomeOrFinish, and chatEnabledWith controls whether the
	 * input layout is shown.
	 */
	public ForumTopicFragment(String name, 
			int id , boolean fromL, int timestamp, int fromNot, boolean chatEnabledWith) {
		super();
		topicName = name;
		topicId = id;
		fromList = fromL;
		topicImageTimestamp = timestamp;
		fromNotification = fromNot;
		this.chatEnabledWith = chatEnabledWith;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			topicName = savedInstanceState.getString("topic_name");
			topicId = savedInstanceState.getInt("topic_id");
			fromList = savedInstanceState.getBoolean("from_list");
			topicImageTimestamp = savedInstanceState.getInt("topic_image_timestamp");
			fromNotification = savedInstanceState.getInt("from_notification");
			chatEnabledWith = savedInstanceState.getBoolean("chat_enabled_with");
		}
		// Keeps this instance across configuration changes, so messages, the cursor and the flags
		// survive with it.
		setRetainInstance(true);
		ActionBarUtil.setTheme();

		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		res = getResources();
		// A rounded copy of the placeholder picture, shown in every avatar while Glide loads the
		// real image.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		userId =  PreferencesUtil.getInt("USER_ID"); 
		// Stands for the current user. Rows whose author id equals userId take their author text
		// from it, and sent posts are stored with it as author.
		me = new Person (userId,getActivity().getString(R.string.me), "", "", "", "", 0, "", "", userImageTimestamp);
	}
	/**
	 * Hides the view it was built with when any message reaches it; the receiver posts one after
	 * 5000 ms so the banner closes by itself.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	/**
	 * For type 1 with an id other than topicId, and for type 3, it shows the banner with a click
	 * target (PrivateConversationActivity with id, name and image timestamp, or NewsActivity). A
	 * type 1 whose id equals topicId instead clears the flag and fetches newer posts. Other types
	 * do nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
		    new BroadcastReceiver() {
			@Override
				public void onReceive(final Context context, Intent intent) {
					System.err.println("mhandlemessagereceiver");
					int type = intent.getExtras().getInt("type");
					if(type == 1) {
						final String newMessage = intent.getExtras().getString("message");
						final int personId = intent.getExtras().getInt("id");
						final String personName = intent.getExtras().getString("name");
						final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
						if (personId != topicId) {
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
									notificationIntent.putExtra("image_timestamp", imageTimestamp );
									notificationBtn.setVisibility(View.GONE);
									startActivity(notificationIntent);
								}
							});
							notifTitle.setText(newMessage);
							notifBody.setText(msgBody);
							notificationBtn.setVisibility(View.VISIBLE);

							notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
							// The banner disappears after five seconds unless a click hid it
							// earlier.
							new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
						}else {
							
							PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
							loadNewerData();
						}
					}else if(type == 3) {
						final String newMessage = intent.getExtras().getString("message");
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
						new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
					}
		    	
		}
	};

	private void initNoData(View v) { 
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = (View) v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) { 
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() { 
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Inserted at index 0 because older posts arrive above the current ones. removeLoadingFooter
	 * removes child 0, so it must run before new rows are inserted at index 0, or it would remove
	 * a post instead.
	 */
	private void addLoadingFooter() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
		
		System.err.println("addloadingfooter");
		view.setVisibility(View.VISIBLE);
		customMessages.addView(view,0);
		
	}
	private void removeLoadingFooter() {
		if(customMessages.getChildCount() > 0)
			customMessages.removeViewAt(0);
		
	}

	/**
	 * Example: with topicId 12 and lastMessageId 57, the url is FORUM_SERVICE +
	 * "12/?limit=10&older_than=57". With lastMessageId -1 it ends at "?limit=10" and a progress
	 * dialog is shown.
	 */
	public void loadData () {
		if (!loading) {
			loading = true;
			if (isScrollable) {
				
				addLoadingFooter();
				
				String url = NetworkUtils.FORUM_SERVICE+topicId+"/?limit=10";
				if (lastMessageId >= 0) 
					url += "&older_than="+lastMessageId;
				else {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.show();
					progressDialog.setMessage(getActivity().getString(R.string.getting_messages_));
				}
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			} else
				loading = false;
		}
	}
	
	/**
	 * Fetches the newest page with no cursor, footer or dialog. The isNew callback then keeps only
	 * posts newer than the last one held.
	 */
	public void loadNewerData () {
		if (!loading) {
			loading  = true;
			
			String url = NetworkUtils.FORUM_SERVICE+topicId+"/?limit=10";
			WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}
	
	/**
	 * Empty text shows a toast and sends nothing. For topicId 0 a title is also required and sent
	 * as title, next to message and thread_id.
	 */
	public void sendData () {
		if(messageText.getText().toString().length() > 0) {
			
			String url = NetworkUtils.FORUM_SERVICE;
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());
			params.put("thread_id", ""+topicId);
			

			if (topicId == 0) {
				if (newTopicEditText.getText().toString().length() > 0) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.show();
					progressDialog.setMessage(getActivity().getString(R.string.sending_message_));
					params.put("title", newTopicEditText.getText().toString());
					WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.type_in_title), Toast.LENGTH_SHORT).show();
				}
			}
			else { 
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getActivity().getString(R.string.sending_message_));
				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
				
			}
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.type_in_msg), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Looks up the views and wires the scroll listener and the send button. It then either starts
	 * the first load or prepares an empty new topic.
	 */
	private void initGui () {
		messageText = (EditText) main.findViewById(R.id.private_conversation_edit_text);
		send = (ImageButton) main.findViewById(R.id.private_conversation_send_btn);
		newTopicEditText = (EditText) main.findViewById(R.id.private_conversation_title_edit_text);
		newTopicText = (TextView) main.findViewById(R.id.private_conversation_title_text);
		customMessages = (ViewGroup) main.findViewById(R.id.private_conversation_message_list);
		messageScroll = (ObservableScrollView) main.findViewById(R.id.private_conversation_scroll);
		messageScroll.setScrollViewListener(this);
		
		
		ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), newTopicEditText, messageText);
		RelativeLayout msgLayout = (RelativeLayout) main.findViewById(R.id.private_conversation_text);
		
		if (!chatEnabledWith) {
			msgLayout.setVisibility(View.GONE);
		}
		
		// Keeps the scroll position stable when older messages are prepended above the current view
		ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = messageScroll.getChildAt(0).getMeasuredHeight();
				if (scrollMessages) {
					if (lastScrollHeight > 0) {
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
						// Example: the content was 2000 px high and grows to 3000 px after a page
						// is prepended. At density 2, 48 dp is 96 px, so the view scrolls to 3000
						// - 2000 - 96 = 904 and the reader's posts stay near where they were.
						messageScroll.scrollTo(0, height - lastScrollHeight-px);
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

		if (fromList)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		else {
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}
		// Resets the list and the cursor so that loadData fetches the newest page with its
		// progress dialog.
		if (topicId > 0) {
			messages = new ArrayList<ForumMessage>();
			lastMessageId = -1;
			isScrollable = true;
			loadData();
		} else {
			showNoData(getActivity().getString(R.string.new_topic), false);
			newTopicEditText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	
	/**
	 * When opened from a notification (fromNotification 1), it brings MainActivity forward,
	 * clearing activities above it; the activity finishes in every case.
	 */
	private void runHomeOrFinish() {
		if (fromNotification==1) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} 
		getActivity().finish();
	}
	
	/**
	 * Runs runHomeOrFinish before passing the press to the host activity.
	 */
	public void onBackPressed() {
		runHomeOrFinish();
		super.getActivity().onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			loadNewerData();
			break;
		}
		return false;
	}
	
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// Fires only when y crosses from at least 10 to below 10. Example: oldy 40 to y 5 loads a
		// page, while 5 to 3 does not, so one drag to the top sends one request.
		if (y < 10 && oldy >= 10 && !loading) {
			loadData();
		}
	}
	
	/**
	 * With isNew false it prepends an older page under the footer; with isNew true it appends only
	 * posts newer than the last one held and scrolls to the bottom.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		boolean isNew = false;
		public WebServiceCallback (String url){
			this.url = url;
		}
		public WebServiceCallback (String url, boolean isNew){
			this.url = url;
			this.isNew = isNew;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			// Reset here; a short older page below switches it off again.
			isScrollable = true;
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			List<ForumMessage> respMessages = parser.getForumMessages(response);
			if (respMessages != null) {
				List<ForumMessage> newMessages = new ArrayList<ForumMessage>();
				
				if (isNew) {
					List<ForumMessage> onlyNewMsg = new ArrayList<ForumMessage>();
					// This branch reads the last element of messages when at least one message
					// is already loaded.
					if (!messages.isEmpty())
						System.err.println("last message: "+messages.get(messages.size()-1).getMessage());
					// Walks the reply from its newest end back to the last held id. Example: held
					// ids end at 20 and the reply holds 13 to 22; the loop takes 22 and 21, stops
					// at 20, and onlyNewMsg becomes 21, 22. If 20 is absent, all posts in the
					// reply are kept.
					for (int i = respMessages.size()-1; i >=0; i--) {
						ForumMessage msg = respMessages.get(i);
						System.err.println(msg.getMessage());
						if (!messages.isEmpty() && msg.getId() == messages.get(messages.size()-1).getId())
							break;
						onlyNewMsg.add(0, msg);
					}
						
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					
					respMessages = onlyNewMsg;
					System.err.println("respmessages: "+respMessages.size());
				} else {
					// An older page goes before the posts held, so messages stays oldest first.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}
				messages = newMessages;
				if (messages.size()>0)
					hideNoData();
				else
					showNoData(getString(R.string.no_messages), false);
				// Counts insert positions 0, 1, 2 and so on, so the new rows keep reply order
				// above the existing rows.
				int iterator = 0;
				if (!isNew)
					removeLoadingFooter();
				for(ForumMessage message : respMessages) {
					// Rows are skipped once the fragment has no activity, since inflating and
					// Glide need it.
					if (getActivity() == null)
						continue;
					View view = new View(getActivity());
					view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
					ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
					TextView author = (TextView) view.findViewById(R.id.element_private_message_author);
					
					if (message.getAuthor().getId() != userId) {
						author.setText(message.getAuthor().getFirstName() + " "+message.getAuthor().getLastName());
					} else {
						author.setText(me.getFirstName() + " "+me.getLastName());
					}

					// A 50 dp avatar in pixels. At density 2 the url ends in author id +
					// "/100x100.jpg", and the timestamp signature makes Glide load again when that
					// timestamp changes.
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					
					String url = Customization.STATIC_USER+message.getAuthor().getId()+"/"+px+"x"+px+".jpg";
					Glide.with(getContext()).load(url).placeholder(new BitmapDrawable(placeholder))
							.signature(new StringSignature(""+message.getAuthor().getImageTimestamp()))
					.bitmapTransform(new CropCircleTransformation(getContext())).crossFade(600).into(img);
					
					date.setText(Calculation.changeSecondsToDate((int)message.getSecondsAgo(), getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));
					// Makes the next layout keep the reading position after these rows are added.
					scrollMessages = true;
					if(isNew) {
						// Newest posts go to the bottom, and the scroll to the bottom is posted so
						// it runs after layout.
						customMessages.addView(view);
						messageScroll.post(new Runnable() {                
							@Override
							public void run() {
								messageScroll.fullScroll(View.FOCUS_DOWN);
							}
						}); 
					}else
						customMessages.addView(view, (iterator));
					iterator++;
					
				}
				// Example: 7 posts on an older page is fewer than 10, so no older posts are
				// requested again.
				if (!isNew && respMessages.size()<limit)
					isScrollable = false;
				// The first load scrolls to the bottom so the newest post is in view.
				if (lastMessageId < 0) 
					messageScroll.post(new Runnable() {                
						@Override
						public void run() {
							messageScroll.fullScroll(View.FOCUS_DOWN);
						}
					});
				// The oldest message held becomes the next older_than cursor.
				if (messages.size() > 0) {
					lastMessageId = messages.get(0).getId();
				}
				loading = false;
			} else {
				if (!isNew)
					removeLoadingFooter();
				loading = false;
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (!isNew)
				removeLoadingFooter();
			
			progressDialog.dismiss();
			// The topic was left while the request ran: nothing is shown.
			if (!isAdded())
				return;
			
			// The cached file is tried first; when it loads, no no-data text or dialog is shown.
			if (!readOfflineState()) {
				// Posts still shown stay, without the no-data text over them.
				if (messages.isEmpty())
					showNoData(getString(R.string.no_messages), false);
				if (exception instanceof Exception) {
					// Offers a reload that retries the same request after dismissing the dialog.
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading) {
								loading = true;
								if (!isNew) addLoadingFooter();
								progressDialog.show();
								// The retry reuses the same url and kind, so it asks for the same
								// page and cursor as the failed request.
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
	 * Handles the reply to a post: it shows the sent post at the bottom, or offers to send it
	 * again after an error.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		public WebServiceCallbackSend (String url){
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// The topic was left while the post was sent: nothing more is shown.
			if (!isAdded())
				return;
			// An invalid reply leaves the list and the typed text unchanged.
			if(parser.isValid(response)) {
				if (topicId == 0) {
					hideNoData();
					newTopicEditText.setVisibility(View.GONE);
					newTopicText.setVisibility(View.GONE);
					// A new topic has no older posts to page to.
					isScrollable = false;
				}
				// The server id becomes the local post's id. Because the post is last in messages,
				// a later loadNewerData stops at it and does not show it twice.
				int id = parser.getSentMessageId(response);
				View view = new View(getActivity());
				view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
				ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
				TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
				TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
				TextView author = (TextView) view.findViewById(R.id.element_private_message_author);

				author.setText(me.getFirstName() + " "+me.getLastName());
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				
				String url = Customization.STATIC_USER+userId+"/"+px+"x"+px+".jpg";

				Glide.with(getContext()).load(url).placeholder(new BitmapDrawable(placeholder)).
						signature(new StringSignature(""+userImageTimestamp))
				.bitmapTransform(new CropCircleTransformation(getContext())).crossFade(600).into(img);
				
				// A post just sent is shown with zero seconds elapsed.
				date.setText(Calculation.changeSecondsToDate(0, getActivity()));
				// The text is read here and just below, before the field is cleared, so the field
				// must keep its content until then.
				text.setText(Html.fromHtml(messageText.getText().toString()));
				ForumMessage message = new ForumMessage();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setAuthor(me);
				message.setSecondsAgo(0);
				// Appended at the end, keeping messages in oldest-first order.
				messages.add(message);
				if (messages.size()>0)
					hideNoData();
				else
					showNoData(getString(R.string.no_messages), false);
				customMessages.addView(view);
				messageText.setText("");
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
				messageScroll.post(new Runnable() {                
					@Override
					public void run() {
						messageScroll.fullScroll(View.FOCUS_DOWN);
					}
				}); 
				// only MainActivity (tablets) holds the forum list; on a phone ForumTopicActivity hosts the fragment
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					// The host list is refreshed with the topic id.
					main.refreshForum(topicId);
				} else if (topicId == 0) {
					// The reply names only the post. The new topic is the newest, and later posts
					// go to it.
					WebServiceClient.doGet(NetworkUtils.FORUM_SERVICE, new WebServiceClient.IWebserviceCallback() {
						@Override
						public void onResponseReceived(byte[] response) {
							// The first topic in the list reply is taken as the one just created
							// and used for later posts.
							List<ForumTopic> topics = new JSonParser().getForumTopics(response);
							if (topics != null && !topics.isEmpty())
								topicId = topics.get(0).getId();
						}

						@Override
						public void onError(Exception exception) {
						}
					});
				}
			} 
		}
		
		
		@Override
		public void onError(Exception exception) {
			// Retrying rebuilds the parameters from the current field contents, so text edited
			// after the failure is sent.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				// The topic was left while the post was sent: nothing more is shown.
				if (!isAdded())
					return;
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", messageText.getText().toString());
						params.put("thread_id", ""+topicId);
						if (topicId == 0) { 
							params.put("title", newTopicEditText.getText().toString());
						}
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	
	
	/**
	 * Fallback for a failed fetch while no post is shown. It loads cached forum messages from
	 * forummessages.json in the content directory and returns false when posts are shown, or the
	 * file is absent, cannot be opened or does not parse.
	 */
	private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext())  + "/forummessages.json";
		File file = new File(filename);
	    // Only used while no posts are held, so cached posts never mix with loaded ones.
	    if(file.exists() && messages.size() == 0) 
			try {
				FileInputStream fis;
				
					fis = new FileInputStream (file);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Reads the file in 1024-byte chunks until read returns -1; a read error keeps
					// the bytes read so far.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
					    bos.write(buf, 0, readNum);
					    //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
					    System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				    
				}
				try {
					fis.close();
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<ForumMessage> cached = parser.getForumMessages(bytes);
				// Unparseable content returns false, so onError shows its no-data text and reload
				// dialog.
				if (cached == null)
					return false;
				// Paging is switched off, so scrolling to the top fetches nothing while cached data
				// is shown.
				isScrollable = false;
				messages = cached;
				if (messages.size()>0)
					hideNoData();
				else
					showNoData(getActivity().getString(R.string.no_messages), false);
				// Rows are inserted at positions 0, 1, 2 and so on, in the file's order.
				int iterator = 0;
				for(ForumMessage message : messages) {
					View view = new View(getActivity());
					view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
					ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
					TextView author = (TextView) view.findViewById(R.id.element_private_message_author);

					
					if (message.getAuthor().getId() != userId) {
						author.setText(message.getAuthor().getFirstName() + " "+message.getAuthor().getLastName());
					} else {
						author.setText(me.getFirstName() + " "+me.getLastName());
					}

					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					
					String url = Customization.STATIC_USER+message.getAuthor().getId()+"/"+px+"x"+px+".jpg";
					Glide.with(getContext()).load(url).placeholder(new BitmapDrawable(placeholder)).
							signature(new StringSignature(""+message.getAuthor().getImageTimestamp()))
					.bitmapTransform(new CropCircleTransformation(getContext())).crossFade(600).into(img);
					
					date.setText(Calculation.changeSecondsToDate((int)message.getSecondsAgo(), getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));
					scrollMessages = true;
					customMessages.addView(view, (iterator));
					iterator++;
					
				}
				// true tells onError that cached posts are shown.
				return true;
				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			
		return false;
	}
}
