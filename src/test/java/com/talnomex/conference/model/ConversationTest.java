/*
 * Tests that call the messages and forum services directly through Backend and parse the replies
 * with JSonParser. They switch the signed-in user to see what each one is served. Both helpers act
 * as whoever signed in last. The first test also writes to the store by sending, which the store's
 * reset before each test undoes.
 */
package com.talnomex.conference.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the message and forum screens rest on: who sees which conversation, the paging cursors. */
@RunWith(ServerTestRunner.class)
public class ConversationTest {

	private final JSonParser parser = new JSonParser();

	/**
	 * Formats each conversation as the other person's first name and last message, in the order
	 * the server returns them.
	 */
	private List<String> conversationsWith(String query) {
		List<String> names = new ArrayList<String>();
		for (Conversation c : parser.getConversations(Backend.get(NetworkUtils.MESSAGES_SERVICE + query)))
			names.add(c.getWith().getFirstName() + ": " + c.getMessage());
		return names;
	}

	private byte[] send(int to, String text) {
		return Backend.post(NetworkUtils.MESSAGES_SERVICE + to, Collections.singletonMap("message", text));
	}

	@Test
	public void aConversationIsSeenByItsTwoPeopleOnlyNewestFirst() {
		Backend.signIn("anna@example.com", "anna123");
		assertEquals(Arrays.asList("Maria: Welcome to IoT Global, Anna!", "Tomasz: See you!"), conversationsWith("?limit=25"));
		// With limit 1, page 2 holds the second conversation, so pages count from 1.
		assertEquals(Arrays.asList("Tomasz: See you!"), conversationsWith("?limit=1&page=2"));

		Backend.signIn("ben@example.com", "ben123");
		// The second user starts with no conversations.
		assertEquals(Collections.emptyList(), conversationsWith("?limit=25"));
		assertTrue(parser.isValid(send(5, "Hi Anna")));
		List<Message> mine = parser.getMessages(Backend.get(NetworkUtils.MESSAGES_SERVICE + 5 + "/?limit=10"));
		// A message the signed-in user sent reads as not addressed to them.
		assertFalse(mine.get(0).isToMe());

		Backend.signIn("anna@example.com", "anna123");
		assertEquals("Ben: Hi Anna", conversationsWith("?limit=25").get(0));
		// For the recipient, the same message in conversation 6 reads as addressed to them.
		assertTrue(parser.getMessages(Backend.get(NetworkUtils.MESSAGES_SERVICE + 6 + "/?limit=10")).get(0).isToMe());

		// Clara takes no private messages
		assertEquals(403, parser.getError(send(7, "Hello Clara")).getCode());
	}

	@Test
	public void olderThanPagesBackThroughAConversationAndATopic() {
		Backend.signIn("anna@example.com", "anna123");
		// Conversation 2 holds twelve messages. The newest ten come back with ids 3 to 12, lowest
		// first.
		List<Message> newest = parser.getMessages(Backend.get(NetworkUtils.MESSAGES_SERVICE + 2 + "/?limit=10"));
		assertEquals(10, newest.size());
		assertEquals(3, newest.get(0).getId());
		assertEquals(12, newest.get(9).getId());
		// older_than=3 returns the messages before id 3, so ids 1 and 2.
		List<Message> older = parser.getMessages(Backend.get(NetworkUtils.MESSAGES_SERVICE + 2 + "/?limit=10&older_than=3"));
		assertEquals(2, older.size());
		assertEquals(1, older.get(0).getId());

		// The forum uses the same cursor. Two posts precede post 3 in topic 1.
		List<ForumMessage> posts = parser.getForumMessages(Backend.get(NetworkUtils.FORUM_SERVICE + 1 + "/?limit=10&older_than=3"));
		assertEquals(2, posts.size());
		assertEquals("Lucas", posts.get(0).getAuthor().getFirstName());
	}
}
