/*
 * Tests how the profile screens are reached and what they offer. openAttendee takes search results
 * straight from the server, parses them with JSonParser, feeds them to
 * EventInfoPersonWithSectionListAdapter on a bare activity, taps the first row and builds
 * ProfileActivity from the intent that tap started. The other tests first run a parser call only
 * for its side effect, with the result dropped, before starting a screen with an ID extra. Every
 * check reads views or the intents recorded by Robolectric's shadow of the activity.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.fragment.PeopleFragmentTest;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Profiles (ProfileActivity, ProfileActivityMeeting) as the people lists open them, and a sponsor's people. */
@RunWith(ServerTestRunner.class)
public class ProfileActivityTest {

	/**
	 * One parser per test instance serves both the search and the loads done for their side
	 * effects.
	 */
	private final JSonParser parser = new JSonParser();

	/** Taps the attendee in an event's people list (EventInfoPersonWithSectionListAdapter) and opens the profile it starts. */
	private ProfileActivity openAttendee(String name) {
		// The name goes into the query unencoded, so callers pass a single plain word.
		List<Person> found = parser.getPeopleSearch(Backend.get(NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + name), false, "");
		// A bare Activity hosts the adapter only so the intent its row starts can be read from the
		// activity's shadow.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		EventInfoPersonWithSectionListAdapter adapter = new EventInfoPersonWithSectionListAdapter(host);
		adapter.setItems(found, false);
		// Row 0 is the first search match, and clicking the returned view is what starts the
		// profile.
		adapter.getView(0, null, new FrameLayout(host)).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		// Anna's row passes ID -5, while the private message she is sent below carries id 5. This
		// assert pins the value the row uses.
		assertEquals(-5, intent.getIntExtra("ID", 0));
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void anAttendeesProfileShowsThemAndLetsOneReachThem() {
		ProfileActivity profile = openAttendee("schmidt");
		assertEquals("Anna Schmidt", text(profile, R.id.user_profile_nick_text));
		assertEquals("Product manager", text(profile, R.id.user_profile_position_text));
		assertEquals("Acme Devices", text(profile, R.id.user_profile_company_text));
		assertEquals("Looking for partners.", text(profile, R.id.user_profile_desc_text));
		// The "Business" button is looked up anywhere under the content view.
		assertNotNull(PeopleFragmentTest.button(profile.findViewById(android.R.id.content), "Business"));

		profile.findViewById(R.id.user_profile_email_btn).performClick();
		Intent mail = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The e-mail intent carries its recipients as a string array under EXTRA_EMAIL.
		assertArrayEquals(new String[] { "anna@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		profile.findViewById(R.id.user_profile_phone_btn).performClick();
		// The number is passed as a tel: URI with its international prefix.
		assertEquals("tel:+49305550101", shadowOf(profile).getNextStartedActivity().getDataString());

		profile.findViewById(R.id.user_profile_add_contact_btn).performClick();
		Intent contact = shadowOf(profile).getNextStartedActivity();
		// Adding a contact targets the contacts URI and passes the name as an extra.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
		assertEquals("Anna Schmidt", contact.getStringExtra("name"));

		profile.findViewById(R.id.user_profile_private_msg_btn).performClick();
		Intent message = shadowOf(profile).getNextStartedActivity();
		assertEquals(PrivateConversationActivity.class.getName(), message.getComponent().getClassName());
		// The conversation gets the person's plain id, 5, and the name shown in its title.
		assertEquals(5, message.getIntExtra("id", 0));
		assertEquals("Anna Schmidt", message.getStringExtra("name"));
	}

	@Test
	public void whatAPersonDoesNotShareIsNotOffered() {
		// Clara takes no private messages and gives no phone; Georg doesn't show his e-mail either
		ProfileActivity clara = openAttendee("rossi");
		// Each button hides only what that person withholds, so Clara's e-mail stays visible.
		assertEquals(View.GONE, visibility(clara, R.id.user_profile_private_msg_btn));
		assertEquals(View.GONE, visibility(clara, R.id.user_profile_phone_btn));
		assertEquals(View.VISIBLE, visibility(clara, R.id.user_profile_email_btn));
		ProfileActivity georg = openAttendee("fischer");
		assertEquals(View.GONE, visibility(georg, R.id.user_profile_email_btn));

		// a speaker's profile offers no contact at all
		parser.getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("ID", 1);
		ProfileActivity speaker = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals("Maria Keller", text(speaker, R.id.user_profile_nick_text));
		// profile_msg_contact_btns is checked alongside the single buttons, so the whole group is
		// hidden for a speaker.
		for (int id : new int[] { R.id.user_profile_email_btn, R.id.user_profile_phone_btn, R.id.profile_msg_contact_btns,
				R.id.user_profile_add_contact_btn, R.id.user_profile_private_msg_btn })
			assertEquals(View.GONE, visibility(speaker, id));
	}

	@Test
	public void theProfileBesideTheListSetsAMeetingOnTheConferenceServer() {
		Backend.signIn("anna@example.com", "anna123");
		parser.getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// ProfileFragment(2) shows person 2, and that id reappears as uid=2 in the meeting URL.
		ProfileFragment profile = new ProfileFragment(2);
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, profile).commit();
		// A fragment commit runs later on the main looper, so the looper is idled before the
		// fragment's view is read.
		shadowOf(Looper.getMainLooper()).idle();

		profile.getView().findViewById(R.id.user_profile_set_meeting).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		// Only the start of the URL, up to uid=2&, is pinned; whatever follows is not checked.
		assertTrue(page.getStringExtra("url").startsWith(Customization.SERVER + "/calendar/#/otherCalendar//?uid=2&"));
	}

	@Test
	public void aSpeakersProfileListsTheirSessions() {
		// ProfileActivityMeeting takes the speaker and their sessions from the schedule, so the
		// schedule is loaded first. ID 3 is Aiko Tanaka.
		parser.getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivityMeeting.class).putExtra("ID", 3);
		ProfileActivityMeeting profile = Robolectric.buildActivity(ProfileActivityMeeting.class, intent).setup().get();
		assertEquals("Aiko Tanaka", text(profile, R.id.user_profile_nick_text));

		ViewGroup sessions = (ViewGroup) profile.findViewById(R.id.lv_sessions);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < sessions.getChildCount(); i++) {
			TextView title = (TextView) sessions.getChildAt(i).findViewById(R.id.tv_session_title);
			// Children without a title view are skipped, so only session rows are counted.
			if (title != null)
				titles.add(title.getText().toString());
		}
		assertEquals(Arrays.asList("Secure devices at scale", "Sensors in the field", "Standards update"), titles);

		// The last row is "Standards update", which opens session 107.
		sessions.getChildAt(sessions.getChildCount() - 1).performClick();
		Intent session = shadowOf(profile).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
		assertEquals(107, session.getIntExtra("ID", 0));
	}

	@Test
	public void aSponsorsPeopleOpenTheirProfiles() {
		parser.getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeopleGroupsActivity.class).putExtra("sponsor_id", 4);
		PeopleGroupsActivity groups = Robolectric.buildActivity(PeopleGroupsActivity.class, intent).setup().get();
		RecyclerView list = (RecyclerView) groups.findViewById(R.id.rvSpeakers);
		// A RecyclerView only creates its children once it is measured and laid out. At 480 by 800
		// both of the sponsor's people fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
		assertEquals("Lucas Martin", ((TextView) list.getChildAt(0).findViewById(R.id.element_user_nick_text)).getText().toString());

		View ben = list.getChildAt(1);
		// The tap is sent to the centre of the second child as a down and an up event 10 ms apart.
		// That way it goes through the list's own touch handling.
		float x = ben.getLeft() + ben.getWidth() / 2f, y = ben.getTop() + ben.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Intent open = shadowOf(groups).getNextStartedActivity();
		assertEquals(ProfileActivityMeeting.class.getName(), open.getComponent().getClassName());
		// The profile is built from the started intent to check it opens on Ben Okafor.
		ProfileActivityMeeting profile = Robolectric.buildActivity(ProfileActivityMeeting.class, open).setup().get();
		assertEquals("Ben Okafor", text(profile, R.id.user_profile_nick_text));
		assertEquals("CityGrid", text(profile, R.id.user_profile_company_text));
	}
}
