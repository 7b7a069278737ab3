/*
 * Part of the conference server stand-in (see ConferenceServer): the in-memory state. It is the
 * seed data (seed.json: one top-level key per kind of record, each a list of objects with an "id")
 * plus what clients send, kept in the same records, and the tokens issued at sign-in.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Store {

	private final String seedPath;
	private JSONObject data;
	private final Map<String, Integer> tokens = new HashMap<>();

	public Store(String seedPath) throws IOException {
		this.seedPath = seedPath;
		reload();
	}

	/** Back to the seed: what clients sent and the tokens issued are forgotten. */
	public synchronized void reload() throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
			// the seed holds plain passwords; the app sends their SHA-1
			JSONArray people = list("people");
			for (int i = 0; i < people.length(); i++) {
				JSONObject p = people.getJSONObject(i);
				if (p.has("password")) {
					p.put("password", sha1(p.getString("password")));
				}
			}
		} catch (JSONException e) {
			throw new IOException(seedPath + ": " + e.getMessage(), e);
		}
		tokens.clear();
	}

	/** The object under a top-level key (e.g. "event"), created empty when the seed has none. */
	public synchronized JSONObject object(String key) {
		JSONObject o = data.optJSONObject(key);
		if (o == null) {
			o = new JSONObject();
			put(data, key, o);
		}
		return o;
	}

	/** The records under a top-level key (e.g. "sessions"), created empty when the seed has none. */
	public synchronized JSONArray list(String key) {
		JSONArray a = data.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			put(data, key, a);
		}
		return a;
	}

	public synchronized JSONObject find(String key, int id) {
		return findBy(key, "id", String.valueOf(id));
	}

	/** The first record whose field, as a string, equals the value (case-insensitive), or null. */
	public synchronized JSONObject findBy(String key, String field, String value) {
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && o.has(field) && o.optString(field).equalsIgnoreCase(value)) {
				return o;
			}
		}
		return null;
	}

	/** Adds the record with the next free id and returns it. */
	public synchronized JSONObject add(String key, JSONObject record) {
		JSONArray a = list(key);
		int max = 0;
		for (int i = 0; i < a.length(); i++) {
			max = Math.max(max, a.optJSONObject(i).optInt("id"));
		}
		put(record, "id", max + 1);
		a.put(record);
		return record;
	}

	public synchronized void remove(String key, JSONObject record) {
		JSONArray a = list(key);
		for (int i = a.length() - 1; i >= 0; i--) {
			if (a.opt(i) == record) {
				a.remove(i);
			}
		}
	}

	public synchronized String issueToken(int personId) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, personId);
		return token;
	}

	public synchronized JSONObject userForToken(String token) {
		Integer id = tokens.get(token);
		return id == null ? null : find("people", id);
	}

	public static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** JSONObject.put without the checked exception. */
	public static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}
}
