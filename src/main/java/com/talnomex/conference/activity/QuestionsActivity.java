/*
 * Hosts the feedback question list on its own screen. The type extra drives both the toolbar title
 * and the fragment, so they show the same kind of questions. Flurry sessions start in onStart and
 * end in onStop, and every onCreate, re-creations included, logs a page view and an event.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.fragment.QuestionsListFragment;
import com.talnomex.iotglobal.R;

/**
 * The survey questions of the feedback on a phone ("type" 1 overall, 2 additional): the tablet's
 * QuestionsListFragment under a toolbar.
 */
public class QuestionsActivity extends BackAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Large screens may rotate freely, every other screen is held in portrait; the flag is set
        // by StartActivity from the screen size.
        setRequestedOrientation(Util.isIfXlarge() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_category);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        // Defaults to 1 when the extra is missing; any value other than 2 gets the overall rating
        // title, e.g. 3 shows that title but still reaches QuestionsListFragment as 3.
        int type = getIntent().getIntExtra("type", 1);
        getSupportActionBar().setTitle(type == 2 ? R.string.additional_questions : R.string.overall_rating);
        // Only on a first creation, so a restored fragment isn't added a second time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new QuestionsListFragment(type)).commit();
        }
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Feedback questions view");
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
