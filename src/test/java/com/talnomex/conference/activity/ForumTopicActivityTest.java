/*
 * Checks under Robolectric, against the local test server, that a forum topic screen shows its
 * newest page of posts, loads an older page when scrolled to the top, and keeps the posts when
 * that load fails. It also checks that it refuses an empty reply and sends a typed one. The open
 * helper passes the same extras the topic lists pass, and posts reads every post text in the
 * window top to bottom. The failure case stops the server and restarts it on the same port in a
 * finally block, so later tests still find it.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;

import server.ConferenceServer;

/** A forum topic on a phone (ForumTopicActivity, with the extras ForumTopicsListAdapter and ForumFragment pass). */
@RunWith(ServerTestRunner.class)
public class ForumTopicActivityTest {

	private ForumTopicActivity open(int id, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumTopicActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		// from_list is true only for a positive id, as it is when the topic is opened from a list.
		intent.putExtra("from_list", id > 0);
		intent.putExtra("enabled", true);
		intent.putExtra("image_timestamp", 0);
		return Robolectric.buildActivity(ForumTopicActivity.class, intent).setup().get();
	}

	/** The text of each post, top to bottom. */
	public static List<String> posts(ForumTopicActivity a) {
		// The post texts are collected from the whole decor view with the helper the private
		// conversation tests use.
		return PrivateConversationActivityTest.texts(a.getWindow().getDecorView());
	}

	private static String author(ForumTopicActivity a, int row) {
		View list = a.findViewById(R.id.private_conversation_message_list);
		// Row indices count from the top of the message list, so row 0 is the oldest post shown.
		return ((TextView) ((ViewGroup) list).getChildAt(row).findViewById(R.id.element_private_message_author)).getText().toString();
	}

	public static void type(ForumTopicActivity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private static JSONObject last(String key) {
		JSONArray all = Backend.store().list(key);
		// The object added last is at the end of the store's list, so it is the post the reply
		// created.
		return all.optJSONObject(all.length() - 1);
	}

	@Test
	public void aTopicShowsItsNewestPostsLoadsOlderOnesAndTakesAReply() throws Exception {
		Backend.signIn("ben@example.com", "ben123");
		ForumTopicActivity a = open(1, "Which LPWAN for smart meters?");
		assertEquals("Which LPWAN for smart meters?", a.getSupportActionBar().getTitle().toString());
		// A topic first shows only its newest page of 10 posts.
		Backend.waitUntil("the newest posts", () -> posts(a).size() == 10);
		assertEquals("LoRa: we run our own gateways.", posts(a).get(0));
		// The user's own posts carry the R.string.me label followed by a space, instead of a name.
		assertEquals(a.getString(R.string.me) + " ", author(a, 0));
		assertEquals("Maria Keller", author(a, 1));

		View scroll = a.findViewById(R.id.private_conversation_scroll);
		// The screen scrolls down to the newest post after loading, which the test waits for
		// before it scrolls to the top.
		Backend.waitUntil("the scroll to the newest", () -> scroll.getScrollY() > 10);
		// an older page that fails leaves the posts as they are; a later pull asks again, and its
		// dialog's Reload loads the page
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			// Scrolling to the top asks for the older page, and with the server stopped that
			// request fails into a WarningDialog.
			scroll.scrollTo(0, 0);
			Backend.waitUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
			assertEquals(10, posts(a).size());
			// The failed page shows no no-data view and leaves the 10 posts in place.
			assertEquals(View.GONE, a.findViewById(R.id.no_data_ll).getVisibility());
			Dialog first = ShadowDialog.getLatestDialog();
			// Moving away from the top and back again triggers a new request, which fails into a
			// second dialog.
			scroll.scrollTo(0, 20);
			scroll.scrollTo(0, 0);
			Backend.waitUntil("the second error", () -> ShadowDialog.getLatestDialog() != first);
		} finally {
			ConferenceServer.start(port);
		}
		// The test signs in again before the retry is made.
		Backend.signIn("ben@example.com", "ben123");
		// The OK button of the latest dialog retries the older page, which adds the 2 older posts
		// above the others.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		Backend.waitUntil("the older posts", () -> posts(a).size() == 12);
		assertEquals("LoRa or NB-IoT for a city-wide rollout?", posts(a).get(0));

		// Sending with an empty field sends nothing and shows the type_in_msg toast.
		a.findViewById(R.id.private_conversation_send_btn).performClick();
		assertEquals(a.getString(R.string.type_in_msg), ShadowToast.getTextOfLatestToast());
		type(a, R.id.private_conversation_edit_text, "We chose LoRa too.");
		a.findViewById(R.id.private_conversation_send_btn).performClick();
		// The reply appears as a 13th post at the bottom, labelled as the user's own.
		Backend.waitUntil("the reply", () -> posts(a).size() == 13);
		assertEquals(a.getString(R.string.me) + " ", author(a, 12));
		assertEquals(1, last("forum_posts").optInt("topic_id"));
		// The stored post belongs to topic 1 and is written by the signed-in person, id 6.
		assertEquals(6, last("forum_posts").optInt("author"));
	}
}
