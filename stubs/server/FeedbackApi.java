/*
 * Part of the conference server stand-in (see ConferenceServer): the feedback (FEEDBACK_SERVICE and
 * FEEDBACK_SERVICE/<categoryId>). GET gives the asking user's feedback: a rate panel for each
 * session that takes feedback ("in_feedback"; under a category, its sessions only), with the user's
 * rating or 0, and the survey questions ("survey" records {id, kind: overall | additional, type,
 * text, answers: [{id, text}]}) with the user's answers. POST takes a JSON body
 * {"date","answers":[{"question_id","answer":["answer id"]}],"rate_panels":[{"session_id","question_rate"}]},
 * keeps the ratings in the user's record under "rates" (session id -> rating) and the answers under
 * "survey_answers" (question id -> answer ids), and answers with the feedback.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class FeedbackApi implements ConferenceServer.Api {

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.at("/feedback"))
			return null;
		String[] rest = req.rest("/feedback");
		JSONObject category = rest.length == 1 ? req.store.find("categories", Integer.parseInt(rest[0])) : null;
		if (rest.length > 1 || (rest.length == 1 && category == null))
			return Reply.error(404, 404, "No such feedback category");
		if (req.user == null && (req.method.equals("POST") || !req.token.isEmpty()))
			return AccountApi.expired();
		if (req.method.equals("POST")) {
			JSONArray panels = req.json == null ? null : req.json.optJSONArray("rate_panels");
			for (int i = 0; panels != null && i < panels.length(); i++) {
				JSONObject panel = panels.getJSONObject(i);
				JSONObject session = req.store.find("sessions", panel.getInt("session_id"));
				int rate = panel.getInt("question_rate");
				if (session == null || !session.optBoolean("in_feedback") || rate < 0 || rate > 5)
					return Reply.error(400, 400, "No rating " + rate + " for session " + panel.opt("session_id"));
			}
			JSONArray answers = req.json == null ? null : req.json.optJSONArray("answers");
			for (int i = 0; answers != null && i < answers.length(); i++) {
				JSONObject answer = answers.getJSONObject(i);
				JSONObject question = req.store.find("survey", answer.getInt("question_id"));
				JSONArray chosen = answer.getJSONArray("answer");
				for (int j = 0; j < chosen.length(); j++) {
					if (question == null || !EventApi.contains(ids(question.optJSONArray("answers")), chosen.getInt(j)))
						return Reply.error(400, 400, "No answer " + chosen.opt(j) + " to question " + answer.opt("question_id"));
				}
			}
			JSONObject rates = record(req.user, "rates");
			for (int i = 0; panels != null && i < panels.length(); i++)
				Store.put(rates, panels.getJSONObject(i).getString("session_id"), panels.getJSONObject(i).getInt("question_rate"));
			JSONObject kept = record(req.user, "survey_answers");
			for (int i = 0; answers != null && i < answers.length(); i++)
				Store.put(kept, answers.getJSONObject(i).getString("question_id"), answers.getJSONObject(i).getJSONArray("answer"));
		} else if (!req.method.equals("GET")) {
			return null;
		}
		return Reply.json(Store.put(new JSONObject(), "feedback", feedback(req, category)));
	}

	private static JSONObject record(JSONObject user, String key) {
		JSONObject o = user.optJSONObject(key);
		if (o == null) {
			o = new JSONObject();
			Store.put(user, key, o);
		}
		return o;
	}

	private static JSONArray ids(JSONArray records) {
		JSONArray ids = new JSONArray();
		for (int i = 0; records != null && i < records.length(); i++)
			ids.put(records.optJSONObject(i).optInt("id"));
		return ids;
	}

	private static JSONObject feedback(Request req, JSONObject category) {
		JSONObject rates = req.user == null ? null : req.user.optJSONObject("rates");
		JSONArray panels = new JSONArray();
		JSONArray sessions = req.store.list("sessions");
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject s = sessions.optJSONObject(i);
			if (!s.optBoolean("in_feedback") || (category != null && s.optInt("category_id") != category.optInt("id")))
				continue;
			JSONObject panel = new JSONObject();
			Store.put(panel, "session_id", s.optInt("id"));
			Store.put(panel, "rate", rates == null ? 0 : rates.optInt(String.valueOf(s.optInt("id"))));
			panels.put(panel);
		}
		JSONObject answers = req.user == null ? null : req.user.optJSONObject("survey_answers");
		JSONObject o = new JSONObject();
		Store.put(o, "rate_panels", panels);
		Store.put(o, "overall", new JSONArray());
		Store.put(o, "additional", new JSONArray());
		JSONArray survey = req.store.list("survey");
		for (int i = 0; i < survey.length(); i++) {
			JSONObject q = survey.optJSONObject(i);
			JSONObject question = new JSONObject();
			for (String f : new String[] { "id", "type", "text", "answers" })
				Store.put(question, f, q.opt(f));
			JSONArray chosen = answers == null ? null : answers.optJSONArray(q.optString("id"));
			Store.put(question, "answer", chosen == null ? new JSONArray() : chosen);
			o.optJSONArray("additional".equals(q.optString("kind")) ? "additional" : "overall").put(question);
		}
		return o;
	}
}
