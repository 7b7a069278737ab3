/*
 * Lets a user request a password reset by email. Each edit of the email field checks an address
 * pattern, sets menuHide and rebuilds the options menu, so the done item appears only for a
 * matching address. Choosing done checks the pattern again, shows a progress dialog and posts the
 * address to the reminder service. The inner callback then dismisses the dialog and shows one of
 * three results: a confirmation that closes the screen, a wrong-email toast, or a retry dialog
 * that posts the current text again. The destroyed flag stops late callbacks from touching a
 * finished activity.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends BackAppCompatActivity {

	private ProgressDialog progressDialog;
	
	/**
	 * Read by onCreateOptionsMenu to hide or show the done item; it starts true, so the item stays
	 * hidden until a matching address is typed.
	 */
	boolean menuHide = true;

	/**
	 * Set in onDestroy and checked first in both callback methods, so a response that arrives
	 * after the screen is gone shows no dialog or toast.
	 */
	private boolean destroyed = false;

	EditText email;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Runs again after every invalidateOptionsMenu call from the text watcher, so the done
		// item's visibility follows the latest menuHide value.
		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		
		if (menuHide) {
			menu.findItem(R.id.done).setVisible(false);
		} else {
			menu.findItem(R.id.done).setVisible(true);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {


		
		// Extra-large screens may rotate freely; all other screens stay in portrait.
		if (Util.isIfXlarge()) {
		       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {
		       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		getSupportActionBar().setTitle(R.string.reset_password_title);
		ActionBarUtil.initActionBar(getSupportActionBar());

		initGui();
		
		FlurryAgent.onPageView();
        FlurryAgent.logEvent("Reset password view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(ResetPasswordActivity.this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Dismissing a dialog that is still showing keeps its window from outliving the activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	
	private void initGui() {
		
		email = (EditText) findViewById(R.id.reset_password_email);
		
		TextWatcher tw = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable editable) {
				if (email.getText().toString().length() > 0 && email.getText().toString().matches("[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+[\\.a-zA-Z0-9-]+")) {
					menuHide = false;
					invalidateOptionsMenu();
				}
				else {
					menuHide = true;
					invalidateOptionsMenu();
				}
				
			}
		};

		email.addTextChangedListener(tw);
		email.requestFocus();
		
		// Asking for the keyboard 200 ms later gives the newly focused field time to attach to the
		// window, where a request made at once could be ignored.
		email.postDelayed(
				new Runnable() {
					public void run() {
						InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(email,0);
					}
				},
				200);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        	// Home only finishes the screen. Done runs the same pattern check as the watcher
        	// before sending, so sending never relies on the menu state alone.
        	case android.R.id.home:
        		finish();
        		return false;
    		case R.id.done:
    			resetPassword();
    			return true;
        	}
        return false;
    }

	
	public void resetPassword() {
		if(email.getText().toString().length() > 0 && email.getText().toString()
                		.matches("[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+[\\.a-zA-Z0-9-]+"))
                	sendData();
        else
        	Toast.makeText(ResetPasswordActivity.this, "Fill in email field", Toast.LENGTH_LONG).show(); 
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	
	private void sendData() {
		
		// Each send creates a new dialog and keeps it in the field, because onDestroy and both
		// callback methods dismiss it through that field.
		progressDialog = new ProgressDialog(ResetPasswordActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.authorizing_pin_));
		String url = NetworkUtils.PW_REMIND_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email.getText().toString());
		// The callback is given the same URL. Its retry path posts to the reminder service again
		// with whatever text the field holds at that moment.
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}
	
	
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			if (destroyed) {
				return;
			}
			JSonParser parser = new JSonParser();
			// The progress dialog is dismissed before either outcome is shown. Only a response the
			// parser accepts as valid counts as success; anything else is reported as a wrong
			// email.
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				final WarningDialog wDialog = new WarningDialog(ResetPasswordActivity.this, getString(R.string.check_box_new_password), true, false);
				wDialog.show();
				wDialog.setTitle(getString(R.string.password_reset));
				wDialog.setOkButtonText(getString(R.string.great_thanks));
				wDialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						wDialog.dismiss();
						// Closing the confirmation also finishes the activity and returns the user
						// to the previous screen.
						finish();
					}
				});
			} else {
	    		Toast.makeText(ResetPasswordActivity.this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onError(Exception exception) {
			if (destroyed) {
				return;
			}
			if ((exception instanceof Exception)) {
				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(ResetPasswordActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle("Error");
				dialog.setInfoText("Internet connection error");
				dialog.setOkButtonText("Reload");
				dialog.setCancelButtonText("Cancel");
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reload reuses the existing progress dialog and passes a fresh callback,
						// so a second failure opens another retry dialog.
						progressDialog.show();
						String url = NetworkUtils.PW_REMIND_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("email", email.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
}
