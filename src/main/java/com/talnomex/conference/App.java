package com.talnomex.conference;

import android.app.Application;
import android.content.Context;

import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: its context, and the event data the screens share. JSonParser fills the
 * event info, the session list, the people of the schedule and the feedback as their replies
 * are parsed.
 */
public class App extends Application {

	private static Context context;

	private static EventInfo eventInfo;
	private static List<Session> sessionList = new ArrayList<Session>();
	private static Map<Integer, Person> personMap = new HashMap<Integer, Person>();
	private static Feedback feedback;
	private static List<News> news = new ArrayList<News>();
	// the agenda (colour category) the schedule shows
	private static int currentAgenda;
	// set when the schedule has to be built again on its next resume
	private static boolean change;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static EventInfo getEventInfo() {
		return eventInfo;
	}

	public static void setEventInfo(EventInfo info) {
		eventInfo = info;
	}

	public static List<Session> getSessionList() {
		return sessionList;
	}

	public static void setSessionList(List<Session> sessions) {
		sessionList = sessions;
	}

	/** The first session of the given agenda, or null when it has none. */
	public static Session getSession(int agenda) {
		for (Session session : sessionList) {
			if (session.getCategoryId() == agenda) {
				return session;
			}
		}
		return null;
	}

	public static Map<Integer, Person> getPersonMap() {
		return personMap;
	}

	public static void setPersonMap(Map<Integer, Person> people) {
		personMap = people;
	}

	public static Feedback getFeedback() {
		return feedback;
	}

	public static void setFeedback(Feedback fb) {
		feedback = fb;
	}

	public static List<News> getNews() {
		return news;
	}

	public static void setNews(List<News> newsList) {
		news = newsList;
	}

	public static int getCurrentAgenda() {
		return currentAgenda;
	}

	public static void setCurrentAgenda(int agenda) {
		currentAgenda = agenda;
	}

	public static boolean getChange() {
		return change;
	}

	public static void setChange(boolean b) {
		change = b;
	}
}
