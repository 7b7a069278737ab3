/*
 * Robolectric tests, in an xlarge-landscape configuration, that open the messages or forum section
 * in MainActivity. The section puts its newest conversation or topic in R.id.content_main_details
 * on its own. The tests then drive that pane by typing and sending, by menu items and by
 * broadcasts. Several tests replace the pane with NextFragment while a call is in flight and then
 * settle, to check that late or failed replies to a fragment already left are handled. For failure
 * cases the server is stopped, and it is restarted on the same port in a finally block.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivityTest;
import com.talnomex.conference.activity.PrivateMessageRecipientActivityTest;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import server.ConferenceServer;

/** On a tablet the conversation, the recipient picker and the forum topic open in MainActivity's details pane. */
@RunWith(ServerTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TwoPaneMessagesTest {

	private MainActivity open(Fragment section) {
		// Backend.signIn stores USER_ID and USER_TOKEN, so the section's calls run as this user
		// from the start.
		Backend.signIn("anna@example.com", "anna123");
		// Event info is parsed before the activity exists. Only the parse's side effects are kept.
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(section);
		// Runs switchContent's transaction, so the section is attached and its first load has
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static Fragment details(MainActivity main) {
		// Unlike its counterpart in the event-info tests, this helper doesn't idle the looper;
		// callers idle or wait first.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
	}

	private static void send(View screen, String text) {
		((EditText) screen.findViewById(R.id.private_conversation_edit_text)).setText(text);
		// Conversation and forum-topic screens share these view ids, so one helper sends in both.
		screen.findViewById(R.id.private_conversation_send_btn).performClick();
	}

	@Test
	public void aNewMessageIsWrittenInTheDetailsPane() throws Exception {
		MessagesFragment messages = new MessagesFragment();
		MainActivity main = open(messages);
		Backend.waitUntil("the newest conversation in the pane", () -> details(main) instanceof PrivateConversationFragment
				&& PrivateConversationActivityTest.texts(details(main).getView()).size() == 1);
		assertEquals(1, ((PrivateConversationFragment) details(main)).recipientId);

		// The add item replaces the pane's conversation with the recipient picker once the looper
		// runs.
		shadowOf(main).clickMenuItem(R.id.messages_add);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(details(main) instanceof PrivateMessageRecipientFragment);
		View picker = details(main).getView();
		ListView people = (ListView) picker.findViewById(R.id.listview);
		// The test waits for at least ten attendees, so the search below filters a full list.
		Backend.waitUntil("the attendees", () -> PrivateMessageRecipientActivityTest.count(people) >= 10);
		((EditText) picker.findViewById(R.id.recipient_search).findViewById(android.R.id.edit)).setText("okafor");
		// The filter completes asynchronously, so the test waits for exactly one match.
		Backend.waitUntil("the search", () -> PrivateMessageRecipientActivityTest.count(people) == 1);
		assertEquals(Arrays.asList("Ben Okafor"), PrivateMessageRecipientActivityTest.names(people));
		// Picking the person replaces the picker with a new conversation addressed to id 6.
		PrivateMessageRecipientActivityTest.row(people, "Ben Okafor").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, ((PrivateConversationFragment) details(main)).recipientId);

		send(details(main).getView(), "Hello from the tablet");
		// The send reloads the conversation list, and the adapter stays null until the first load.
		// Three conversations, with id 6 first, show that the new conversation sorts to the top.
		Backend.waitUntil("the list with Ben first", () -> messages.adapter != null && messages.adapter.getCount() == 3
				&& ((Conversation) messages.adapter.getItem(0)).getWith().getId() == 6);
		JSONArray all = Backend.store().list("messages");
		// The message just sent is the last one in the server's store.
		assertEquals("Hello from the tablet", all.optJSONObject(all.length() - 1).optString("message"));

		// Ben answers; the push loads his answer into the open conversation
		Backend.settle();
		Backend.signIn("ben@example.com", "ben123");
		// The other user answers user 5, the first user, through the same service the app uses.
		Backend.post(NetworkUtils.MESSAGES_SERVICE + 5, Collections.singletonMap("message", "Hi Anna"));
		// The first user signs back in before the push, so the pane's reload uses that user's
		// token.
		Backend.signIn("anna@example.com", "anna123");
		// The push carries type 1 and sender id 6, which matches the conversation open in the
		// pane.
		Intent push = new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 1).putExtra("id", 6)
				.putExtra("name", "Ben Okafor").putExtra("message", "Ben Okafor").putExtra("body", "Hi Anna");
		main.sendBroadcast(push);
		// Both messages must appear in the pane, in sending order.
		Backend.waitUntil("Ben's answer in the pane", () -> PrivateConversationActivityTest.texts(details(main).getView())
				.equals(Arrays.asList("Hello from the tablet", "Hi Anna")));
		// a push whose load fails leaves the messages as they are
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			// The last dialog is kept so that a new error dialog can be detected by identity.
			Dialog before = ShadowDialog.getLatestDialog();
			main.sendBroadcast(push);
			Backend.waitUntil("the error", () -> ShadowDialog.getLatestDialog() != before);
			// no_data_ll stays GONE, so a failed load doesn't swap the shown messages for the
			// empty state.
			assertEquals(View.GONE, details(main).getView().findViewById(R.id.no_data_ll).getVisibility());
		} finally {
			ConferenceServer.start(port);
		}
	}

	private static void show(MainActivity main, Fragment pane) {
		// commitNow attaches the fragment synchronously, so it has started its load before the
		// next step.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, pane).commitNow();
	}

	/** Leaves the conversation in the pane (before the server answered it). */
	private static void leave(MainActivity main) {
		show(main, new NextFragment());
	}

	@Test
	public void aConversationLeftBeforeTheServerAnswersShowsNothing() throws Exception {
		MessagesFragment messages = new MessagesFragment();
		MainActivity main = open(messages);
		Backend.waitUntil("the newest conversation in the pane", () -> details(main) instanceof PrivateConversationFragment
				&& PrivateConversationActivityTest.texts(details(main).getView()).size() == 1);
		// a message, then a conversation's first load, answered after the conversation was left
		send(details(main).getView(), "Are you there?");
		// Leaving right after the send means the send's reply arrives at a detached fragment.
		// settle lets that reply be delivered.
		leave(main);
		Backend.settle();
		// Built directly, this conversation's first load is the call left unanswered by the leave
		// that follows.
		show(main, new PrivateConversationFragment("Ben Okafor", 6, true, 0, 0, true));
		leave(main);
		Backend.settle();

		// and failing
		show(main, new PrivateConversationFragment("Tomasz Nowak", 2, true, 0, 0, true));
		// Waiting for the conversation to load before stopping the server means the send below
		// fails on a screen that already shows data.
		Backend.waitUntil("the conversation", () -> !PrivateConversationActivityTest.texts(details(main).getView()).isEmpty());
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			// Both the send and the next first load fail, each after its fragment is already gone.
			send(details(main).getView(), "Are you there?");
			leave(main);
			show(main, new PrivateConversationFragment("Ben Okafor", 6, true, 0, 0, true));
			leave(main);
			Backend.settle();
		} finally {
			ConferenceServer.start(port);
		}
	}

	@Test
	public void aForumTopicLeftBeforeTheServerAnswersShowsNothing() throws Exception {
		MainActivity main = open(new ForumFragment());
		// Two posts shown means the newest topic has loaded in the pane.
		Backend.waitUntil("the newest topic in the pane", () -> details(main) instanceof ForumTopicFragment
				&& PrivateConversationActivityTest.texts(details(main).getView()).size() == 2);
		// a post answered after the topic was left
		send(details(main).getView(), "Me too!");
		leave(main);
		Backend.settle();

		// and failing: a post, then a topic's first load
		show(main, new ForumTopicFragment("Which LPWAN for smart meters?", 1, true, 0, -1, true));
		// The topic must show its posts before the server stops, so only the later calls fail.
		Backend.waitUntil("the topic", () -> !PrivateConversationActivityTest.texts(details(main).getView()).isEmpty());
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			send(details(main).getView(), "Me too!");
			leave(main);
			show(main, new ForumTopicFragment("Which LPWAN for smart meters?", 1, true, 0, -1, true));
			leave(main);
			Backend.settle();
		} finally {
			ConferenceServer.start(port);
		}
	}

	@Test
	public void composeKeepsItsPickerWhenTheConversationsReload() {
		MessagesFragment messages = new MessagesFragment();
		MainActivity main = open(messages);
		Backend.waitUntil("the newest conversation in the pane", () -> details(main) instanceof PrivateConversationFragment);

		// the reload a send in the pane starts; the server answers it only once compose was chosen
		synchronized (Backend.store()) {
			main.refreshMessages();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(main).clickMenuItem(R.id.messages_add);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released the reload completes, with the two seeded conversations.
		Backend.waitUntil("the conversations again", () -> messages.adapter.getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The late reload must not put a conversation back in place of the picker.
		assertTrue(details(main) instanceof PrivateMessageRecipientFragment);
	}

	@Test
	public void aForumReplyInThePaneUpdatesTheTopicsList() {
		ForumFragment forum = new ForumFragment();
		MainActivity main = open(forum);
		Backend.waitUntil("the newest topic in the pane", () -> details(main) instanceof ForumTopicFragment
				&& PrivateConversationActivityTest.texts(details(main).getView()).size() == 2);
		// The newest topic, id 2, is the one placed in the pane.
		assertEquals(2, ((ForumTopicFragment) details(main)).topicId);

		send(details(main).getView(), "Me too!");
		ListView list = (ListView) forum.getView().findViewById(R.id.forum_topics_list);
		// The reply makes the section reload its topic list. The first topic's reply count rises
		// to 2.
		Backend.waitUntil("the new reply count", () -> ((ForumTopic) list.getAdapter().getItem(0)).getReplies() == 2);
		// The count is also checked as rendered, in a row built by the adapter.
		assertEquals("2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.element_forum_topic_replies))
				.getText().toString());
		// The reload leaves the same topic in the pane.
		assertEquals(2, ((ForumTopicFragment) details(main)).topicId);
	}
}
