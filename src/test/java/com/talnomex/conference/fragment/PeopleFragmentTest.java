/*
 * Runs MainActivity with a PeopleFragment of a given type and checks paged attendee loading, the
 * offline footer, the separate speakers list, search by name and company, and tag searches started
 * from a profile. `rows` reads names and section titles from freshly built rows. `scrollToEnd`
 * selects and lays out the last person row so the list can ask for the next page. `button` finds a
 * tag button by its text anywhere in a view tree. `rows`, `layout` and `button` are public static,
 * so other section tests reuse them.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The people section (PeopleFragment in MainActivity) against the backend stand-in. */
@RunWith(ServerTestRunner.class)
public class PeopleFragmentTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PeopleFragment people;
	private ListView list;

	/**
	 * Every test here signs in as the same account. The people type must be set before the
	 * fragment is attached.
	 */
	private void open(int type) {
		Backend.signIn("anna@example.com", "anna123");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		people = new PeopleFragment();
		people.setPeopleType(type);
		main.switchContent(people);
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) people.getView().findViewById(R.id.listview);
	}

	/** What the rows show: a person's name or a section title. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Person rows carry a nickname view and section headers a day-title view. A row with
			// neither, such as the footer, is skipped, so the counts cover only people and titles.
			TextView text = (TextView) row.findViewById(R.id.element_user_nick_text);
			if (text == null)
				text = (TextView) row.findViewById(R.id.element_schedule_row_day_title);
			if (text != null)
				rows.add(text.getText().toString());
		}
		return rows;
	}

	private List<String> rows() {
		return rows(list);
	}

	private void scrollToEnd() {
		// The last adapter position is the footer (see footer), so count - 2 is the last person
		// row. The layout makes the list actually show it, and the idle runs the work that
		// follows.
		list.setSelection(list.getAdapter().getCount() - 2);
		layout(list);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lays the list out at its size on the screen (480x800 before it has one): at a new size a list
	 * keeps its first row rather than the row just selected, unless a row was selected before.
	 */
	public static void layout(ListView list) {
		// A list that has never been laid out reports a size of 0, so it gets 480 x 800 instead.
		// An existing size is kept.
		int width = list.getWidth() > 0 ? list.getWidth() : 480;
		int height = list.getHeight() > 0 ? list.getHeight() : 800;
		list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
	}

	/** The list's footer row (LoadMoreListView's), laid out as a child of the list or not. */
	private View footer() {
		// The footer is built fresh from the last adapter position, which works even when it is
		// not on screen.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private void search(String text) {
		((EditText) people.searchView.findViewById(android.R.id.edit)).setText(text);
	}

	/** Waits for the first page, then scrolls to the end for the second (the list may ask for it on its own). */
	private void loadAllAttendees() {
		// At least 10 rows are expected here, because the second page may already have been
		// requested. The full list has 12 rows.
		Backend.waitUntil("the first page", () -> rows().size() >= 10);
		assertEquals("Dana Adler", rows().get(0));
		scrollToEnd();
		Backend.waitUntil("the second page", () -> rows().size() == 12);
	}

	@Test
	public void attendeesComePageByPageUntilAShortPage() {
		open(PeopleFragment.ATTENDEES);
		loadAllAttendees();
		// The last five of the 12 attendees, which come in surname order.
		assertEquals(Arrays.asList("Ben Okafor", "Clara Rossi", "Anna Schmidt", "Karl Weber", "Lena Zimmer"), rows().subList(7, 12));

		// the short page was the last: the end of the list asks for nothing more
		scrollToEnd();
		// After the short second page, the load-more content stays hidden.
		assertEquals(View.GONE, list.findViewById(R.id.load_more_content).getVisibility());
		assertEquals(12, rows().size());
	}

	@Test
	public void offlineTheEndOfTheListShowsTheOfflineFooter() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the first page of 10 still arrives. The end of the list then
		// shows the load_more_offline text and adds no rows.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(PeopleFragment.ATTENDEES);
		Backend.waitUntil("the first page", () -> rows().size() == 10);

		scrollToEnd();
		assertEquals(View.VISIBLE, footer().findViewById(R.id.load_more_content).getVisibility());
		TextView text = (TextView) footer().findViewById(R.id.load_more_text);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(main.getString(R.string.load_more_offline), text.getText().toString());
		assertEquals(10, rows().size());
	}

	@Test
	public void withSeparatePeopleTheSpeakersEntryListsTheEventsSpeakers() {
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
		// The event info and the SEPARATE_PEOPLE preference are both in place before open, so the
		// speakers type lists the event's speakers and the title reads "Speakers".
		PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);
		open(PeopleFragment.SPEAKERS);

		assertEquals(Arrays.asList("Featured speakers", "Maria Keller", "Speakers", "Lucas Martin", "Tomasz Nowak", "Aiko Tanaka"), rows());
		assertEquals("Speakers", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void searchFindsByNameAndCompanyAndClosingBringsTheListBack() {
		open(PeopleFragment.ATTENDEES);
		loadAllAttendees();
		shadowOf(main).clickMenuItem(R.id.people_search);

		// Searching "okafor" matches a surname, "acme" matches two people by company, and "nobody"
		// empties the list and shows the no_attendees text.
		search("okafor");
		Backend.waitUntil("Ben Okafor", () -> rows().equals(Arrays.asList("Ben Okafor")));
		search("acme");
		Backend.waitUntil("the people of Acme", () -> rows().equals(Arrays.asList("Emil Berg", "Anna Schmidt")));
		search("nobody");
		Backend.waitUntil("no one", () -> rows().isEmpty());
		TextView noData = (TextView) people.getView().findViewById(R.id.no_data_text);
		assertTrue(noData.isShown());
		assertEquals(main.getString(R.string.no_attendees), noData.getText().toString());

		// Closing the search restores all 12 loaded rows and hides the empty state, without a
		// reload wait.
		people.searchView.close(true);
		assertEquals(12, rows().size());
		assertEquals(View.GONE, people.getView().findViewById(R.id.no_data_ll).getVisibility());
	}

	@Test
	public void aTagTappedInAProfileListsThePeopleWithThatTag() {
		PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);
		open(PeopleFragment.ATTENDEES);
		loadAllAttendees();

		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivityMeeting.class.getName(), intent.getComponent().getClassName());
		ProfileActivityMeeting profile = Robolectric.buildActivity(ProfileActivityMeeting.class, intent).setup().get();
		assertEquals("Dana Adler", ((TextView) profile.findViewById(R.id.user_profile_nick_text)).getText().toString());
		// Tapping the "Energy" tag closes the profile. The list picks the tag up only on the pause
		// and resume that follow, and then shows it as an open search with two matches.
		button(profile.findViewById(android.R.id.content), "Energy").performClick();
		assertTrue(profile.isFinishing());

		controller.pause().resume();
		Backend.waitUntil("the people with the tag", () -> rows().equals(Arrays.asList("Dana Adler", "Georg Fischer")));
		assertTrue(people.searchView.isSearchOpen());
		// the short result shows the end of the list, which asks for no page while the search is shown
		layout(list);
		Backend.waitUntil("the end of the list handled", () -> list.findViewById(R.id.load_more_content).getVisibility() == View.GONE);
		assertEquals(Arrays.asList("Dana Adler", "Georg Fischer"), rows());
		people.searchView.close(true);
		// Closing that search brings back the full 12 rows.
		assertEquals(12, rows().size());
	}

	@Test
	public void aTagTappedInTheProfileBesideTheListSearchesTheList() {
		open(PeopleFragment.ATTENDEES);
		loadAllAttendees();

		// the two-pane profile (ProfileFragmentMeeting) hands the tag to PeopleFragmentMeeting.staticPeople
		ProfileFragmentMeeting.attendee = (Person) list.getAdapter().getItem(5);
		// The pane reads the static attendee set just before. Row 5 of the loaded list is the
		// person whose name the pane then shows.
		ProfileFragmentMeeting profile = new ProfileFragmentMeeting(-5);
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, profile).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ivan Lukic", ((TextView) profile.getView().findViewById(R.id.user_profile_nick_text)).getText().toString());
		// The "Networks" tag from the pane searches the list right away, with no pause or resume.
		button(profile.getView(), "Networks").performClick();
		Backend.waitUntil("the people with the tag", () -> rows().equals(Arrays.asList("Ivan Lukic", "Ben Okafor")));

		// a turned screen builds the profile's tags again
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(button(profile.getView(), "Networks"));
	}

	/** The button with the text under the view (a tag of a profile). */
	public static Button button(View view, String text) {
		// The search is depth-first in child order and returns the first button whose text matches
		// exactly. It returns null if none matches, and views that are not ViewGroups end the
		// descent.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button b = button(((ViewGroup) view).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}
}
