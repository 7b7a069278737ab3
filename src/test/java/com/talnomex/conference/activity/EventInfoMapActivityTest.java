/*
 * Checks under Robolectric, against the local test server, that the event's places show as rows of
 * a List tab and pins of a Map tab, and that a tapped row or info window starts
 * EventInfoPlaceActivity with that place's id. It also checks that the place screen shows the
 * place's details, one pin and a maps navigation intent. Each test first fetches the event reply
 * and parses it with JSonParser, because the screens read what the parser stored rather than the
 * server's store. So any change to the store must come before that parse. The public static
 * helpers map, markers and tapInfoWindow let other tests read and tap a map the same way.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import server.Store;

/** Directions on a phone: the event's places on a list and a map (EventInfoMapActivity), and a place (EventInfoPlaceActivity). */
@RunWith(ServerTestRunner.class)
public class EventInfoMapActivityTest {

	/** The map a SupportMapFragment or MapView hands on (the stand-in keeps the markers the code added). */
	public static GoogleMap map(Consumer<OnMapReadyCallback> getMapAsync) {
		// A one-slot array is used because the lambda may only capture an effectively final local,
		// yet the callback must hand its map back out.
		GoogleMap[] map = new GoogleMap[1];
		getMapAsync.accept(m -> map[0] = m);
		// getMapAsync may call back later rather than inside accept, so the method polls until the
		// slot is filled before returning it.
		Backend.waitUntil("the map", () -> map[0] != null);
		return map[0];
	}

	/** "title @ lat,lng" of each marker. */
	public static List<String> markers(GoogleMap map) {
		List<String> markers = new ArrayList<String>();
		// The list keeps the order of getMarkers, and the tests compare ordered lists, so a change
		// in the order markers are added breaks them. Doubles print through string concatenation,
		// so 52.52 gives "52.52" and not "52.520".
		for (Marker m : map.getMarkers())
			markers.add(m.getTitle() + " @ " + m.getPosition().latitude + "," + m.getPosition().longitude);
		return markers;
	}

	/** Taps the info window of the titled marker (the stand-in shows it as a text on the map's view). */
	public static void tapInfoWindow(View view, String title) {
		// The text must start with the title followed by a newline, so the whole first line has to
		// equal the title. With title "Hall A", "Hall A\n…" matches but "Hall AB\n…" does not.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(title + "\n")) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			// The search walks the whole tree depth first and does not stop at a match, so every
			// matching text view is clicked.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tapInfoWindow(((ViewGroup) view).getChildAt(i), title);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int placeOfNextStart(EventInfoMapActivity screen) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call checks only
		// the one activity started since the last call.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(EventInfoPlaceActivity.class.getName(), intent.getComponent().getClassName());
		// The default of 0 makes a missing extra fail every assertion here, since the places start
		// at id 1.
		return intent.getIntExtra("place_id", 0);
	}

	@Test
	public void theEventsPlacesOnAListAndAMapOpenTheirDetails() {
		// The parse runs before the activity is built, so the screen finds the places already
		// stored.
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		EventInfoMapActivity screen = Robolectric.buildActivity(EventInfoMapActivity.class).setup().get();
		TabLayout tabs = (TabLayout) screen.findViewById(R.id.tablayout);
		assertEquals("List", tabs.getTabAt(0).getText().toString());
		assertEquals("Map", tabs.getTabAt(1).getText().toString());

		ViewGroup list = (ViewGroup) screen.findViewById(R.id.places_list_container);
		// The seed event has three places, and row 1 is the second place, whose id is 2.
		assertEquals(3, list.getChildCount());
		assertEquals("Congress Centre, Hall B", text(list.getChildAt(1), R.id.element_directions_row_title));
		assertEquals("Alexanderstrasse 11, 10178 Berlin", text(list.getChildAt(1), R.id.element_directions_row_btn));
		list.getChildAt(1).findViewById(R.id.element_directions_row_btn).performClick();
		assertEquals(2, placeOfNextStart(screen));

		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// The map tab is the pager adapter's item at position 1, the Map tab checked above.
		EventPlacesMapFragment mapTab = (EventPlacesMapFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		GoogleMap map = map(mapTab::getMapAsync);
		assertEquals(Arrays.asList("Congress Centre, Hall A @ 52.52,13.416", "Congress Centre, Hall B @ 52.5203,13.4171",
				"Hotel Spree @ 52.5145,13.407"), markers(map));
		// the camera frames the pins
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		// The bounds are the extremes of the three pins. Southwest takes the smallest latitude and
		// longitude, 52.5145 and 13.407, from the third place. Northeast takes the largest,
		// 52.5203 and 13.4171, from the second.
		assertEquals(Arrays.asList(52.5145, 13.407, 52.5203, 13.4171), Arrays.asList(shown.southwest.latitude, shown.southwest.longitude,
				shown.northeast.latitude, shown.northeast.longitude));
		tapInfoWindow(mapTab.getView(), "Hotel Spree");
		assertEquals(3, placeOfNextStart(screen));

		// a place without coordinates gets no pin
		Store.put(Backend.store().find("places", 3), "lat", "");
		// The reply is fetched and parsed again, because the app reads the places it stored and
		// would not see the emptied latitude otherwise.
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		// A new activity is built, since the first screen's map still holds the three markers it
		// added.
		ViewPager again = (ViewPager) Robolectric.buildActivity(EventInfoMapActivity.class).setup().get().findViewById(R.id.viewpager);
		mapTab = (EventPlacesMapFragment) ((android.support.v4.app.FragmentPagerAdapter) again.getAdapter()).getItem(1);
		assertEquals(Arrays.asList("Congress Centre, Hall A @ 52.52,13.416", "Congress Centre, Hall B @ 52.5203,13.4171"),
				markers(map(mapTab::getMapAsync)));
	}

	@Test
	public void aRecreatedScreenStillOpensAPlace() {
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		// recreate() destroys and rebuilds the activity, so this passes only if the rebuilt list
		// rows get their click handlers again.
		EventInfoMapActivity screen = Robolectric.buildActivity(EventInfoMapActivity.class).setup().recreate().get();
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.places_list_container);
		list.getChildAt(1).findViewById(R.id.element_directions_row_btn).performClick();
		assertEquals(2, placeOfNextStart(screen));
	}

	@Test
	public void aPlaceShowsItsDetailsAndNavigatesThere() {
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		// Place 1 is the first row of the list and the first pin of the map above.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventInfoPlaceActivity.class).putExtra("place_id", 1);
		EventInfoPlaceActivity place = Robolectric.buildActivity(EventInfoPlaceActivity.class, intent).setup().get();
		View v = place.findViewById(android.R.id.content);
		assertEquals("Congress Centre, Hall A", text(v, R.id.directions_info_title));
		assertEquals("Alexanderstrasse 11, 10178 Berlin", text(v, R.id.directions_info_address));
		assertEquals("Main stage.", text(v, R.id.directions_info_description));
		assertEquals("+49 30 2000100", text(v, R.id.directions_info_phone));
		GoogleMap map = map(((com.google.android.gms.maps.MapView) v.findViewById(R.id.mapview))::getMapAsync);
		// The title prints as "null" because the place screen adds its single marker without a
		// title, and concatenation turns a null title into that word.
		assertEquals(Arrays.asList("null @ 52.52,13.416"), markers(map));

		v.findViewById(R.id.directions_info_open_in_maps).performClick();
		Intent navigate = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// The daddr parameter carries the place's own latitude and longitude, the same
		// 52.52,13.416 as its pin.
		assertEquals("http://maps.google.com/maps?daddr=52.52,13.416", navigate.getDataString());
	}

	@Test
	public void anEventWithoutPlacesSaysSo() {
		// The event's places are emptied in the store before the parse, so the app stores no
		// places at all.
		Store.put(Backend.store().object("event"), "places", new JSONArray());
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		EventInfoMapActivity screen = Robolectric.buildActivity(EventInfoMapActivity.class).setup().get();
		// With no places, the screen puts NoDataFragment into places_info_container and shows that
		// container.
		Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.places_info_container);
		assertTrue(shown instanceof NoDataFragment);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.places_info_container).getVisibility());
	}
}
