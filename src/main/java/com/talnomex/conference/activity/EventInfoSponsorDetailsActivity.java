/*
 * Shows one sponsor on a phone and offers its people from the options menu. onCreate stores the
 * sponsor id in a field before the fragment is added, and onOptionsItemSelected reuses that field,
 * so the details fragment and the people screen get the same id. Theme and orientation are applied
 * before super.onCreate so the window is built with them.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.fragment.EventInfoSponsorDetailsFragment;
import com.talnomex.iotglobal.R;

/**
 * A sponsor's details (the "sponsor_id" extra) on a phone: EventInfoSponsorDetailsFragment, which
 * tablets show in the details pane. "People" opens the sponsor's people in PeopleGroupsActivity.
 */
public class EventInfoSponsorDetailsActivity extends BackAppCompatActivity {

	/**
	 * Read from the intent on every onCreate, re-creations included, so the menu action works even
	 * when the fragment was restored rather than added; 0 when the extra is missing.
	 */
	private int sponsorId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_category);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setTitle(R.string.sponsors);

		sponsorId = getIntent().getIntExtra("sponsor_id", 0);
		// Skipped on re-creation, when the fragment manager already holds the details fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new EventInfoSponsorDetailsFragment(sponsorId)).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sponsor_details_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the people item is handled here; any other item falls through to the superclass.
		if (item.getItemId() == R.id.sponsor_details_people) {
			Intent intent = new Intent(this, PeopleGroupsActivity.class);
			intent.putExtra("sponsor_id", sponsorId);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
