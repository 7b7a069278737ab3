/*
 * Shows the event's title and details from App.getEventInfo() as soon as the view is created, with
 * no network request, so the event info must already be loaded. The title is rendered from HTML
 * and the details are set as plain text. The class also holds the same notification-banner
 * receiver and auto-hide handler as the contacts screen. The receiver shows a private-message
 * banner (type 1) or a news banner (type 3), and a handler hides it after five seconds.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.iotglobal.R;

public class EventInfoAboutFragment extends Fragment {
	View main;
	TextView title;
	TextView text;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_about, container, false);
		// initGui runs after main is assigned because it looks up the title and text views inside
		// it.
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initGui() {
		title = (TextView)main.findViewById(R.id.event_info_about_title);
		text = (TextView)main.findViewById(R.id.event_info_about_text);
		initSessionGui();
	}

	private void initSessionGui() {
		// Html.fromHtml turns markup in the title into styled text; the details are not parsed
		// this way, so tags in them would show as written.
		title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
		text.setText(App.getEventInfo().getDetails());
	}
	/**
	 * Any message hides the view passed in; the message content is not read.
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
	/**
	 * Expects extras with an int "type"; the banner views are found in main, so the view must
	 * exist when a broadcast arrives, and any type other than 1 or 3 is ignored.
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
				// A new listener is set on every broadcast, so tapping opens the conversation of
				// the most recent sender, with id, name and image_timestamp passed on.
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
				NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
				// Each broadcast posts its own delayed hide, and earlier ones are not cancelled,
				// so a banner shown again within five seconds can disappear before its own 5000 ms
				// have run.
				notificationHandler.sendMessageDelayed(new Message(), 5000);
				break;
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
				// The news banner title comes from a string resource, not the broadcast; the
				// "message" extra is used as the body.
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
}
