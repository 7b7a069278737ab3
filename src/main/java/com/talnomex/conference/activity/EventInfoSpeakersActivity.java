/*
 * Builds the phone screen in a fixed order: orientation and theme are set before super.onCreate so
 * the window is created with them, then come the layout, toolbar and title, and last the speakers
 * fragment in R.id.fragment_container. The speakers list is read from the intent and handed to the
 * fragment through setSpeakers before the transaction is committed.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.fragment.EventInfoSpeakersFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.List;

/**
 * An event category's speakers (the "list" extra) on a phone: EventInfoSpeakersFragment, which
 * tablets show in the details pane.
 */
public class EventInfoSpeakersActivity extends BackAppCompatActivity {

	/**
	 * The cast of the serializable extra to List<Person> can't be checked at run time, so the
	 * unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_category);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setTitle(R.string.speakers);

		// Only on a first creation: after a re-creation the fragment manager restores the fragment
		// it already holds, and adding another would stack a second copy in the container.
		if (savedInstanceState == null) {
			EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
			fragment.setSpeakers((List<Person>) getIntent().getSerializableExtra("list"));
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
