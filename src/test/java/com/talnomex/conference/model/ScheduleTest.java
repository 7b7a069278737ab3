/*
 * Fetches the schedule through Backend and JSonParser to check two things. One is how
 * SessionFactory.getSortSession groups sessions into days. The other is the favourite toggle,
 * which is kept per signed-in user. Each isFavourite call fetches the whole schedule again, so it
 * reflects the server's state after the last toggle.
 */
package com.talnomex.conference.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The schedule from the backend stand-in: sessions sorted into days, favourites per user. */
@RunWith(ServerTestRunner.class)
public class ScheduleTest {

	private final JSonParser parser = new JSonParser();

	private List<Session> schedule() {
		return parser.getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
	}

	@Test
	public void theAgendasSessionsAreSortedIntoDaysByStart() {
		List<Session> sessions = schedule();
		// Keeping only category 25 checks the grouping on a known set of eight sessions.
		sessions.removeIf(s -> s.getCategoryId() != 25);

		List<List<Session>> days = SessionFactory.getSortSession(sessions);
		assertEquals(3, days.size());
		// Within a day, order follows start time, not id: 103 comes before 102.
		assertEquals(Arrays.asList(101, 103, 102), ids(days.get(0)));
		assertEquals(Arrays.asList(104, 105, 106), ids(days.get(1)));
		assertEquals(Arrays.asList(107, 108), ids(days.get(2)));
	}

	@Test
	public void favouritesAreToggledAndKeptPerUser() {
		Backend.signIn("ben@example.com", "ben123");
		// The toggle returns 1 when the session becomes a favourite and 0 when it stops being one.
		assertEquals(1, toggle(104));
		assertTrue(isFavourite(104));

		Backend.signIn("anna@example.com", "anna123");
		// Another user's favourite doesn't show for this user.
		assertFalse(isFavourite(104));
		assertTrue(isFavourite(102));
		assertEquals(0, toggle(102));
		assertFalse(isFavourite(102));

		Backend.signIn("ben@example.com", "ben123");
		assertTrue(isFavourite(104));
	}

	private int toggle(int sessionId) {
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/favourite";
		// The toggle is a POST with no form fields.
		return parser.getFavouriteResponse(Backend.post(url, new HashMap<String, String>()));
	}

	private boolean isFavourite(int sessionId) {
		for (Session s : schedule()) {
			if (s.getId() == sessionId)
				return s.isFavourite();
		}
		// fail throws an AssertionError, so the return below only satisfies the compiler.
		fail("no session " + sessionId);
		return false;
	}

	/**
	 * Keeps list order, so the comparisons check order as well as membership.
	 */
	private static List<Integer> ids(List<Session> sessions) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Session s : sessions)
			ids.add(s.getId());
		return ids;
	}
}
