/*
 * Part of the conference server stand-in (see ConferenceServer): the event's news (NEWS_SERVICE,
 * and as the feed RSS_SERVICE, each item linking to its page /news/<id>), the photo gallery
 * (GALLERY_SERVICE: the photos with their likes, POST /like/<id> toggles the asker's like, a POST
 * of a picture adds it) with its images at the asked width (Customization.STATIC_GALLERY), and the
 * web pages that the event's settings name (social pages, which list the news as posts, content
 * pages and web links; seed "web_pages" by path). Addresses on this server are sent as paths from
 * "/"; the app puts its server address before them.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class MediaApi implements ConferenceServer.Api {

	@Override
	public Reply handle(Request req) throws Exception {
		Store store = req.store;
		if (req.method.equals("GET")) {
			if (req.path.equals("/news"))
				return news(store, req.param("date"));
			if (req.path.equals("/rss"))
				return rss(store);
			if (req.at("/news"))
				return newsPage(store, req.rest("/news"));
			if (req.path.equals("/gallery"))
				return gallery(store, req.user);
			if (req.at("/static/gallery"))
				return photo(store, req.rest("/static/gallery"));
			JSONObject page = store.findBy("web_pages", "path", req.path);
			return page == null ? null : html(page.optString("title"), page.optString("body")
					+ (page.optBoolean("feed") ? posts(store) : ""));
		}
		if (req.method.equals("POST")) {
			if (req.path.equals("/gallery"))
				return upload(store, req.user, req.param("image"));
			if (req.at("/gallery/like"))
				return like(store, req.user, req.rest("/gallery/like"));
		}
		return null;
	}

	/** The news newer than date ("yyyy-MM-dd HH:mm:ss"; all without it), newest first. */
	private static Reply news(Store store, String date) {
		JSONArray a = new JSONArray();
		for (JSONObject n : newest(store.list("news"), "date")) {
			if (date != null && n.optString("date").compareTo(date) <= 0)
				continue;
			JSONObject o = new JSONObject();
			Store.put(o, "content", n.optString("content"));
			Store.put(o, "date", n.optString("date"));
			int image = n.optInt("image");
			Store.put(o, "img_url", image > 0 ? "/static/news/" + n.optInt("id") + "/640x360.jpg" : "");
			Store.put(o, "timestamp", image);
			a.put(o);
		}
		return Reply.json(Store.put(new JSONObject(), "news", a));
	}

	private static Reply rss(Store store) {
		JSONArray a = new JSONArray();
		for (JSONObject n : newest(store.list("news"), "date")) {
			JSONObject o = new JSONObject();
			Store.put(o, "title", n.optString("title"));
			Store.put(o, "text", n.optString("content"));
			Store.put(o, "link", "/news/" + n.optInt("id"));
			Store.put(o, "date", n.optString("date"));
			a.put(o);
		}
		return Reply.json(Store.put(new JSONObject(), "items", a));
	}

	private static Reply newsPage(Store store, String[] rest) {
		JSONObject n = rest.length == 1 && rest[0].matches("\\d+") ? store.find("news", Integer.parseInt(rest[0])) : null;
		if (n == null)
			return Reply.error(404, 404, "No such news");
		return html(n.optString("title"), "<p>" + n.optString("content") + "</p><p>" + n.optString("date") + "</p>");
	}

	/** The news as posts of a social page, each a link to its page. */
	private static String posts(Store store) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject n : newest(store.list("news"), "date")) {
			sb.append("<div class=\"post\"><a href=\"/news/").append(n.optInt("id")).append("\">")
					.append(n.optString("title")).append("</a><p>").append(n.optString("content")).append("</p></div>");
		}
		return sb.toString();
	}

	private static Reply gallery(Store store, JSONObject user) {
		JSONArray a = new JSONArray();
		for (JSONObject p : newest(store.list("gallery"), "id")) {
			JSONObject o = new JSONObject();
			Store.put(o, "id", p.optInt("id"));
			Store.put(o, "image", p.optString("image"));
			Store.put(o, "votes", p.optInt("votes"));
			Store.put(o, "voted", user != null && EventApi.contains(p.optJSONArray("likes"), user.optInt("id")));
			a.put(o);
		}
		return Reply.json(Store.put(new JSONObject(), "photos", a));
	}

	/** The photo's image: name, or name + "-" + width (the height follows the photo's shape). */
	private static Reply photo(Store store, String[] rest) throws Exception {
		if (rest.length != 1)
			return null;
		String name = rest[0];
		int width = 0;
		int dash = name.lastIndexOf('-');
		if (dash > 0 && name.substring(dash + 1).matches("\\d+") && store.findBy("gallery", "image", name.substring(0, dash)) != null) {
			width = Integer.parseInt(name.substring(dash + 1));
			name = name.substring(0, dash);
		}
		JSONObject p = store.findBy("gallery", "image", name);
		if (p == null)
			return Reply.error(404, 404, "No such photo");
		int w = p.optInt("width"), h = p.optInt("height");
		if (width <= 0)
			width = w;
		if (!p.has("data"))
			return Reply.image(ImageApi.jpeg(width, h * width / w, ImageApi.colour("gallery" + name)));
		byte[] jpeg = Base64.getDecoder().decode(p.getString("data"));
		if (width == w)
			return Reply.image(jpeg);
		BufferedImage scaled = new BufferedImage(width, Math.max(1, h * width / w), BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(jpeg))
				.getScaledInstance(scaled.getWidth(), scaled.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "jpg", out);
		return Reply.image(out.toByteArray());
	}

	/** A signed-in user's picture (a JPEG or PNG in Base64) joins the gallery. */
	private static Reply upload(Store store, JSONObject user, String image) throws Exception {
		if (user == null)
			return Reply.error(403, 403, "Sign in to add a photo");
		BufferedImage picture = null;
		try {
			picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
		} catch (RuntimeException e) {
			// not Base64, or no image: refused below
		}
		if (picture == null)
			return Reply.error(400, 400, "Not a picture");
		JSONObject p = new JSONObject();
		Store.put(p, "width", picture.getWidth());
		Store.put(p, "height", picture.getHeight());
		Store.put(p, "author", user.optInt("id"));
		Store.put(p, "votes", 0);
		Store.put(p, "likes", new JSONArray());
		Store.put(p, "data", image);
		store.add("gallery", p);
		Store.put(p, "image", "photo" + p.optInt("id"));
		return Reply.json(Store.put(Store.put(new JSONObject(), "ok", true), "id", p.optInt("id")));
	}

	/** Toggles the user's like of the photo: {"liked", "votes"}. */
	private static Reply like(Store store, JSONObject user, String[] rest) {
		if (user == null)
			return Reply.error(403, 403, "Sign in to like a photo");
		JSONObject p = rest.length == 1 && rest[0].matches("\\d+") ? store.find("gallery", Integer.parseInt(rest[0])) : null;
		if (p == null)
			return Reply.error(404, 404, "No such photo");
		JSONArray likes = p.optJSONArray("likes");
		if (likes == null) {
			likes = new JSONArray();
			Store.put(p, "likes", likes);
		}
		int me = user.optInt("id");
		boolean liked = !EventApi.contains(likes, me);
		if (liked) {
			likes.put(me);
		} else {
			for (int i = likes.length() - 1; i >= 0; i--) {
				if (likes.optInt(i) == me)
					likes.remove(i);
			}
		}
		Store.put(p, "votes", p.optInt("votes") + (liked ? 1 : -1));
		return Reply.json(Store.put(Store.put(new JSONObject(), "liked", liked), "votes", p.optInt("votes")));
	}

	/** The records, highest key first. */
	private static List<JSONObject> newest(JSONArray a, final String key) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.optJSONObject(i));
		list.sort(Comparator.comparing((JSONObject o) -> o.optString(key).length()).thenComparing(o -> o.optString(key)).reversed());
		return list;
	}

	private static Reply html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
		return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
