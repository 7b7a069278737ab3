/*
 * Part of the conference server stand-in (see ConferenceServer): private messages between
 * attendees (MESSAGES_SERVICE). Each record of "messages" is {id, from, to, message, when}; the
 * asking user's conversations, the messages with one person (paged back by older_than) and a new
 * message, refused when the event's user_chat or the recipient's private_msg_public is off.
 * Seed times ("yyyy-MM-dd HH:mm") are UTC; replies carry Unix seconds.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class MessagesApi implements ConferenceServer.Api {

	public static final int CHAT_OFF = 403;

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.at("/messages"))
			return null;
		if (req.user == null)
			return AccountApi.expired();
		Store store = req.store;
		int me = req.user.getInt("id");
		String[] rest = req.rest("/messages");
		if (req.method.equals("GET") && rest.length == 0)
			return conversations(store, me, req.intParam("limit", 25), req.intParam("page", 1), req.user);
		if (rest.length != 1)
			return null;
		JSONObject other = store.find("people", Integer.parseInt(rest[0]));
		if (other == null)
			return Reply.error(404, 404, "No such person");
		if (req.method.equals("GET")) {
			JSONArray messages = new JSONArray();
			for (JSONObject m : page(between(store, me, other.getInt("id")), req.intParam("limit", 10),
					req.intParam("older_than", Integer.MAX_VALUE))) {
				JSONObject o = new JSONObject();
				Store.put(o, "id", m.getInt("id"));
				Store.put(o, "message", m.optString("message"));
				Store.put(o, "when", seconds(m));
				Store.put(o, "to_me", m.getInt("to") == me);
				messages.put(o);
			}
			return Reply.json(Store.put(new JSONObject(), "messages", messages));
		}
		if (req.method.equals("POST")) {
			String text = req.param("message");
			if (text == null || text.isEmpty())
				return Reply.error(400, 400, "The message is empty");
			JSONObject settings = store.object("event").optJSONObject("settings");
			if (settings == null || !settings.optBoolean("user_chat"))
				return Reply.error(403, CHAT_OFF, "Private messages are turned off");
			if (!other.optBoolean("private_msg_public"))
				return Reply.error(403, CHAT_OFF, "This person does not take private messages");
			JSONObject m = new JSONObject();
			Store.put(m, "from", me);
			Store.put(m, "to", other.getInt("id"));
			Store.put(m, "message", text);
			Store.put(m, "when", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
			return Reply.json(Store.put(new JSONObject(), "id", store.add("messages", m).getInt("id")));
		}
		return null;
	}

	/** The last message with each person, newest first; page 1 is the first `limit` of them. */
	private static Reply conversations(Store store, int me, int limit, int page, JSONObject asker) throws Exception {
		Map<Integer, JSONObject> last = new LinkedHashMap<Integer, JSONObject>();
		List<JSONObject> all = between(store, me, -1);
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject m = all.get(i);
			int with = m.getInt("from") == me ? m.getInt("to") : m.getInt("from");
			if (!last.containsKey(with))
				last.put(with, m);
		}
		List<Map.Entry<Integer, JSONObject>> entries = new ArrayList<Map.Entry<Integer, JSONObject>>(last.entrySet());
		JSONArray conversations = new JSONArray();
		for (int i = (page - 1) * limit; i >= 0 && i < entries.size() && i < page * limit; i++) {
			JSONObject person = store.find("people", entries.get(i).getKey());
			if (person == null)
				continue;
			JSONObject o = new JSONObject();
			Store.put(o, "with", AccountApi.person(person, asker));
			Store.put(o, "message", entries.get(i).getValue().optString("message"));
			Store.put(o, "when", seconds(entries.get(i).getValue()));
			conversations.put(o);
		}
		return Reply.json(Store.put(new JSONObject(), "conversations", conversations));
	}

	/** The messages between me and the other person (-1: anyone), oldest first. */
	private static List<JSONObject> between(Store store, int me, int other) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = store.list("messages");
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.optJSONObject(i);
			int from = m.optInt("from");
			int to = m.optInt("to");
			if ((from == me && (other < 0 || to == other)) || (to == me && (other < 0 || from == other)))
				list.add(m);
		}
		list.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
		return list;
	}

	/** The newest `limit` records with an id below olderThan, oldest first (messages and forum posts). */
	static List<JSONObject> page(List<JSONObject> oldestFirst, int limit, int olderThan) {
		List<JSONObject> older = new ArrayList<JSONObject>();
		for (JSONObject o : oldestFirst) {
			if (o.optInt("id") < olderThan)
				older.add(o);
		}
		return older.subList(Math.max(0, older.size() - limit), older.size());
	}

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	static long seconds(JSONObject record) {
		return LocalDateTime.parse(record.optString("when"), TIME).toEpochSecond(ZoneOffset.UTC);
	}
}
