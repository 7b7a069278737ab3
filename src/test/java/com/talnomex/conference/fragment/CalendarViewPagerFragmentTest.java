/*
 * Tests the meetings calendar: a pager of meeting-day tabs, each day a list of six slots whose
 * rows have a title and an optional status subtitle. Public static helpers (host, slots, rows,
 * layout, utcTime, page) attach a fragment to a bare activity, wait for a day's slots, flatten
 * rows to strings and format times in UTC as the calendar does. The tests check tabs and rows,
 * check that a day removed before its reply is harmless even with the server stopped, and walk a
 * proposal through the place and person pickers to the stored meeting record.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.talnomex.conference.activity.CalendarAddAppointmentActivity;
import com.talnomex.conference.activity.CalendarInviteActivity;
import com.talnomex.conference.activity.CalendarPlaceActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ConferenceServer;

/** My meetings calendar (CalendarViewPagerFragment, the "appointments" section) against the backend stand-in. */
@RunWith(ServerTestRunner.class)
public class CalendarViewPagerFragmentTest {

	/** 2026-06-09 10:00 UTC, the first slot of the first meeting day. */
	public static final long DAY1_10H = 1780999200L;

	/** The fragment in a plain activity. */
	public static AppCompatActivity host(Fragment fragment) {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// commitNow attaches the fragment synchronously and idle runs the work it posts, so its
		// view exists on return.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return host;
	}

	/** The slot list of a day fragment, once its slots came. */
	public static ListView slots(CalendarDayFragment day) {
		ListView list = (ListView) day.getView().findViewById(R.id.schedule_list);
		// Every day checked here has six slots; until they arrive the adapter is null or shorter.
		Backend.waitUntil("the day's slots", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		return list;
	}

	/** Each slot row's title and subtitle ("Add meeting", "Busy", "Ben Okafor / Accepted", ...). */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			String title = ((TextView) row.findViewById(R.id.element_schedule_row_title)).getText().toString();
			TextView subtitle = (TextView) row.findViewById(R.id.element_schedule_row_subtitle);
			// The subtitle is appended after " / " only when it is visible and non-empty;
			// otherwise the row is its title alone.
			rows.add(subtitle.getVisibility() == View.VISIBLE && subtitle.length() > 0 ? title + " / " + subtitle.getText() : title);
		}
		return rows;
	}

	/** Lays the list out on a phone screen, as the screen shows it. */
	public static void layout(View view) {
		// EXACTLY specs force a 480 by 800 size whatever the view's layout params ask for.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** A time as the calendar shows it (UTC, the device's time format). */
	public static String utcTime(long seconds) {
		// getTimeFormat follows the device's 12- or 24-hour setting, and the zone is forced to UTC
		// so expected strings do not depend on the host's zone; seconds become milliseconds for
		// Date.
		java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date(seconds * 1000L));
	}

	/** The day fragment of the pager's page. */
	public static CalendarDayFragment page(ViewPager vp, int page) {
		// After setCurrentItem and an idle the pager has created the page, and
		// FragmentStatePagerAdapter.instantiateItem returns that existing fragment rather than a
		// new one.
		vp.setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		return (CalendarDayFragment) ((android.support.v4.app.FragmentStatePagerAdapter) vp.getAdapter()).instantiateItem(vp, page);
	}

	private CalendarViewPagerFragment open() {
		Backend.signIn("anna@example.com", "anna123");
		CalendarViewPagerFragment calendar = new CalendarViewPagerFragment();
		host(calendar);
		// The pager's adapter is set only once the meeting days have arrived, so its presence
		// marks the reply.
		Backend.waitUntil("the meeting days", () -> calendar.vp.getAdapter() != null);
		return calendar;
	}

	/** Shows a day and, before the server answers, leaves it. */
	private static void openAndLeave(AppCompatActivity host) {
		// Both commitNow calls are synchronous, so the day is removed right after its request
		// starts; Backend.settle runs before the helper returns, and any reply handling meets a
		// removed fragment.
		CalendarDayFragment day = new CalendarDayFragment(-1, "", DAY1_10H);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, day).commitNow();
		host.getSupportFragmentManager().beginTransaction().remove(day).commitNow();
		Backend.settle();
	}

	@Test
	public void aDayLeftBeforeTheServerAnswersShowsNothing() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		openAndLeave(host);
		// and failing
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			openAndLeave(host);
		} finally {
			ConferenceServer.start(port);
		}
	}

	@Test
	public void myMeetingDaysAndEachDaysSlots() {
		CalendarViewPagerFragment calendar = open();

		// There are three meeting days, so three tabs.
		assertEquals(3, calendar.mTabLayout.getTabCount());
		assertEquals("Tuesday, 9 June", calendar.mTabLayout.getTabAt(0).getText().toString());
		assertEquals("Thursday, 11 June", calendar.mTabLayout.getTabAt(2).getText().toString());
		ListView day1 = slots(page(calendar.vp, 0));
		assertEquals("Add meeting", rows(day1).get(0));
		assertEquals("Ben Okafor / Accepted", rows(day1).get(4));
		TextView hour = (TextView) day1.getAdapter().getView(4, null, day1).findViewById(R.id.element_schedule_row_hour);
		// Row 4's hour is DAY1_10H plus 4 × 3600 seconds, four hours after the first slot,
		// formatted as utcTime shows it.
		assertEquals(utcTime(DAY1_10H + 4 * 3600), hour.getText().toString());
		assertEquals("Clara Rossi / Waiting for your answer", rows(slots(page(calendar.vp, 1))).get(1));
	}

	@Test
	public void aFreeSlotOfMyCalendarProposesAMeetingToAPersonIPick() {
		CalendarViewPagerFragment calendar = open();
		ListView day1 = slots(page(calendar.vp, 0));
		// Row 0 is an "Add meeting" slot, and clicking it opens the proposal form.
		day1.getAdapter().getView(0, null, day1).performClick();
		Intent add = shadowOf(calendar.getActivity()).getNextStartedActivity();
		assertEquals(CalendarAddAppointmentActivity.class.getName(), add.getComponent().getClassName());
		CalendarAddAppointmentActivity form = Robolectric.buildActivity(CalendarAddAppointmentActivity.class, add).setup().get();

		// a place typed in
		shadowOf(form).clickMenuItem(R.id.done);
		assertEquals(form.getString(R.string.choose_place), ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.place_btn).performClick();
		Intent place = shadowOf(form).getNextStartedActivityForResult().intent;
		CalendarPlaceActivity places = Robolectric.buildActivity(CalendarPlaceActivity.class, place).setup().get();
		ListView list = (ListView) places.findViewById(R.id.listview);
		// The picker lists five places once loaded; a typed new place is used instead of picking a
		// row.
		Backend.waitUntil("the meeting places", () -> list.getAdapter().getCount() == 5);
		layout(list);
		((EditText) places.findViewById(R.id.new_place)).setText("Coffee bar");
		shadowOf(places).clickMenuItem(R.id.done);
		// The picker and the form are built separately, so the picker's result intent is handed to
		// the form by hand with receiveResult.
		shadowOf(form).receiveResult(place, Activity.RESULT_OK, shadowOf(places).getResultIntent());
		assertEquals("Coffee bar", ((TextView) form.findViewById(R.id.place_txt)).getText().toString());

		// the person picked from the attendees
		shadowOf(form).clickMenuItem(R.id.done);
		assertEquals(form.getString(R.string.invite_person), ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.person_btn).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(CalendarInviteActivity.class.getName(), pick.getComponent().getClassName());
		CalendarInviteActivity invite = Robolectric.buildActivity(CalendarInviteActivity.class, pick).setup().get();
		ListView people = (ListView) invite.findViewById(R.id.listview);
		// The full attendee list is loaded first; the search text then narrows it to two rows, and
		// row 0 is picked.
		Backend.waitUntil("the attendees", () -> people.getAdapter().getCount() > 2);
		((EditText) invite.getSearchView().findViewById(android.R.id.edit)).setText("okafor");
		Backend.waitUntil("Ben", () -> people.getAdapter().getCount() == 2);
		people.getAdapter().getView(0, null, people).performClick();
		assertTrue(invite.isFinishing());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(invite).getResultIntent());
		assertEquals("Ben Okafor", ((TextView) form.findViewById(R.id.person_txt)).getText().toString());

		((EditText) form.findViewById(R.id.message)).setText("Shall we meet?");
		shadowOf(form).clickMenuItem(R.id.done);
		// The form finishes only after the proposal was accepted, so its finishing marks the
		// reply.
		Backend.waitUntil("the proposal sent", form::isFinishing);
		JSONObject meeting = Backend.store().find("meetings", 3);
		// The new record 3 holds the signed-in user 5 as sender, 6 as recipient, the first slot's
		// time, the typed place and message, and pending status.
		assertEquals(Arrays.asList(5, 6, "2026-06-09 10:00", "Coffee bar", "Shall we meet?", "pending"),
				Arrays.asList(meeting.optInt("from"), meeting.optInt("to"), meeting.optString("time"),
						meeting.optString("place_name"), meeting.optString("message"), meeting.optString("status")));
		assertFalse(calendar.getActivity().isFinishing());
	}
}
