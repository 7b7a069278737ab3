/*
 * Runs the files section and a session's slide-deck list under Robolectric against the runner's
 * server, and checks row texts, counts and the intents that rows fire. The files helper swaps a
 * SlideDecsFragment into MainActivity, drains the main looper and polls until the list holds three
 * rows; both tests start from it. The phone test follows the started intent into
 * SessionSlideDecsActivity and then into a deck's view intent, whose bytes it fetches. The tablet
 * test checks that the same click fills the details pane, then recreates the activity.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.talnomex.conference.fragment.SessionSlideDecsFragment;
import com.talnomex.conference.fragment.SlideDecsFragment;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The files section (SlideDecsFragment in MainActivity) and a session's slide decks on phones
 * (SessionSlideDecsActivity) and tablets (SessionSlideDecsFragment). Seed decks: one of session 101,
 * two of session 102.
 */
@RunWith(ServerTestRunner.class)
public class SessionSlideDecsActivityTest {

	/**
	 * The tablet test runs with the xlarge qualifier, and Util keeps a static tablet flag, so
	 * resetting it after every test keeps later tests on the phone layout.
	 */
	@After
	public void backToAPhone() {
		Util.setIfXlarge(false);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The files section's list: a header and the sessions with decks, 101 and 102. */
	private static ListView files() {
		return files(Robolectric.buildActivity(MainActivity.class).setup());
	}

	private static ListView files(ActivityController<MainActivity> main) {
		SlideDecsFragment files = new SlideDecsFragment();
		main.get().switchContent(files);
		shadowOf(Looper.getMainLooper()).idle();
		ListView sessions = (ListView) files.getView().findViewById(R.id.schedule_list);
		// The adapter is null until the fragment has its reply, so both checks are polled. Three
		// rows means the header at 0, session 101 at 1 and session 102 at 2.
		Backend.waitUntil("the sessions with decks", () -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 3);
		return sessions;
	}

	@Test
	public void theFilesSectionListsSessionsWithDecksAndADeckOpensItsFile() throws Exception {
		ListView sessions = files();
		MainActivity main = (MainActivity) sessions.getContext();
		// Position 2 is session 102 with two decks, which gives the plural "2 files"; position 1
		// is session 101 with the singular "1 file".
		View secure = sessions.getAdapter().getView(2, null, sessions);
		assertEquals("Secure devices at scale", text(secure, R.id.element_schedule_row_title));
		assertEquals("2 files", text(secure, R.id.element_schedule_row_questions));
		assertEquals("1 file", text(sessions.getAdapter().getView(1, null, sessions), R.id.element_schedule_row_questions));

		secure.performClick();
		// getNextStartedActivity returns the intent the row click recorded, and building the
		// activity from it gives the screen the same extras.
		SessionSlideDecsActivity phone = Robolectric.buildActivity(SessionSlideDecsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Secure devices at scale", phone.getSupportActionBar().getTitle().toString());
		ListView list = (ListView) phone.findViewById(R.id.slide_decks_list);
		assertEquals(2, list.getAdapter().getCount());
		View deck = list.getAdapter().getView(1, null, list);
		assertEquals("Key rotation demo", text(deck, android.R.id.text1));
		deck.performClick();
		Intent open = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The second deck of session 102 is served as file 3 under the server's slidedecks path.
		assertEquals(Customization.SERVER + "/slidedecks/files/3", open.getDataString());
		// ISO-8859-1 maps each byte to one char, so the first four chars are the file's first four
		// bytes, the PDF signature.
		assertEquals("%PDF", new String(Backend.get(open.getDataString()), "ISO-8859-1").substring(0, 4));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletASessionsDecksOpenInTheDetailsPane() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ListView sessions = files(controller);
		MainActivity main = controller.get();
		sessions.getAdapter().getView(2, null, sessions).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// In xlarge-land the click starts no activity; after the looper drains, the fragment sits
		// in the details container.
		SessionSlideDecsFragment pane = (SessionSlideDecsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
		ListView decks = (ListView) pane.getView().findViewById(R.id.slide_decks_list);
		assertEquals("Key rotation demo", text(decks.getAdapter().getView(1, null, decks), android.R.id.text1));

		// the tablet turned: the screen with the decks' pane is built again
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
