/*
 * Part of the conference server stand-in (see ConferenceServer): sign-in (e-mail and password, and
 * the Facebook and LinkedIn sign-in services, which are not rebuilt: the stand-in signs in the
 * account whose "facebook" / "linkedin" field is the given token), account creation, password,
 * profile and push devices.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

/**
 * Routes each request by its method and path, and returns null when no route matches. Every
 * sign-in route, account creation included, ends in signIn, which refuses a blocked person and
 * otherwise answers with the id and a token issued by the store. Passwords are stored lower-cased
 * and compared ignoring case. person cuts a record down to PUBLIC_FIELDS for every profile reply,
 * and update writes only EDITABLE_FIELDS, parsing form values field by field. Registering a device
 * first removes every record with the same token, so a token keeps a single record.
 */
public class AccountApi implements ConferenceServer.Api {

	public static final int BAD_SIGN_IN = 1;
	public static final int SESSION_EXPIRED = 3;
	public static final int BLOCKED = 1039;
	public static final int EMAIL_TAKEN = 1040;

	private static final String[] PUBLIC_FIELDS = { "id", "first_name", "last_name", "company", "position",
			"description", "type", "phone", "image_timestamp", "age", "tags", "email_public", "private_msg_public" };
	private static final String[] EDITABLE_FIELDS = { "first_name", "last_name", "company", "position",
			"description", "phone", "email", "age", "email_public", "private_msg_public", "tags" };

	@Override
	public Reply handle(Request req) throws Exception {
		Store store = req.store;
		String m = req.method;
		if (m.equals("POST") && req.path.equals("/signin")) {
			JSONObject p = store.findBy("people", "email", String.valueOf(req.param("email")));
			if (p == null || !p.optString("password").equalsIgnoreCase(String.valueOf(req.param("password"))))
				return Reply.error(403, BAD_SIGN_IN, "Incorrect e-mail or password");
			return signIn(store, p);
		}
		if (m.equals("POST") && (req.path.equals("/signin/facebook") || req.path.equals("/signin/linkedin"))) {
			boolean fb = req.path.endsWith("facebook");
			String token = req.param(fb ? "token" : "oauth_token");
			JSONObject p = token == null || token.isEmpty() ? null : store.findBy("people", fb ? "facebook" : "linkedin", token);
			if (p == null)
				return Reply.error(403, BAD_SIGN_IN, "No account for this " + (fb ? "Facebook" : "LinkedIn") + " sign-in");
			return signIn(store, p);
		}
		if (m.equals("POST") && req.path.equals("/account")) {
			String email = req.param("email");
			String password = req.param("password");
			if (email == null || email.isEmpty() || password == null || password.isEmpty())
				return Reply.error(400, BAD_SIGN_IN, "E-mail and password are needed");
			if (store.findBy("people", "email", email) != null)
				return Reply.error(409, EMAIL_TAKEN, "This e-mail already has an account");
			JSONObject p = new JSONObject();
			for (String f : new String[] { "first_name", "last_name", "company", "position" })
				Store.put(p, f, req.params.containsKey(f) ? req.param(f) : "");
			Store.put(p, "type", 0);
			Store.put(p, "email", email);
			Store.put(p, "password", password.toLowerCase());
			Store.put(p, "tags", new JSONArray());
			Store.put(p, "image_timestamp", 0);
			return signIn(store, store.add("people", p));
		}
		if (m.equals("POST") && req.path.equals("/password/remind")) {
			JSONObject p = store.findBy("people", "email", String.valueOf(req.param("email")));
			if (p == null)
				return Reply.error(404, BAD_SIGN_IN, "Unknown e-mail");
			JSONObject mail = new JSONObject();
			Store.put(mail, "to", p.getString("email"));
			Store.put(mail, "subject", "Reset your password");
			store.add("outbox", mail);
			return ok();
		}
		if (m.equals("POST") && req.path.equals("/password")) {
			if (req.user == null)
				return expired();
			String password = req.param("password");
			if (password == null || password.isEmpty())
				return Reply.error(400, BAD_SIGN_IN, "The password is empty");
			Store.put(req.user, "password", password.toLowerCase());
			return ok();
		}
		if (req.at("/profile")) {
			String[] rest = req.rest("/profile");
			if (rest.length == 1) {
				JSONObject p = store.find("people", Integer.parseInt(rest[0]));
				return p == null ? Reply.error(404, 404, "No such person") : profile(person(p, req.user));
			}
			if (req.user == null)
				return expired();
			if (m.equals("POST"))
				return update(req);
			// the own profile also carries the event's skill tags that EditTagsActivity offers
			JSONObject o = Store.put(new JSONObject(), "person", person(req.user, req.user));
			return Reply.json(Store.put(o, "default_tags", store.list("skill_tags")));
		}
		if (m.equals("POST") && req.path.equals("/devices")) {
			if (req.param("token") == null || req.param("token").isEmpty())
				return Reply.error(400, 400, "No device token");
			removeDevice(store, req.param("token"));
			JSONObject d = new JSONObject();
			Store.put(d, "token", req.param("token"));
			Store.put(d, "person_id", req.user == null ? -1 : req.user.getInt("id"));
			store.add("devices", d);
			return ok();
		}
		if (m.equals("DELETE") && req.at("/devices")) {
			String[] rest = req.rest("/devices");
			if (rest.length == 1)
				removeDevice(store, rest[0]);
			return ok();
		}
		return null;
	}

	/** A person as others see them; the e-mail only to themselves or when it is public. */
	public static JSONObject person(JSONObject p, JSONObject asker) {
		JSONObject o = new JSONObject();
		for (String f : PUBLIC_FIELDS) {
			if (p.has(f))
				Store.put(o, f, p.opt(f));
		}
		if (p.optBoolean("email_public") || p == asker)
			Store.put(o, "email", p.optString("email"));
		return o;
	}

	public static Reply expired() {
		return Reply.error(403, SESSION_EXPIRED, "Your session has expired, please sign in again");
	}

	public static Reply ok() {
		return Reply.json(Store.put(new JSONObject(), "ok", true));
	}

	private static Reply signIn(Store store, JSONObject p) {
		if (p.optBoolean("blocked"))
			return Reply.error(403, BLOCKED, "This user is blocked");
		JSONObject o = new JSONObject();
		Store.put(o, "id", p.optInt("id"));
		Store.put(o, "token", store.issueToken(p.optInt("id")));
		return Reply.json(o);
	}

	private static Reply profile(JSONObject person) {
		return Reply.json(Store.put(new JSONObject(), "person", person));
	}

	/** Profile update: the form fields (tags comma-separated) or a JSON body with the Person shape's keys. */
	private static Reply update(Request req) throws Exception {
		String email = req.json != null ? req.json.optString("email", null) : req.param("email");
		if (email != null) {
			JSONObject other = req.store.findBy("people", "email", email);
			if (other != null && other != req.user)
				return Reply.error(409, EMAIL_TAKEN, "This e-mail already has an account");
		}
		for (String f : EDITABLE_FIELDS) {
			Object v;
			if (req.json != null) {
				v = req.json.opt(f);
			} else if (req.params.containsKey(f)) {
				String s = req.param(f);
				if (f.equals("tags"))
					v = new JSONArray(java.util.Arrays.asList(s.isEmpty() ? new String[0] : s.split("\\s*,\\s*")));
				else if (f.endsWith("_public"))
					v = s.equals("1") || s.equalsIgnoreCase("true");
				else if (f.equals("age"))
					v = Integer.parseInt(s);
				else
					v = s;
			} else {
				v = null;
			}
			if (v != null)
				Store.put(req.user, f, v);
		}
		return profile(person(req.user, req.user));
	}

	private static void removeDevice(Store store, String token) {
		JSONObject d;
		while ((d = store.findBy("devices", "token", token)) != null)
			store.remove("devices", d);
	}
}
