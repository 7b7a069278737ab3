/*
 * Robolectric tests under ServerTestRunner, in an xlarge-landscape configuration, that drive
 * MainActivity's two-pane layout. A section fragment is opened in the main container, and each tap
 * or row click is checked by reading whichever fragment then sits in R.id.content_main_details.
 * Replies come from the running ConferenceServer. Some tests alter its Store or stop it to force
 * an unparseable or failing answer, and restore it afterwards. The main field holds the current
 * test's activity, and rotateWith reassigns it.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivityTest;
import com.talnomex.conference.activity.EventInfoSponsorsActivityTest;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.activity.PlacesCategoryActivityTest;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.ConferenceServer;
import server.Store;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Supplier;

/** On a tablet the event's screens, a category's and a places group's open in MainActivity's details pane. */
@RunWith(ServerTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TwoPaneEventInfoTest {

	/**
	 * Each test assigns this before details() runs, because details() dereferences it.
	 */
	private MainActivity main;

	/**
	 * Runs after every test so that the xlarge setting this class's configuration brings doesn't
	 * carry over into the next test.
	 */
	@After
	public void backToAPhone() {
		Util.setIfXlarge(false);
	}

	private Fragment details() {
		// commit() only schedules a transaction, so the looper is idled before the lookup. Without
		// it, the fragment that was in the pane before the last tap would be returned.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
	}

	private static View page(Fragment tabs, int i) {
		// Reads page i through the pager's adapter, so the index follows the adapter's order. The
		// page's view must already exist, or getView() returns null.
		ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.viewpager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	private void tap(Fragment section, int button) {
		// The click only schedules the pane change; it shows up once details() idles the looper.
		section.getView().findViewById(button).performClick();
	}

	@Test
	public void theEventsAboutContactsSponsorsAndPlacesOpenInThePane() {
		EventInfoFragment info = new EventInfoFragment();
		// Opens the event info section and taps its about button, which puts the about screen in
		// the pane.
		main = EventInfoFragmentTest.open(info, R.id.event_info_about_btn);
		assertTrue(details() instanceof EventInfoAboutFragment);

		tap(info, R.id.event_info_contact_btn);
		assertTrue(details() instanceof EventInfoContactsFragment);
		ViewGroup contacts = (ViewGroup) details().getView().findViewById(R.id.event_info_contacts_list);
		// The contacts list fills asynchronously from the server, so the test waits for the two
		// seeded rows instead of asserting at once.
		Backend.waitUntil("the contacts", () -> contacts.getChildCount() == 2);
		// a reply that doesn't parse: the saved copy shows, and no spinner stays over it
		JSONObject sponsor = Backend.store().find("sponsors", 1);
		// A string id makes the sponsors reply unparseable. The numeric id is put back further
		// down, before the sponsors list is loaded.
		Store.put(sponsor, "id", "one");
		// A fresh fragment is committed so that a new load runs against the altered data rather
		// than the one already shown.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, new EventInfoContactsFragment()).commit();
		ViewGroup saved = (ViewGroup) details().getView().findViewById(R.id.event_info_contacts_list);
		Backend.waitUntil("the saved contacts", () -> saved.getChildCount() == 2);
		// getLatestDialog returns the last dialog shown, here the loading dialog. It must be
		// closed even though the reply failed to parse.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Store.put(sponsor, "id", 1);

		tap(info, R.id.event_info_sponsors_btn);
		ListView sponsors = (ListView) details().getView().findViewById(R.id.schedule_list);
		// The first row is the sponsor group's header, followed by one row per sponsor.
		assertEquals(Arrays.asList("Gold sponsors", "#1", "#2"), EventInfoSponsorsActivityTest.rows(sponsors));
		// Position 1 is the first sponsor under the header. Clicking its image replaces the pane
		// with that sponsor's details instead of starting an activity.
		sponsors.getAdapter().getView(1, null, sponsors).findViewById(R.id.element_sponsors_row_image_layout).performClick();
		assertEquals(Arrays.asList("Website: https://sensorik.example", "E-mail: hello@sensorik.example", "Phone: +49 30 4000001"),
				EventInfoSponsorDetailsActivityTest.rows(details().getView()));

		tap(info, R.id.event_info_directions_btn);
		assertTrue(details() instanceof EventInfoMapFragment);
		// The directions screen holds a pager. Page 0 lists the places, and child 2 of its
		// container is the third place row.
		ViewGroup places = (ViewGroup) page(details(), 0).findViewById(R.id.places_list_container);
		// The row's directions button swaps the pane to that place's details, which the title
		// check below confirms.
		places.getChildAt(2).findViewById(R.id.element_directions_row_btn).performClick();
		assertTrue(details() instanceof EventInfoPlaceFragment);
		assertEquals("Hotel Spree", ((TextView) details().getView().findViewById(R.id.directions_info_title)).getText().toString());
	}

	/** Shows the fragment and, before the server answers, leaves it. */
	private void openAndLeave(int container, Fragment fragment) {
		// commitNow attaches the fragment synchronously, so its server call starts here.
		main.getSupportFragmentManager().beginTransaction().replace(container, fragment).commitNow();
		// Replacing the fragment at once detaches it while that call is still in flight.
		main.getSupportFragmentManager().beginTransaction().replace(container, new NextFragment()).commitNow();
		// Waits until the late reply has been delivered to the detached fragment. The test passes
		// only if handling that reply throws nothing.
		Backend.settle();
	}

	@Test
	public void theEventInfoAndItsContactsLeftBeforeTheServerAnswersShowNothing() throws Exception {
		main = EventInfoFragmentTest.open(new EventInfoFragment(), R.id.event_info_about_btn);
		openAndLeave(R.id.content_main_details, new EventInfoContactsFragment());
		// and failing, with the saved copy and without
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			// With the server down, this load fails while the copy saved by the earlier load still
			// exists.
			openAndLeave(R.id.content_main_details, new EventInfoContactsFragment());
			// Removing the saved event info makes the last case a failure with nothing to fall
			// back on, this time in the main container.
			new File(SDCardUtil.getContentDir(main) + "/eventinfo.json").delete();
			openAndLeave(R.id.content_main, new EventInfoFragment());
		} finally {
			ConferenceServer.start(port);
		}
	}

	/** A tablet rotation, and a restart of the app in the background, re-create the pane's fragment through the fragment manager. */
	private void rotateWith(Supplier<Fragment> pane) {
		EventInfoFragment info = new EventInfoFragment();
		// setup() takes the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.switchContent(info);
		shadowOf(Looper.getMainLooper()).idle();
		// The supplier is called only after this wait, because it reads ids from
		// App.getEventInfo(), which the event info's load provides.
		Backend.waitUntil("the event's info", () -> info.getView().findViewById(R.id.event_info_about_btn).isClickable());
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, pane.get()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() destroys and rebuilds the activity. The pane's fragment is then restored from
		// saved state by the fragment manager, not built again by the supplier.
		controller.recreate();
		// the whole app restarted: MainActivity starts again with the schedule
		Bundle saved = new Bundle();
		// Saves state and destroys the activity, as the system does with an app in the background.
		controller.pause().stop().saveInstanceState(saved).destroy();
		// Clearing the cached event info mimics a fresh process, so a restored fragment can't read
		// the data loaded above.
		App.setEventInfo(null);
		// setup(saved) hands the saved bundle to the new activity's create.
		main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		// After the restart the pane shows the schedule's first session in place of the old pane
		// fragment.
		Backend.waitUntil("the schedule's first session", () -> details() instanceof SessionFragment);
	}

	@Test
	public void aPlaceOrASponsorInThePaneSurvivesARotationAndARestart() {
		// Each call builds its own activity. The two cases share only the server's state.
		rotateWith(() -> new EventInfoPlaceFragment(App.getEventInfo().getPlaces().get(0).getId()));
		rotateWith(() -> new EventInfoSponsorDetailsFragment(App.getEventInfo().getLeadSponsors().get(0).get(0).getId()));
	}

	@Test
	public void theFirstCategoryOpensInThePaneWithItsSpeakers() {
		// The schedule is fetched and parsed before the section opens. The returned list is
		// dropped, so only the call's side effects matter.
		new JSonParser().getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
		EventCategoriesFragment international = new EventCategoriesFragment();
		international.setType(2);
		main = EventInfoFragmentTest.open(international, 0);
		// On a tablet the first category lands in the pane without any tap.
		EventInfoCategoryFragment category = (EventInfoCategoryFragment) details();
		Backend.waitUntil("the category's info", () -> category.getView().findViewById(R.id.event_info_about_btn).isClickable());

		// Within a category, the sponsors button opens the speakers list.
		tap(category, R.id.event_info_sponsors_btn);
		assertTrue(details() instanceof EventInfoSpeakersFragment);
		ListView speakers = (ListView) details().getView().findViewById(R.id.listview);
		// ListView.getCount includes footer views, so they are subtracted to count only the four
		// speakers.
		assertEquals(4, speakers.getCount() - speakers.getFooterViewsCount());
	}

	@Test
	public void aPlacesGroupsFirstCategoryOpensInThePane() {
		PlacesGroupFragment group = new PlacesGroupFragment();
		group.initData(1, "Around the venue");
		main = EventInfoFragmentTest.open(group, 0);
		// The pane fills only after the group's data arrives, so the cast comes after this wait.
		Backend.waitUntil("the category's places", () -> details() instanceof PlacesCategoryFragment);
		ListView places = (ListView) page(details(), 0).findViewById(R.id.listview);
		assertEquals(Arrays.asList("Trattoria Mitte: Rosenthaler Strasse 2, 10119 Berlin", "Cafe Spree: Spreeufer 7, 10178 Berlin"),
				PlacesCategoryActivityTest.names(places));
		// The row is built by the adapter outside the list. This click therefore reaches only a
		// listener set on the row view itself, not the ListView's item click.
		places.getAdapter().getView(1, null, places).performClick();
		// Even in two-pane mode, a place from this list opens as a separate PlaceActivity.
		Intent place = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
	}
}
