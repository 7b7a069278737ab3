package com.jalvito.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvito.util.PreferencesUtil;

/**
 * The app's push listener. The push service is the host: it broadcasts a new device token as
 * com.google.android.c2dm.intent.REGISTRATION (extra "registration_id") and each message as
 * com.google.android.c2dm.intent.RECEIVE, the message's data as string extras. A token is kept
 * under FCM_TOKEN and sent to the conference server. A message adds 1 to the badge counter of its
 * type (1 messages, 3 news, 4 invitations) and goes on to the open screen as DISPLAY_MESSAGE, with
 * its data as the extras the banners read (type, id, image_timestamp, invId and pushtype as ints).
 */
public class FcmReceiver extends BroadcastReceiver {

	private static final String[] INT_EXTRAS = { "type", "id", "image_timestamp", "invId", "pushtype" };
	private static final String[] STRING_EXTRAS = { "message", "body", "name" };

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			PreferencesUtil.putString("FCM_TOKEN", intent.getStringExtra("registration_id"));
			FcmNotificationUtil.sendRegistrationToServer(context);
			return;
		}
		Intent display = new Intent("com.talnomex.conference.DISPLAY_MESSAGE");
		display.setPackage(context.getPackageName());
		for (String key : INT_EXTRAS)
			display.putExtra(key, toInt(intent.getStringExtra(key)));
		for (String key : STRING_EXTRAS)
			display.putExtra(key, intent.getStringExtra(key));

		int type = display.getIntExtra("type", 0);
		if (type == 1)
			raise("MSG_EXCLAMATION");
		else if (type == 3)
			raise("NEWS_EXCLAMATION");
		else if (type == 4)
			raise("INVITATION_EXCLAMATION");
		context.sendBroadcast(display);
	}

	/** A counter never set reads -1, which counts as none. */
	private static void raise(String counter) {
		PreferencesUtil.putInt(counter, Math.max(PreferencesUtil.getInt(counter), 0) + 1);
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
