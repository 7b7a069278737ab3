/*
 * Shows a centered, full-width dialog with a message and one logout button; the edit button is
 * hidden. Pressing logout shows a progress dialog and sends a DELETE request for the stored FCM
 * token to the device endpoint. The inner callback resets the session preferences, clears them and
 * kills the app's own process on both success and failure. Only the success path first relaunches
 * StartActivity in a fresh task and dismisses this dialog.
 */
package com.talnomex.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;

public class BannedDialog extends Dialog{
	Activity context;
	Button logout, edit;
	TextView tvMessage;
	ProgressDialog progressDialog;
	/**
	 * Holds the app's own process id, recorded on the logout click and killed by the callback once
	 * logout finishes.
	 */
	int pid;
	public static final int REQUEST_EDIT_PROFILE = 9374;

	public BannedDialog(Activity context){
		super(context, R.style.CustomDialogTheme);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog_layout);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		logout = (Button)findViewById(R.id.settings_dialog_logout_btn);
		edit = (Button)findViewById(R.id.settings_dialog_edit_btn);
		tvMessage = (TextView)findViewById(R.id.tv_message);
		tvMessage.setVisibility(View.VISIBLE);
		// A negative stored user id, such as the -1 written on logout, changes the button label to
		// close. The click still runs the same logout request.
		int userid = PreferencesUtil.getInt("USER_ID");
		if (userid < 0)
			logout.setText(context.getString(R.string.close));
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					progressDialog = new ProgressDialog(context);
					progressDialog.show();
					progressDialog.setMessage(context.getResources().getString(R.string.logging_out_));
					String deviceToken = PreferencesUtil.getString("FCM_TOKEN");
					// The device token is appended to the endpoint path to name the device to
					// remove.
					String url = NetworkUtils.DELETE_DEVICE+deviceToken;
					pid = android.os.Process.myPid();
					// The result is delivered to WebServiceCallback, which does all further
					// teardown.
					WebServiceClient.doDelete(url, new WebServiceCallback(url));
			}
		});
		edit.setVisibility(View.GONE);
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		/**
		 * Any exception in this block, including one from parsing the response, is passed to
		 * onError, so the session is cleared on either path.
		 */
		@Override
		public void onResponseReceived(byte result[]) {
			System.err.println("logout");
			try {
				JSonParser jsonParser = new JSonParser();
				jsonParser.isValid(result);
				System.err.println("device deleted");
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.putString("twitter_token", "");
				PreferencesUtil.putString("twitter_secret", "");
				PreferencesUtil.clearPreferences();
				System.err.println("logout kill");
				Intent i = new Intent(context, StartActivity.class);
				// NEW_TASK together with CLEAR_TASK discards the existing task so StartActivity
				// starts as the new root. It is launched before the process is killed below.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(i);
				dismiss();
				android.os.Process.killProcess(pid);
			} catch (Exception e) {
				onError(e);
			} 		
		}

		@Override
		public void onError(Exception exception) {
			System.err.println("logout failed");
			if (exception instanceof Exception) {
				// Unlike the success path, this dismisses only the progress dialog and starts no
				// activity before killing the process.
				progressDialog.dismiss();
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.putString("twitter_token", "");
				PreferencesUtil.putString("twitter_secret", "");
				PreferencesUtil.clearPreferences();
				System.err.println("logout kill");
				android.os.Process.killProcess(pid);
				System.err.println("logout killed");
			}
		}
	}
}
