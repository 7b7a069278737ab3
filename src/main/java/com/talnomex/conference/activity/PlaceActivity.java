package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.fragment.PlaceFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

/**
 * A place of a places category or a meeting place (the "place" extra) on a phone: PlaceFragment,
 * which tablets show in the details pane, under the place's name.
 */
public class PlaceActivity extends BackAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_category);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		ActionBarUtil.initActionBar(getSupportActionBar());

		Place place = (Place) getIntent().getSerializableExtra("place");
		getSupportActionBar().setTitle(place.getName());

		if (savedInstanceState == null) {
			PlaceFragment fragment = new PlaceFragment();
			fragment.setPlace(place);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
