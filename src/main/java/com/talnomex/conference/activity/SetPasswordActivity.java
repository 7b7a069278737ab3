/*
 * Lets a user choose a password and sends it to NetworkUtils.SET_PW_SERVICE. initGui wires the OK
 * button so that a non-empty entry reaches saveData. saveData opens the shared progressDialog and
 * hands a WebServiceCallback to WebServiceClient.doPost. The callback closes that dialog. If the
 * parser judges the response valid, it opens MainActivity and finishes; otherwise it toasts the
 * server's error message. On a transport error it offers a reload that posts the same password
 * again with a fresh callback, which is why the callback keeps the typed text.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SetPasswordActivity extends BackAppCompatActivity {
	public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely and others are held in portrait; this is set before any
		// layout is inflated.
		if(Util.isIfXlarge()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        // The theme must be applied before super.onCreate and setContentView, or the inflated
        // views would take the default theme.
        ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password);
        ActionBarUtil.initToolbar(this, ActionBarUtil.IconType.BACK);
		getSupportActionBar().setTitle(R.string.set_password_title);
        ActionBarUtil.initActionBar(getSupportActionBar());
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Set password view");
		initGui();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens in onStart and closes in onStop, so it spans only the time
		// the screen is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Created by saveData and dismissed or shown again by the callback, so it is null until the
	 * first save; each save replaces it with a new dialog.
	 */
	private ProgressDialog progressDialog;
	private void initGui() {
		Button ok = (Button) findViewById(R.id.set_password_ok);
		final EditText pw = (EditText) findViewById(R.id.set_password_password);
		
		ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), pw);
		
		// The plain typeface is set first so the masked field keeps the normal font; the
		// transformation then hides each typed character.
		pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is refused; text made of spaces has a length above zero and
				// is sent.
				if (pw.getText().toString().length() > 0) {
					saveData(pw.getText().toString());
				} else {
					Toast.makeText(SetPasswordActivity.this, R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The keyboard is asked for 200 ms after focus is requested, giving the field time to take
		// focus in the shown window before showSoftInput runs.
		pw.requestFocus();
		pw.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)SetPasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(pw, 0);
			}
		}, 200);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		
		// The home case only closes the screen; false is returned in every case, so the item is
		// not reported as consumed.
		return false;
	}

	@Override
	public void onBackPressed() {
        finish();
		super.onBackPressed();
	}

    /**
     * setMessage after show still updates the visible dialog. The map holds one key, password,
     * whose value is Sha1.getHash of the typed text, so the typed characters themselves are not
     * posted.
     */
    private void saveData(String pw) {
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.sending_data_));

        String url = NetworkUtils.SET_PW_SERVICE;
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", Sha1.getHash(pw));

        WebServiceClient.doPost(url, params, new WebServiceCallback(url, pw));
    }

	/**
	 * Holds the url and the plain password so that onError can build an identical request for a
	 * retry.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        String pw;

        public WebServiceCallback(String url, String password) {
            this.url = url;
            this.pw = password;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();

            // Dismissed before branching, so both the success and the error outcome leave no
            // spinner on screen.
            progressDialog.dismiss();
            if (parser.isValid(response)) {
                Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                ConnectionError error = parser.getError(response);
                Toast.makeText(SetPasswordActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception e) {
            if (e instanceof Exception) {
                progressDialog.dismiss();

                final WarningDialog dialog = new WarningDialog(SetPasswordActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses the existing progressDialog. The new WebServiceCallback repeats
                        // this whole cycle, so each further failure offers another reload.
                        progressDialog.show();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("password", Sha1.getHash(pw));
                        WebServiceClient.doPost(url, params, new WebServiceCallback(url, pw));
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
