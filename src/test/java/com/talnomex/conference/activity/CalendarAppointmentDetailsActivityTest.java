/*
 * Drives CalendarAppointmentDetailsActivity under Robolectric against a ConferenceServer running
 * locally, signing in as different seed attendees through Backend and checking both the screen and
 * the server's store. Each test opens the screen by meeting id through open, which waits until the
 * time text is filled, so assertions never run before the asynchronous load has finished. The
 * day-list helpers host, slots and rows come from CalendarViewPagerFragmentTest and show what an
 * attendee's calendar lists after a change. failThenReload stops and restarts the server around a
 * click so that the WarningDialog's Reload path runs; CalendarViewPagerActivityTest reuses it.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.DAY1_10H;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.host;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.rows;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.slots;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.utcTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.fragment.CalendarDayFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import server.ConferenceServer;

/**
 * A meeting's details (CalendarAppointmentDetailsActivity): what it shows, and accepting, rejecting
 * and cancelling it, by the two attendees it joins. Seed meeting 1: Clara asks Anna, 10 June 11:00,
 * pending; meeting 2: Anna and Ben, 9 June 14:00 at Hotel Spree, accepted.
 */
@RunWith(ServerTestRunner.class)
public class CalendarAppointmentDetailsActivityTest {

	/**
	 * DAY1_10H is 10:00 of 9 June in seconds (the test below adds 4 * 3600 to reach the 14:00
	 * meeting); taking away 10 * 3600 = 36000 seconds gives the start of that day, which
	 * CalendarDayFragment takes as the day to list.
	 */
	private static final long DAY1 = DAY1_10H - 10 * 3600;
	/**
	 * 86400 seconds later is 10 June, the day of seed meeting 1 at 11:00.
	 */
	private static final long DAY2 = DAY1 + 86400;

	/** The signed-in user's slots of a day, as their calendar shows them. */
	private static ListView myDay(long day) {
		CalendarDayFragment fragment = new CalendarDayFragment(-1, "", day);
		// The fragment must be hosted before slots can find its list view.
		host(fragment);
		return slots(fragment);
	}

	private static CalendarAppointmentDetailsActivity open(int id) {
		// The meeting id travels in the "appointment_id" extra, the same key the day list writes
		// into the intent it starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarAppointmentDetailsActivity.class)
				.putExtra("appointment_id", id);
		CalendarAppointmentDetailsActivity details = Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class, intent).setup().get();
		// setup() returns before the meeting arrives from the server; polling until time_txt has
		// text makes every caller see the loaded screen. An id the server refuses never fills this
		// text, which is why the unknown-meeting case builds the activity itself.
		Backend.waitUntil("the meeting", () -> ((TextView) details.findViewById(R.id.time_txt)).length() > 0);
		return details;
	}

	private static String text(CalendarAppointmentDetailsActivity details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	/**
	 * Stops the stand-in, so that the request fails as without a network, until the dialog
	 * offering Reload shows; then starts it again on its port (from the seed: the restart forgets
	 * the sign-ins, so the user signs in again). Returns the Reload button.
	 */
	static Button failThenReload(Runnable request, String email, String password) throws IOException {
		// The port is read from the configured server URL before stopping, so the restart comes
		// back on the address the app calls.
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		// The request runs while the server is down, so it fails as if there were no network.
		request.run();
		// The failure surfaces asynchronously, so this waits until the latest dialog is a
		// WarningDialog.
		Backend.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		ConferenceServer.start(port);
		// Signing in again before Reload is clicked makes the retried request carry a session the
		// restarted server knows.
		Backend.signIn(email, password);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Checks that the dialog is the connection-error warning and not some other WarningDialog.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_connection_error),
				((TextView) dialog.findViewById(R.id.warning_dialog_text)).getText().toString());
		// The button is returned unclicked; each caller clicks it and then waits for the retried
		// request's effect.
		return (Button) dialog.findViewById(R.id.warning_dialog_ok_btn);
	}

	@Test
	public void theDetailsShowTimePersonPlaceAndMessage() {
		Backend.signIn("anna@example.com", "anna123");
		CalendarAppointmentDetailsActivity details = open(2);
		// 14:00 is DAY1_10H + 4 * 3600 = 10:00 + 4 hours.
		assertEquals("Tuesday, 9 June " + utcTime(DAY1_10H + 4 * 3600), text(details, R.id.time_txt));
		// The person text has three lines: name, job, company.
		assertEquals("Ben Okafor\nDeveloper\nCityGrid", text(details, R.id.person_txt));
		assertEquals("Hotel Spree\nSpreeufer 5, 10178 Berlin", text(details, R.id.place_txt));
		assertEquals("Coffee after the sessions?", text(details, R.id.message_txt));
		// An accepted meeting offers none of accept, cancel or reject.
		assertTrue(details.findViewById(R.id.accept_layout).getVisibility() != android.view.View.VISIBLE
				&& !details.findViewById(R.id.cancel_btn).isShown() && !details.findViewById(R.id.reject_btn).isShown());

		details.findViewById(R.id.place_btn).performClick();
		// For an event place the button starts PlaceActivity carrying the Place as the
		// serializable "place" extra; Hotel Spree has id 3.
		Intent place = shadowOf(details).getNextStartedActivity();
		assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(3, ((Place) place.getSerializableExtra("place")).getId());

		// a meeting place that is no event place opens nothing
		details = open(1);
		assertEquals("Meeting lounge\nHall A, first floor", text(details, R.id.place_txt));
		details.findViewById(R.id.place_btn).performClick();
		// A null next intent means the click started nothing.
		assertNull(shadowOf(details).getNextStartedActivity());

		// a meeting the server doesn't know offers Reload instead of a spinner that stays
		Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CalendarAppointmentDetailsActivity.class).putExtra("appointment_id", 99)).setup();
		// Built without open because the time text never fills for id 99; the WarningDialog shows
		// the load error reached the user.
		Backend.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	public void theInvitedAttendeeAcceptsAndTheProposerSeesIt() {
		// Anna proposes through the HTTP API directly, so only the answering side goes through the
		// screens.
		Backend.signIn("anna@example.com", "anna123");
		Map<String, String> params = new HashMap<String, String>();
		// Person 6 is Ben Okafor, the id his calendar is opened with in
		// CalendarViewPagerActivityTest.
		params.put("invited_person_id", "6");
		params.put("timestamp", String.valueOf(DAY1_10H));
		params.put("place_id", "1");
		params.put("message", "Lunch?");
		// After seed meetings 1 and 2 the new meeting gets id 3, which the steps below rely on.
		assertTrue(new JSonParser().isValid(Backend.post(NetworkUtils.CALENDAR_SERVICE + "/meeting", params)));

		Backend.signIn("ben@example.com", "ben123");
		ListView day = myDay(DAY1);
		// The day's rows are hourly from 10:00, so row 0 is the 10:00 proposal just sent.
		assertEquals("Anna Schmidt / Waiting for your answer", rows(day).get(0));
		day.getAdapter().getView(0, null, day).performClick();
		// The row click starts the details screen from the application context, so the intent is
		// read from the application's shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("appointment_id", -1));
		// Robolectric only records the started intent, so the screen is built separately with the
		// same id.
		CalendarAppointmentDetailsActivity details = open(3);
		assertTrue(details.findViewById(R.id.accept_layout).isShown() && details.findViewById(R.id.reject_btn).isShown());

		details.findViewById(R.id.accept_btn).performClick();
		// The accept buttons hiding is the sign that the server answered.
		Backend.waitUntil("the meeting accepted", () -> !details.findViewById(R.id.accept_layout).isShown());
		assertEquals("accepted", Backend.store().find("meetings", 3).optString("status"));

		Backend.signIn("anna@example.com", "anna123");
		// The proposer's own day now shows the answer.
		assertEquals("Ben Okafor / Accepted", rows(myDay(DAY1)).get(0));
	}

	@Test
	public void theInvitedAttendeeRejectsAndTheProposerSeesIt() {
		Backend.signIn("anna@example.com", "anna123");
		CalendarAppointmentDetailsActivity details = open(1);
		// Anna is the invited attendee, so she gets reject but no cancel.
		assertTrue(!details.findViewById(R.id.cancel_btn).isShown());
		details.findViewById(R.id.reject_btn).performClick();
		// A reject closes the screen once the server has answered.
		Backend.waitUntil("the screen closed", details::isFinishing);
		// Row 1 of 10 June is 11:00, where meeting 1 was; for Anna the slot is free again.
		assertEquals("Add meeting", rows(myDay(DAY2)).get(1));

		Backend.signIn("clara@example.com", "clara123");
		// The proposer still sees the meeting, marked rejected, instead of a free slot.
		assertEquals("Anna Schmidt / Rejected", rows(myDay(DAY2)).get(1));
	}

	@Test
	public void theProposerCancelsAPendingRequest() {
		Backend.signIn("clara@example.com", "clara123");
		CalendarAppointmentDetailsActivity details = open(1);
		// Clara proposed meeting 1, so she may cancel but not accept.
		assertTrue(!details.findViewById(R.id.accept_layout).isShown() && details.findViewById(R.id.cancel_btn).isShown());
		details.findViewById(R.id.cancel_btn).performClick();
		Backend.waitUntil("the screen closed", details::isFinishing);
		// A cancel deletes the record, unlike a reject, which keeps it with its status.
		assertNull(Backend.store().find("meetings", 1));

		Backend.signIn("anna@example.com", "anna123");
		assertEquals("Add meeting", rows(myDay(DAY2)).get(1));
	}

	@Test
	public void onlyTheInvitedPersonAnswersAndOnlyOnce() {
		JSonParser parser = new JSonParser();
		String accept = NetworkUtils.CALENDAR_SERVICE + "/meeting/1/accept";
		Backend.signIn("ben@example.com", "ben123");
		// Ben takes no part in meeting 1 and gets 404; Clara, the proposer, gets 403; only Anna,
		// the invitee, succeeds.
		assertEquals(404, parser.getError(Backend.post(accept, new HashMap<String, String>())).getCode());
		Backend.signIn("clara@example.com", "clara123");
		assertEquals(403, parser.getError(Backend.post(accept, new HashMap<String, String>())).getCode());
		Backend.signIn("anna@example.com", "anna123");
		assertTrue(parser.isValid(Backend.post(accept, new HashMap<String, String>())));
		// Once answered, a second answer is refused with 403.
		assertEquals(403, parser.getError(Backend.post(NetworkUtils.CALENDAR_SERVICE + "/meeting/1/reject",
				new HashMap<String, String>())).getCode());
		// The refused reject left the accepted status in place.
		assertEquals("accepted", Backend.store().find("meetings", 1).optString("status"));
	}

	@Test
	public void reloadRetriesTheAcceptAsAPost() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		CalendarAppointmentDetailsActivity details = open(1);
		// Reload sends the failed accept again after the restart and the new sign-in.
		failThenReload(() -> details.findViewById(R.id.accept_btn).performClick(), "anna@example.com", "anna123").performClick();
		Backend.waitUntil("the meeting accepted", () -> "accepted".equals(Backend.store().find("meetings", 1).optString("status")));
	}

	@Test
	public void reloadRetriesTheRejectAsAPost() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		CalendarAppointmentDetailsActivity details = open(1);
		failThenReload(() -> details.findViewById(R.id.reject_btn).performClick(), "anna@example.com", "anna123").performClick();
		// The retried reject closes the screen just as a first-time one does.
		Backend.waitUntil("the screen closed", details::isFinishing);
		assertEquals("rejected", Backend.store().find("meetings", 1).optString("status"));
	}

	@Test
	public void reloadRetriesTheCancelAsADelete() throws Exception {
		Backend.signIn("clara@example.com", "clara123");
		CalendarAppointmentDetailsActivity details = open(1);
		// Only Clara, the proposer, has the cancel button, so she signs in again after the
		// restart.
		failThenReload(() -> details.findViewById(R.id.cancel_btn).performClick(), "clara@example.com", "clara123").performClick();
		Backend.waitUntil("the screen closed", details::isFinishing);
		assertNull(Backend.store().find("meetings", 1));
	}
}
