/*
 * Part of the conference server stand-in (see ConferenceServer): the event's info (EVENT_SERVICE)
 * and the info of an event category (EVENT_CATEGORY_SERVICE + id), built from the "event" or the
 * category's record: their place, contact, speaker and sponsor ids resolved against the store.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class EventApi implements ConferenceServer.Api {

	private static final String[] SPONSOR_GROUPS = { "lead_sponsors", "exhibitors", "shoppingc", "shoppingn" };

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.method.equals("GET"))
			return null;
		Store store = req.store;
		if (req.path.equals("/event")) {
			JSONObject event = store.object("event");
			JSONObject o = info(store, event, null, speakerIds(store), req.user);
			Store.put(o, "settings", event.optJSONObject("settings"));
			return wrap(o);
		}
		if (req.at("/event/category")) {
			String[] rest = req.rest("/event/category");
			JSONObject c = rest.length == 1 ? store.find("categories", Integer.parseInt(rest[0])) : null;
			if (c == null)
				return Reply.error(404, 404, "No such event category");
			return wrap(info(store, c, c.optJSONArray("sponsors"), c.optJSONArray("speakers"), req.user));
		}
		return null;
	}

	private static Reply wrap(JSONObject event) {
		return Reply.json(Store.put(new JSONObject(), "event", event));
	}

	/** The event shape JSonParser.getEventInfo reads; sponsorIds null = all sponsors. */
	private static JSONObject info(Store store, JSONObject src, JSONArray sponsorIds, JSONArray speakerIds,
			JSONObject asker) {
		JSONObject o = new JSONObject();
		Store.put(o, "title", src.has("title") ? src.optString("title") : src.optString("name"));
		Store.put(o, "details", src.optString("details"));
		Store.put(o, "places", records(store, "places", src.optJSONArray("places")));
		Store.put(o, "contacts", records(store, "contacts", src.optJSONArray("contacts")));
		JSONArray speakers = new JSONArray();
		for (int i = 0; speakerIds != null && i < speakerIds.length(); i++) {
			JSONObject p = store.find("people", speakerIds.optInt(i));
			if (p != null)
				speakers.put(AccountApi.person(p, asker));
		}
		Store.put(o, "speakers", speakers);
		// sponsors grouped by their "group" (lead_sponsors, exhibitors, ...) and "group_name", in seed order
		Map<String, Map<String, JSONObject>> groups = new LinkedHashMap<>();
		for (String g : SPONSOR_GROUPS)
			groups.put(g, new LinkedHashMap<String, JSONObject>());
		JSONArray all = store.list("sponsors");
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.optJSONObject(i);
			if (sponsorIds != null && !contains(sponsorIds, s.optInt("id")) || !groups.containsKey(s.optString("group")))
				continue;
			JSONObject group = groups.get(s.optString("group")).get(s.optString("group_name"));
			if (group == null) {
				group = new JSONObject();
				Store.put(group, "name", s.optString("group_name"));
				Store.put(group, "param", s.optInt("param"));
				Store.put(group, "sponsors", new JSONArray());
				groups.get(s.optString("group")).put(s.optString("group_name"), group);
			}
			JSONObject sponsor = new JSONObject();
			for (String f : new String[] { "id", "name", "description", "email", "phone", "url", "is_main", "timestamp" })
				Store.put(sponsor, f, s.opt(f));
			JSONArray people = new JSONArray();
			JSONArray ids = s.optJSONArray("people");
			for (int j = 0; ids != null && j < ids.length(); j++) {
				JSONObject p = store.find("people", ids.optInt(j));
				if (p != null)
					people.put(AccountApi.person(p, asker));
			}
			Store.put(sponsor, "people", people);
			group.optJSONArray("sponsors").put(sponsor);
		}
		for (String g : SPONSOR_GROUPS)
			Store.put(o, g, new JSONArray(groups.get(g).values()));
		return o;
	}

	/** The event's speakers: every person of type 1 or 2. */
	private static JSONArray speakerIds(Store store) {
		JSONArray ids = new JSONArray();
		JSONArray people = store.list("people");
		for (int i = 0; i < people.length(); i++) {
			if (people.optJSONObject(i).optInt("type") > 0)
				ids.put(people.optJSONObject(i).optInt("id"));
		}
		return ids;
	}

	private static JSONArray records(Store store, String key, JSONArray ids) {
		JSONArray a = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject r = store.find(key, ids.optInt(i));
			if (r != null)
				a.put(r);
		}
		return a;
	}

	static boolean contains(JSONArray a, int id) {
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optInt(i) == id)
				return true;
		}
		return false;
	}
}
