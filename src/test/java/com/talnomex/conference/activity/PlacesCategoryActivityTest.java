/*
 * Drives the places screens against the test backend: a category screen shows its places as a list
 * and as map pins, and a list row opens the place's details. The tests change backend records
 * between screens to cover a place without coordinates, a category holding one place, and a
 * category with none. A separate test opens the map screen directly with a parsed place. The
 * static helpers build the category intent and read list rows so that other tests can reuse them.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PlaceMapFragment;
import com.talnomex.conference.fragment.PlacesCategoryMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Store;

/** A places category on a phone (PlacesCategoryActivity as PlacesGroupAdapter starts it), a place (PlaceActivity) and its map (PlaceMapActivity). */
@RunWith(ServerTestRunner.class)
public class PlacesCategoryActivityTest {

	/**
	 * Builds the intent that a category screen expects, with the category id and its display name
	 * as extras.
	 */
	public static Intent category(int id, String name) {
		return new Intent(RuntimeEnvironment.getApplication(), PlacesCategoryActivity.class)
				.putExtra("category_id", id).putExtra("category_name", name);
	}

	/** "name: address" of each row of a places list. */
	public static List<String> names(ListView list) {
		// Each row is built from the adapter with no recycled view, so every place is read,
		// including rows not on screen.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.element_user_nick_text)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.element_user_company_text)).getText());
		}
		return names;
	}

	/**
	 * Reads the text of one TextView found by id under the given view.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void aCategorysPlacesOnAListAndAMapOpenTheirDetails() {
		// Category 1 is expected to list two places, shown here with the title taken from the
		// intent's name extra.
		PlacesCategoryActivity screen = Robolectric.buildActivity(PlacesCategoryActivity.class, category(1, "Restaurants")).setup().get();
		assertEquals("Restaurants", screen.getSupportActionBar().getTitle().toString());
		ListView list = (ListView) screen.findViewById(R.id.listview);
		Backend.waitUntil("the places", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Trattoria Mitte: Rosenthaler Strasse 2, 10119 Berlin", "Cafe Spree: Spreeufer 7, 10178 Berlin"),
				names(list));
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// The pager's second page (index 1) is the map tab, and its markers are read once the map
		// is ready.
		PlacesCategoryMapFragment mapTab = (PlacesCategoryMapFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		assertEquals(Arrays.asList("Trattoria Mitte @ 52.5262,13.4021", "Cafe Spree @ 52.5141,13.4075"),
				EventInfoMapActivityTest.markers(EventInfoMapActivityTest.map(mapTab::getMapAsync)));
		// a place without coordinates gets no pin
		Store.put(Backend.store().find("places", 4), "lon", "");
		// Place 4 now has an empty longitude, so a new screen must still list both places but draw
		// only the other one's pin.
		PlacesCategoryActivity again = Robolectric.buildActivity(PlacesCategoryActivity.class, category(1, "Restaurants")).setup().get();
		Backend.waitUntil("the places again", () -> ((ListView) again.findViewById(R.id.listview)).getAdapter().getCount() == 2);
		ViewPager pages = (ViewPager) again.findViewById(R.id.viewpager);
		assertEquals(Arrays.asList("Cafe Spree @ 52.5141,13.4075"), EventInfoMapActivityTest.markers(EventInfoMapActivityTest.map(
				((PlacesCategoryMapFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(1))::getMapAsync)));
		// and when it is the category's only place, the screen comes back after a pause
		Store.put(Backend.store().find("places_categories", 1), "places", new JSONArray().put(4));
		// The category's place list now holds only place 4, the one without a longitude.
		ActivityController<PlacesCategoryActivity> alone = Robolectric.buildActivity(PlacesCategoryActivity.class, category(1, "Restaurants")).setup();
		Backend.waitUntil("the place", () -> ((ListView) alone.get().findViewById(R.id.listview)).getAdapter().getCount() == 1);
		// Pausing and resuming, then idling the main looper, runs whatever the screen posts on
		// resume; the test passes if none of it throws.
		alone.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// This uses the first screen's list, so row 0 is the first restaurant, and clicking it
		// starts the place screen.
		list.getAdapter().getView(0, null, list).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlaceActivity.class.getName(), open.getComponent().getClassName());
		// The place screen is built from the exact intent the click started, so it gets the extras
		// the list row passed.
		PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, open).setup().get();
		View v = place.findViewById(R.id.fragment_container);
		assertEquals("Trattoria Mitte", place.getSupportActionBar().getTitle().toString());
		assertEquals("Italian, open till late.", text(v, R.id.directions_info_description));
		// This place has no email, so the email row is removed from layout.
		assertEquals(View.GONE, v.findViewById(R.id.directions_info_email).getVisibility());
		// The web row opens the place's site as the data of the next started activity.
		v.findViewById(R.id.directions_info_www).performClick();
		assertEquals("http://trattoria-mitte.example", shadowOf(place).getNextStartedActivity().getDataString());
		// The embedded map is brought to ready before the directions button is pressed.
		EventInfoMapActivityTest.map(((com.google.android.gms.maps.MapView) v.findViewById(R.id.mapview))::getMapAsync);
		v.findViewById(R.id.directions_info_open_in_maps).performClick();
		// The directions link carries the place's latitude and longitude, the same values as its
		// pin.
		assertEquals("http://maps.google.com/maps?daddr=52.5262,13.4021", shadowOf(place).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPlaceOnItsOwnMapNavigatesThere() {
		// PlaceFragment opens it with the place when its map preview isn't ready
		Place station = new JSonParser().getPlacesCategoryPlaces(
				Backend.get(NetworkUtils.PLACES_CATEGORY_SERVICE + "?category_id=3"), 3).get(0);
		// The place is parsed from category 3's backend answer and passed whole as the "place"
		// extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceMapActivity.class).putExtra("place", station);
		PlaceMapActivity screen = Robolectric.buildActivity(PlaceMapActivity.class, intent).setup().get();
		assertEquals("Alexanderplatz station", screen.getSupportActionBar().getTitle().toString());
		// The map screen puts its map fragment in the fragment container, and the test reads the
		// pin from it.
		PlaceMapFragment map = (PlaceMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(Arrays.asList("Alexanderplatz station @ 52.5219,13.4132"),
				EventInfoMapActivityTest.markers(EventInfoMapActivityTest.map(map::getMapAsync)));
		map.getView().findViewById(R.id.directions_info_open_in_maps).performClick();
		assertEquals("http://maps.google.com/maps?daddr=52.5219,13.4132", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void anEmptyCategorySaysSo() {
		// Category 2 is given an empty place list before its screen opens.
		Store.put(Backend.store().find("places_categories", 2), "places", new JSONArray());
		PlacesCategoryActivity screen = Robolectric.buildActivity(PlacesCategoryActivity.class, category(2, "Hotels")).setup().get();
		// The container stays empty until the backend answers, so the test polls for any fragment
		// there.
		Backend.waitUntil("the answer", () -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
		NoDataFragment noData = (NoDataFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(noData.isAdded());
		assertEquals("No places", text(noData.getView(), R.id.no_data_text));
	}
}
