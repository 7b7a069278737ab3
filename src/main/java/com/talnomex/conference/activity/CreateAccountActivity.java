/*
 * Creates an account from four fields and the pin extra, then continues signed in. The done item
 * validates the fields, and sendData POSTs them with the hashed password to
 * CREATE_ACCOUNT_SERVICE. On a valid reply the id, token and name go to preferences, MainActivity
 * opens with the forwarded "pos", result 122 is set and the screen finishes. A reply the server
 * rejects shows its error message. A network failure offers a retry that reads the fields again.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account (CREATE_ACCOUNT_SERVICE) from WelcomeActivity with the "pin" and "pos"
 * extras, and continues signed in as SignInActivity does: MainActivity with "pos", result 122
 * closes the welcome screen.
 */
public class CreateAccountActivity extends BackAppCompatActivity {

	EditText firstName, lastName, email, password;
	/**
	 * Read once from the extra in onCreate and sent unchanged as the "pin" parameter.
	 */
	String pin;
	private ProgressDialog progressDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu supplies the done item that triggers validation and sending.
		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		getSupportActionBar().setTitle(R.string.create_account);
		ActionBarUtil.initActionBar(getSupportActionBar());
		pin = getIntent().getStringExtra("pin");

		firstName = (EditText) findViewById(R.id.create_account_first_name);
		lastName = (EditText) findViewById(R.id.create_account_last_name);
		email = (EditText) findViewById(R.id.create_account_email);
		password = (EditText) findViewById(R.id.create_account_password);
		// The typeface is set to the default so the password field matches the other fields; the
		// transformation method masks the typed characters.
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), firstName, lastName, email, password);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done) {
			// Names and e-mail count as empty when they hold only spaces, but the password is not
			// trimmed, so a password of two spaces passes this check.
			if (firstName.getText().toString().trim().length() == 0 || lastName.getText().toString().trim().length() == 0
					|| email.getText().toString().trim().length() == 0 || password.getText().toString().length() == 0) {
				Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
				Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_LONG).show();
			} else {
				sendData();
			}
			// The done item is consumed whether or not the data was sent.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("first_name", firstName.getText().toString().trim());
		params.put("last_name", lastName.getText().toString().trim());
		params.put("email", email.getText().toString().trim());
		// The server gets the value of Sha1.getHash over the untrimmed password, not the typed
		// text.
		params.put("password", Sha1.getHash(password.getText().toString()));
		WebServiceClient.doPost(NetworkUtils.CREATE_ACCOUNT_SERVICE, params, new WebServiceCallback());
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			// Closed first, so the dialog is gone on both the success path and the error path.
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			SignData result = parser.getSignData(response);
			// Needs both a parsed SignData and a reply that the parser judges valid; otherwise the
			// server's error is shown.
			if (result != null && parser.isValid(response)) {
				// The stored name is built from the fields, since only the id and token are taken
				// from the reply; company starts empty and the image timestamp at 0.
				PreferencesUtil.putInt("USER_ID", result.getId());
				PreferencesUtil.putString("USER_TOKEN", result.getToken());
				PreferencesUtil.putString("USER_NAME", firstName.getText().toString().trim() + " "
						+ lastName.getText().toString().trim());
				PreferencesUtil.putString("USER_COMPANY", "");
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", 0);
				Toast.makeText(CreateAccountActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
				// Forwards the "pos" extra from WelcomeActivity, or -1 when it is missing.
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivity(intent);
				// Set before finish so the caller receives 122 and can close the welcome screen.
				setResult(122);
				finish();
			} else {
				// Shows the message the parser takes from the rejected reply, with only an OK
				// button.
				new WarningDialog(CreateAccountActivity.this, parser.getError(response).getMessage(), true, false,
						getString(R.string.ok), null).show();
			}
		}

		@Override
		public void onError(Exception e) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(CreateAccountActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// sendData reads the fields again, so edits made after the failure are the
					// ones retried.
					sendData();
				}
			});
		}
	}
}
