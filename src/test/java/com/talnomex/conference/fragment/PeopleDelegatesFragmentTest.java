/*
 * Runs MainActivity with PeopleDelegatesFragment, whose speaker and attendee tabs sit in the
 * action bar's custom view. The first test switches tabs and opens an attendee profile. The second
 * taps a tag in a profile, both from the full-screen activity and from the profile pane beside the
 * list, and checks that the list then shows the people with that tag. Rows are read with
 * PeopleFragmentTest.rows, which returns person names and section titles in order.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The delegates section: speakers and attendees under two tabs. */
@RunWith(ServerTestRunner.class)
public class PeopleDelegatesFragmentTest {

	@Test
	public void theTabsSwitchBetweenSpeakersAndAttendees() {
		Backend.signIn("anna@example.com", "anna123");
		// The event info is parsed before the activity starts. After one looper idle, the speakers
		// tab is already filled with its section titles and names.
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PeopleDelegatesFragment delegates = new PeopleDelegatesFragment();
		main.switchContent(delegates);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) delegates.getView().findViewById(R.id.listview);
		// The tab bar is not part of the fragment's view. It is found in the support action bar's
		// custom view.
		TabLayout tabs = (TabLayout) main.getSupportActionBar().getCustomView().findViewById(R.id.tablayout);
		assertEquals("Speakers", tabs.getTabAt(0).getText().toString());
		assertEquals("Attendees", tabs.getTabAt(1).getText().toString());
		assertEquals(Arrays.asList("Featured speakers", "Maria Keller", "Speakers", "Lucas Martin", "Tomasz Nowak", "Aiko Tanaka"),
				PeopleFragmentTest.rows(list));

		tabs.getTabAt(1).select();
		// Selecting the attendees tab starts a load, and its first page shows 10 rows.
		Backend.waitUntil("the attendees", () -> PeopleFragmentTest.rows(list).size() == 10);
		assertEquals("Dana Adler", PeopleFragmentTest.rows(list).get(0));
		// The second attendee's row opens ProfileActivityMeeting with ID -5 and sets the static
		// attendee it displays.
		list.getAdapter().getView(1, null, list).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivityMeeting.class.getName(), profile.getComponent().getClassName());
		assertEquals(-5, profile.getIntExtra("ID", 0));
		assertEquals("Berg", ProfileActivityMeeting.attendee.getLastName());

		// Going back to the speakers tab shows the same six rows again without a wait.
		tabs.getTabAt(0).select();
		assertEquals(6, PeopleFragmentTest.rows(list).size());
	}

	@Test
	public void aTagTappedInAProfileListsTheAttendeesTheSearchFindsForIt() {
		Backend.signIn("ben@example.com", "ben123");
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		PeopleDelegatesFragment delegates = new PeopleDelegatesFragment();
		main.switchContent(delegates);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) delegates.getView().findViewById(R.id.listview);

		// on a phone the profile keeps the tag and closes: the list takes it when it shows again
		list.getAdapter().getView(1, null, list).performClick();
		ProfileActivityMeeting profile = Robolectric.buildActivity(ProfileActivityMeeting.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The profile's tag buttons appear only after its data loads, so the test waits before
		// clicking "Edge".
		Backend.waitUntil("Maria's tags", () -> PeopleFragmentTest.button(profile.findViewById(android.R.id.content), "Edge") != null);
		PeopleFragmentTest.button(profile.findViewById(android.R.id.content), "Edge").performClick();
		assertTrue(profile.isFinishing());
		// Pausing and resuming the main activity is what lets the list take the stored tag. Three
		// attendees match, the attendees tab is selected, and tagClick is cleared to an empty
		// string.
		controller.pause().resume();
		Backend.waitUntil("the people with the tag", () -> PeopleFragmentTest.rows(list).equals(
				Arrays.asList("Emil Berg", "Ivan Lukic", "Anna Schmidt")));
		TabLayout tabs = (TabLayout) main.getSupportActionBar().getCustomView().findViewById(R.id.tablayout);
		assertEquals(1, tabs.getSelectedTabPosition());
		assertEquals("", PeopleFragment.tagClick);

		// on a tablet the profile beside the list (ProfileFragmentMeeting) hands the tag over at once
		ProfileFragmentMeeting.attendee = (Person) list.getAdapter().getItem(1);
		ProfileFragmentMeeting pane = new ProfileFragmentMeeting(-5);
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping "Networks" in the pane changes the list without pausing the activity, and
		// tagClick is again cleared.
		PeopleFragmentTest.button(pane.getView(), "Networks").performClick();
		Backend.waitUntil("the people with that tag", () -> PeopleFragmentTest.rows(list).equals(Arrays.asList("Ivan Lukic", "Ben Okafor")));
		assertEquals("", PeopleFragment.tagClick);
	}
}
