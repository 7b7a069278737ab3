/*
 * Exercises the day-by-day schedule pager in a minimal host activity against the test server. Each
 * test first sets the server data or the stored user, then calls open, which adds the fragment;
 * waitForDays polls until the pager adapter has the expected page count. currentPage and
 * currentList find the page on screen by matching a child's left edge to the current item times
 * the pager width. The tests browse days and rows, jump to now, drop a load that fails after the
 * fragment is removed, sign out on a rejected token and show a ban dialog that cannot be
 * cancelled.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;
import com.talnomex.util.BannedDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ConferenceServer;
import server.ScheduleApi;
import server.Store;

import java.net.URL;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The schedule, day by day, as it opens after sign-in (ScheduleViewPagerFragment against the stand-in). */
@RunWith(ServerTestRunner.class)
public class ScheduleViewPagerFragmentTest {

	/** A plain host with an action bar, as the fragment needs. */
	public static class Host extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The AppCompat theme has to be set before super.onCreate, because AppCompat
			// activities need one to build their action bar.
			setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
			super.onCreate(savedInstanceState);
			FrameLayout content = new FrameLayout(this);
			// The container gets the content_frame id so that open() can add the fragment into it.
			content.setId(R.id.content_frame);
			setContentView(content);
		}
	}

	private Host host;
	private ScheduleViewPagerFragment fragment;

	@Before
	public void agenda() {
		// Runs before each test, so every load uses agenda 25.
		App.setCurrentAgenda(25);
	}

	private void open() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		fragment = new ScheduleViewPagerFragment();
		host.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
	}

	private ViewPager pager() {
		// Reads the fragment's vp field directly, which the test package can reach.
		return fragment.vp;
	}

	private void waitForDays(int days) {
		Backend.waitUntil("the schedule", () -> pager().getAdapter() != null && pager().getAdapter().getCount() == days);
		// Idling after the wait lets the pager lay out its pages, so currentList can match them by
		// position.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the current page's rows, as shown. */
	private List<String> currentPage() {
		ListView list = currentList();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.element_schedule_row_title)).getText().toString());
		}
		return titles;
	}

	private ListView currentList() {
		ViewPager vp = pager();
		for (int i = 0; i < vp.getChildCount(); i++) {
			// A page is current when its left edge equals the current item times the pager width;
			// with a width of 480 and item 1, that is the child at left 480.
			if (vp.getChildAt(i).getLeft() == vp.getCurrentItem() * vp.getWidth())
				return (ListView) vp.getChildAt(i);
		}
		// Fails the test when no child sits at that offset, for example before layout.
		throw new AssertionError("no page shown");
	}

	@Test
	public void browsesTheAgendaDayByDayAfterSignIn() {
		Backend.signIn("anna@example.com", "anna123");
		// the sign-in screen reads the schedule first (SignInActivity), which leaves SESSION_VERSION
		new JSonParser().getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE), true);
		open();
		waitForDays(3);

		TabLayout tabs = (TabLayout) fragment.getView().findViewById(R.id.tablayout);
		assertEquals("Tuesday, 9 June", tabs.getTabAt(0).getText().toString());
		assertEquals(Arrays.asList("Opening keynote", "Sensors in the field", "Secure devices at scale"), currentPage());
		View row = currentList().getAdapter().getView(0, null, currentList());
		DateFormat time = android.text.format.DateFormat.getTimeFormat(host);
		// The expected hour text is built with the device's time format from the same instants
		// (seconds times 1000 gives milliseconds), so the check holds in any locale or time zone.
		assertEquals(time.format(new Date(ScheduleApi.seconds("2026-06-09 09:00") * 1000)) + " - "
				+ time.format(new Date(ScheduleApi.seconds("2026-06-09 09:45") * 1000)),
				((TextView) row.findViewById(R.id.element_schedule_row_hour)).getText().toString());
		// The row's colour strip must be a ColorDrawable with exactly this ARGB value, alpha
		// included.
		assertEquals(0xff1565c0, ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.element_schedule_row_color).getBackground()).getColor());
		View favourite = currentList().getAdapter().getView(2, null, currentList());
		// Row 2 is a session this user has marked, so its icon must be created from the favourite
		// drawable.
		assertEquals(R.drawable.favorite_session, shadowOf(((ImageView) favourite.findViewById(R.id.element_schedule_row_icon)).getDrawable()).getCreatedFromResId());
		// a tap opens the session (a phone: SessionActivity)
		row.performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(101, opened.getIntExtra("ID", -1));

		// Selecting tab 1 must move the pager to page 1; idling runs the pending work of the tab
		// switch.
		tabs.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager().getCurrentItem());
		// the partner agenda's workshop of that day is not in this agenda
		assertEquals(Arrays.asList("Edge computing panel", "Low-power networks", "Digital twins"), currentPage());
	}

	@Test
	public void nowJumpsToTheCurrentDayAndRow() {
		// yesterday the closing keynote; today five sessions that are over, then two that end
		// tomorrow, so they are still to come at any time of today
		LocalDate today = LocalDate.now();
		// at() rewrites session times in the server's store before open(), leaving two days:
		// yesterday and today.
		at(108, today.minusDays(1).atTime(12, 0), today.minusDays(1).atTime(12, 45));
		for (int id : new int[] { 101, 102, 103, 104, 105 })
			at(id, today.atTime(0, 0), today.atTime(0, 0));
		at(106, today.atTime(23, 59), today.plusDays(1).atTime(0, 59));
		at(107, today.atTime(23, 59), today.plusDays(1).atTime(0, 59));
		open();
		waitForDays(2);
		assertEquals(0, pager().getCurrentItem());

		// The now item must move the pager from day 0 to day 1 and scroll the list so that the
		// upcoming rows, at position 5 or later, are visible, with the first visible position past
		// the top.
		shadowOf(host).clickMenuItem(R.id.schedule_now);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager().getCurrentItem());
		ListView list = currentList();
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertTrue(list.getLastVisiblePosition() >= 5);
	}

	private static void at(int sessionId, LocalDateTime start, LocalDateTime end) {
		// Writes the new start and end into the session's store entry, as UTC text.
		JSONObject session = Backend.store().find("sessions", sessionId);
		Store.put(session, "start", utc(start));
		Store.put(session, "end", utc(end));
	}

	private static String utc(LocalDateTime time) {
		// Local time is converted to UTC before formatting; for example, 12:00 in a zone at UTC+2
		// becomes 10:00.
		return time.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	@Test
	public void aLoadThatFailsAfterTheScheduleWasLeftIsDropped() throws Exception {
		// The port is read before the server stops, so the finally block restarts it on the same
		// address and later tests can still reach it.
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			open();
			// The fragment is removed while its load is still failing; settle then waits for that
			// work, and the test fails if finishing it after the removal throws.
			host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
			Backend.settle();
		} finally {
			ConferenceServer.start(port);
		}
	}

	@Test
	public void anExpiredTokenSignsOut() {
		PreferencesUtil.putInt("USER_ID", 6);
		// Stores a user id together with a token value the server does not know.
		PreferencesUtil.putString("USER_TOKEN", "no-longer-valid");
		open();
		// peek leaves the intent queued, so the next line can still take it and check it.
		Backend.waitUntil("the sign-out", () -> shadowOf(host).peekNextStartedActivity() != null);
		assertEquals(StartActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// Signing out resets the stored user id to -1 and finishes the host.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertTrue(host.isFinishing());
	}

	@Test
	public void aBannedUserGetsADialogThatStays() {
		Backend.signIn("ben@example.com", "ben123");
		// Marks person 6, the account just signed in, as blocked in the store before the fragment
		// loads.
		Store.put(Backend.store().find("people", 6), "blocked", true);
		open();
		Backend.waitUntil("the banned dialog", () -> ShadowDialog.getLatestDialog() instanceof BannedDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog must still be showing and must not be cancelable.
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
	}
}
