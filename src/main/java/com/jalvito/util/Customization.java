package com.jalvito.util;

/**
 * The event's constants. SERVER is the one setting: the base address of the conference server,
 * read from the system property "conference.server" (default http://localhost:8089). The service
 * addresses (NetworkUtils) and the image base addresses below are built from it.
 * An image address is the base + id + "/" + width + "x" + height + ".jpg" (sponsor details use
 * base + id + "/500.jpg").
 */
public class Customization {

	public static final String SERVER = System.getProperty("conference.server", "http://localhost:8089");

	public static final String CLIENT_ID = "1";
	public static final String EVENT_ID = "1";

	public static final String STATIC_USER = SERVER + "/static/user/";
	public static final String STATIC_SPONSOR = SERVER + "/static/sponsor/";
	public static final String STATIC_PLACE = SERVER + "/static/place/";
	public static final String STATIC_CONTACT = SERVER + "/static/contact/";
	// a gallery photo: + image name (its full size) or + image name + "-" + width
	public static final String STATIC_GALLERY = SERVER + "/static/gallery/";

	private static final String API_VERSION = "1";
	private static final String EVENT_TOKEN = "event-" + CLIENT_ID + "-" + EVENT_ID;

	// 1 = conference; 2 = festival (StringManager and the profiles switch wording on it).
	private static final int EVENT_TYPE = 1;

	// 0 = light action bar with dark font and selectors, any other value = dark bar with light ones.
	private static final int THEME_TYPE = 1;
	private static final String ACTIONBAR_BACKGROUND = "#1565C0";

	public static String getAPI_VERSION() {
		return API_VERSION;
	}

	public static String getEventToken() {
		return EVENT_TOKEN;
	}

	public static int getEVENT_TYPE() {
		return EVENT_TYPE;
	}

	public static int getThemeType() {
		return THEME_TYPE;
	}

	public static String getActionbarBackground() {
		return ACTIONBAR_BACKGROUND;
	}
}
