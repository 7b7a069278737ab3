/*
 * Checks the favourites tab of the schedule in the main activity. Favourites are stored on the
 * server for the signed-in user before launch, and a fresh launch must list them under day
 * headers, or show the empty message when there are none. openFavourites clears the app-wide
 * session list, launches the activity, polls until the schedule has reloaded, then selects the
 * second tab and returns the fragment shown.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The favourites tab of the schedule (ScheduleFragment in MainActivity) against the stand-in. */
@RunWith(ServerTestRunner.class)
public class ScheduleFragmentTest {

	private MainActivity main;

	/** A fresh start of the app, its schedule loaded, then the favourites tab. */
	private ScheduleFragment openFavourites() {
		// Emptying the shared session list gives the wait below its meaning: a non-empty list
		// afterwards can only come from this launch's load.
		App.setSessionList(new ArrayList<Session>());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.waitUntil("the schedule", () -> !App.getSessionList().isEmpty());
		TabLayout tabs = (TabLayout) main.getSupportActionBar().getCustomView().findViewById(R.id.tablayout);
		// Tab index 1 is the favourites tab; idling lets the fragment replacement finish before
		// the lookup.
		tabs.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
		assertTrue(shown instanceof ScheduleFragment);
		return (ScheduleFragment) shown;
	}

	@Test
	public void listsExactlyTheSessionsMarkedInAnEarlierRun() {
		Backend.signIn("ben@example.com", "ben123");
		// Favourites are posted straight to the session service before launch, so the list must
		// come from the server and not from taps made in this run.
		for (int id : new int[] { 107, 105 })
			Backend.post(NetworkUtils.SESSION_SERVICE + "/" + id + "/favourite", new HashMap<String, String>());
		ScheduleFragment favourites = openFavourites();

		ListView list = (ListView) favourites.getView().findViewById(R.id.schedule_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView day = (TextView) row.findViewById(R.id.element_schedule_row_day_title);
			// Day header rows carry a day title view and session rows do not, so each row adds
			// whichever text it has; two favourites on two days give four rows.
			rows.add((day != null ? day : (TextView) row.findViewById(R.id.element_schedule_row_title)).getText().toString());
		}
		assertEquals(Arrays.asList("Wednesday, 10 June", "Low-power networks", "Thursday, 11 June", "Standards update"), rows);
		// With entries present, the empty-state layout must be hidden.
		assertEquals(View.GONE, favourites.getView().findViewById(R.id.no_data_ll).getVisibility());
	}

	@Test
	public void anEmptyListSaysThereAreNoFavourites() {
		Backend.signIn("ben@example.com", "ben123");
		ScheduleFragment favourites = openFavourites();
		// With no favourites posted, the empty-state layout shows and its text is the no_favorites
		// string.
		assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.no_data_ll).getVisibility());
		assertEquals(main.getString(R.string.no_favorites),
				((TextView) favourites.getView().findViewById(R.id.no_data_text)).getText().toString());
	}
}
