/*
 * Tests another attendee's calendar opened as Anna: picking an hourly slot, filling
 * CalendarAddAppointmentActivity, choosing a place in CalendarPlaceActivity, and what the server
 * then stores. Robolectric records started activities without launching them, so each screen is
 * built from the intent the previous one recorded, and a picker's result is passed back by hand
 * with receiveResult. open keeps the ActivityController in a field so a test can recreate or pause
 * and resume the calendar. Free rows read "Add meeting" and taken ones "Busy".
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.DAY1_10H;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.layout;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.page;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.rows;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.slots;
import static com.talnomex.conference.fragment.CalendarViewPagerFragmentTest.utcTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Another attendee's calendar (CalendarViewPagerActivity, from a profile) and proposing a meeting in it. */
@RunWith(ServerTestRunner.class)
public class CalendarViewPagerActivityTest {

	/**
	 * Set by open; recreate and pause/resume need the controller, not just the activity.
	 */
	private ActivityController<CalendarViewPagerActivity> controller;

	/** Anna opens the calendar of a person as the profiles do. */
	private CalendarViewPagerActivity open(int userId, String userName) {
		// Signing in before the build makes the calendar's first request carry Anna's session.
		Backend.signIn("anna@example.com", "anna123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarViewPagerActivity.class)
				.putExtra("user_id", userId).putExtra("user_name", userName);
		controller = Robolectric.buildActivity(CalendarViewPagerActivity.class, intent).setup();
		// A non-null adapter is the sign that the meeting days have loaded.
		Backend.waitUntil("the meeting days", () -> controller.get().adapter != null);
		return controller.get();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aTabletRotationKeepsTheDaysOfThatAttendee() {
		open(6, "Ben Okafor");
		// recreate builds a new activity instance as a rotation does, so the wait below is
		// repeated for the new adapter.
		controller.recreate();
		Backend.waitUntil("the meeting days", () -> controller.get().adapter != null);
		// Row 4 is 14:00 of 9 June, when Ben meets Anna in seed meeting 2, so it is busy.
		assertEquals(Arrays.asList("Add meeting", "Add meeting", "Add meeting", "Add meeting", "Busy", "Add meeting"),
				rows(slots(page(controller.get().vp, 0))));
	}

	/** The form a free slot opens. */
	static CalendarAddAppointmentActivity form(Activity from) {
		// The intent is the one the clicked free slot recorded.
		Intent add = shadowOf(from).getNextStartedActivity();
		assertEquals(CalendarAddAppointmentActivity.class.getName(), add.getComponent().getClassName());
		return Robolectric.buildActivity(CalendarAddAppointmentActivity.class, add).setup().get();
	}

	@Test
	public void aMeetingProposedInAFreeSlotOfAnotherAttendeesCalendar() {
		CalendarViewPagerActivity calendar = open(6, "Ben Okafor");
		assertEquals("Ben Okafor", calendar.getSupportActionBar().getTitle().toString());
		ListView day1 = slots(page(calendar.vp, 0));
		assertEquals(Arrays.asList("Add meeting", "Add meeting", "Add meeting", "Add meeting", "Busy", "Add meeting"), rows(day1));
		// Clicking the busy 14:00 row starts nothing.
		day1.getAdapter().getView(4, null, day1).performClick();
		assertNull(shadowOf(calendar).getNextStartedActivity());

		// Row 1 is 11:00, which the form shows as DAY1_10H + 3600.
		day1.getAdapter().getView(1, null, day1).performClick();
		CalendarAddAppointmentActivity form = form(calendar);
		assertEquals("Ben Okafor", ((TextView) form.findViewById(R.id.person_txt)).getText().toString());
		// The invitee is fixed by the calendar, so the person button is not clickable.
		assertFalse(form.findViewById(R.id.person_btn).isClickable());
		assertEquals("Tuesday, 9 June " + utcTime(DAY1_10H + 3600), ((TextView) form.findViewById(R.id.time_txt)).getText().toString());

		form.findViewById(R.id.place_btn).performClick();
		// The place picker is started for a result; its intent is kept to pair the reply in
		// receiveResult.
		Intent place = shadowOf(form).getNextStartedActivityForResult().intent;
		CalendarPlaceActivity places = Robolectric.buildActivity(CalendarPlaceActivity.class, place).setup().get();
		ListView list = (ListView) places.findViewById(R.id.listview);
		// The list fills asynchronously; five rows mean the places have arrived.
		Backend.waitUntil("the meeting places", () -> list.getAdapter().getCount() == 5);
		assertEquals("Meeting lounge", ((TextView) list.getAdapter().getView(2, null, list)
				.findViewById(R.id.element_directions_row_title)).getText().toString());
		// Row 1 is Hotel Spree, stored below as place_id 3.
		list.getAdapter().getView(1, null, list).performClick();
		shadowOf(places).clickMenuItem(R.id.done);
		// The picker's result intent is handed back to the form as Robolectric would not deliver
		// it.
		shadowOf(form).receiveResult(place, Activity.RESULT_OK, shadowOf(places).getResultIntent());
		assertEquals("Hotel Spree", ((TextView) form.findViewById(R.id.place_txt)).getText().toString());

		((EditText) form.findViewById(R.id.message)).setText("Lunch?");
		shadowOf(form).clickMenuItem(R.id.done);
		Backend.waitUntil("the proposal sent", form::isFinishing);
		JSONObject meeting = Backend.store().find("meetings", 3);
		// From Anna (5) to Ben (6) at 11:00 on 9 June at place 3, as meeting 3 after the two
		// seeds, still pending.
		assertEquals(Arrays.asList(5, 6, "2026-06-09 11:00", 3, "Lunch?", "pending"),
				Arrays.asList(meeting.optInt("from"), meeting.optInt("to"), meeting.optString("time"),
						meeting.optInt("place_id"), meeting.optString("message"), meeting.optString("status")));

		// back in Ben's calendar the slot is taken
		controller.pause().resume();
		// day1 is the same ListView as before, so after pause and resume its rows refresh in place
		// to show the new meeting.
		Backend.waitUntil("the slot busy", () -> rows(day1).get(1).equals("Busy"));
	}

	@Test
	public void aProposalTheServerRefusesShowsWhyAndTheFormStays() {
		// Clara is free at 14:00 on the first day, but Anna meets Ben then
		CalendarViewPagerActivity calendar = open(7, "Clara Rossi");
		ListView day1 = slots(page(calendar.vp, 0));
		// Row 4 is 14:00, when Anna already meets Ben.
		day1.getAdapter().getView(4, null, day1).performClick();
		CalendarAddAppointmentActivity form = form(calendar);
		form.findViewById(R.id.place_btn).performClick();
		Intent place = shadowOf(form).getNextStartedActivityForResult().intent;
		CalendarPlaceActivity places = Robolectric.buildActivity(CalendarPlaceActivity.class, place).setup().get();
		((EditText) places.findViewById(R.id.new_place)).setText("Bar");
		// A typed new place name is returned as the choice without checking any row.
		shadowOf(places).clickMenuItem(R.id.done);
		shadowOf(form).receiveResult(place, Activity.RESULT_OK, shadowOf(places).getResultIntent());

		shadowOf(form).clickMenuItem(R.id.done);
		// The form shows the server's refusal text as a toast.
		Backend.waitUntil("the refusal", () -> "You already have a meeting at this time".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		// Still only the two seed meetings.
		assertEquals(2, Backend.store().list("meetings").length());
	}

	@Test
	public void nothingCheckedOrAnEmptyOtherPlaceIsNotChosen() {
		// Built without an intent, as nothing here needs one.
		CalendarPlaceActivity places = Robolectric.buildActivity(CalendarPlaceActivity.class).setup().get();
		ListView list = (ListView) places.findViewById(R.id.listview);
		Backend.waitUntil("the meeting places", () -> list.getAdapter().getCount() == 5);
		// layout creates the list's child views so getChildAt can reach the last row.
		layout(list);
		// With no row checked, done refuses with the select_place toast.
		shadowOf(places).clickMenuItem(R.id.done);
		assertEquals(places.getString(R.string.select_place), ShadowToast.getTextOfLatestToast());

		// the "other place" row, its text left empty
		list.getChildAt(list.getChildCount() - 1).performClick();
		// The other-place row checked but empty is refused with its own toast, and the screen
		// stays open.
		shadowOf(places).clickMenuItem(R.id.done);
		assertEquals(places.getString(R.string.fill_in_the_field), ShadowToast.getTextOfLatestToast());
		assertFalse(places.isFinishing());
	}

	@Test
	public void reloadAfterANetworkErrorSendsTheProposalAgain() throws Exception {
		// The form is built directly with the extras a free slot would pass: user id 6, his name
		// and DAY1_10H as meeting_time.
		CalendarAddAppointmentActivity form = Robolectric.buildActivity(CalendarAddAppointmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarAddAppointmentActivity.class)
						.putExtra("user_id", 6).putExtra("user_name", "Ben Okafor").putExtra("meeting_time", DAY1_10H))
				.setup().get();
		Backend.signIn("anna@example.com", "anna123");
		form.findViewById(R.id.place_btn).performClick();
		Intent place = shadowOf(form).getNextStartedActivityForResult().intent;
		CalendarPlaceActivity places = Robolectric.buildActivity(CalendarPlaceActivity.class, place).setup().get();
		((EditText) places.findViewById(R.id.new_place)).setText("Bar");
		shadowOf(places).clickMenuItem(R.id.done);
		shadowOf(form).receiveResult(place, Activity.RESULT_OK, shadowOf(places).getResultIntent());
		((EditText) form.findViewById(R.id.message)).setText("Hi");

		// The first done press fails while the server is down; Reload sends the proposal again.
		CalendarAppointmentDetailsActivityTest.failThenReload(() -> shadowOf(form).clickMenuItem(R.id.done),
				"anna@example.com", "anna123").performClick();
		Backend.waitUntil("the proposal sent", form::isFinishing);
		JSONObject meeting = Backend.store().find("meetings", 3);
		// A typed place is stored by name under place_name rather than as a place_id.
		assertEquals(Arrays.asList(6, "Bar", "Hi"),
				Arrays.asList(meeting.optInt("to"), meeting.optString("place_name"), meeting.optString("message")));
		// Only the time part is checked: meeting_time DAY1_10H becomes 10:00.
		assertTrue(meeting.optString("time").endsWith("10:00"));
	}
}
