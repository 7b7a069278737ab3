/*
 * Signs a user in through LinkedIn's OAuth flow inside a WebView, then registers the resulting
 * tokens with the app's own web service. onCreate builds a Scribe OAuthService and starts
 * LinkedInAuthTask, which fetches a request token and an authorization URL off the main thread.
 * onPostExecute then loads that URL and watches for the redirect to the callback. The verifier
 * from that redirect is exchanged for accessToken, which sendData posts together with the pin
 * extra. WebServiceCallback stores the returned id and token and requests the profile, and
 * WebServiceCallbackProfile saves the profile fields and opens EditProfileActivity, all steps
 * sharing mService, mRequestToken, accessToken, pin and progressDialog.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LinkedInApiWithScope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class LinkedInActivity extends BackAppCompatActivity
{
    final static String APIKEY = "YOUR_LINKEDIN_API_KEY";
    final static String APISECRET = "YOUR_LINKEDIN_API_SECRET";
    /**
     * The builder receives this redirect target, and shouldOverrideUrlLoading recognises the
     * redirect only by its "oauth" prefix, so changing the scheme here means changing that check
     * too.
     */
    final static String CALLBACK = "oauth://linkedin";
    
    OAuthService mService;
    /**
     * Set in the background task and read again during the verifier exchange; both calls must use
     * this same token.
     */
    Token mRequestToken;
    /**
     * Only set after a successful exchange; sendData and the reload handler in WebServiceCallback
     * both read it, so neither may run before that.
     */
    Token accessToken;
    
    
    Dialog mDialog;
    
    AlertDialog dialog;
    
    WebView mWebView;
    /**
     * Read from the launching Intent's "pin" extra, so it is null when the caller supplied none;
     * it is posted unchanged alongside the tokens.
     */
    String pin;
    
    private ProgressDialog progressDialog;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the toolbar home item is acted on, ending the activity as cancelled; the method
    	// returns false in every case.
    	switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
    	return false;
    }
    
    @Override
    public void onBackPressed() {
    	// Back also reports RESULT_CANCELED, so the caller can tell an abandoned sign-in from the
    	// success code 122 set later.
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    	super.onBackPressed();
    }
    
    @Override
	public void onCreate(final Bundle savedInstance)
	{
	    // Extra-large screens may rotate freely; all other screens are locked to portrait.
	    if (Util.isIfXlarge())
        {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	    // The theme is applied before super.onCreate and setContentView so the inflated views pick
	    // it up.
	    ActionBarUtil.setTheme();
	    setTheme(ActionBarUtil.THEME);
	    
		super.onCreate(savedInstance);
		setContentView(R.layout.webview);
		
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		
		getSupportActionBar().setTitle(R.string.sign_in_with_linkedin_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		pin = getIntent().getStringExtra("pin");
		
		mWebView = (WebView) findViewById(R.id.linkedin_webview);
		
		// Dismissed by onPageFinished once the authorization page loads, or by onPostExecute when
		// no URL could be obtained.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
		
        // Built once per activity and reused for both the request-token and the access-token
        // calls.
        mService = new ServiceBuilder()
                    .provider(LinkedInApiWithScope.class)
                    .apiKey(APIKEY)
                    .apiSecret(APISECRET)
                    .callback(CALLBACK)
                    .build();
        
    // Fetching the request token is a network call, so it runs in an AsyncTask rather than on the
    // main thread.
    LinkedInAuthTask authTask = new LinkedInAuthTask();
    authTask.execute();
    
    FlurryAgent.onPageView();
    FlurryAgent.logEvent("LinkedIn view");
        
	}
    
    @Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    
    @Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    private class LinkedInAuthTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... arg0) {
            // Stays null when the OAuth call throws; null is the only failure signal onPostExecute
            // checks.
            String authURL = null;
            try {
                mRequestToken = mService.getRequestToken();
                authURL = mService.getAuthorizationUrl(mRequestToken);
                System.err.println("..authorization..");
            } catch (OAuthException e) {
                e.printStackTrace();
            }
            return authURL;
        
        
        }
        
        @Override
        protected void onPostExecute(String authURL) {
            // A null URL means the request-token step failed, so the activity ends cancelled with
            // a connection-error toast.
            if (authURL == null) {
                progressDialog.dismiss();
                Toast.makeText(LinkedInActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            // Login pages load normally; only the callback redirect is intercepted and turned into
            // the token exchange.
            mWebView.setWebViewClient(new WebViewClient(){
                
                
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    
                        // The OAuth callback redirect carries the verifier needed for the access token
                        if (url.startsWith("oauth")) {
	                    	// Hiding the WebView keeps the callback page from being shown while
	                    	// the tokens are exchanged.
	                    	mWebView.setVisibility(View.GONE);
	                    	
	                    	progressDialog.setTitle("Sending data...");
	                    	progressDialog.show();

	                    	final String url1 = url;
	                    	// The access-token exchange is a network call, so it runs on a new
	                    	// thread, and sendData is then called from that thread as well.
	                    	Thread t1 = new Thread(){
								public void run() {
									final String verifier = Uri.parse(url1).getQueryParameter("oauth_verifier");
									
									if (verifier == null) {
				                            progressDialog.dismiss();
				                            setResult(Activity.RESULT_CANCELED);
				                            finish();
									} else {
										Verifier v = new Verifier(verifier);
										try {
											accessToken = mService.getAccessToken(mRequestToken, v);
										} catch (OAuthException e) {
											e.printStackTrace();
											progressDialog.dismiss();
											setResult(Activity.RESULT_CANCELED);
											finish();
											return;
										}

										sendData();
									}
								};
							};
							t1.start();
                    	}
                    	
                    	
                    
                    // Returning true for callback URLs stops the WebView from loading the custom
                    // scheme itself; every other URL loads as usual.
                    return url.startsWith("oauth");
                }
                
                
                @Override
                public void onPageFinished(WebView view, String url) {
                	// Runs after every finished page, including ones where the dialog is already
                	// hidden; exceptions from dismiss or the superclass are ignored.
                	try {
                		progressDialog.dismiss();
					} catch (Exception e) {
					}	
                	try {
                		super.onPageFinished(view, url);
					} catch (Exception e) {
					}
                }
            });
            
            mWebView.setBackgroundColor(Color.WHITE);
            mWebView.loadUrl(authURL);
            System.err.println("..loading url..");
            mWebView.setScrollbarFadingEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUserAgentString("AndroidWebView");
            System.err.println("..url loaded..");

        }
    
    }
    
    /**
     * Posts the pin and the OAuth token and secret to the connect endpoint, with the reply going
     * to WebServiceCallback; accessToken must already be set.
     */
    public void sendData()
	{
		String url = NetworkUtils.CONNECT_LINKEDIN;
		final Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("oauth_token", accessToken.getToken());
		params.put("oauth_token_secret", accessToken.getSecret());
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
		
		
	}
    
    /**
     * Handles the connect reply. A valid sign-in saves the id and token and chains to the profile
     * request, and a network error offers to repeat the same post.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	{
	    ByteArrayInputStream stream = null;
	    
	    String url;
	    
	    public WebServiceCallback(String url)
		{
		    this.url = url;
		}
	    
	    @Override
		public void onResponseReceived(final byte[] response)
		{        
        	JSonParser parser = new JSonParser();
    		// getSignData and isValid both parse the same bytes; when getSignData returns null,
    		// the handler only dismisses the progress dialog and the activity stays open.
    		SignData result  = parser.getSignData(response);
    		progressDialog.dismiss();
    		
    		
    		System.err.println("result: " + result);
    		
    		if (result != null){
    			
    			if (parser.isValid(response)) {
	    			// USER_ID written here is written again from the profile reply in
	    			// WebServiceCallbackProfile.
	    			PreferencesUtil.putInt("USER_ID", result.getId());
	    			PreferencesUtil.putString("USER_TOKEN", result.getToken());
	    			
	    			String url = NetworkUtils.PROFILE_SERVICE;
	            	    		
	    			WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
    			}
    			else {
    				
    				// A reply that parses but is not valid shows a warning and leaves the activity
    				// open.
    				WarningDialog wDialog = new WarningDialog(LinkedInActivity.this, LinkedInActivity.this.getString(R.string.cannot_sign_in_with_this_linkedin_account_), true , false);
    				wDialog.show();
    			}
    		}
		}
	    
	    @Override
	    public void onError(Exception exception)
	    {	
	    	if (exception instanceof Exception) {
	    		progressDialog.dismiss();
	    		
	    		final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true , true);
	    		dialog.show();
	    		dialog.setTitle(LinkedInActivity.this.getString(R.string.error));
	    		dialog.setInfoText(LinkedInActivity.this.getString(R.string.internet_connection_error));
	    		dialog.setOkButtonText(LinkedInActivity.this.getString(R.string.reload));
	    		dialog.setCancelButtonText(LinkedInActivity.this.getString(R.string.cancel));
	    		
	    		// Reload repeats the same post with the same pin and tokens, using a fresh
	    		// callback bound to the same url.
	    		dialog.setOkButtonOnClickListener(new View.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(final View v)
	    			{
	    				progressDialog.show();
	    				
	    				final Map<String, String> params = new HashMap<String, String>();
	    				params.put("pin", pin);
	    				params.put("oauth_token", accessToken.getToken());
	    				params.put("oauth_token_secret", accessToken.getSecret());
	    				WebServiceClient.doPost(url, params, new WebServiceCallback(
	    						url));
	    			}
	    		});
	    	}
	    }
	}
    
    /**
     * Handles the profile reply. On success it stores the display fields and opens
     * EditProfileActivity with result 122; on error it falls back to profile fields already
     * stored.
     */
    private class WebServiceCallbackProfile  implements WebServiceClient.IWebserviceCallback{
	    ByteArrayInputStream  stream = null;
	    boolean check = true;
	    String url;
	    
		 public WebServiceCallbackProfile(String url) {
			 this.url = url;
		 }
		 
		    @Override
			public void onResponseReceived(final byte[] response)
			{        
		    	
		    					JSonParser parser = new JSonParser();
								Person result  = parser.getPerson(response);
								// Without a parsed Person a warning is shown and no preferences
								// change.
								if (result == null) {
									new WarningDialog(LinkedInActivity.this, getString(R.string.cannot_sign_in_with_this_linkedin_account_), true, false).show();
									return;
								}
								
								
								// The stored GCM_TOKEN is removed on each successful profile load.
								PreferencesUtil.remove("GCM_TOKEN");
								// First name F and last name L are stored as "F L".
								PreferencesUtil.putString("USER_NAME", result.getFirstName() + " " + result.getLastName());
								// For example, company "A &amp; B" with position "CTO" gives "A &
								// B / CTO". An empty position gives just "A & B".
								PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany()) + (TextUtils.isEmpty(result.getPosition())?"":" / " + Html.fromHtml(result.getPosition())));
								PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
								PreferencesUtil.putInt("USER_ID", result.getId());
								
								
								Toast.makeText(LinkedInActivity.this,R.string.signed_in, Toast.LENGTH_SHORT).show();
				    			Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
				    			intent.putExtra("from", 2);
				    			intent.putExtra("socialType", 1);
				                startActivity(intent);
				                // Result code 122 lets the caller tell this success apart from the
				                // RESULT_CANCELED exits above.
				                setResult(122);
				                finish();

				    

			}
		    
		    @Override
		    public void onError(Exception exception)
		    {	
		    	// Previously stored profile fields decide the fallback: with no stored name the
		    	// user gets a retry dialog, otherwise sign-in completes as if the profile had
		    	// loaded.
		    	String userName = PreferencesUtil.getString("USER_NAME");
		    	String userCompany = PreferencesUtil.getString("USER_COMPANY");
		    	int userImgTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		    	int userId = PreferencesUtil.getInt("USER_ID");
		    	
		    	if (TextUtils.isEmpty(userName)) {
			    	if (exception instanceof Exception) {
			    		final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true , true);
			    		dialog.show();
			    		dialog.setTitle(LinkedInActivity.this.getString(R.string.error));
			    		dialog.setInfoText(LinkedInActivity.this.getString(R.string.internet_connection_error_first));
			    		dialog.setOkButtonText(LinkedInActivity.this.getString(R.string.reload));
			    		dialog.setCancelButtonText(LinkedInActivity.this.getString(R.string.exit));
			    		
			    		dialog.setOkButtonOnClickListener(new View.OnClickListener()
			    		{
			    			@Override
			    			public void onClick(final View v)
			    			{
								// Retry issues the same GET with a new callback instance, then
								// closes the dialog.
								WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
								dialog.dismiss();
			    				
			    				
			    			}
			    		});
			    		
			    		dialog.setCancelButtonOnClickListener(new View.OnClickListener(){
	
			    			@Override
			    			public void onClick(View v) {
			    				dialog.dismiss();
			    				// Exit closes the dialog and finishes without calling setResult.
			    				finish();
			    			}
			    		
			    		});
			    	}
		    	}
		    	else {
		    		// These writes store back the values just read, so the stored profile is
		    		// unchanged; USER_ID already holds the id saved from the connect reply.
		    		PreferencesUtil.putString("USER_NAME", userName);
					PreferencesUtil.putString("USER_COMPANY", userCompany);
					PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
					PreferencesUtil.putInt("USER_ID", userId);
					
					// From here the steps match the success path in onResponseReceived: toast,
					// EditProfileActivity with the same extras, and result 122.
					Toast.makeText(LinkedInActivity.this,R.string.signed_in, Toast.LENGTH_SHORT).show();
	    			Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
	    			intent.putExtra("from", 2);
	    			intent.putExtra("socialType", 1);
	                startActivity(intent);
	                setResult(122);
	                finish();
		    	}
		    	
		    	
		    	
		    	

		    	
		    }
		    
	 } 
    

     
}
