/*
 * Part of the conference server stand-in (see ConferenceServer): the meetings calendar
 * (CALENDAR_SERVICE). Attendees book meetings with each other in the slots of the meeting days
 * ("meeting_calendar": the days, the first and last slot of a day, the slot length, and the event
 * places meetings may be held at), at one of those places, at a meeting place of "meeting_places"
 * or at a place typed in. A meeting ("meetings") goes from its proposer ("from") to the invited
 * person ("to") and stays "pending" until the invited person accepts or rejects it; the proposer
 * may cancel it while it is pending. GET /calendar/ is the web calendar page, which reads the same
 * addresses. Seed times ("yyyy-MM-dd HH:mm") are UTC; replies carry Unix seconds.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

/**
 * Serves the page at GET /calendar/ without checking the token, then answers expired for a token
 * that matches no user. A meeting day's slots run from first_slot to last_slot, one every
 * slot_minutes (default 60), on the days listed in meeting_calendar. A proposal must land on one
 * of these slots, and its day is found by rounding the timestamp down to UTC midnight. A person is
 * busy at a slot when any of their meetings there is not rejected, and both people must be free.
 * Another person's day shows only busy markers, while the asker's own day lists their meetings
 * through meeting, which shows a pending invitation to the invited person as "waiting".
 */
public class CalendarApi implements ConferenceServer.Api {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.at("/calendar"))
			return null;
		Store store = req.store;
		String m = req.method;
		String[] rest = req.rest("/calendar");
		if (m.equals("GET") && rest.length == 0)
			return new Reply(200, "text/html; charset=UTF-8", PAGE.getBytes(StandardCharsets.UTF_8));
		if (req.user == null && !req.token.isEmpty())
			return AccountApi.expired();
		JSONObject calendar = store.object("meeting_calendar");
		if (m.equals("GET") && rest.length == 1 && rest[0].equals("days")) {
			JSONArray days = new JSONArray();
			JSONArray all = calendar.optJSONArray("days");
			for (int i = 0; all != null && i < all.length(); i++)
				days.put(ScheduleApi.seconds(all.optString(i) + " 00:00"));
			return Reply.json(Store.put(new JSONObject(), "days", days));
		}
		if (m.equals("GET") && rest.length == 1 && rest[0].equals("places"))
			return Reply.json(Store.put(new JSONObject(), "places", places(store)));
		if (m.equals("GET") && rest.length == 1 && rest[0].matches("\\d+")) {
			List<Long> slots = slots(calendar, Long.parseLong(rest[0]));
			if (slots.isEmpty())
				return Reply.error(404, 404, "No meetings on this day");
			int uid = req.intParam("uid", -1);
			JSONArray intervals = new JSONArray();
			for (long t : slots) {
				JSONArray appointments = new JSONArray();
				if (uid >= 0) {
					// another person's calendar tells only whether they are busy
					if (busy(store, uid, t)) {
						JSONObject o = new JSONObject();
						Store.put(o, "id", 0);
						Store.put(o, "meeting_date", t);
						Store.put(o, "status", "busy");
						Store.put(o, "status_text", "Busy");
						appointments.put(o);
					}
				} else if (req.user != null) {
					for (JSONObject meeting : mine(store, req.user.optInt("id"), t))
						appointments.put(meeting(store, meeting, req.user));
				}
				JSONObject interval = new JSONObject();
				Store.put(interval, "timestamp", t);
				Store.put(interval, "appointments", appointments);
				intervals.put(interval);
			}
			return Reply.json(Store.put(new JSONObject(), "intervals", intervals));
		}
		if (rest.length == 0 || !rest[0].equals("meeting"))
			return null;
		if (req.user == null)
			return AccountApi.expired();
		int me = req.user.optInt("id");
		if (m.equals("POST") && rest.length == 1)
			return propose(req, calendar, me);
		JSONObject meeting = rest.length > 1 && rest[1].matches("\\d+") ? store.find("meetings", Integer.parseInt(rest[1])) : null;
		if (meeting == null || meeting.optInt("from") != me && meeting.optInt("to") != me)
			return Reply.error(404, 404, "No such meeting");
		boolean pending = meeting.optString("status").equals("pending");
		if (m.equals("GET") && rest.length == 2)
			return Reply.json(Store.put(new JSONObject(), "meeting", meeting(store, meeting, req.user)));
		if (m.equals("DELETE") && rest.length == 2) {
			if (meeting.optInt("from") != me || !pending)
				return Reply.error(403, 403, "Only your own request can be cancelled, while it waits for an answer");
			store.remove("meetings", meeting);
			return AccountApi.ok();
		}
		if (m.equals("POST") && rest.length == 3 && (rest[2].equals("accept") || rest[2].equals("reject"))) {
			if (meeting.optInt("to") != me || !pending)
				return Reply.error(403, 403, "Only the invited person can answer, and only once");
			Store.put(meeting, "status", rest[2].equals("accept") ? "accepted" : "rejected");
			return Reply.json(Store.put(new JSONObject(), "meeting", meeting(store, meeting, req.user)));
		}
		return null;
	}

	/** POST /calendar/meeting: invited_person_id, timestamp, message, and place_id, custom_place_id or place_name. */
	private static Reply propose(Request req, JSONObject calendar, int me) {
		Store store = req.store;
		JSONObject invited = store.find("people", req.intParam("invited_person_id", -1));
		if (invited == null)
			return Reply.error(404, 404, "No such person");
		if (invited.optInt("id") == me)
			return Reply.error(400, 400, "You can't invite yourself");
		long t;
		try {
			t = Long.parseLong(req.param("timestamp"));
		} catch (NumberFormatException e) {
			t = -1;
		}
		if (!slots(calendar, t - Math.floorMod(t, 86400L)).contains(t))
			return Reply.error(400, 400, "There is no meeting slot at this time");
		if (busy(store, me, t))
			return Reply.error(409, 409, "You already have a meeting at this time");
		if (busy(store, invited.optInt("id"), t))
			return Reply.error(409, 409, invited.optString("first_name") + " is busy at this time");
		JSONObject meeting = new JSONObject();
		if (req.params.containsKey("place_id")) {
			int id = req.intParam("place_id", -1);
			if (!EventApi.contains(calendar.optJSONArray("places"), id))
				return Reply.error(400, 400, "No such meeting place");
			Store.put(meeting, "place_id", id);
		} else if (req.params.containsKey("custom_place_id")) {
			int id = req.intParam("custom_place_id", -1);
			if (store.find("meeting_places", id) == null)
				return Reply.error(400, 400, "No such meeting place");
			Store.put(meeting, "custom_place_id", id);
		} else if (req.param("place_name") != null && !req.param("place_name").trim().isEmpty()) {
			Store.put(meeting, "place_name", req.param("place_name").trim());
		} else {
			return Reply.error(400, 400, "Choose a place");
		}
		Store.put(meeting, "from", me);
		Store.put(meeting, "to", invited.optInt("id"));
		Store.put(meeting, "time", LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC).format(TIME));
		Store.put(meeting, "message", req.params.containsKey("message") ? req.param("message") : "");
		Store.put(meeting, "status", "pending");
		store.add("meetings", meeting);
		return Reply.json(Store.put(new JSONObject(), "meeting", meeting(store, meeting, req.user)));
	}

	/** The slots of the meeting day that starts at day (seconds), or none when it is no meeting day. */
	private static List<Long> slots(JSONObject calendar, long day) {
		List<Long> slots = new ArrayList<Long>();
		JSONArray days = calendar.optJSONArray("days");
		for (int i = 0; days != null && i < days.length(); i++) {
			String date = days.optString(i);
			if (ScheduleApi.seconds(date + " 00:00") != day)
				continue;
			long last = ScheduleApi.seconds(date + " " + calendar.optString("last_slot"));
			for (long t = ScheduleApi.seconds(date + " " + calendar.optString("first_slot")); t <= last; t += calendar.optInt("slot_minutes", 60) * 60L)
				slots.add(t);
		}
		return slots;
	}

	private static long time(JSONObject meeting) {
		return ScheduleApi.seconds(meeting.optString("time"));
	}

	/** Whether the person has a meeting at t that is not rejected. */
	private static boolean busy(Store store, int person, long t) {
		JSONArray all = store.list("meetings");
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.optJSONObject(i);
			if ((o.optInt("from") == person || o.optInt("to") == person) && time(o) == t
					&& !o.optString("status").equals("rejected"))
				return true;
		}
		return false;
	}

	/** The person's meetings at t: their own requests in every state, invitations unless they rejected them. */
	private static List<JSONObject> mine(Store store, int person, long t) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = store.list("meetings");
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.optJSONObject(i);
			if (time(o) != t)
				continue;
			boolean rejected = o.optString("status").equals("rejected");
			if ((o.optInt("from") == person || o.optInt("to") == person) && !rejected)
				list.add(0, o);
			else if (o.optInt("from") == person)
				list.add(o);
		}
		return list;
	}

	/** The Meeting shape JSonParser reads, as the asker sees it: the other person, and the status from their side. */
	private static JSONObject meeting(Store store, JSONObject meeting, JSONObject asker) {
		boolean mine = meeting.optInt("from") == asker.optInt("id");
		JSONObject other = store.find("people", meeting.optInt(mine ? "to" : "from"));
		JSONObject o = new JSONObject();
		Store.put(o, "id", meeting.optInt("id"));
		Store.put(o, "person_id", other == null ? -1 : other.optInt("id"));
		Store.put(o, "person_name", other == null ? "" : other.optString("first_name") + " " + other.optString("last_name"));
		Store.put(o, "person_company", other == null ? "" : other.optString("company"));
		Store.put(o, "person_position", other == null ? "" : other.optString("position"));
		Store.put(o, "place_id", meeting.optInt("place_id", -1));
		Store.put(o, "custom_place_id", meeting.optInt("custom_place_id", -1));
		JSONObject place = meeting.has("place_id") ? store.find("places", meeting.optInt("place_id"))
				: meeting.has("custom_place_id") ? store.find("meeting_places", meeting.optInt("custom_place_id")) : null;
		Store.put(o, "place", place == null ? meeting.optString("place_name") : place.optString("name"));
		Store.put(o, "place_address", place == null ? "" : place.optString("address"));
		Store.put(o, "meeting_date", time(meeting));
		String status = meeting.optString("status");
		if (status.equals("pending"))
			status = mine ? "pending" : "waiting";
		Store.put(o, "status", status);
		Store.put(o, "status_text", status.equals("pending") ? "Waiting for an answer"
				: status.equals("waiting") ? "Waiting for your answer" : status.equals("accepted") ? "Accepted" : "Rejected");
		Store.put(o, "note", meeting.optString("message"));
		return o;
	}

	/** The meeting places: the event places of "meeting_calendar", then the meeting places of "meeting_places". */
	private static JSONArray places(Store store) {
		JSONArray places = new JSONArray();
		JSONArray ids = store.object("meeting_calendar").optJSONArray("places");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject p = store.find("places", ids.optInt(i));
			if (p == null)
				continue;
			JSONObject o = new JSONObject();
			for (String f : new String[] { "id", "name", "address", "description", "email", "phone", "url", "lat", "lon", "timestamp" })
				Store.put(o, f, p.opt(f));
			Store.put(o, "custom_place", false);
			places.put(o);
		}
		JSONArray custom = store.list("meeting_places");
		for (int i = 0; i < custom.length(); i++) {
			JSONObject p = custom.optJSONObject(i);
			JSONObject o = new JSONObject();
			Store.put(o, "id", -1);
			Store.put(o, "custom_place", true);
			Store.put(o, "custom_id", p.optInt("id"));
			Store.put(o, "name", p.optString("name"));
			Store.put(o, "address", p.optString("address"));
			places.put(o);
		}
		return places;
	}

	/**
	 * The web calendar page. Its address carries, after "#", the route ("myCalendar", or
	 * "otherCalendar" with uid) and userToken; the page asks the addresses above with that token,
	 * lists each day's slots, and on another person's calendar requests a meeting in a free slot.
	 */
	private static final String PAGE = """
			<!DOCTYPE html>
			<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
			<title>Meetings calendar</title>
			<style>body{font-family:sans-serif;margin:0 12px}h2{font-size:16px;color:#1565C0}li{padding:4px 0}.busy,.rejected{color:#777}</style>
			</head><body>
			<p id="form" hidden><select id="place"></select> <input id="message" placeholder="Message"></p>
			<div id="days"></div>
			<script>
			var q = {};
			location.hash.replace(/^[^?]*\\??/, '').split('&').forEach(function (p) {
			  var i = p.indexOf('=');
			  if (i > 0) q[p.substring(0, i)] = decodeURIComponent(p.substring(i + 1));
			});
			var uid = location.hash.indexOf('otherCalendar') >= 0 ? q.uid : null;
			function call(method, path, body, done) {
			  var x = new XMLHttpRequest();
			  x.open(method, '/calendar/' + path);
			  if (q.userToken) x.setRequestHeader('X-User-Token', q.userToken);
			  if (body) x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
			  x.onload = function () {
			    var r = JSON.parse(x.responseText);
			    if (r.error) alert(r.error.message); else done(r);
			  };
			  x.send(body);
			}
			function iso(s) { return new Date(s * 1000).toISOString(); }
			function request(t) {
			  call('POST', 'meeting', document.getElementById('place').value + '&invited_person_id=' + uid + '&timestamp=' + t
			    + '&message=' + encodeURIComponent(document.getElementById('message').value), load);
			}
			function load() {
			  var days = document.getElementById('days');
			  days.innerHTML = '';
			  call('GET', 'days', null, function (r) {
			    r.days.forEach(function (d) {
			      var h = document.createElement('h2'), ul = document.createElement('ul');
			      h.textContent = iso(d).substring(0, 10);
			      days.appendChild(h);
			      days.appendChild(ul);
			      call('GET', d + (uid ? '/?uid=' + uid : ''), null, function (r) {
			        r.intervals.forEach(function (s) {
			          var li = document.createElement('li'), a = s.appointments[0];
			          li.textContent = iso(s.timestamp).substring(11, 16) + '  '
			            + (a ? (uid ? a.status_text : a.person_name + ', ' + a.place + ': ' + a.status_text) : '');
			          if (a) {
			            li.className = a.status;
			          } else if (uid) {
			            var b = document.createElement('button');
			            b.textContent = 'Request a meeting';
			            b.onclick = function () { request(s.timestamp); };
			            li.appendChild(b);
			          }
			          ul.appendChild(li);
			        });
			      });
			    });
			  });
			}
			if (uid) {
			  document.getElementById('form').hidden = false;
			  call('GET', 'places', null, function (r) {
			    r.places.forEach(function (p) {
			      var o = document.createElement('option');
			      o.value = p.custom_place ? 'custom_place_id=' + p.custom_id : 'place_id=' + p.id;
			      o.textContent = p.name;
			      document.getElementById('place').appendChild(o);
			    });
			  });
			}
			load();
			</script>
			</body></html>
			""";
}
