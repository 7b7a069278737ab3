/*
 * Runs the welcome screen, which offers several ways to sign in to the conference service and
 * forwards the event PIN and list position to whichever screen the user picks. The LinkedIn,
 * create-account and sign-in buttons open child screens with request code 221, and a child that
 * returns result 122 closes this screen too. The Facebook button runs a chain: the SDK login
 * yields an access token, the token and PIN are POSTed to the connect service, a valid reply
 * stores the user id and token and triggers a profile GET, and the profile is cached in
 * preferences before the email-change screen opens. Activity results must keep being forwarded to
 * the Facebook callback manager, or the login result never reaches the registered callback.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends BackAppCompatActivity {

    AlertDialog dialog;
    WarningDialog d;
    View fade;
    /**
     * Default PIN, replaced in onCreate by a "pin" extra when one is present; sent to every child
     * screen and in the Facebook POST.
     */
    String pin = "6666";
    /**
     * Shared by sendFacebookData and both callbacks: shown before the POST, dismissed when a reply
     * or error arrives, and shown again by the retry button.
     */
    ProgressDialog progressDialog;
    String facebookToken;
    /**
     * Stays null until the Facebook button is first pressed, which is why onActivityResult checks
     * it before forwarding.
     */
    private CallbackManager fbCallbackManager;
    /**
     * Taken from the "result" extra, defaulting to 0; a value of 1 hides the create-account button
     * in initGui.
     */
    int result;

    @Override
    public ActionBarUtil.IconType getActionBarHomeIconType()
    {
        // Reads the field rather than a constant, so each initToolbar call in onCreate picks up
        // the icon type set just before it.
        return actionBarIconType;
    }

    ActionBarUtil.IconType actionBarIconType = ActionBarUtil.IconType.NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK is initialised before super.onCreate so the later LoginManager calls
        // have a ready SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Extra-large screens may rotate freely; every other device is locked to portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        ActionBarUtil.setTheme();
        this.setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        actionBarIconType = ActionBarUtil.IconType.NONE;
        // The toolbar is set up once with NONE and then set up again by the branch below with the
        // final icon type.
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        // Only an explicit true "showBack" extra gives a back icon; a missing intent, missing
        // extras, a missing key or false all keep NONE.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("showBack") && getIntent().getExtras().getBoolean("showBack"))
        {
            actionBarIconType = ActionBarUtil.IconType.BACK;
            ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        }
        else {
            actionBarIconType = ActionBarUtil.IconType.NONE;
            ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        }

        getSupportActionBar().setTitle(R.string.welcome_title);
        ActionBarUtil.initActionBar(getSupportActionBar());
        if(getIntent().hasExtra("pin")) {
            pin = getIntent().getStringExtra("pin");
        }
        result = getIntent().getIntExtra("result",0);
        initGui();
    }

    private void initGui() {
        TextView tv = (TextView) findViewById(R.id.textView1);
        tv.setText(StringManager.getString(this, "thank_you_for_attending"));

        // button1 opens LinkedIn sign-in, button2 account creation, button3 plain sign-in, button4
        // Facebook and button5 the main screen.
        Button button1 = (Button) findViewById(R.id.button1);
        Button button4 = (Button) findViewById(R.id.button4);
        Button button2 = (Button) findViewById(R.id.button2);
        Button button3 = (Button) findViewById(R.id.button3);
        Button button5 = (Button) findViewById(R.id.button5);

        button5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing here keeps the welcome screen off the back stack once the main screen
                // opens.
                finish();
            }

        });

        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fades a dimming overlay from alpha 0 to 0.6 over 500 ms; setFillAfter keeps the
                // final alpha after the animation ends.
                fade = findViewById(R.id.welcome_fade);
                AlphaAnimation fade_in = new AlphaAnimation(0.0f, 0.6f);
                fade_in.setDuration(500);
                fade_in.setFillAfter(true);
                fade.startAnimation(fade_in);
                fade.setVisibility(View.VISIBLE);
                // A fresh callback manager is made and registered on every press, and
                // onActivityResult forwards results to whichever was created last.
                fbCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(fbCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Only the token string is passed on; it goes to the connect
                                // service together with the PIN.
                                sendFacebookData(loginResult.getAccessToken().getToken());
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                exception.printStackTrace();
                                WarningDialog wDialog = new WarningDialog(WelcomeActivity.this, getString(R.string.cannot_sign_in_with_this_facebook_account_), true, false);
                                wDialog.show();
                            }
                        });

                // The overlay is cleared and hidden again before the Facebook login flow is
                // launched.
                fade.clearAnimation();
                fade.setVisibility(View.GONE);
                // Asks only for the email read permission; the outcome comes back through
                // onActivityResult into the callback above.
                LoginManager.getInstance().logInWithReadPermissions(
                        WelcomeActivity.this,
                        Arrays.asList("email"));
            }

        });

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LinkedInActivity.class);
                // Each child screen gets the PIN and the caller's "pos" extra, -1 when absent, and
                // uses request code 221 so onActivityResult can react to it.
                intent.putExtra("pin", pin);
                intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
                startActivityForResult(intent, 221);
            }

        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, CreateAccountActivity.class);
                intent.putExtra("pin", pin);
                intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
                startActivityForResult(intent, 221);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
                intent.putExtra("pin", pin);
                intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
                startActivityForResult(intent, 221);
            }
        });
        if(result==1){
            button2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item finishes the screen; false is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child opened with request 221 that replies with result 122 closes this screen as well.
        if (requestCode == 221 && resultCode == 122) {
            finish();
        }
        // Every result is forwarded, not just 221, because the Facebook login reports through its
        // own request code.
        if (fbCallbackManager != null) {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the POST body from the current PIN and the Facebook token and shows the progress
     * dialog, which the callback dismisses.
     */
    public void  sendFacebookData(String token) {
        String url = NetworkUtils.CONNECT_FB_SERVICE;
        Map<String, String> params = new HashMap<>();
        params.put("pin", pin);
        params.put("token", token);
        progressDialog = new ProgressDialog(WelcomeActivity.this);
        progressDialog.show();
        progressDialog.setMessage("Pobieranie danych...");

        WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
    }

    /**
     * Keeps the URL and parameters it was created with so the retry button can resend the same
     * POST.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;
        Map<String, String> mParams;

        public WebServiceCallback(String url, Map<String, String> params) {
            this.url = url;
            mParams = params;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // The reply is parsed into sign data first; a null result leaves the screen as it is,
            // with only the progress dialog dismissed.
            SignData result = parser.getSignData(response);
            progressDialog.dismiss();
            System.err.println("result: "+result);
            if(result!=null){
                // A valid reply stores the user id and token in preferences and then requests the
                // profile.
                if(parser.isValid(response)){
                    PreferencesUtil.putInt("USER_ID", result.getId());
                    PreferencesUtil.putString("USER_TOKEN", result.getToken());
                    String url = NetworkUtils.PROFILE_SERVICE;
                    WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
                }else{
                    // A parsed but invalid reply is shown to the user as a failed Facebook
                    // sign-in.
                    WarningDialog wDialog = new WarningDialog(WelcomeActivity.this, getString(R.string.cannot_sign_in_with_this_facebook_account_), true, false);
                    wDialog.show();
                }
            }
        }

        @Override
        public void onError(Exception exception) {


            if (exception instanceof Exception) {
                progressDialog.dismiss();


                // Error dialog whose OK button dismisses itself, shows the progress dialog again
                // and resends the POST with a new callback holding the same URL and params.
                final WarningDialog dialog = new WarningDialog(WelcomeActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));

                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        progressDialog.show();
                        WebServiceClient.doPost(url, mParams, new WebServiceCallback(url, mParams));
                    }
                });

            }
        }

    }

    /**
     * Handles the profile reply that follows a successful Facebook connect and holds its URL for
     * retries.
     */
    private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        boolean check = true;
        String url;

        public WebServiceCallbackProfile(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();
            // A profile that can't be parsed stops the flow with a warning and stores nothing.
            Person result = parser.getPerson(response);
            if (result == null) {
                new WarningDialog(WelcomeActivity.this, getString(R.string.cannot_sign_in_with_this_facebook_account_), true, false).show();
                return;
            }
            // The stored GCM token is removed after a new sign-in.
            PreferencesUtil.remove("GCM_TOKEN");
            PreferencesUtil.putString("USER_NAME", result.getFirstName() + " " + result.getLastName());
            // Company and position are decoded from HTML and joined; e.g. company "Acme" and
            // position "CTO" give "Acme / CTO", while an empty position stores just "Acme".
            PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany()) + (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
            PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
            PreferencesUtil.putInt("USER_ID", result.getId());
            Toast.makeText(WelcomeActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();


            // Opens the email-change screen marked as coming from Facebook ("face", socialType 2)
            // and passes the original "pos" extra on.
            Intent intent = new Intent(WelcomeActivity.this, EmailChangeActivity.class);
            intent.putExtra("from", "face");
            intent.putExtra("socialType", 2);
            intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
            // Session cookies are cleared and the Facebook session logged out before leaving, so
            // the app keeps its own token rather than the Facebook login.
            CookieSyncManager.createInstance(WelcomeActivity.this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            LoginManager.getInstance().logOut();
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(Exception exception) {

            // On a failed profile request the cached profile values decide the outcome.
            String userName = PreferencesUtil.getString("USER_NAME");
            String userCompany = PreferencesUtil.getString("USER_COMPANY");

            int userImgTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
            int userId = PreferencesUtil.getInt("USER_ID");

            // With no cached user name the user gets a dialog to retry the profile GET or exit,
            // and exit finishes this screen.
            if (TextUtils.isEmpty(userName)) {

                if (exception instanceof Exception) {


                    final WarningDialog dialog = new WarningDialog(WelcomeActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error_first));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.exit));

                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Retries with a new callback on the same URL, then closes the dialog.
                            WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                }
            } else {

                // A cached profile exists, so the stored values are written back unchanged and the
                // flow goes on to profile editing.
                PreferencesUtil.putString("USER_NAME", userName);
                PreferencesUtil.putString("USER_COMPANY", userCompany);
                PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
                PreferencesUtil.putInt("USER_ID", userId);
            Toast.makeText(WelcomeActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(WelcomeActivity.this, EditProfileActivity.class);
            // Here "from" is the int 2, while the success path sends the string "face" to a
            // different screen.
            intent.putExtra("from", 2);
            intent.putExtra("socialType", 2);
            intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
                CookieSyncManager.createInstance(WelcomeActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();
                LoginManager.getInstance().logOut();
            startActivity(intent);
            finish();
        }
        }
    }

}
