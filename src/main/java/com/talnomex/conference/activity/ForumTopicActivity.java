package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;

import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.StringManager;
import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.iotglobal.R;

/**
 * A forum topic on a phone (ForumTopicsListAdapter, ForumFragment's new topic with id 0): the
 * tablet's ForumTopicFragment under a toolbar, built from the extras id, name, from_list, enabled
 * and image_timestamp.
 */
public class ForumTopicActivity extends BackAppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_topic);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		ActionBarUtil.initActionBar(getSupportActionBar());

		String name = getIntent().getStringExtra("name");
		int id = getIntent().getIntExtra("id", 0);
		getSupportActionBar().setTitle(id > 0 && name != null ? Html.fromHtml(name) : StringManager.getString(this, "forum_menu"));

		// the fragment is retained, so a re-created activity keeps the one it has
		if (savedInstanceState == null) {
			ForumTopicFragment fragment = new ForumTopicFragment(name, id, getIntent().getBooleanExtra("from_list", true),
					getIntent().getIntExtra("image_timestamp", 0), getIntent().getIntExtra("NOTIFICATION", -1),
					getIntent().getBooleanExtra("enabled", true));
			getSupportFragmentManager().beginTransaction().replace(R.id.forum_topic_content, fragment).commit();
		}
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Forum topic view");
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
