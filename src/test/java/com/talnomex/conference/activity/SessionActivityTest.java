/*
 * Tests the session detail screen opened with a session ID. Before each test the schedule is
 * parsed, so SessionActivity can find the session, its speakers and its category. open builds the
 * activity, idles the main looper and stores it for text(). The tests cover the fields shown, the
 * intents its buttons start, favourites toggled on the server and checked in Backend.store(), the
 * sign-in prompt for a guest, and a rating that rolls back when sending it fails.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.LoadFeedback;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ConferenceServer;

/** A session opened from the schedule (SessionActivity with the session's ID) against the stand-in. */
@RunWith(ServerTestRunner.class)
public class SessionActivityTest {

	/**
	 * Set by open and read by text, so each test opens a session before reading any view.
	 */
	private SessionActivity activity;

	@Before
	public void schedule() {
		// what the schedule leaves in App: sessions, their speakers, the colour categories
		new JSonParser().getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
	}

	private SessionActivity open(int sessionId) {
		activity = Robolectric.buildActivity(SessionActivity.class, new Intent().putExtra("ID", sessionId)).setup().get();
		// Idling runs the work that setup posted, so the views are filled before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSessionAndOpensItsPanelistsPlaceAndCalendar() {
		open(104);
		assertEquals("Edge computing panel", text(R.id.session_name));
		assertEquals("Congress Centre, Hall A, Alexanderstrasse 11, 10178 Berlin", text(R.id.session_description));
		assertEquals("Main agenda", text(R.id.session_category));
		// Session 104 has no website, so its web button is hidden. Session 101 does have one; see
		// opensTheWebsite.
		assertEquals(View.GONE, activity.findViewById(R.id.session_btn_www).getVisibility());

		ListView list = (ListView) activity.findViewById(R.id.listview);
		// Position 0 is the header, so position 1 is the first panelist, Maria Keller.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("Maria Keller", ((TextView) first.findViewById(R.id.element_user_nick_text)).getText().toString());
		// a tap on the last panelist (rows follow the header) opens that person
		list.performItemClick(null, 3, 3);
		// The third panelist is person 4.
		assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("ID", -1));
		// A tap on the row's background opens ProfileActivityMeeting and leaves the tapped person
		// in its static attendee field.
		first.findViewById(R.id.element_user_panelists_bg).performClick();
		assertEquals(ProfileActivityMeeting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, ProfileActivityMeeting.attendee.getId());

		activity.findViewById(R.id.session_description_layout).performClick();
		// The place opens as a maps directions URL with the address Uri-encoded.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(text(R.id.session_description))),
				shadowOf(activity).getNextStartedActivity().getData());

		activity.findViewById(R.id.session_btn_add_calendar).performClick();
		// Robolectric has no calendar app, so adding the session to a calendar shows the
		// no_calendar_app toast instead.
		assertEquals(activity.getString(R.string.no_calendar_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheWebsite() {
		open(101);
		assertEquals("https://iotglobal.example/keynote", text(R.id.session_btn_www_txt));
		activity.findViewById(R.id.session_btn_www).performClick();
		assertEquals(Uri.parse("https://iotglobal.example/keynote"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void aSignedInUserMarksAndUnmarksAFavourite() {
		// Ben is person 6 in the store.
		Backend.signIn("ben@example.com", "ben123");
		open(104);
		final TextView button = (TextView) activity.findViewById(R.id.session_btn_add_favourites);
		assertEquals(activity.getString(R.string.btn_add_to_favourites), button.getText().toString());

		button.performClick();
		// The label flips only after the server replies, so the test waits for it rather than
		// checking at once.
		Backend.waitUntil("the favourite", () -> button.getText().toString().equals(activity.getString(R.string.btn_remove_from_favourites)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.session_favorite).getVisibility());
		// The server keeps favourites as an array of session ids on the person.
		assertEquals("[104]", Backend.store().find("people", 6).optJSONArray("favourites").toString());

		button.performClick();
		Backend.waitUntil("the unmarking", () -> button.getText().toString().equals(activity.getString(R.string.btn_add_to_favourites)));
		assertEquals(0, Backend.store().find("people", 6).optJSONArray("favourites").length());
	}

	@Test
	public void aGuestIsAskedToSignIn() {
		open(104);
		activity.findViewById(R.id.session_btn_add_favourites).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ratesASessionAndKeepsTheRatingWhenTheSendFails() throws Exception {
		Backend.signIn("ben@example.com", "ben123");
		// Feedback is cleared before loading so the wait below sees the freshly loaded data and
		// not stale data.
		App.setFeedback(null);
		new LoadFeedback().loadData();
		Backend.waitUntil("the feedback", () -> App.getFeedback() != null);
		open(101);
		final RatingBar bar = (RatingBar) activity.findViewById(R.id.feedback_rate_ratingbar);
		// The rating panel shows for session 101 once feedback is loaded for a signed-in user.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_rating).getVisibility());

		bar.setRating(4);
		// The latest dialog closing marks that the rating's reply has been handled.
		Backend.waitUntil("the rating's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, Backend.store().find("people", 6).optJSONObject("rates").getInt("101"));
		// The new rating is kept both on the server and in the feedback held by App.
		assertEquals(4, rateOf(101));

		// The port is read before stopping so the server can be restarted on the same address the
		// app uses.
		int port = Uri.parse(System.getProperty("conference.server")).getPort();
		ConferenceServer.stop();
		try {
			bar.setRating(2);
			// With the server down, the send fails and a WarningDialog is shown.
			Backend.waitUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
			// The bar returns to the last rating the server accepted, 4, instead of keeping the 2.
			assertEquals(4f, bar.getRating(), 0f);
		} finally {
			// The server is restarted in finally, so later tests find it even if an assert here
			// fails.
			ConferenceServer.start(port);
		}
	}

	/**
	 * Returns -1 when the session has no rating panel.
	 */
	private static int rateOf(int sessionId) {
		for (Rate r : App.getFeedback().getRatePanels()) {
			if (r.getId() == sessionId)
				return r.getRate();
		}
		return -1;
	}
}
