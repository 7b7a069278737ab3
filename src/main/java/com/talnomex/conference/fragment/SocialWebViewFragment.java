/*
 * Loads one social page into a WebView with JavaScript enabled and shows a progress dialog until
 * the page finishes. The type from the arguments picks a preference key for the address and a
 * Flurry event. A type that matches none of the three leaves url null and loads nothing. The
 * refresh menu item reloads the same address, and canGoBack lets the host step back through the
 * web view's history.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.iotglobal.R;

/**
 * One of the event's social pages in a web view: the argument social_type picks it (the
 * SocialWebViewActivity constants; without one the Facebook page, as the menu's Facebook section
 * shows it), its address is the event data's preference. SocialWebViewActivity shows this
 * fragment; TwitterFragment is its Twitter page.
 */
public class SocialWebViewFragment extends Fragment {
	WebView mWebView;
	private ProgressDialog progressDialog;
	String url;

	/**
	 * Read from the arguments in onCreateView; it is 0 until then.
	 */
	int type= 0;

	public SocialWebViewFragment() {
		this(SocialWebViewActivity.socialWebFacebook);
	}

	/**
	 * The type goes into the arguments rather than a field, so the system can rebuild the fragment
	 * with it.
	 */
	public SocialWebViewFragment(int type) {
		Bundle args = new Bundle();
		args.putInt("social_type", type);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.social_webview, container, false);
		mWebView = (WebView) v.findViewById(R.id.webview);
		
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onPageFinished(WebView view, String url) 
		    {
				try{
					// The dialog may already be dismissed when a page finishes; any exception here
					// is ignored.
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
		// Shown before any load, so the first page has a dialog to dismiss.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
		
		// A missing argument reads as 0.
		type = getArguments().getInt("social_type", 0);
		
		if(type==SocialWebViewActivity.socialWebStarpin){
			url = PreferencesUtil.getString("STARPIN_URL");
			loadPage();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Starpin view");
		}else if(type==SocialWebViewActivity.socialWebFacebook){
			url= PreferencesUtil.getString("FACEBOOK_URL");
			loadPage();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Facebook view");
		}else if(type==SocialWebViewActivity.socialWebTwitter){
			url= PreferencesUtil.getString("TWITTER_URL");
			loadPage();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Twitter view");
		}
		setHasOptionsMenu(true);
		return v;
	}

	public void loadPage(){
		// Shown again for a refresh, because onPageFinished dismissed it after the previous load.
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.loading_));
		
		mWebView.loadUrl(url);
	}

	/** Steps the page back when it can (the back key); false when it shows its first page. */
	public boolean canGoBack() {
		return WebViewFragment.goBack(mWebView);
	}

	@Override
	public void onDestroyView() {
		// Dismissed here so the dialog does not outlive the view it was shown over.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.social_refresh).setIcon(ActionBarUtil.getRefreshIcon());
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.social_refresh) {
			// A null url means the type matched no page; the item is still reported as handled.
			if (url != null) {
				loadPage();
			}
			return true;
		}
		return false;
	}
}
