/*
 * Runs MainActivity with a ForumFragment against the test backend and checks the topic list, its
 * search, opening a topic, and creating one. `open` signs in, builds the activity, swaps in the
 * fragment and drains the main looper before reading the list. `rows` turns every adapter row into
 * a "title (replies/users)" string, so each assertion compares plain lists. The second test goes
 * on into ForumTopicActivity, checks the records the backend stored, and then reopens the section
 * as another user to see the new topic.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.ForumTopicActivityTest;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The forum section (ForumFragment in MainActivity) against the backend stand-in. */
@RunWith(ServerTestRunner.class)
public class ForumFragmentTest {

	private MainActivity main;
	private ForumFragment forum;
	private ListView list;

	/**
	 * The order matters: signing in comes first so the activity starts with a session, and the
	 * looper idle runs the work queued by switchContent so the fragment has a view before
	 * findViewById. A second call replaces main, forum and list, and later helpers read the new
	 * ones.
	 */
	private void open(String email, String password) {
		Backend.signIn(email, password);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		forum = new ForumFragment();
		main.switchContent(forum);
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) forum.getView().findViewById(R.id.forum_topics_list);
	}

	/** "title (replies/users)" of each row. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row, so the text is
			// whatever it binds now, after any filtering. For example, a row titled "Which LPWAN
			// for smart meters?" with 11 replies and 6 users reads "Which LPWAN for smart meters?
			// (11/6)".
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.element_forum_topic_title) + " (" + text(row, R.id.element_forum_topic_replies) + "/"
					+ text(row, R.id.element_forum_topic_users) + ")");
		}
		return rows;
	}

	private static String text(View row, int id) {
		// A row without a TextView under this id fails here with an exception rather than
		// returning an empty string.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theTopicsAreSearchedAndOneOpens() {
		open("ben@example.com", "ben123");
		// The topics arrive asynchronously, so the rows are read only once the adapter holds both
		// seed topics.
		Backend.waitUntil("the topics", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Berlin meetup after day one (1/2)", "Which LPWAN for smart meters? (11/6)"), rows());

		// The search menu item opens the search view. Typing "lpwan" into its edit field matches
		// the title regardless of case, and the assertion runs with no wait, so the filter applies
		// at once.
		shadowOf(main).clickMenuItem(R.id.messages_search);
		((EditText) forum.searchView.findViewById(android.R.id.edit)).setText("lpwan");
		assertEquals(Arrays.asList("Which LPWAN for smart meters? (11/6)"), rows());

		// After the filter, position 0 is the one remaining topic, so the click must start its
		// screen with id 1 and its title as extras.
		list.getAdapter().getView(0, null, list).performClick();
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(ForumTopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(1, topic.getIntExtra("id", -1));
		assertEquals("Which LPWAN for smart meters?", topic.getStringExtra("name"));
	}

	@Test
	public void aNewTopicNeedsATitleAndAppearsInTheListForOthers() {
		open("anna@example.com", "anna123");
		Backend.waitUntil("the topics", () -> list.getAdapter().getCount() == 2);
		// The add action starts the same topic activity with id 0, which the test treats as a
		// topic that does not exist yet.
		shadowOf(main).clickMenuItem(R.id.messages_add);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("id", -1));
		// The topic activity is built from the captured intent, so it gets exactly the extras the
		// fragment sent.
		ForumTopicActivity topic = Robolectric.buildActivity(ForumTopicActivity.class, intent).setup().get();
		assertEquals(topic.getString(R.string.new_topic), ((TextView) topic.findViewById(R.id.no_data_text)).getText().toString());

		ForumTopicActivityTest.type(topic, R.id.private_conversation_edit_text, "Anyone driving to Potsdam on Friday?");
		// With a body but no title, a send only shows the type_in_title toast.
		topic.findViewById(R.id.private_conversation_send_btn).performClick();
		assertEquals(topic.getString(R.string.type_in_title), ShadowToast.getTextOfLatestToast());
		ForumTopicActivityTest.type(topic, R.id.private_conversation_title_edit_text, "Car sharing");
		topic.findViewById(R.id.private_conversation_send_btn).performClick();
		// The first send with a title creates the topic and its post. After that, the title field
		// is hidden.
		Backend.waitUntil("the new topic", () -> ForumTopicActivityTest.posts(topic).size() == 1);
		assertEquals(View.GONE, topic.findViewById(R.id.private_conversation_title_edit_text).getVisibility());
		// a second post goes to the same topic
		Backend.settle();
		ForumTopicActivityTest.type(topic, R.id.private_conversation_edit_text, "Two seats left.");
		topic.findViewById(R.id.private_conversation_send_btn).performClick();
		Backend.waitUntil("the second post", () -> ForumTopicActivityTest.posts(topic).size() == 2);
		// There are three topics: the two seed ones plus the new one at index 2. The newest post
		// points at that topic's id, which shows the second send did not open a fourth topic.
		JSONArray topics = Backend.store().list("forum_topics"), posts = Backend.store().list("forum_posts");
		assertEquals(3, topics.length());
		assertEquals(topics.optJSONObject(2).optInt("id"), posts.optJSONObject(posts.length() - 1).optInt("topic_id"));
		// a pull at the top finds no older posts to add
		((ForumTopicFragment) topic.getSupportFragmentManager().findFragmentById(R.id.forum_topic_content)).onScrollChanged(null, 0, 0, 0, 20);
		Backend.settle();
		assertEquals(2, ForumTopicActivityTest.posts(topic).size());

		// Reopening as the other user reloads the list. The new topic comes first, with one reply
		// and one user.
		open("ben@example.com", "ben123");
		Backend.waitUntil("the topics", () -> list.getAdapter().getCount() == 3);
		assertEquals("Car sharing (1/1)", rows().get(0));
	}
}
