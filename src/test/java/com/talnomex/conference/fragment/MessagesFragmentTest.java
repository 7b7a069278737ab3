/*
 * Runs MainActivity with a MessagesFragment and checks the conversation list, its search by name,
 * the empty and chat-disabled states, opening a conversation, and the compose button. `open` loads
 * the event info before building the activity, because the chat setting comes from it. `rows`
 * renders each adapter row as "name: last message". `noData` returns the empty-state text only
 * while that layout is visible, so an empty string means the list is showing.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.Store;

/** The messages section (MessagesFragment in MainActivity) against the backend stand-in. */
@RunWith(ServerTestRunner.class)
public class MessagesFragmentTest {

	private MainActivity main;
	private MessagesFragment messages;
	private ListView list;

	/** Signs in and opens the section; the event's info (and its chat setting) loads first, as at the app's start. */
	private void open(String email, String password) {
		Backend.signIn(email, password);
		// Parsing the event info first is what lets the chat-disabled test take effect: the
		// setting changed in the store is read here.
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		messages = new MessagesFragment();
		main.switchContent(messages);
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) messages.getView().findViewById(R.id.private_messages_list);
	}

	/** "name: last message" of each row. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < messages.adapter.getCount(); i++) {
			// Rows are built fresh from the fragment's adapter, with the list as their parent, so
			// filtered results show at once.
			View row = messages.adapter.getView(i, null, list);
			rows.add(text(row, R.id.element_conversation_name) + ": " + text(row, R.id.element_conversation_message));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String noData() {
		View v = messages.getView();
		// An empty string means the no-data layout is not visible. It does not mean the text
		// itself is empty.
		return v.findViewById(R.id.no_data_ll).getVisibility() == View.VISIBLE ? text(v, R.id.no_data_text) : "";
	}

	@Test
	public void myConversationsNewestFirstSearchedByName() {
		open("anna@example.com", "anna123");
		Backend.waitUntil("the conversations", () -> messages.adapter.getCount() == 2);
		assertEquals(Arrays.asList("Maria Keller: Welcome to IoT Global, Anna!", "Tomasz Nowak: See you!"), rows());
		assertEquals("", noData());

		shadowOf(main).clickMenuItem(R.id.messages_search);
		// The search flag is static, so once set it outlives this fragment and this activity.
		assertTrue(MessagesFragment.searchEnabled);
		EditText search = (EditText) messages.searchView.findViewById(android.R.id.edit);
		// The text "nowak" matches a surname in lower case. "zz" matches nothing and brings up the
		// no_messages text. Clearing the field brings back both conversations.
		search.setText("nowak");
		assertEquals(Arrays.asList("Tomasz Nowak: See you!"), rows());
		search.setText("zz");
		assertEquals(main.getString(R.string.no_messages), noData());
		search.setText("");
		assertEquals(2, rows().size());

		// Position 1 is the older conversation, whose start intent carries id 2 and the partner's
		// name.
		messages.adapter.getView(1, null, list).performClick();
		Intent conversation = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivateConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(2, conversation.getIntExtra("id", -1));
		assertEquals("Tomasz Nowak", conversation.getStringExtra("name"));
	}

	@Test
	public void noConversationsYetThenAMessageFromSomeoneAndTheComposeButton() {
		open("ben@example.com", "ben123");
		// The empty state appears only after the asynchronous load, so the test waits for
		// non-empty text.
		Backend.waitUntil("the empty list", () -> !noData().isEmpty());
		assertEquals(main.getString(R.string.no_messages), noData());

		// The other account sends a message to user id 6, the account reopened next, which then
		// sees one conversation.
		Backend.signIn("anna@example.com", "anna123");
		Backend.post(NetworkUtils.MESSAGES_SERVICE + 6, Collections.singletonMap("message", "Hi Ben!"));
		open("ben@example.com", "ben123");
		Backend.waitUntil("Anna's message", () -> messages.adapter.getCount() == 1);
		assertEquals(Arrays.asList("Anna Schmidt: Hi Ben!"), rows());

		shadowOf(main).clickMenuItem(R.id.messages_add);
		assertEquals(PrivateMessageRecipientActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chatTurnedOffForTheEventSaysSo() {
		// With user_chat set to false in the stored event settings, the section shows
		// chat_disabled1 right after opening and its adapter stays empty, with no wait.
		Store.put(Backend.store().object("event").optJSONObject("settings"), "user_chat", false);
		open("anna@example.com", "anna123");
		assertEquals(main.getString(R.string.chat_disabled1), noData());
		assertEquals(0, messages.adapter.getCount());
	}
}
