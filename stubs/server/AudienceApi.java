/*
 * Part of the conference server stand-in (see ConferenceServer): the audience tools of the
 * sessions. Session questions (SESSION_SERVICE/<id>/questions: "questions" records {id, session_id,
 * person_id, message, when, votes: [person ids]}, one vote per person), the live polls
 * (GET_POLL_SERVICE, POLL_SERVICE: "polls" records {id, session_id, question, answers: [{id, text}],
 * votes: {person id: answer id}}; a session's live poll is its newest record) and the slide decks
 * with their files (SLIDE_DECKS_SERVICE: "slide_decks" records {id, session_id, name}; a
 * deck's file is a one-page PDF naming it). The feedback is FeedbackApi's.
 * Seed times ("yyyy-MM-dd HH:mm") are UTC.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

/**
 * Answers the question, poll and slide deck routes and returns null for all others, including
 * session paths other than questions. Questions are listed newest first, by their UTC "when" and
 * then by id, or by vote count first when sort=popular, and the list is capped by limit (default
 * 500). A vote on a question first removes the asker's id from its votes array and puts it back
 * only when myvote is 1. A poll answer is stored under the voter's id in the live poll's votes
 * object, so a new vote replaces the old one, and result reports each answer's count and rounded
 * share as text. Slide decks are grouped by session in store order. pdf builds a PDF whose
 * cross-reference table records the offset of each object.
 */
public class AudienceApi implements ConferenceServer.Api {

	@Override
	public Reply handle(Request req) throws Exception {
		if (req.at("/sessions")) {
			String[] rest = req.rest("/sessions");
			if (rest.length < 2 || !rest[1].equals("questions"))
				return null;
			return questions(req, rest);
		}
		if (req.at("/polls"))
			return polls(req);
		if (req.method.equals("GET") && req.path.equals("/slidedecks"))
			return Reply.json(Store.put(new JSONObject(), "sessions", slideDecks(req.store)));
		if (req.method.equals("GET") && req.at("/slidedecks/files")) {
			String[] rest = req.rest("/slidedecks/files");
			JSONObject deck = rest.length == 1 ? req.store.find("slide_decks", Integer.parseInt(rest[0])) : null;
			return deck == null ? Reply.error(404, 404, "No such file") : new Reply(200, "application/pdf", pdf(deck.optString("name")));
		}
		return null;
	}

	// ---- session questions

	private static Reply questions(Request req, String[] rest) {
		Store store = req.store;
		int sessionId = Integer.parseInt(rest[0]);
		if (store.find("sessions", sessionId) == null)
			return Reply.error(404, 404, "No such session");
		if (rest.length == 2 && req.method.equals("GET")) {
			if (req.user == null && !req.token.isEmpty())
				return AccountApi.expired();
			List<JSONObject> list = new ArrayList<>();
			JSONArray all = store.list("questions");
			for (int i = 0; i < all.length(); i++) {
				if (all.optJSONObject(i).optInt("session_id") == sessionId)
					list.add(all.optJSONObject(i));
			}
			// newest first; "popular" puts the most votes first, the newer of equal ones first
			Comparator<JSONObject> order = Comparator.comparingLong((JSONObject q) -> -ScheduleApi.seconds(q.optString("when")))
					.thenComparingInt(q -> -q.optInt("id"));
			if ("popular".equals(req.param("sort")))
				order = Comparator.comparingInt((JSONObject q) -> -votes(q).length()).thenComparing(order);
			list.sort(order);
			JSONArray questions = new JSONArray();
			for (int i = 0; i < list.size() && i < req.intParam("limit", 500); i++)
				questions.put(question(store, list.get(i), req.user));
			return Reply.json(Store.put(new JSONObject(), "questions", questions));
		}
		if (!req.method.equals("POST"))
			return null;
		if (req.user == null)
			return AccountApi.expired();
		int me = req.user.optInt("id");
		if (rest.length == 2) {
			String message = req.param("message");
			if (message == null || message.trim().isEmpty())
				return Reply.error(400, 400, "Type in your question");
			JSONObject q = new JSONObject();
			Store.put(q, "session_id", sessionId);
			Store.put(q, "person_id", me);
			Store.put(q, "message", message);
			Store.put(q, "when", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
			Store.put(q, "votes", new JSONArray());
			return Reply.json(Store.put(new JSONObject(), "question", question(store, store.add("questions", q), req.user)));
		}
		if (rest.length != 4 || !rest[3].equals("vote"))
			return null;
		JSONObject q = store.find("questions", Integer.parseInt(rest[2]));
		if (q == null || q.optInt("session_id") != sessionId)
			return Reply.error(404, 404, "No such question");
		JSONArray votes = votes(q);
		for (int i = votes.length() - 1; i >= 0; i--) {
			if (votes.optInt(i) == me)
				votes.remove(i);
		}
		if (req.intParam("myvote", 0) == 1)
			votes.put(me);
		return Reply.json(Store.put(new JSONObject(), "question", question(store, q, req.user)));
	}

	private static JSONArray votes(JSONObject q) {
		JSONArray votes = q.optJSONArray("votes");
		if (votes == null) {
			votes = new JSONArray();
			Store.put(q, "votes", votes);
		}
		return votes;
	}

	private static JSONObject question(Store store, JSONObject q, JSONObject asker) {
		JSONObject o = new JSONObject();
		Store.put(o, "id", q.optInt("id"));
		Store.put(o, "message", q.optString("message"));
		Store.put(o, "votes", votes(q).length());
		Store.put(o, "my_vote", asker != null && EventApi.contains(votes(q), asker.optInt("id")) ? 1 : 0);
		long now = LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC);
		Store.put(o, "seconds_ago", Math.max(0, now - ScheduleApi.seconds(q.optString("when"))));
		JSONObject person = store.find("people", q.optInt("person_id"));
		Store.put(o, "person", person == null ? new JSONObject() : AccountApi.person(person, asker));
		return o;
	}

	// ---- polls

	private static Reply polls(Request req) {
		Store store = req.store;
		if (req.method.equals("GET") && req.path.equals("/polls")) {
			if (req.param("session_id") == null) {
				JSONArray sessions = new JSONArray();
				JSONArray all = store.list("polls");
				for (int i = 0; i < all.length(); i++) {
					int id = all.optJSONObject(i).optInt("session_id");
					if (!EventApi.contains(sessions, id))
						sessions.put(id);
				}
				return Reply.json(Store.put(new JSONObject(), "sessions", sessions));
			}
			JSONObject poll = livePoll(store, req.intParam("session_id", -1));
			if (poll == null)
				return Reply.error(404, 404, "No poll in this session");
			JSONObject o = new JSONObject();
			Store.put(o, "question", poll.optString("question"));
			Store.put(o, "answers", poll.optJSONArray("answers"));
			return Reply.json(Store.put(new JSONObject(), "poll", o));
		}
		if (!req.method.equals("POST") || !req.path.equals("/polls/answer"))
			return null;
		if (req.user == null)
			return AccountApi.expired();
		JSONObject poll = livePoll(store, req.intParam("session", -1));
		int answer = req.intParam("answer", -1);
		if (poll == null || answerText(poll, answer) == null)
			return Reply.error(400, 400, "This answer is not in the session's poll");
		JSONObject votes = poll.optJSONObject("votes");
		if (votes == null) {
			votes = new JSONObject();
			Store.put(poll, "votes", votes);
		}
		Store.put(votes, req.user.optString("id"), answer);
		return Reply.json(Store.put(new JSONObject(), "result", result(poll)));
	}

	/** The session's newest poll, or null. */
	private static JSONObject livePoll(Store store, int sessionId) {
		JSONObject live = null;
		JSONArray all = store.list("polls");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.optJSONObject(i);
			if (p.optInt("session_id") == sessionId && (live == null || p.optInt("id") > live.optInt("id")))
				live = p;
		}
		return live;
	}

	private static String answerText(JSONObject poll, int answerId) {
		JSONArray answers = poll.optJSONArray("answers");
		for (int i = 0; answers != null && i < answers.length(); i++) {
			if (answers.optJSONObject(i).optInt("id") == answerId)
				return answers.optJSONObject(i).optString("text");
		}
		return null;
	}

	/** The votes so far: each answer's count and share. */
	static String result(JSONObject poll) {
		JSONObject votes = poll.optJSONObject("votes");
		int total = votes == null ? 0 : votes.length();
		StringBuilder sb = new StringBuilder("Thank you for your vote! " + total + (total == 1 ? " vote" : " votes") + " so far:");
		JSONArray answers = poll.optJSONArray("answers");
		for (int i = 0; i < answers.length(); i++) {
			int id = answers.optJSONObject(i).optInt("id");
			int n = 0;
			for (Iterator<String> voters = votes == null ? null : votes.keys(); voters != null && voters.hasNext();) {
				if (votes.optInt(voters.next()) == id)
					n++;
			}
			sb.append('\n').append(answers.optJSONObject(i).optString("text")).append(": ").append(n)
					.append(" (").append(total == 0 ? 0 : Math.round(100f * n / total)).append("%)");
		}
		return sb.toString();
	}

	// ---- slide decks

	private static JSONArray slideDecks(Store store) {
		JSONArray sessions = new JSONArray();
		JSONArray all = store.list("slide_decks");
		for (int i = 0; i < all.length(); i++) {
			JSONObject d = all.optJSONObject(i);
			JSONObject entry = null;
			for (int j = 0; j < sessions.length() && entry == null; j++) {
				if (sessions.optJSONObject(j).optInt("session_id") == d.optInt("session_id"))
					entry = sessions.optJSONObject(j);
			}
			if (entry == null) {
				entry = Store.put(new JSONObject(), "session_id", d.optInt("session_id"));
				Store.put(entry, "decks", new JSONArray());
				sessions.put(entry);
			}
			JSONObject deck = Store.put(new JSONObject(), "id", d.optInt("id"));
			Store.put(deck, "name", d.optString("name"));
			Store.put(deck, "url", "/slidedecks/files/" + d.optInt("id"));
			entry.optJSONArray("decks").put(deck);
		}
		return sessions;
	}

	/** A one-page PDF with the title on it. */
	static byte[] pdf(String title) {
		String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String stream = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			sb.append(String.format("%010d 00000 n \n", offset));
		sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
