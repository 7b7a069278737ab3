/*
 * Part of the conference server stand-in (see ConferenceServer): the event's forum
 * (FORUM_SERVICE). "forum_topics" holds {id, title, author, when}, "forum_posts" {id, topic_id,
 * author, message, when}; a topic's first post opens it. The topics (newest first), a topic's
 * posts (paged back by older_than), and a post: a reply (thread_id) or a new topic (thread_id 0
 * and a title). Seed times ("yyyy-MM-dd HH:mm") are UTC.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class ForumApi implements ConferenceServer.Api {

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.at("/forum"))
			return null;
		if (req.user == null)
			return AccountApi.expired();
		Store store = req.store;
		String[] rest = req.rest("/forum");
		if (req.method.equals("GET") && rest.length == 0) {
			JSONArray topics = new JSONArray();
			JSONArray all = store.list("forum_topics");
			for (int i = all.length() - 1; i >= 0; i--) {
				JSONObject t = all.getJSONObject(i);
				List<JSONObject> posts = posts(store, t.getInt("id"));
				Set<Integer> users = new HashSet<Integer>();
				for (JSONObject p : posts)
					users.add(p.getInt("author"));
				JSONObject o = new JSONObject();
				Store.put(o, "id", t.getInt("id"));
				Store.put(o, "title", t.optString("title"));
				Store.put(o, "author", author(store, t, req.user));
				Store.put(o, "seconds_ago", secondsAgo(t));
				Store.put(o, "replies", Math.max(0, posts.size() - 1));
				Store.put(o, "users", users.size());
				topics.put(o);
			}
			return Reply.json(Store.put(new JSONObject(), "topics", topics));
		}
		if (req.method.equals("GET") && rest.length == 1) {
			int topicId = Integer.parseInt(rest[0]);
			if (store.find("forum_topics", topicId) == null)
				return Reply.error(404, 404, "No such topic");
			JSONArray messages = new JSONArray();
			for (JSONObject p : MessagesApi.page(posts(store, topicId), req.intParam("limit", 10),
					req.intParam("older_than", Integer.MAX_VALUE))) {
				JSONObject o = new JSONObject();
				Store.put(o, "id", p.getInt("id"));
				Store.put(o, "message", p.optString("message"));
				Store.put(o, "seconds_ago", secondsAgo(p));
				Store.put(o, "author", author(store, p, req.user));
				messages.put(o);
			}
			return Reply.json(Store.put(new JSONObject(), "messages", messages));
		}
		if (req.method.equals("POST") && rest.length == 0) {
			String text = req.param("message");
			if (text == null || text.isEmpty())
				return Reply.error(400, 400, "The message is empty");
			String now = LocalDateTime.now(ZoneOffset.UTC).format(MessagesApi.TIME);
			int topicId = req.intParam("thread_id", 0);
			if (topicId == 0) {
				String title = req.param("title");
				if (title == null || title.isEmpty())
					return Reply.error(400, 400, "The topic has no title");
				JSONObject t = new JSONObject();
				Store.put(t, "title", title);
				Store.put(t, "author", req.user.getInt("id"));
				Store.put(t, "when", now);
				topicId = store.add("forum_topics", t).getInt("id");
			} else if (store.find("forum_topics", topicId) == null) {
				return Reply.error(404, 404, "No such topic");
			}
			JSONObject p = new JSONObject();
			Store.put(p, "topic_id", topicId);
			Store.put(p, "author", req.user.getInt("id"));
			Store.put(p, "message", text);
			Store.put(p, "when", now);
			return Reply.json(Store.put(new JSONObject(), "id", store.add("forum_posts", p).getInt("id")));
		}
		return null;
	}

	/** The topic's posts, oldest first. */
	private static List<JSONObject> posts(Store store, int topicId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = store.list("forum_posts");
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optInt("topic_id") == topicId)
				list.add(all.optJSONObject(i));
		}
		list.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
		return list;
	}

	private static JSONObject author(Store store, JSONObject record, JSONObject asker) {
		JSONObject p = store.find("people", record.optInt("author"));
		return p == null ? Store.put(new JSONObject(), "id", record.optInt("author")) : AccountApi.person(p, asker);
	}

	private static long secondsAgo(JSONObject record) {
		return System.currentTimeMillis() / 1000 - MessagesApi.seconds(record);
	}
}
