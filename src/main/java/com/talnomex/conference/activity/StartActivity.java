package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.parser.JSonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The launcher, also restarted in a cleared task after a logout or an expired session. It sets
 * the tablet flag from the screen size, loads the event info that the menu and the sections read
 * from App (the offline copy when the server can't be reached), then opens MainActivity for a
 * signed-in user and WelcomeActivity for anyone else.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Util.setIfXlarge(size >= Configuration.SCREENLAYOUT_SIZE_XLARGE);

		String url = NetworkUtils.EVENT_SERVICE + "?list_version=1";
		WebServiceClient.doGet(url, new WebServiceCallback());
	}

	private void readOfflineState() {
		File file = new File(SDCardUtil.getContentDir(App.getContext()) + "/eventinfo.json");
		if (!file.exists())
			return;
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
			new JSonParser().getEventInfo(out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openFirstScreen() {
		Intent intent = new Intent(this, Util.isLogged() ? MainActivity.class : WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			if (new JSonParser().getEventInfo(response) == null)
				readOfflineState();
			openFirstScreen();
		}

		@Override
		public void onError(Exception exception) {
			readOfflineState();
			openFirstScreen();
		}
	}
}
