/*
 * Part of the conference server stand-in (see ConferenceServer): the places groups and their
 * categories (PLACES_GROUP_SERVICE?group_id=, PLACES_CATEGORY_SERVICE?category_id=), from the
 * seed's "places_groups" and "places_categories", whose place ids are resolved against "places";
 * and the floor plan image (Customization.SERVER + /floorplan/<client>/<event>/original.jpg), a
 * plain image of the size the "floorplan" record gives.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ConferenceServer.Reply;
import server.ConferenceServer.Request;

public class PlacesApi implements ConferenceServer.Api {

	@Override
	public Reply handle(Request req) throws Exception {
		if (!req.method.equals("GET"))
			return null;
		Store store = req.store;
		if (req.path.equals("/places/group")) {
			JSONObject group = store.find("places_groups", req.intParam("group_id", -1));
			if (group == null)
				return Reply.error(404, 404, "No such places group");
			JSONArray categories = new JSONArray();
			JSONArray ids = group.optJSONArray("categories");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject c = store.find("places_categories", ids.optInt(i));
				if (c != null)
					categories.put(new JSONObject().put("id", c.getInt("id")).put("name", c.optString("name")));
			}
			return Reply.json(new JSONObject().put("categories", categories));
		}
		if (req.path.equals("/places/category")) {
			JSONObject category = store.find("places_categories", req.intParam("category_id", -1));
			if (category == null)
				return Reply.error(404, 404, "No such places category");
			JSONArray places = new JSONArray();
			JSONArray ids = category.optJSONArray("places");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject p = store.find("places", ids.optInt(i));
				if (p != null)
					places.put(p);
			}
			return Reply.json(new JSONObject().put("places", places));
		}
		if (req.at("/floorplan") && req.path.endsWith("/original.jpg")) {
			JSONObject plan = store.object("floorplan");
			return Reply.image(ImageApi.jpeg(plan.optInt("width", 800), plan.optInt("height", 600),
					ImageApi.colour(req.path)));
		}
		return null;
	}
}
