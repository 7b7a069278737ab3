/*
 * Hosts WebPageFragment for a URL and title taken from the launching intent. It keeps a single
 * fragment instance across recreation. The back key and toolbar home button ask the fragment
 * first, and the activity closes only when the fragment's answer is false. The same
 * broadcast-driven notification banner as WebCalendarActivity shows while this activity exists.
 * Newer banners cancel the hide timer of older ones.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.fragment.WebPageFragment;
import com.talnomex.iotglobal.R;

/**
 * A web page (url) under its title. The page is WebPageFragment, the web link section's screen.
 */
public class WebPageActivity extends BackAppCompatActivity {
	
	/**
	 * Read from the "url" and "title" extras, or empty when absent, and passed to the fragment's
	 * constructor.
	 */
	String url;
	String title;

	WebPageFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_host);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());

		Bundle extras = getIntent().getExtras();
		url = extras.getString("url", "");
		title = extras.getString("title", "");
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		getSupportActionBar().setTitle(title);
		
		ActionBarUtil.initActionBar(getSupportActionBar());

		// After recreation the fragment already attached to fragment_host is reused; a new one is
		// added only when none is found, so copies never stack.
		fragment = (WebPageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_host);
		if (fragment == null) {
			fragment = new WebPageFragment(title, url);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_host, fragment).commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		boolean result = goBack();
		// The activity closes only when goBack reports false.
		if (!result)
			super.onBackPressed();
	}
	
	/**
	 * Returns the fragment's canGoBack result unchanged; true consumes the back press and keeps
	 * this activity open.
	 */
	public boolean goBack() {
		return fragment.canGoBack();
    }
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Null active network gives false; connecting counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Dispatches on the "type" extra to banners that open a conversation (1), news (3),
	 * appointment details (4) or MainActivity (5 or 6); other types are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On xlarge screens MainActivity gets the person id with CLEAR_TOP;
						// otherwise the conversation opens directly after the banner is hidden.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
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
				// Scheduled after the banner is shown; creating the handler cancels any earlier
				// pending hide, so each banner gets its full 5000 ms.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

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
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast's "invId" extra at tap
						// time.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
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
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// Exceptions are swallowed so super.onDestroy always runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			// Do nothing
		}
		super.onDestroy();
	}

	/**
	 * Newest handler; each constructor call clears this one's queued messages first.
	 */
	private NotificationHandler lastNotificationHandler;

	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (lastNotificationHandler != null) {
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any delivered message hides the banner view given at construction.
			v.setVisibility(View.GONE);
		}
	}
}
