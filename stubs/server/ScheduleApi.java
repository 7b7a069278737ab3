/*
 * Part of the conference server stand-in (see ConferenceServer): the schedule (SCHEDULE_SERVICE)
 * with the asking user's favourites and status, and the favourite toggle
 * (SESSION_SERVICE/<id>/favourite), kept in the user's record under "favourites".
 * Seed times ("yyyy-MM-dd HH:mm") are UTC; replies carry Unix seconds.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class ScheduleApi implements ConferenceServer.Api {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	@Override
	public Reply handle(Request req) throws Exception {
		Store store = req.store;
		if (req.method.equals("GET") && req.path.equals("/schedule")) {
			if (req.user == null && !req.token.isEmpty())
				return AccountApi.expired();
			JSONObject o = new JSONObject();
			Store.put(o, "version", store.object("event").optInt("schedule_version", 1));
			Store.put(o, "user_status", req.user != null && req.user.optBoolean("blocked") ? 0 : 1);
			JSONArray categories = new JSONArray();
			JSONArray all = store.list("categories");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.optJSONObject(i);
				JSONObject cc = new JSONObject();
				for (String f : new String[] { "id", "name", "color", "type", "date_from", "date_to" })
					Store.put(cc, f, c.opt(f));
				categories.put(cc);
			}
			Store.put(o, "categories", categories);
			JSONArray people = new JSONArray();
			all = store.list("people");
			for (int i = 0; i < all.length(); i++) {
				if (all.optJSONObject(i).optInt("type") > 0)
					people.put(AccountApi.person(all.optJSONObject(i), req.user));
			}
			Store.put(o, "people", people);
			JSONArray favourites = req.user == null ? null : req.user.optJSONArray("favourites");
			JSONArray sessions = new JSONArray();
			all = store.list("sessions");
			for (int i = 0; i < all.length(); i++) {
				sessions.put(session(store, all.optJSONObject(i), favourites));
			}
			Store.put(o, "sessions", sessions);
			return Reply.json(o);
		}
		if (req.method.equals("POST") && req.at("/sessions")) {
			String[] rest = req.rest("/sessions");
			if (rest.length != 2 || !rest[1].equals("favourite"))
				return null;
			if (req.user == null)
				return AccountApi.expired();
			int id = Integer.parseInt(rest[0]);
			if (store.find("sessions", id) == null)
				return Reply.error(404, 404, "No such session");
			JSONArray favourites = req.user.optJSONArray("favourites");
			if (favourites == null) {
				favourites = new JSONArray();
				Store.put(req.user, "favourites", favourites);
			}
			boolean now = !EventApi.contains(favourites, id);
			if (now) {
				favourites.put(id);
			} else {
				for (int i = favourites.length() - 1; i >= 0; i--) {
					if (favourites.optInt(i) == id)
						favourites.remove(i);
				}
			}
			return Reply.json(Store.put(new JSONObject(), "favourite", now ? 1 : 0));
		}
		return null;
	}

	private static JSONObject session(Store store, JSONObject s, JSONArray favourites) {
		JSONObject o = new JSONObject();
		for (String f : new String[] { "id", "title", "subtitle", "info", "www", "category_id", "speakers", "in_feedback" })
			Store.put(o, f, s.opt(f));
		JSONObject place = store.find("places", s.optInt("place_id"));
		Store.put(o, "address", place == null ? "" : place.optString("name") + ", " + place.optString("address"));
		Store.put(o, "start", seconds(s.optString("start")));
		Store.put(o, "end", seconds(s.optString("end")));
		int questions = 0;
		JSONArray all = store.list("questions");
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optInt("session_id") == s.optInt("id"))
				questions++;
		}
		Store.put(o, "questions", questions);
		Store.put(o, "favourite", EventApi.contains(favourites, s.optInt("id")));
		return o;
	}

	public static long seconds(String time) {
		return LocalDateTime.parse(time, TIME).toEpochSecond(ZoneOffset.UTC);
	}
}
