/*
 * Checks the sponsor-style list fragments in the main activity. Each fragment is opened through
 * EventInfoFragmentTest.open, its list is polled until it has rows, and the row texts come from
 * EventInfoSponsorsActivityTest.rows. The tests check the sponsors list and a tap on its details,
 * the exhibitors section and two shopping sections with their action-bar titles, and leaving the
 * sponsors section before the server answers, once with the server stopped.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalvito.util.Customization;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivityTest;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import server.ConferenceServer;

/** The sponsor-like menu sections on a phone: the app's sponsors (SponsorsFragment), shopping centres and networks. */
@RunWith(ServerTestRunner.class)
public class SponsorsFragmentTest {

	private MainActivity main;

	private List<String> open(Fragment section) {
		// main is replaced on every call, so later checks read the activity opened most recently.
		main = EventInfoFragmentTest.open(section, 0);
		ListView list = (ListView) section.getView().findViewById(R.id.schedule_list);
		// An adapter with zero rows still counts as loading; the wait ends only when at least one
		// row is present.
		Backend.waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return EventInfoSponsorsActivityTest.rows(list);
	}

	@Test
	public void theSponsorsSectionListsTheAppsSponsorsAndOpensOne() {
		SponsorsFragment sponsors = new SponsorsFragment();
		assertEquals(Arrays.asList("App partner", "#3"), open(sponsors));

		ListView list = (ListView) sponsors.getView().findViewById(R.id.schedule_list);
		// The click goes to the row's clickable image rather than to the row; row 1 is sponsor 3.
		list.getAdapter().getView(1, null, list).findViewById(R.id.element_sponsors_row_image_clickable).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(EventInfoSponsorDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(3, details.getIntExtra("sponsor_id", 0));
	}

	@Test
	public void theExhibitorsAndShoppingSectionsListTheirGroups() {
		SponsorsFragment exhibitors = new SponsorsFragment();
		// setExhibitorsList switches the same fragment class to the exhibitors group before it is
		// opened.
		exhibitors.setExhibitorsList();
		assertEquals(Arrays.asList("Exhibitors", "#4"), open(exhibitors));
		assertEquals(Arrays.asList("Shopping centres", "#5"), open(new ShoppingcFragment()));
		assertEquals("Shopping centres", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Shopping networks", "#7"), open(new ShoppingnFragment()));
		assertEquals("Shopping networks", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void theSponsorsSectionLeftBeforeTheServerAnswersShowsNothing() throws Exception {
		main = EventInfoFragmentTest.open(new SponsorsFragment(), 0);
		// Switching away at once leaves the sponsors load to finish after the fragment is gone,
		// and settle waits for it.
		main.switchContent(new NewsFragment());
		Backend.settle();

		// and failing
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			main.switchContent(new SponsorsFragment());
			main.switchContent(new NewsFragment());
			Backend.settle();
		} finally {
			ConferenceServer.start(port);
		}
	}
}
