/*
 * Opens EventInfoFragment in MainActivity, waits for the event's info and taps each button,
 * checking the started intent's target and extras; some intents are also launched to check what
 * their screen shows. The static open helper is shared with FloorplanImageFragmentTest. tap reads
 * from the main field, which each test sets before its first tap. The second test rewrites the
 * store's event places to one id and checks that directions then opens the place screen instead of
 * the map.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalvito.view.TouchImageView;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoMapActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.ImagePinchActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.Store;

/** The event info section on a phone (EventInfoFragment in MainActivity): its buttons open the event's screens. */
@RunWith(ServerTestRunner.class)
public class EventInfoFragmentTest {

	/**
	 * Set by each test before its first tap; tap reads started intents from this activity.
	 */
	private MainActivity main;

	/** Opens the section as the menu does and waits until the event's info has loaded (the buttons become clickable). */
	public static MainActivity open(Fragment section, int loadedButton) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(section);
		shadowOf(Looper.getMainLooper()).idle();
		// A loadedButton of 0 skips the wait, for sections without such a button; otherwise the
		// button's clickability is polled.
		if (loadedButton != 0)
			Backend.waitUntil("the event's info", () -> section.getView().findViewById(loadedButton).isClickable());
		return main;
	}

	private Intent tap(Fragment section, int button, Class<?> opens) {
		section.getView().findViewById(button).performClick();
		// getNextStartedActivity returns the intent the button click recorded, so each tap checks
		// the intent its own click started.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(opens.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void theButtonsOpenAboutContactsSponsorsExhibitorsDirectionsFloorPlanAndTheMainSponsor() {
		EventInfoFragment info = new EventInfoFragment();
		main = open(info, R.id.event_info_about_btn);
		assertEquals("Event info", main.getSupportActionBar().getTitle().toString());

		EventInfoAboutActivity about = Robolectric.buildActivity(EventInfoAboutActivity.class,
				tap(info, R.id.event_info_about_btn, EventInfoAboutActivity.class)).setup().get();
		assertEquals("IoT Global 2026", ((TextView) about.findViewById(R.id.event_info_about_title)).getText().toString());
		assertEquals("Three days of talks, workshops and meetings on the Internet of Things, 9-11 June 2026, Congress Centre Berlin.",
				((TextView) about.findViewById(R.id.event_info_about_text)).getText().toString().trim());

		tap(info, R.id.event_info_contact_btn, EventInfoContactsActivity.class);
		// Sponsors and exhibitors open the same screen, told apart by the groupId extra: 0 for
		// sponsors, 1 for exhibitors.
		assertEquals(0, tap(info, R.id.event_info_sponsors_btn, EventInfoSponsorsActivity.class).getIntExtra("groupId", -1));
		assertEquals(1, tap(info, R.id.event_info_exhibitors_btn, EventInfoSponsorsActivity.class).getIntExtra("groupId", -1));
		tap(info, R.id.event_info_directions_btn, EventInfoMapActivity.class);

		ImagePinchActivity plan = Robolectric.buildActivity(ImagePinchActivity.class,
				tap(info, R.id.event_info_floorplan_btn, ImagePinchActivity.class)).setup().get();
		assertNotNull(((TouchImageView) plan.findViewById(R.id.image)).getDrawable());

		assertTrue(info.getView().findViewById(R.id.event_info_sponsor_avatar_clickable).isEnabled());
		// The main sponsor's avatar opens the sponsor details screen with sponsor_id 1.
		assertEquals(1, tap(info, R.id.event_info_sponsor_avatar_clickable, EventInfoSponsorDetailsActivity.class).getIntExtra("sponsor_id", -1));
	}

	@Test
	public void withOnePlaceDirectionsOpenThatPlace() {
		// The event's places array is replaced with the single id 2, so directions opens
		// EventInfoPlaceActivity for place 2 instead of EventInfoMapActivity.
		Store.put(Backend.store().object("event"), "places", new JSONArray().put(2));
		EventInfoFragment info = new EventInfoFragment();
		main = open(info, R.id.event_info_about_btn);
		assertEquals(2, tap(info, R.id.event_info_directions_btn, EventInfoPlaceActivity.class).getIntExtra("place_id", 0));
	}
}
