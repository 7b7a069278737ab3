/*
 * Loads my profile from PROFILE_SERVICE into the form and saves it back with a POST. The done item
 * stays hidden until the load has filled the fields. Tags live in the static myTags list, which
 * EditTagsActivity edits through the getters and setter and onResume shows again. Each request
 * keeps its own callback: a failed load retries loadData, and a failed save resends the same
 * parameters. After a save, the name and company are written to preferences, and the "from" extra
 * decides whether the screen returns a result, opens SetPasswordActivity or opens MainActivity.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits my profile (PROFILE_SERVICE): name, company, position, description, e-mail and who may
 * see it or write to me, and my skill tags through EditTagsActivity, which reads and writes them
 * here. Extras: "from" 1 (SettingsDialog, for result: RESULT_OK after a save), 2 (after a Facebook
 * or LinkedIn sign-in: a save goes on to SetPasswordActivity, so the account can also sign in by
 * e-mail); otherwise a save opens MainActivity with "pos". "email" (EmailChangeActivity) replaces
 * the e-mail the server holds.
 */
public class EditProfileActivity extends BackAppCompatActivity {

	/**
	 * Static so EditTagsActivity can read and replace it; each profile load replaces it with a
	 * copy of the server's tags.
	 */
	private static List<String> myTags = new ArrayList<String>();
	/**
	 * Filled from the same profile reply as the tags.
	 */
	private static List<String> defaultTags = new ArrayList<String>();

	public static List<String> getMyTags() {
		return myTags;
	}

	public static List<String> getDefaultTags() {
		return defaultTags;
	}

	/**
	 * Replaces the list reference; onResume shows the new list when this screen returns.
	 */
	public static void setMyTags(List<String> newMyTag) {
		myTags = newMyTag;
	}

	EditText firstName, lastName, company, position, description, email;
	CheckBox emailPublic, msgPublic;
	TextView tags;
	/**
	 * From the "from" extra, 0 when absent; 1 and 2 are the only values with their own save path,
	 * and any other goes to MainActivity.
	 */
	int from;
	/**
	 * Set only after a successful load, so a save cannot send the still-empty form.
	 */
	boolean loaded = false;
	private ProgressDialog progressDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		// Rebuilt by invalidateOptionsMenu after the load, which then shows the done item.
		menu.findItem(R.id.done).setVisible(loaded);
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
		setContentView(R.layout.edit_profile);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		getSupportActionBar().setTitle(R.string.edit_profile);
		ActionBarUtil.initActionBar(getSupportActionBar());
		from = getIntent().getIntExtra("from", 0);

		firstName = (EditText) findViewById(R.id.edit_profile_first_name);
		lastName = (EditText) findViewById(R.id.edit_profile_last_name);
		company = (EditText) findViewById(R.id.edit_profile_company);
		position = (EditText) findViewById(R.id.edit_profile_position);
		description = (EditText) findViewById(R.id.edit_profile_description);
		email = (EditText) findViewById(R.id.edit_profile_email);
		emailPublic = (CheckBox) findViewById(R.id.edit_profile_email_public);
		msgPublic = (CheckBox) findViewById(R.id.edit_profile_msg_public);
		tags = (TextView) findViewById(R.id.edit_profile_tags);
		Button tagsButton = (Button) findViewById(R.id.edit_profile_tags_btn);
		tagsButton.setText(StringManager.getString(this, "skills"));
		tagsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not started for a result; changed tags come back through the static list and
				// onResume.
				startActivity(new Intent(EditProfileActivity.this, EditTagsActivity.class));
			}
		});
		ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), firstName, lastName, company,
				position, description, email);
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again when EditTagsActivity closes, so the label shows the edited list, separated
		// by ", ".
		tags.setText(TextUtils.join(", ", myTags));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done) {
			saveData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
		String url = NetworkUtils.PROFILE_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
	}

	private void saveData() {
		String mail = email.getText().toString().trim();
		// Only the names and e-mail are required; company, position and description may be empty.
		if (firstName.getText().toString().trim().length() == 0 || lastName.getText().toString().trim().length() == 0
				|| mail.length() == 0) {
			Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_LONG).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("first_name", firstName.getText().toString().trim());
		params.put("last_name", lastName.getText().toString().trim());
		params.put("company", company.getText().toString().trim());
		params.put("position", position.getText().toString().trim());
		params.put("description", description.getText().toString().trim());
		params.put("email", mail);
		// Checkboxes are sent as "1" or "0".
		params.put("email_public", emailPublic.isChecked() ? "1" : "0");
		params.put("private_msg_public", msgPublic.isChecked() ? "1" : "0");
		// Sent joined with a bare comma, unlike the ", " on screen: ["IoT", "Cloud"] becomes
		// "IoT,Cloud".
		params.put("tags", TextUtils.join(",", myTags));

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.PROFILE_SERVICE;
		// The callback keeps the URL and parameters, so a retry resends these values instead of
		// reading the form again.
		WebServiceClient.doPost(url, params, new WebServiceCallbackSave(url, params));
	}

	/**
	 * Shared error dialog; the reload button closes it and then runs the given retry.
	 */
	private void showError(final Runnable retry) {
		final WarningDialog dialog = new WarningDialog(this, "Error", true, true);
		dialog.show();
		dialog.setTitle(getString(R.string.error));
		dialog.setInfoText(getString(R.string.internet_connection_error));
		dialog.setOkButtonText(getString(R.string.reload));
		dialog.setCancelButtonText(getString(R.string.cancel));
		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				retry.run();
			}
		});
	}

	private class WebServiceCallbackRead implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallbackRead(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			Person person = parser.getPerson(response);
			// A null person shows the parser's error; loaded stays false, so the done item stays
			// hidden.
			if (person == null) {
				Toast.makeText(EditProfileActivity.this, parser.getError(response).getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			firstName.setText(person.getFirstName());
			lastName.setText(person.getLastName());
			company.setText(person.getCompany());
			position.setText(person.getPosition());
			description.setText(person.getDesc());
			// An e-mail passed as an extra replaces the one in the reply.
			email.setText(getIntent().hasExtra("email") ? getIntent().getStringExtra("email") : person.getEmail());
			emailPublic.setChecked(person.isEmailPublic());
			msgPublic.setChecked(person.isPrivateMsgPublic());
			// A new list, so later tag edits don't change the one the parsed Person holds.
			myTags = new ArrayList<String>(person.getTags());
			defaultTags = parser.getDefaultTags(response);
			tags.setText(TextUtils.join(", ", myTags));
			// Marks the form as filled and rebuilds the menu so done appears.
			loaded = true;
			invalidateOptionsMenu();
		}

		@Override
		public void onError(Exception e) {
			progressDialog.dismiss();
			showError(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			});
		}
	}

	private class WebServiceCallbackSave implements WebServiceClient.IWebserviceCallback {
		String url;
		Map<String, String> params;

		public WebServiceCallbackSave(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			Person person = parser.getPerson(response);
			if (person == null) {
				Toast.makeText(EditProfileActivity.this, parser.getError(response).getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			PreferencesUtil.putString("USER_NAME", person.getFirstName() + " " + person.getLastName());
			// Company and position are converted from HTML, and position follows " / " only when
			// it is non-empty: "Labs" with "CTO" gives "Labs / CTO", with an empty position just
			// "Labs".
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(person.getCompany())
					+ (TextUtils.isEmpty(person.getPosition()) ? "" : " / " + Html.fromHtml(person.getPosition())));
			// Each of the three branches ends at the finish below, so this screen always closes
			// after a successful save.
			if (from == 1) {
				setResult(Activity.RESULT_OK);
			} else if (from == 2) {
				startActivity(new Intent(EditProfileActivity.this, SetPasswordActivity.class));
			} else {
				Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivity(intent);
			}
			finish();
		}

		@Override
		public void onError(Exception e) {
			progressDialog.dismiss();
			showError(new Runnable() {
				@Override
				public void run() {
					// Shows the dialog held in this field again, then resends the kept parameters
					// with a new callback that holds them too.
					progressDialog.show();
					WebServiceClient.doPost(url, params, new WebServiceCallbackSave(url, params));
				}
			});
		}
	}
}
