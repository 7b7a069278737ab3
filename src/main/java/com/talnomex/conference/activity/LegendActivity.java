/*
 * Shows a dialog-styled legend of colour categories read from preferences, and while alive listens
 * for the "com.talnomex.conference.DISPLAY_MESSAGE" broadcast to pop an in-screen banner. The
 * receiver is registered in onCreate and unregistered in onDestroy, and Flurry sessions open in
 * onStart and close in onStop. Each handled banner type (1, 3, 4, 5 or 6) fills the same banner
 * views, wires a click that opens a matching screen, and schedules a NotificationHandler to hide
 * the banner five seconds later. Creating a handler cancels the previous one's pending hide, so
 * only the newest banner's timer stays active.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class LegendActivity extends BackAppCompatActivity {

	CategoriesListAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * The home button only finishes the activity; the method returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both branches apply the dialog theme and drop the title bar before super.onCreate,
		// because requestWindowFeature must come before content is set; only the orientation
		// differs, free on extra-large screens and portrait elsewhere.
		if(Util.isIfXlarge()){
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories);
		ImageButton exit = (ImageButton)findViewById(R.id.exit);
		// The null checks let this run whether or not the categories layout provides an exit
		// button and a title view.
		if(exit!=null)exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		
		TextView name = (TextView)findViewById(R.id.textView_name);
		if(name!=null)name.setText(getResources().getString(R.string.legend));
		initGui();

		// Registered here and released only in onDestroy, so banners can be handled for the whole
		// life of the activity.
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private conversation view");
	
	}

	@Override
	protected void onStart(){
		// Paired with onEndSession in onStop, so each start and stop bounds one analytics session.
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Rebuilds the legend from preferences: COLOR_CAT_COUNT gives the number of entries,
	 * COLOR_CAT_ID_i gives the id at index i, and the name and colour are keyed by that id, not by
	 * i. For example, a count of 2 with COLOR_CAT_ID_0 = 7 reads COLOR_CAT_NAME_7 and
	 * COLOR_CAT_COLOR_7. A count of zero leaves the list empty.
	 */
	private void initGui() {
		ListView listView = (ListView) findViewById(R.id.schedule_list);
		adapter = new CategoriesListAdapter(this);
		listView.setAdapter(adapter);
		
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
		
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for(int i = 0; i< count; i++){
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			categories.add(new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_" + id), PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id)));
		}
		
		adapter.setItems(categories);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is swallowed, so super.onDestroy always runs.
		try {
			// Unregister Broadcast Receiver
			unregisterReceiver(mHandleMessageReceiver);

		} catch (Exception e) {}

		super.onDestroy();
	}
	/**
	 * Dispatches on the "type" extra; types other than 1, 3, 4, 5 and 6 are ignored. Every branch
	 * reuses the same banner views, replacing the click listener and text, restarting the
	 * notification animation and scheduling a hide after 5000 ms.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

				final int type = intent.getExtras().getInt("type");

				if (type == 1) {
					final String newMessage = intent.getExtras().getString(
							"message");
					final int personId = intent.getExtras().getInt("id");
					final String personName = intent.getExtras().getString("name");
					final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
					String msgBody = intent.getExtras().getString("body");
					
					final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
					
					
					notificationBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {

							// On extra-large screens the conversation opens inside MainActivity,
							// which is given the person id and type 1, with CLEAR_TOP removing
							// activities above an existing MainActivity; phones open
							// PrivateConversationActivity directly and hide the banner first.
							if(Util.isIfXlarge()){
								Intent intent = new Intent(context, MainActivity.class);
								intent.putExtra("id_notification", personId);
								intent.putExtra("type_notification", 1);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}else{
								Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
								notificationIntent.putExtra("id", personId);
								notificationIntent.putExtra("name", personName);
								notificationIntent.putExtra("image_timestamp", imageTimestamp);
								notificationBtn.setVisibility(View.GONE);
								startActivity(notificationIntent);
							}
						}
					});
					notifTitle.setText(newMessage);
					notifBody.setText(msgBody);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					// Constructing the handler cancels any earlier banner's pending hide before
					// this one is queued.
					Handler notifHandler = new NotificationHandler(notificationBtn);
					Message notifMsg = new Message();
					notifHandler.sendMessageDelayed(notifMsg, 5000L);
				}
				// News banner: a fixed header as title, the message as body, and a click that
				// opens NewsActivity.
				if(type == 3){
					final String newMessage = intent.getExtras().getString(
							"message");
					final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
					
					
					notificationBtn.setOnClickListener(new OnClickListener() {
						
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
					Handler notifHandler = new NotificationHandler(notificationBtn);
					Message notifMsg = new Message();
					notifHandler.sendMessageDelayed(notifMsg, 5000L);
				}
				if(type == 4){
					final String newMessage = intent.getExtras().getString(
							"message");
					final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
					
					
					notificationBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
							// The appointment id is read from the broadcast intent when the banner
							// is clicked, not when it is shown.
							intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
							intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentAppointment);
						}
					});
					notifTitle.setText(context.getResources().getString(R.string.appointment));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					Handler notifHandler = new NotificationHandler(notificationBtn);
					Message notifMsg = new Message();
					notifHandler.sendMessageDelayed(notifMsg, 5000L);
				}
				// Types 5 and 6 share one branch: the click hands the type on to MainActivity, and
				// the title uses the appointment string.
				if(type == 5 || type == 6){
					final String newMessage = intent.getExtras().getString(
							"message");
					final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
					
					
					notificationBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("type_notification", type);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
					notifTitle.setText(context.getResources().getString(R.string.appointment));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					Handler notifHandler = new NotificationHandler(notificationBtn);
					Message notifMsg = new Message();
					notifHandler.sendMessageDelayed(notifMsg, 5000L);
				}
		}
		
	};
	
	/**
	 * The most recently created NotificationHandler, replaced by each new handler's constructor.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Hides its view when any message arrives. Without cancelling the previous handler, a banner
	 * shown at 0 s and another at 3 s would both be hidden at 5 s, cutting the second short; with
	 * it, the second stays until 8 s.
	 */
	public class NotificationHandler extends Handler{
		
		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
			if (lastNotificationHandler != null) {
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}

		@Override
		public void handleMessage(Message msg){
			v.setVisibility(View.GONE);
		}
	}
}
