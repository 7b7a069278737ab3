package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.iotglobal.R;

public class SocialWebViewActivity extends BackAppCompatActivity {
	AlertDialog dialog;
	WebView mWebView;
	private ProgressDialog progressDialog;
	String url;
	public static final int socialWebStarpin= 1;
	public static final int socialWebFacebook= 2;
	
	int type= 0;

	@Override
	public void onBackPressed() {
        finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Util.isIfXlarge()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
        ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_webview);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
		mWebView = (WebView) findViewById(R.id.webview);
		
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onPageFinished(WebView view, String url) 
		    {
				try{
					progressDialog.dismiss();
				}catch(Exception e){
					
				}
		    	try{
		    		super.onPageFinished(view, url);
		    	}catch(Exception e){
		    		
		    	}
		    }
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
		
		type = getIntent().getIntExtra("social_type", 0);
		
		if(type==socialWebStarpin){
			url = PreferencesUtil.getString("STARPIN_URL");
			loadStarpin();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Starpin view");
		}else if(type==socialWebFacebook){
			url= PreferencesUtil.getString("FACEBOOK_URL");
			loadFacebook();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Facebook view");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void loadFacebook(){
		getSupportActionBar().setTitle(R.string.facebook_title);
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.loading_));
		
		mWebView.loadUrl(url);
	}
	
	public void loadStarpin(){
		getSupportActionBar().setTitle(R.string.starpin_title);
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.loading_));
		
		mWebView.loadUrl(url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.social_refresh).setIcon(ActionBarUtil.getRefreshIcon());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return false;
		case R.id.social_refresh:
			if(type==socialWebFacebook){
				loadFacebook();
			}else if(type==socialWebStarpin){
				loadStarpin();
			}
			
			return true;
		}
		return false;
	}
}
