package com.jalvito.fcm;

import android.content.Context;

import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Push registration. The push service is the host: it hands the app a device token, which is kept
 * under the preference FCM_TOKEN. This sends that token to the conference server (the logout's
 * DELETE_DEVICE removes it again). Without a token nothing is sent.
 */
public class FcmNotificationUtil {

	public static void sendRegistrationToServer(Context context) {
		String token = PreferencesUtil.getString("FCM_TOKEN");
		if (token.length() == 0)
			return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		WebServiceClient.doPost(NetworkUtils.REGISTER_DEVICE, params, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				if (!new JSonParser().isValid(response))
					LogUtil.logE("device registration refused");
			}

			@Override
			public void onError(Exception e) {
				LogUtil.logE("device registration failed: " + e);
			}
		});
	}
}
