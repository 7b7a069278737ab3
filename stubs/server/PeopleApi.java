/*
 * Part of the conference server stand-in (see ConferenceServer): the people of the event.
 * PEOPLE_SERVICE?page=&limit=&person_type= (attendee: type 0, speaker: type 1 or 2, none: all) in
 * pages, ordered by last name, first name and id; PEOPLE_SEARCH_SERVICE?text=&limit= (the text in
 * the name, the company or a tag); PEOPLE_SERVICE/details/<id>. Blocked accounts are not listed.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class PeopleApi implements ConferenceServer.Api {

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.method.equals("GET") || !req.at("/people"))
			return null;
		String[] rest = req.rest("/people");
		int limit = Math.max(1, req.intParam("limit", 10));
		if (rest.length == 0) {
			List<JSONObject> people = listed(req.store, req.param("person_type"), null);
			int from = (Math.max(1, req.intParam("page", 1)) - 1) * limit;
			return reply(req, people.subList(Math.min(from, people.size()), Math.min(from + limit, people.size())));
		}
		if (rest.length == 1 && rest[0].equals("search")) {
			String text = req.param("text") == null ? "" : req.param("text").trim().toLowerCase();
			List<JSONObject> found = listed(req.store, null, text);
			return reply(req, found.subList(0, Math.min(limit, found.size())));
		}
		if (rest.length == 2 && rest[0].equals("details")) {
			JSONObject p = req.store.find("people", Integer.parseInt(rest[1]));
			if (p == null || p.optBoolean("blocked"))
				return Reply.error(404, 404, "No such person");
			return Reply.json(Store.put(new JSONObject(), "person", AccountApi.person(p, req.user)));
		}
		return null;
	}

	/** The listed people of the type (null = all) whose name, company or a tag holds the text (null = any). */
	private static List<JSONObject> listed(Store store, String type, String text) {
		List<JSONObject> result = new ArrayList<>();
		JSONArray all = store.list("people");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.optJSONObject(i);
			int t = p.optInt("type");
			if (p.optBoolean("blocked") || "attendee".equals(type) && t != 0 || "speaker".equals(type) && t == 0)
				continue;
			if (text == null || matches(p, text))
				result.add(p);
		}
		result.sort((a, b) -> {
			int c = a.optString("last_name").compareToIgnoreCase(b.optString("last_name"));
			if (c == 0)
				c = a.optString("first_name").compareToIgnoreCase(b.optString("first_name"));
			return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
		});
		return result;
	}

	private static boolean matches(JSONObject p, String text) {
		String name = p.optString("first_name") + " " + p.optString("last_name");
		if (name.toLowerCase().contains(text) || p.optString("company").toLowerCase().contains(text))
			return true;
		JSONArray tags = p.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			if (tags.optString(i).toLowerCase().contains(text))
				return true;
		}
		return false;
	}

	private static Reply reply(Request req, List<JSONObject> people) {
		JSONArray a = new JSONArray();
		for (JSONObject p : people)
			a.put(AccountApi.person(p, req.user));
		return Reply.json(Store.put(new JSONObject(), "people", a));
	}
}
