package com.talnomex.conference.parser;

import android.graphics.Color;

import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Answer;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.model.RSSItem;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.model.Survey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the conference server's replies (UTF-8 JSON objects). This is the contract the server
 * writes. A getter returns null when the reply is not of its shape.
 *
 * Error: any reply may be {"error":{"code":3,"message":"..."}} (with HTTP 4xx). Codes the app
 * tests: 3 the user's session (token) is no longer valid, 1039 the user is blocked. A reply
 * without "error" is valid; a plain success is {"ok":true}.
 *
 * Times ("start", "end", "when", "timestamp", "meeting_date", "days") are Unix seconds; an image
 * "timestamp" > 0 means the item has a picture (its value versions it). Shapes used in several
 * replies:
 * Person  {"id","first_name","last_name","company","position","description","type" (0 attendee,
 *          1 speaker, 2 featured speaker),"email","phone","image_timestamp","age","tags":["..."],
 *          "email_public","private_msg_public"}
 * Place   {"id","name","address","description","email","phone","url","lat","lon" (text),"img_url",
 *          "timestamp","custom_place" (bool),"custom_id"}
 * Meeting {"id","person_id","person_name","person_company","person_position","place_id",
 *          "custom_place_id","place","place_address","meeting_date","status" ("pending" my
 *          request, "waiting" an invitation to me, "accepted", "rejected"),"status_text","note"}
 * Each getter's comment gives its reply. Getters named below keep the reply they read as the
 * offline copy SDCardUtil.getContentDir(App.getContext()) + "/<file>.json" that the screens read
 * back when the server can't be reached.
 */
public class JSonParser {

	private JSONObject root(byte[] response) throws Exception {
		return new JSONObject(new String(response, "UTF-8"));
	}

	private void save(byte[] response, String name) {
		try {
			FileOutputStream out = new FileOutputStream(SDCardUtil.getContentDir(App.getContext()) + name);
			try {
				out.write(response);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Date date(JSONObject o, String key) throws Exception {
		return o.has(key) && !o.isNull(key) ? new Date(o.getLong(key) * 1000L) : null;
	}

	// ---- errors

	public boolean isValid(byte[] response) {
		try {
			return !root(response).has("error");
		} catch (Exception e) {
			return false;
		}
	}

	/** The reply's error; code -1 when the reply can't be read. */
	public ConnectionError getError(byte[] response) {
		try {
			JSONObject error = root(response).getJSONObject("error");
			return new ConnectionError(error.optInt("code", -1), error.optString("message"));
		} catch (Exception e) {
			return new ConnectionError(-1, "");
		}
	}

	/** The reply's error code, or null when the reply carries no error. */
	public Err isError(byte[] response) {
		try {
			JSONObject o = root(response);
			return o.has("error") ? new Err(o.getJSONObject("error").optInt("code", -1)) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- account

	/** Sign in (SIGNIN_SERVICE, CONNECT_FB_SERVICE, CONNECT_LINKEDIN, CREATE_ACCOUNT_SERVICE): {"id","token"}; id -1 for an error reply (the callers then read isValid / getError). */
	public SignData getSignData(byte[] response) {
		try {
			JSONObject o = root(response);
			return new SignData(o.optInt("id", -1), o.optString("token"));
		} catch (Exception e) {
			return null;
		}
	}

	/** PROFILE_SERVICE[/id]: {"person":Person}. */
	public Person getPerson(byte[] response) {
		try {
			return person(root(response).getJSONObject("person"));
		} catch (Exception e) {
			return null;
		}
	}

	/** PROFILE_SERVICE (own profile) also carries the event's skill tags: "default_tags":["..."]. */
	public List<String> getDefaultTags(byte[] response) {
		List<String> tags = new ArrayList<String>();
		try {
			JSONArray a = root(response).getJSONArray("default_tags");
			for (int i = 0; i < a.length(); i++) {
				tags.add(a.getString(i));
			}
		} catch (Exception e) {
		}
		return tags;
	}

	/** PEOPLE_SERVICE/details/id: {"person":Person}. */
	public Person getPersonDetails(byte[] response) {
		return getPerson(response);
	}

	/** PEOPLE_SERVICE?page= and PEOPLE_SEARCH_SERVICE?text=: {"people":[Person]}; kept as fileName when save. */
	public List<Person> getPeopleSearch(byte[] response, boolean save, String fileName) {
		try {
			List<Person> list = people(root(response).getJSONArray("people"));
			if (save)
				save(response, fileName);
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- schedule

	/**
	 * SCHEDULE_SERVICE: {"version":n,"user_status":1 (0 banned),"categories":[{"id","name",
	 * "color":"#RRGGBB","type","date_from","date_to"}],"people":[Person] (the event's speakers),
	 * "sessions":[{"id","title","subtitle","address","info","www","category_id","start","end",
	 * "speakers":[person ids],"questions","favourite","in_feedback"}]}.
	 * Leaves the sessions and people in App, the categories in the COLOR_CAT_* preferences and
	 * the version in SESSION_VERSION; kept as session.json.
	 */
	public List<Session> getSessionList(byte[] response) {
		return getSessionList(response, true);
	}

	/** As getSessionList(response), kept as session.json only when save. */
	public List<Session> getSessionList(byte[] response, boolean save) {
		try {
			JSONObject o = root(response);
			JSONArray categories = o.optJSONArray("categories");
			if (categories != null) {
				PreferencesUtil.putInt("COLOR_CAT_COUNT", categories.length());
				for (int i = 0; i < categories.length(); i++) {
					JSONObject c = categories.getJSONObject(i);
					int id = c.getInt("id");
					PreferencesUtil.putInt("COLOR_CAT_ID_" + i, id);
					PreferencesUtil.putString("COLOR_CAT_NAME_" + id, c.optString("name"));
					PreferencesUtil.putInt("COLOR_CAT_COLOR_" + id, Color.parseColor(c.getString("color")));
					PreferencesUtil.putInt("COLOR_CAT_TYPE_" + id, c.optInt("type"));
					PreferencesUtil.putString("COLOR_CAT_DATE_FROM_" + id, c.optString("date_from"));
					PreferencesUtil.putString("COLOR_CAT_DATE_TO_" + id, c.optString("date_to"));
				}
			}
			Map<Integer, Person> personMap = new HashMap<Integer, Person>();
			for (Person p : people(o.optJSONArray("people"))) {
				personMap.put(p.getId(), p);
			}
			List<Session> sessions = new ArrayList<Session>();
			JSONArray a = o.getJSONArray("sessions");
			for (int i = 0; i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				List<Integer> speakers = new ArrayList<Integer>();
				JSONArray ids = s.optJSONArray("speakers");
				for (int j = 0; ids != null && j < ids.length(); j++) {
					speakers.add(ids.getInt(j));
				}
				sessions.add(new Session(s.getInt("id"), s.optString("title"), s.optString("subtitle"),
						s.optString("address"), s.optString("info"), s.optString("www"), s.optInt("category_id", -1),
						date(s, "start"), date(s, "end"), speakers, s.optInt("questions"),
						s.optBoolean("favourite"), s.optBoolean("in_feedback")));
			}
			App.setPersonMap(personMap);
			App.setSessionList(new ArrayList<Session>(sessions));
			if (o.has("version"))
				PreferencesUtil.putInt("SESSION_VERSION", o.getInt("version"));
			if (save)
				save(response, "/session.json");
			return sessions;
		} catch (Exception e) {
			return null;
		}
	}

	/** True when the schedule reply's "version" is the one of the sessions already read (SESSION_VERSION). */
	public boolean isActualScheduleVersion(byte[] response) {
		try {
			JSONObject o = root(response);
			return o.has("version") && o.getInt("version") == PreferencesUtil.getInt("SESSION_VERSION");
		} catch (Exception e) {
			return false;
		}
	}

	/** The schedule reply's "user_status": 0 the user is banned, 1 otherwise (also when absent). */
	public int getUserStatus(byte[] response) {
		try {
			return root(response).optInt("user_status", 1);
		} catch (Exception e) {
			return 1;
		}
	}

	/** SESSION_SERVICE/id/favourite (POST toggles): {"favourite":1|0}; -1 when unreadable. */
	public int getFavouriteResponse(byte[] response) {
		try {
			return root(response).optInt("favourite", -1);
		} catch (Exception e) {
			return -1;
		}
	}

	// ---- event info

	/**
	 * EVENT_SERVICE?list_version=: {"event":{"title","details","places":[Place],"contacts":[{"id",
	 * "name","description","email","phone","timestamp"}],"speakers":[Person],"lead_sponsors":[Group],
	 * "exhibitors":[Group],"shoppingc":[Group],"shoppingn":[Group],"settings":{"facebook_url",
	 * "starpin_url","twitter_url","directions_url","user_chat","separate_people","pages":[Page],
	 * "web_links":[Page],"places_groups":[{"id","name"}],"sections":[the menu sections the event
	 * turns on: "forum","appointments","calendar","feedback","survey","questions","polls","files",
	 * "floorplan","image","news","rss","gallery"]}}}, where Page is {"id","name","url"} and Group is {"name","param"
	 * (0 sponsors, 1 exhibitors, 3 the app's sponsors),"sponsors":[{"id","description","email",
	 * "phone","url","is_main","timestamp","people":[Person]}]}.
	 * Leaves the event in App (its speakers also in App's people) and the settings in the
	 * preferences FACEBOOK_URL, STARPIN_URL, TWITTER_URL, DIRECTIONS_URL, USER_CHAT, SEPARATE_PEOPLE
	 * (an address that starts with "/" lies on the conference server); kept as
	 * eventinfo.json.
	 */
	public EventInfo getEventInfo(byte[] response) {
		EventInfo info = eventInfo(response);
		if (info != null)
			save(response, "/eventinfo.json");
		return info;
	}

	/** EVENT_CATEGORY_SERVICE + categoryId: as getEventInfo (the category's event); kept as eventinfo<categoryId>.json. */
	public EventInfo getEventInfo(byte[] response, String categoryId) {
		EventInfo info = eventInfo(response);
		if (info != null)
			save(response, "/eventinfo" + categoryId + ".json");
		return info;
	}

	private EventInfo eventInfo(byte[] response) {
		try {
			JSONObject o = root(response).getJSONObject("event");
			List<Place> places = places(o.optJSONArray("places"));
			List<Contact> contacts = new ArrayList<Contact>();
			JSONArray a = o.optJSONArray("contacts");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject c = a.getJSONObject(i);
				contacts.add(new Contact(c.getInt("id"), c.optString("name"), c.optString("description"),
						c.optString("email"), c.optString("phone"), c.optInt("timestamp")));
			}
			ArrayList<Person> speakers = people(o.optJSONArray("speakers"));
			EventInfo info = new EventInfo(o.optString("title"), o.optString("details"), places, contacts, speakers,
					sponsorGroups(o.optJSONArray("lead_sponsors")), sponsorGroups(o.optJSONArray("exhibitors")),
					sponsorGroups(o.optJSONArray("shoppingc")), sponsorGroups(o.optJSONArray("shoppingn")));
			JSONObject settings = o.optJSONObject("settings");
			if (settings != null) {
				PreferencesUtil.putString("FACEBOOK_URL", url(settings.optString("facebook_url")));
				PreferencesUtil.putString("STARPIN_URL", url(settings.optString("starpin_url")));
				PreferencesUtil.putString("TWITTER_URL", url(settings.optString("twitter_url")));
				PreferencesUtil.putString("DIRECTIONS_URL", url(settings.optString("directions_url")));
				info.setPages(pages(settings.optJSONArray("pages")));
				info.setWebLinks(pages(settings.optJSONArray("web_links")));
				info.setPlacesGroups(pages(settings.optJSONArray("places_groups")));
				JSONArray sections = settings.optJSONArray("sections");
				for (int i = 0; sections != null && i < sections.length(); i++)
					info.getSections().add(sections.getString(i));
				PreferencesUtil.putBoolean("USER_CHAT", settings.optBoolean("user_chat"));
				PreferencesUtil.putBoolean("SEPARATE_PEOPLE", settings.optBoolean("separate_people"));
			}
			for (Person p : speakers) {
				App.getPersonMap().put(p.getId(), p);
			}
			App.setEventInfo(info);
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	private List<List<Sponsor>> sponsorGroups(JSONArray groups) throws Exception {
		List<List<Sponsor>> result = new ArrayList<List<Sponsor>>();
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			List<Sponsor> group = new ArrayList<Sponsor>();
			JSONArray a = g.optJSONArray("sponsors");
			for (int j = 0; a != null && j < a.length(); j++) {
				JSONObject s = a.getJSONObject(j);
				group.add(new Sponsor(s.getInt("id"), s.optString("description"), s.optString("email"),
						s.optString("phone"), s.optString("url"), g.optString("name"), g.optInt("param"),
						s.optInt("is_main"), s.optInt("timestamp"), people(s.optJSONArray("people"))));
			}
			result.add(group);
		}
		return result;
	}

	/** PLACES_GROUP_SERVICE?group_id=: {"categories":[{"id","name"}]}; kept as placesgroup<groupId>.json. */
	public List<PlacesCategory> getPlacesGroupCategories(byte[] response, int groupId) {
		try {
			JSONArray a = root(response).getJSONArray("categories");
			List<PlacesCategory> list = new ArrayList<PlacesCategory>();
			for (int i = 0; i < a.length(); i++) {
				list.add(new PlacesCategory(a.getJSONObject(i).getInt("id"), a.getJSONObject(i).optString("name")));
			}
			save(response, "/placesgroup" + groupId + ".json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** PLACES_CATEGORY_SERVICE?category_id=: {"places":[Place]}; kept as placescategory<categoryId>.json. */
	public ArrayList<Place> getPlacesCategoryPlaces(byte[] response, int categoryId) {
		try {
			ArrayList<Place> list = places(root(response).getJSONArray("places"));
			save(response, "/placescategory" + categoryId + ".json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- meetings calendar

	/** CALENDAR_SERVICE/days: {"days":[day start]}; kept as calendardays.json. */
	public List<Long> getCalendarDays(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("days");
			List<Long> days = new ArrayList<Long>();
			for (int i = 0; i < a.length(); i++) {
				days.add(a.getLong(i));
			}
			save(response, "/calendardays.json");
			return days;
		} catch (Exception e) {
			// an error reply (e.g. an expired session) has no days; the callers read on
			return new ArrayList<Long>();
		}
	}

	/** CALENDAR_SERVICE/day[/?uid=]: {"intervals":[{"timestamp","appointments":[Meeting]}]}. */
	public List<CalendarDayInterval> getCalendarDayIntervals(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("intervals");
			List<CalendarDayInterval> list = new ArrayList<CalendarDayInterval>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				List<CalendarDayAppointment> meetings = new ArrayList<CalendarDayAppointment>();
				JSONArray m = o.optJSONArray("appointments");
				for (int j = 0; m != null && j < m.length(); j++) {
					meetings.add(meeting(m.getJSONObject(j)));
				}
				list.add(new CalendarDayInterval(o.getLong("timestamp"), meetings));
			}
			return list;
		} catch (Exception e) {
			return new ArrayList<CalendarDayInterval>();
		}
	}

	/** CALENDAR_SERVICE/meeting/id: {"meeting":Meeting}. */
	public CalendarDayAppointment getCalendarDayAppointment(byte[] response) {
		try {
			return meeting(root(response).getJSONObject("meeting"));
		} catch (Exception e) {
			return null;
		}
	}

	/** CALENDAR_SERVICE/places (the meeting places, custom ones too): {"places":[Place]}; kept as calendarplaces.json. */
	public List<Place> getCalendarPlaces(byte[] response) {
		try {
			List<Place> list = places(root(response).getJSONArray("places"));
			save(response, "/calendarplaces.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	private CalendarDayAppointment meeting(JSONObject o) throws Exception {
		return new CalendarDayAppointment(o.getInt("id"), o.optInt("person_id"), o.optString("person_name"),
				o.optString("person_company"), o.optString("person_position"), o.optInt("place_id", -1),
				o.optInt("custom_place_id", -1), o.optString("place"), o.optString("place_address"),
				o.optLong("meeting_date"), o.optString("status"), o.optString("status_text"), o.optString("note"));
	}

	// ---- messages and forum

	/** MESSAGES_SERVICE?limit=&page=: {"conversations":[{"with":Person,"message" (the last),"when"}]}; kept as conversations.json. */
	public List<Conversation> getConversations(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("conversations");
			List<Conversation> list = new ArrayList<Conversation>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				list.add(new Conversation(person(o.getJSONObject("with")), o.optString("message"), date(o, "when")));
			}
			save(response, "/conversations.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** MESSAGES_SERVICE + id + /?limit=[&older_than=]: {"messages":[{"id","message","when","to_me"}]}, oldest first; kept as messages.json. */
	public List<Message> getMessages(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("messages");
			List<Message> list = new ArrayList<Message>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Message m = new Message();
				m.setId(o.getInt("id"));
				m.setMessage(o.optString("message"));
				m.setWhen(date(o, "when"));
				m.setToMe(o.optBoolean("to_me"));
				list.add(m);
			}
			save(response, "/messages.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** A message or forum post sent (POST MESSAGES_SERVICE + id, FORUM_SERVICE): {"id"}; -1 when unreadable. */
	public int getSentMessageId(byte[] response) {
		try {
			return root(response).optInt("id", -1);
		} catch (Exception e) {
			return -1;
		}
	}

	/** FORUM_SERVICE (GET): {"topics":[{"id","title","author":Person,"seconds_ago","replies","users"}]}. */
	public List<ForumTopic> getForumTopics(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("topics");
			List<ForumTopic> list = new ArrayList<ForumTopic>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				list.add(new ForumTopic(o.getInt("id"), o.optString("title"), person(o.getJSONObject("author")),
						o.optLong("seconds_ago"), o.optInt("replies"), o.optInt("users")));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** FORUM_SERVICE + id + /?limit=[&older_than=]: {"messages":[{"id","message","seconds_ago","author":Person}]}, oldest first; kept as forummessages.json. */
	public List<ForumMessage> getForumMessages(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("messages");
			List<ForumMessage> list = new ArrayList<ForumMessage>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				ForumMessage m = new ForumMessage();
				m.setId(o.getInt("id"));
				m.setMessage(o.optString("message"));
				m.setSecondsAgo(o.optInt("seconds_ago"));
				m.setAuthor(person(o.getJSONObject("author")));
				list.add(m);
			}
			save(response, "/forummessages.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- audience: questions, polls, feedback, slide decks

	/** SESSION_SERVICE/id/questions?limit=&sort=: {"questions":[Question]}, where Question is {"id","message","votes","my_vote" (1 when I voted it up),"seconds_ago","person":Person}. */
	public List<Question> getQuestions(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("questions");
			List<Question> list = new ArrayList<Question>();
			for (int i = 0; i < a.length(); i++) {
				list.add(question(a.getJSONObject(i)));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** SESSION_SERVICE/id/questions/qid/vote: {"question":Question} after the vote. */
	public Question getQuestionResult(byte[] response) {
		try {
			return question(root(response).getJSONObject("question"));
		} catch (Exception e) {
			return null;
		}
	}

	private Question question(JSONObject o) throws Exception {
		return new Question(o.getInt("id"), o.optString("message"), o.optInt("votes"), o.optInt("my_vote"),
				o.optLong("seconds_ago"), person(o.getJSONObject("person")));
	}

	/** GET_POLL_SERVICE?session_id=: {"poll":{"question","answers":[{"id","text"}]}}; null without a poll. */
	public PollQuestion getPollQuestion(byte[] response) {
		try {
			JSONObject o = root(response).getJSONObject("poll");
			PollQuestion poll = new PollQuestion();
			poll.question = o.optString("question");
			JSONArray a = o.getJSONArray("answers");
			for (int i = 0; i < a.length(); i++) {
				poll.answers.add(new PollQuestion.PollAnswer(a.getJSONObject(i).getInt("id"),
						a.getJSONObject(i).optString("text")));
			}
			return poll;
		} catch (Exception e) {
			return null;
		}
	}

	/** GET_POLL_SERVICE (no session): {"sessions":[session id]}, the sessions that have a poll. */
	public List<Integer> getPollSessions(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("sessions");
			List<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < a.length(); i++) {
				ids.add(a.getInt(i));
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	/** POLL_SERVICE (POST): {"result":"text shown to the voter"}. */
	public String getPollResult(byte[] response) {
		try {
			return root(response).getString("result");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * FEEDBACK_SERVICE[/categoryId] (GET, and the reply to a POST of ratings): {"feedback":{
	 * "rate_panels":[{"session_id","rate"}],"overall":[Survey],"additional":[Survey]}}, where
	 * Survey is {"id","type" (4 a choice),"text","answers":[{"id","text"}],"answer":["chosen id"]}.
	 * Leaves the feedback in App; kept as feedback.json.
	 */
	public Feedback getFeedback(byte[] response) {
		try {
			JSONObject o = root(response).getJSONObject("feedback");
			List<Rate> rates = new ArrayList<Rate>();
			JSONArray a = o.optJSONArray("rate_panels");
			for (int i = 0; a != null && i < a.length(); i++) {
				rates.add(new Rate(a.getJSONObject(i).getInt("session_id"), a.getJSONObject(i).optInt("rate")));
			}
			Feedback feedback = new Feedback(rates, surveys(o.optJSONArray("overall")),
					surveys(o.optJSONArray("additional")));
			App.setFeedback(feedback);
			save(response, "/feedback.json");
			return feedback;
		} catch (Exception e) {
			return null;
		}
	}

	private List<Survey> surveys(JSONArray a) throws Exception {
		List<Survey> list = new ArrayList<Survey>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			List<Answer> answers = new ArrayList<Answer>();
			JSONArray an = o.optJSONArray("answers");
			for (int j = 0; an != null && j < an.length(); j++) {
				answers.add(new Answer(an.getJSONObject(j).getInt("id"), an.getJSONObject(j).optString("text")));
			}
			List<String> chosen = new ArrayList<String>();
			JSONArray ch = o.optJSONArray("answer");
			for (int j = 0; ch != null && j < ch.length(); j++) {
				chosen.add(ch.getString(j));
			}
			list.add(new Survey(o.getInt("id"), o.optInt("type"), o.optString("text"), answers, chosen));
		}
		return list;
	}

	/** SLIDE_DECKS_SERVICE: {"sessions":[{"session_id","decks":[{"id","name","url" (as url())}]}]}, the decks by session id. */
	public LinkedHashMap<Integer, ArrayList<SlideDeck>> getSlideDecks(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("sessions");
			LinkedHashMap<Integer, ArrayList<SlideDeck>> map = new LinkedHashMap<Integer, ArrayList<SlideDeck>>();
			for (int i = 0; i < a.length(); i++) {
				JSONArray d = a.getJSONObject(i).getJSONArray("decks");
				ArrayList<SlideDeck> decks = new ArrayList<SlideDeck>();
				for (int j = 0; j < d.length(); j++) {
					JSONObject o = d.getJSONObject(j);
					decks.add(new SlideDeck(o.getInt("id"), o.optString("name"), url(o.optString("url"))));
				}
				map.put(a.getJSONObject(i).getInt("session_id"), decks);
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- news, feed, gallery

	/** NEWS_SERVICE?date=: {"news":[{"content","date","img_url","timestamp"}]} (img_url as url()); kept as news.json. */
	public List<News> getNews(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("news");
			List<News> list = new ArrayList<News>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				list.add(new News(o.optString("content"), o.optString("date"), url(o.optString("img_url")),
						o.optInt("timestamp")));
			}
			save(response, "/news.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** RSS_SERVICE: {"items":[{"title","text","link","date"}]} (link as url()); kept as rss.json when save. */
	public List<RSSItem> getRSSNews(byte[] response, boolean save) {
		try {
			JSONArray a = root(response).getJSONArray("items");
			List<RSSItem> list = new ArrayList<RSSItem>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				list.add(new RSSItem(o.optString("title"), o.optString("text"), url(o.optString("link")),
						o.optString("date")));
			}
			if (save)
				save(response, "/rss.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** GALLERY_SERVICE (GET): {"photos":[{"id","image" (its name on the server),"votes","voted"}]}. */
	public ArrayList<GalleryItem> getGalleryItems(byte[] response) {
		try {
			JSONArray a = root(response).getJSONArray("photos");
			ArrayList<GalleryItem> list = new ArrayList<GalleryItem>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				list.add(new GalleryItem(o.getInt("id"), o.getString("image"), o.optInt("votes"),
						o.optBoolean("voted")));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** GALLERY_SERVICE/like/id (POST toggles), as text: {"liked":true|false,"votes"}. */
	public boolean getIsLikedPhoto(String response) {
		try {
			return new JSONObject(response).optBoolean("liked");
		} catch (Exception e) {
			return false;
		}
	}

	// ---- shared shapes

	/** An address the server names: one that starts with "/" lies on the server (Customization.SERVER). */
	private static String url(String address) {
		return address.startsWith("/") ? Customization.SERVER + address : address;
	}

	private static List<Page> pages(JSONArray a) throws Exception {
		List<Page> list = new ArrayList<Page>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			list.add(new Page(o.optInt("id"), o.optString("name"), url(o.optString("url"))));
		}
		return list;
	}

	private static Person person(JSONObject o) throws Exception {
		Person p = new Person(o.getInt("id"), o.optString("first_name"), o.optString("last_name"),
				o.optString("company"), o.optString("position"), o.optString("description"), o.optInt("type"),
				o.optString("email"), o.optString("phone"), o.optInt("image_timestamp"));
		p.setAge(o.optInt("age"));
		List<String> tags = new ArrayList<String>();
		JSONArray a = o.optJSONArray("tags");
		for (int i = 0; a != null && i < a.length(); i++) {
			tags.add(a.getString(i));
		}
		p.setTags(tags);
		p.setEmailPublic(o.optBoolean("email_public"));
		p.setPrivateMsgPublic(o.optBoolean("private_msg_public"));
		return p;
	}

	private static ArrayList<Person> people(JSONArray a) throws Exception {
		ArrayList<Person> list = new ArrayList<Person>();
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(person(a.getJSONObject(i)));
		}
		return list;
	}

	private static ArrayList<Place> places(JSONArray a) throws Exception {
		ArrayList<Place> list = new ArrayList<Place>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Place p = new Place(o.getInt("id"), o.optString("name"), o.optString("address"),
					o.optString("description"), o.optString("email"), o.optString("phone"), o.optString("url"),
					o.optString("lat"), o.optString("lon"), o.optString("img_url"), o.optInt("timestamp"));
			p.setCustomPlace(o.optBoolean("custom_place"));
			p.setCustomId(o.optInt("custom_id", -1));
			list.add(p);
		}
		return list;
	}
}
