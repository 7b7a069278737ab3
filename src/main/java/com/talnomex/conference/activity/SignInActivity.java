/*
 * Signs a user in with email, password and the pin from the launching intent, then loads their
 * profile and the schedule before opening MainActivity. The sign-in menu item stays hidden until
 * initGui has run. Tapping it with both fields filled calls saveData, which posts to
 * NetworkUtils.SIGNIN_SERVICE. WebServiceCallback stores the returned id and token and requests
 * NetworkUtils.PROFILE_SERVICE. WebServiceCallbackProfile caches the user's details in preferences
 * and requests NetworkUtils.SCHEDULE_SERVICE. WebServiceCallback2 stores the sessions in App and
 * starts MainActivity with result 122. A failure at any step shows a WarningDialog whose reload
 * repeats only that step.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInActivity extends BackAppCompatActivity {
	EditText email;
	EditText password;
	/**
	 * Read from the launching intent's pin extra and sent with every sign-in post, retries
	 * included; it is null when the extra is absent.
	 */
	String pin;
	private ProgressDialog progressDialog;
	/**
	 * True until initGui ends, so the first menu inflation hides the sign-in item; initGui then
	 * clears it and rebuilds the menu with the item shown.
	 */
	boolean menuHide= true;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sign_in_menu, menu);
        if(menuHide){
			menu.findItem(R.id.sign_in).setVisible(false);
        }else{
			menu.findItem(R.id.sign_in).setVisible(true);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely and others stay in portrait; both this and the theme are
		// set before super.onCreate inflates anything.
		if(Util.isIfXlarge()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setTitle(R.string.sign_in_title);
		pin = getIntent().getStringExtra("pin");
		initGui();
	}

	private void initGui() {
		email = (EditText) findViewById(R.id.sign_in_email);
		password = (EditText) findViewById(R.id.sign_in_password);

		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		
		TextView resetPassword = (TextView) findViewById(R.id.sign_in_text);
		
		// Opens ResetPasswordActivity without finishing this one, so going back from it returns to
		// the sign-in form.
		resetPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignInActivity.this, ResetPasswordActivity.class);
				startActivity(intent);
				
			}
		});
		
		email.requestFocus();
		email.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)SignInActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200);
		
		// The item is shown only after email and password are assigned, so onOptionsItemSelected
		// never reads them as null.
		menuHide = false;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 0 is Activity.RESULT_CANCELED; the success paths set 122 instead.
			setResult(0);
			finish();
			return false;
		case R.id.sign_in:
			// Both fields must be non-empty, while text made only of spaces counts as filled. The
			// method returns true whether or not a request was sent, marking the item as handled.
			if (email.getText().toString().length() != 0 && !email.getText().toString().equals("")
					&& password.getText().toString().length() != 0 && !password.getText().toString().equals("")) {
				saveData();
			} else
				Toast.makeText(SignInActivity.this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			return true;
		}
		
		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(0);
        finish();
		super.onBackPressed();
	}

	/**
	 * Last step of the chain. Its retry repeats only the schedule GET, because the token and
	 * profile were already stored by the earlier steps.
	 */
	private class WebServiceCallback2 implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
            List<Session> sessions = new JSonParser().getSessionList(response, true);
            App.setSessionList(sessions);
			Log.e("SESJE: ", sessions.toString());
			Intent intent = new Intent(SignInActivity.this, MainActivity.class);
			// pos is copied from the intent that opened this screen, with -1 when it is absent, so
			// MainActivity receives whatever value the caller passed.
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			startActivity(intent);
			// Result 122 marks success, in contrast to the 0 set on the back and home paths.
			setResult(122);
			finish();
		}

		@Override
		public void onError(Exception e) {
			final WarningDialog dialog = new WarningDialog(SignInActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WebServiceClient.doGet(url, new WebServiceCallback2(url));
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Second step. On a parsed Person it overwrites the cached USER_* preferences and moves on to
	 * the schedule. On failure it falls back to any earlier cached profile.
	 */
	private class WebServiceCallbackProfile implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		boolean check= true;
		String url;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			Person result = parser.getPerson(response);
			// A response that yields no Person goes through onError, so it gets the same
			// cached-profile fallback and retry as a network failure.
			if (result == null) {
				onError(new Exception());
				return;
			}
			
				PreferencesUtil.remove("GCM_TOKEN");
				PreferencesUtil.putString("USER_NAME", result.getFirstName() + " " + result.getLastName());
                // Tags and entities are resolved by Html.fromHtml. A company of "North &amp;
                // South" with position "Lead" is stored as "North & South / Lead". An empty
                // position stores just "North & South".
                PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())
                        + (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
				PreferencesUtil.putInt("USER_ID", result.getId());

				Intent intent = new Intent(SignInActivity.this, MainActivity.class);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				hideKeyboard();

				// MainActivity is started later by WebServiceCallback2, once the sessions have
				// arrived.
				String url = NetworkUtils.SCHEDULE_SERVICE;
				Log.e("URL: ", url);
				WebServiceClient.doGet(url, new WebServiceCallback2(url));
		}

		@Override
		public void onError(Exception e) {
			// The cached name decides the path. Writing the four values back leaves the
			// preferences as they were.
			String name= PreferencesUtil.getString("USER_NAME");
			String comp= PreferencesUtil.getString("USER_COMPANY");
			int time= PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int id= PreferencesUtil.getInt("USER_ID");
			
			// No cached name means no earlier profile to fall back on, so the user can only retry
			// the profile request or exit, which finishes this activity.
			if(TextUtils.isEmpty(name)){
				if (e instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(SignInActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});
					
					dialog.setCancelButtonOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
                            finish();

						}
					});
				}
			}else{
				PreferencesUtil.putString("USER_NAME", name);
				PreferencesUtil.putString("USER_COMPANY", comp);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", time);
				PreferencesUtil.putInt("USER_ID", id);
				
				Intent intent = new Intent(SignInActivity.this, MainActivity.class);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				hideKeyboard();
				
				// Goes straight to MainActivity with the cached profile, so no schedule request is
				// made on this path.
				startActivity(intent);
				setResult(122);
                finish();
			}
		}
	}
	
	/**
	 * First step. It handles the sign-in response and, on success, starts the profile request.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();

			SignData result = parser.getSignData(response);
			
			// Dismissed before the null check. If getSignData returns null, the spinner closes and
			// no message or next request follows.
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				if (parser.isValid(response)) {
					// Id and token are stored before the profile request is sent.
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					Toast.makeText(SignInActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();

					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
				} else {
					ConnectionError error = parser.getError(response);
					System.err.println("asd api " + Customization.getAPI_VERSION());
					System.err.println("asd " + error.getMessage() + " " + NetworkUtils.SIGNIN_SERVICE);
					
					WarningDialog wDialog;
					// Error code 1039 gets the user-blocked message; any other code is shown as a
					// wrong email or password.
					if (error.getCode() == 1039)
						wDialog = new WarningDialog(SignInActivity.this, getString(R.string.user_blocked), true, false);
					else
						wDialog = new WarningDialog(SignInActivity.this, getString(R.string.incorrect_email_or_password_),
								true, false);
					wDialog.show();
				}

			}
		}

		@Override
		public void onError(Exception e) {
			if (e instanceof Exception) {
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(SignInActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The parameters are rebuilt from the current field contents, so text
						// edited while the dialog was open is what gets sent.
						progressDialog.show();
						String url = NetworkUtils.SIGNIN_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("email", email.getText().toString());
						params.put("password", Sha1.getHash(password.getText().toString()));

						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Posts three form fields: the intent's pin, the email as typed, and Sha1.getHash of the
	 * password.
	 */
	private void saveData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.signing_in_));

		String url = NetworkUtils.SIGNIN_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("email", email.getText().toString());
		params.put("password", Sha1.getHash(password.getText().toString()));

		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

	/**
	 * Called on the way to MainActivity so the soft keyboard raised for either field does not stay
	 * open.
	 */
	public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }
}
