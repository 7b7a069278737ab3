package com.jalvito.util;

/**
 * The conference server's addresses, built from Customization.SERVER. The comment beside each
 * tells what the callers append to it.
 */
public class NetworkUtils {

	private static final String SERVER = Customization.SERVER;

	// POST email, password (SHA-1), pin
	public static final String SIGNIN_SERVICE = SERVER + "/signin";
	// POST pin, token (Facebook access token)
	public static final String CONNECT_FB_SERVICE = SERVER + "/signin/facebook";
	// POST pin, oauth_token, oauth_token_secret
	public static final String CONNECT_LINKEDIN = SERVER + "/signin/linkedin";
	// POST pin, first_name, last_name, email, password (SHA-1)
	public static final String CREATE_ACCOUNT_SERVICE = SERVER + "/account";
	// POST email
	public static final String PW_REMIND_SERVICE = SERVER + "/password/remind";
	// POST password (SHA-1)
	public static final String SET_PW_SERVICE = SERVER + "/password";
	// GET (own profile), + "/" + id
	public static final String PROFILE_SERVICE = SERVER + "/profile";
	// + deviceToken (DELETE)
	public static final String DELETE_DEVICE = SERVER + "/devices/";
	// POST token
	public static final String REGISTER_DEVICE = SERVER + "/devices";

	// GET
	public static final String SCHEDULE_SERVICE = SERVER + "/schedule";
	// + "/" + id + "/favourite" | "/questions?limit=&sort=new|popular" | "/questions" | "/questions/" + qid + "/vote"
	public static final String SESSION_SERVICE = SERVER + "/sessions";
	// + "?list_version=" + version
	public static final String EVENT_SERVICE = SERVER + "/event";
	// + categoryId
	public static final String EVENT_CATEGORY_SERVICE = SERVER + "/event/category/";
	// + "?category_id=" + id
	public static final String PLACES_CATEGORY_SERVICE = SERVER + "/places/category";
	// + "?group_id=" + id
	public static final String PLACES_GROUP_SERVICE = SERVER + "/places/group";

	// + "?page=&limit=&person_type=attendee" | "/details/" + id
	public static final String PEOPLE_SERVICE = SERVER + "/people";
	// + "?text=&limit="
	public static final String PEOPLE_SEARCH_SERVICE = SERVER + "/people/search";
	// + "?limit=&page=" (conversations) | recipientId + "/?limit=&older_than=" | recipientId (POST)
	public static final String MESSAGES_SERVICE = SERVER + "/messages/";
	// GET (topics) | topicId + "/?limit=&older_than=" | POST title or thread_id, message
	public static final String FORUM_SERVICE = SERVER + "/forum/";
	// + "/days" | "/" + day + "/?uid=" | "/places" | "/meeting" | "/meeting/" + id ["/accept" | "/reject"]
	public static final String CALENDAR_SERVICE = SERVER + "/calendar";

	// GET | POST JSON rate_panels | + "/" + categoryId
	public static final String FEEDBACK_SERVICE = SERVER + "/feedback";
	// + "?session_id=" + id
	public static final String GET_POLL_SERVICE = SERVER + "/polls";
	// POST session, answer
	public static final String POLL_SERVICE = SERVER + "/polls/answer";
	// + "?date="
	public static final String NEWS_SERVICE = SERVER + "/news";
	// GET | + "/like/" + id (POST)
	public static final String GALLERY_SERVICE = SERVER + "/gallery";
	// GET: the news feed (RSSFragment)
	public static final String RSS_SERVICE = SERVER + "/rss";
	// GET: the slide decks of the sessions
	public static final String SLIDE_DECKS_SERVICE = SERVER + "/slidedecks";
}
