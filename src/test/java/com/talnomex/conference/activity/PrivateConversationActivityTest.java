/*
 * Tests private conversations between signed-in attendees against the test backend. Each test
 * signs in, opens a conversation with the extras that other screens pass, and then reads message
 * texts from the row views or counts stored messages. The cases are paging older messages in when
 * a long conversation is scrolled to the top, how message times are shown, an empty conversation
 * with an empty send, and replies written from the other side reaching the first sender through a
 * push broadcast.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A conversation between two attendees (PrivateConversationActivity) against the backend stand-in. */
@RunWith(ServerTestRunner.class)
public class PrivateConversationActivityTest {

	/** Opened as ProfileActivity or a notification opens it: id, name, image_timestamp. */
	private PrivateConversationActivity open(int id, String name) {
		// The extras are an attendee id, a display name and an image timestamp of 0.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateConversationActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("image_timestamp", 0);
		return Robolectric.buildActivity(PrivateConversationActivity.class, intent).setup().get();
	}

	/** The texts of the message rows, top to bottom. */
	public static List<String> texts(View screen) {
		// Rows are read in child order, which is top to bottom on screen.
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.private_conversation_message_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.element_private_message_text);
			// Rows without a message text view are skipped, so only message rows are counted.
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	private static List<String> texts(PrivateConversationActivity a) {
		return texts(a.getWindow().getDecorView());
	}

	/**
	 * Sets the edit text and presses send, so the same path is used as when a person types.
	 */
	private static void send(View screen, String text) {
		((EditText) screen.findViewById(R.id.private_conversation_edit_text)).setText(text);
		screen.findViewById(R.id.private_conversation_send_btn).performClick();
	}

	/**
	 * The store's message list is in insertion order, so its last entry is the newest. On an empty
	 * list optJSONObject(-1) gives null.
	 */
	private static JSONObject lastMessage() {
		JSONArray all = Backend.store().list("messages");
		return all.optJSONObject(all.length() - 1);
	}

	@Test
	public void scrollingALongConversationToTheTopLoadsOlderMessages() {
		Backend.signIn("anna@example.com", "anna123");
		PrivateConversationActivity a = open(2, "Tomasz Nowak");
		// The first load brings the 10 newest messages, oldest at index 0.
		Backend.waitUntil("the newest messages", () -> texts(a).size() == 10);
		assertEquals("Do you rotate keys per device or per fleet?", texts(a).get(0));
		assertEquals("See you!", texts(a).get(9));

		View scroll = a.findViewById(R.id.private_conversation_scroll);
		// The screen scrolls itself to the newest message after loading, so the test waits for
		// that before scrolling back.
		Backend.waitUntil("the scroll to the newest", () -> scroll.getScrollY() > 10);
		// Reaching the top triggers a load of older messages.
		scroll.scrollTo(0, 0);
		// Two older messages are put above the others, so the first message of the earlier page
		// moves from index 0 to index 2.
		Backend.waitUntil("the older messages", () -> texts(a).size() == 12);
		assertEquals("Hello Tomasz, loved your talk on device keys.", texts(a).get(0));
		assertEquals("Do you rotate keys per device or per fleet?", texts(a).get(2));
	}

	@Test
	public void aWeeksOldMessageShowsItsDateAndAJustSentOneJustNow() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		PrivateConversationActivity a = open(2, "Tomasz Nowak");
		Backend.waitUntil("the newest messages", () -> texts(a).size() == 10);
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.private_conversation_message_list);
		// The expected text uses the device's date format, the same format the screen uses for
		// messages old enough to show a date.
		String june9 = DateFormat.getDateFormat(a).format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-06-09 14:20"));
		assertEquals(june9, ((TextView) rows.getChildAt(0).findViewById(R.id.element_private_message_time)).getText().toString());

		send(a.getWindow().getDecorView(), "One more question.");
		Backend.waitUntil("the sent message", () -> texts(a).size() == 11);
		// The just-sent message is row 10, after the ten loaded ones, and its time reads as the
		// "just now" string.
		assertEquals(a.getString(R.string.time_just_now),
				((TextView) rows.getChildAt(10).findViewById(R.id.element_private_message_time)).getText().toString());
	}

	@Test
	public void aMessageToSomeoneNewIsAnsweredAndTheAnswerShowsInMine() {
		Backend.signIn("anna@example.com", "anna123");
		// Attendee 6 has no conversation with the signed-in attendee yet.
		PrivateConversationActivity anna = open(6, "Ben Okafor");
		View annaScreen = anna.getWindow().getDecorView();
		// With no messages the empty view shows instead of the list.
		Backend.waitUntil("the empty conversation", () -> anna.findViewById(R.id.no_data_ll).getVisibility() == View.VISIBLE);
		assertEquals(anna.getString(R.string.no_messages), ((TextView) anna.findViewById(R.id.no_data_text)).getText().toString());

		// An empty text only shows a toast asking for a message.
		send(annaScreen, "");
		assertEquals(anna.getString(R.string.type_in_message), ShadowToast.getTextOfLatestToast());
		// The count before sending shows that exactly one record is added, addressed to attendee
		// 6.
		int before = Backend.store().list("messages").length();
		send(annaScreen, "Hi Ben, shall we meet at the workshop?");
		Backend.waitUntil("the sent message", () -> texts(anna).size() == 1);
		assertEquals(before + 1, Backend.store().list("messages").length());
		assertEquals(6, lastMessage().optInt("to"));

		// Signing in as attendee 6 and opening attendee 5's conversation shows the same message
		// from the other side.
		Backend.signIn("ben@example.com", "ben123");
		PrivateConversationActivity ben = open(5, "Anna Schmidt");
		Backend.waitUntil("Anna's message", () -> texts(ben).size() == 1);
		assertEquals("Hi Ben, shall we meet at the workshop?", texts(ben).get(0));
		send(ben.getWindow().getDecorView(), "Yes, see you there.");
		Backend.waitUntil("the answer", () -> texts(ben).size() == 2);
		send(ben.getWindow().getDecorView(), "I will bring coffee.");
		Backend.waitUntil("the second answer", () -> texts(ben).size() == 3);
		assertEquals(5, lastMessage().optInt("to"));

		// the push service tells Anna's open conversation that Ben wrote
		Backend.signIn("anna@example.com", "anna123");
		// This is the broadcast the push service sends; type 1 marks a private message and the id
		// names the sender.
		Intent push = new Intent("com.talnomex.conference.DISPLAY_MESSAGE");
		push.putExtra("type", 1);
		push.putExtra("id", 6);
		push.putExtra("name", "Ben Okafor");
		push.putExtra("message", "Ben Okafor");
		push.putExtra("body", "I will bring coffee.");
		// It goes to the first screen, which is still alive, and makes it load the two replies.
		anna.sendBroadcast(push);
		Backend.waitUntil("the answers in Anna's conversation", () -> texts(anna).size() == 3);
		assertEquals(Arrays.asList("Hi Ben, shall we meet at the workshop?", "Yes, see you there.", "I will bring coffee."), texts(anna));
	}
}
