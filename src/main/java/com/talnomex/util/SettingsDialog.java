/*
 * Shows a centered, full-width settings dialog with logout and edit-profile buttons; touching
 * outside it closes it. Logout shows a progress dialog and sends a DELETE request for the stored
 * FCM token. The inner callback then resets and clears the session preferences and kills the app's
 * own process, and it relaunches StartActivity first only on success. Edit opens
 * EditProfileActivity for a result when Util.isLogged() is true, and otherwise shows the login
 * warning dialog.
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

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;

public class SettingsDialog extends Dialog{
	Activity context;
	Button logout, edit;
	ProgressDialog progressDialog;
	int pid;
	/**
	 * The hosting activity receives this request code in onActivityResult when EditProfileActivity
	 * returns.
	 */
	public static final int REQUEST_EDIT_PROFILE = 9374;

	public SettingsDialog(Activity context){
		super(context, R.style.CustomDialogTheme);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog_layout);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(true);
		logout = (Button)findViewById(R.id.settings_dialog_logout_btn);
		edit = (Button)findViewById(R.id.settings_dialog_edit_btn);
		// A negative stored user id, such as the -1 written on logout, changes the button label to
		// close. The click still runs the logout request.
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
					String url = NetworkUtils.DELETE_DEVICE+deviceToken;
					// The process id is kept so that either callback path can kill this process
					// once logout is done.
					pid = android.os.Process.myPid();
					WebServiceClient.doDelete(url, new WebServiceCallback(url));
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startActivityForResult is called on the Activity, so the result goes to that
				// Activity and not to this dialog, which is dismissed right after.
				if(Util.isLogged()){
					Intent intent = new Intent(context, EditProfileActivity.class);
					intent.putExtra("from", 1);
					context.startActivityForResult(intent, REQUEST_EDIT_PROFILE);
					dismiss();
				}
				else{
					WarningDialog.initLoginDialog(context);
				}
			}
		});
}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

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
				// This logout also resets the INVITATION_EXCLAMATION key, which the BannedDialog
				// logout does not touch.
				PreferencesUtil.putInt("INVITATION_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.putString("twitter_token", "");
				PreferencesUtil.putString("twitter_secret", "");
				PreferencesUtil.clearPreferences();
				System.err.println("logout kill");
				Intent i = new Intent(context, StartActivity.class);
				// NEW_TASK together with CLEAR_TASK replaces the whole task with StartActivity
				// before the process is killed.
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
				// Only the progress dialog is dismissed here; the settings dialog stays open while
				// the process is killed.
				progressDialog.dismiss();
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("INVITATION_EXCLAMATION", 0);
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
