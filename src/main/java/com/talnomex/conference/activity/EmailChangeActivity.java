/*
 * Shows an email field prefilled from the profile service. When the done menu item is chosen with
 * a valid address, it passes that address to EditProfileActivity and closes. onCreate starts a GET
 * through WebServiceClient. WebServiceCallbackRead parses the response into a Person and writes
 * its email into the field, or shows a connection-error toast on failure.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;

public class EmailChangeActivity extends BackAppCompatActivity {

    EditText etMail;
    Button button;
    String pass;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done item reports the event as handled; home closes the screen and returns
        // false.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                result = true;
                String mail = etMail.getText().toString();
                // A valid address starts EditProfileActivity with the extras from 2, email and
                // socialType 1, then closes this screen. Otherwise a toast appears 300 px below
                // the top and the screen stays open.
                if (isValidEmail(mail)) {
                    Intent intent = new Intent(EmailChangeActivity.this,
                        EditProfileActivity.class);
                    intent.putExtra("from", 2);
                    intent.putExtra("email", mail);
                    intent.putExtra("socialType", 1);
                    startActivity(intent);
                    finish();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        "Please type your email address in a correct format",
                        Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        0, 300);
                    toast.show();
                }
                break;
        }
        return result;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the inflated layout picks it up.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_change);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle("Log in");

        etMail = (EditText) findViewById(R.id.mail_place);

        ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), etMail);

        Intent intent = getIntent();
        pass = intent.getStringExtra("email");
        readData();

    }

    private void readData() {
        String url = NetworkUtils.PROFILE_SERVICE;
        WebServiceClient.doGet(url,
            new WebServiceCallbackRead(url));
    }

    @Override
    protected void onStart() {

        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {

        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    private class WebServiceCallbackRead implements
            WebServiceClient.IWebserviceCallback {

        String url;

        ByteArrayInputStream stream = null;

        public WebServiceCallbackRead(String url) {

            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();
            // A null Person leaves the field unchanged, so whatever the user has typed stays.
            Person result = parser.getPerson(response);
            System.err.println("result: " + result);
            if (result != null) {
                etMail.setText(result.getEmail());
            }
        }

        @Override
        public void onError(Exception exception) {

            if (exception instanceof Exception) {
                Toast.makeText(getApplicationContext(), R.string.internet_connection_error,
                    Toast.LENGTH_SHORT).show();
            }
        }
    }
}
