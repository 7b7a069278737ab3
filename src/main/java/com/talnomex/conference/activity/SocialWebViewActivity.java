/*
 * Shows one social page chosen by the social_type extra. The extra sets both the toolbar title and
 * the argument passed to the SocialWebViewFragment placed in the fragment_host container.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.fragment.SocialWebViewFragment;
import com.talnomex.iotglobal.R;

/**
 * One of the event's social pages (extra social_type) under its title. The page is
 * SocialWebViewFragment, which the menu's social sections show too.
 */
public class SocialWebViewActivity extends BackAppCompatActivity {
	AlertDialog dialog;
	/**
	 * Accepted values of the social_type extra. Any other value, including the default 0, leaves
	 * the title unset but still builds the fragment with that value.
	 */
	public static final int socialWebStarpin= 1;
	public static final int socialWebFacebook= 2;
	public static final int socialWebTwitter= 3;
	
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
		setContentView(R.layout.fragment_host);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
		
		type = getIntent().getIntExtra("social_type", 0);
		
		if(type==socialWebStarpin){
			getSupportActionBar().setTitle(R.string.starpin_title);
		}else if(type==socialWebFacebook){
			getSupportActionBar().setTitle(R.string.facebook_title);
		}else if(type==socialWebTwitter){
			getSupportActionBar().setTitle(R.string.twitter_title);
		}
		// The fragment is added only when the container is empty. After a recreation the restored
		// fragment is kept instead of a second one being stacked on top.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_host) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_host, new SocialWebViewFragment(type)).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens here and closes in onStop, so it covers only the time the
		// screen is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Home closes the screen. Every path returns false, so the item is not reported as
		// consumed.
		case android.R.id.home:
			finish();
			return false;
		}
		return false;
	}
}
