/*
 * Hosts the rate panels of one feedback category on its own screen. The category id comes from the
 * categoryId extra, 0 when absent, and goes straight into the fragment's constructor. The title is
 * looked up through StringManager by key rather than by resource id. Flurry sessions follow
 * onStart and onStop, and each onCreate logs a page view and an event.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.talnomex.conference.fragment.RatesFragment;
import com.talnomex.iotglobal.R;

/**
 * The rate panels of a feedback category ("categoryId") on a phone: the tablet's RatesFragment
 * under a toolbar.
 */
public class RatesActivity extends BackAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Free rotation on large screens only, as flagged by StartActivity; all other screens stay
        // in portrait.
        setRequestedOrientation(Util.isIfXlarge() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_category);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(StringManager.getString(this, "rate_panels_sessions"));
        // Skipped on re-creation, when the fragment manager already holds the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new RatesFragment(getIntent().getIntExtra("categoryId", 0))).commit();
        }
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Feedback rates view");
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
}
