package com.talnomex.conference.model;

import com.talnomex.conference.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The schedule's rules: sessions by day, and the favourite flag. */
public class SessionFactory {

	/**
	 * The sessions sorted by start, one list per day (device time zone), days in order. The given
	 * list is left as it is.
	 */
	public static List<List<Session>> getSortSession(List<Session> sessionList) {
		List<Session> sorted = new ArrayList<Session>(sessionList);
		Collections.sort(sorted, new Comparator<Session>() {
			@Override
			public int compare(Session a, Session b) {
				return a.getStartDate().compareTo(b.getStartDate());
			}
		});
		List<List<Session>> days = new ArrayList<List<Session>>();
		List<Session> day = null;
		Calendar last = null;
		for (Session session : sorted) {
			Calendar start = Calendar.getInstance();
			start.setTime(session.getStartDate());
			if (last == null || start.get(Calendar.YEAR) != last.get(Calendar.YEAR)
					|| start.get(Calendar.DAY_OF_YEAR) != last.get(Calendar.DAY_OF_YEAR)) {
				day = new ArrayList<Session>();
				days.add(day);
				last = start;
			}
			day.add(session);
		}
		return days;
	}

	public static boolean isSessionFavourite(Session session) {
		return session.isFavourite();
	}

	/** Sets the flag on the session and on the session of the same id that App holds. */
	public static void setSessionFavourite(Session session, boolean favourite) {
		session.setFavourite(favourite);
		for (Session s : App.getSessionList()) {
			if (s.getId() == session.getId()) {
				s.setFavourite(favourite);
			}
		}
	}
}
