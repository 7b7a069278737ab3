/*
 * Walks from the polls section to a session's live poll. host, from RSSFragmentTest, puts
 * PollsFragmentV2 in an activity whose list names each session that has a poll. Tapping one starts
 * SessionPollActivityV2 with that session's id. A vote is sent to the server and the tally is
 * shown as text. A second vote replaces the first. A poll added to the store later is picked up as
 * the main looper's clock advances.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.fragment.RSSFragmentTest.host;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.fragment.PollsFragmentV2;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The polls section (PollsFragmentV2) and a session's live poll (SessionPollActivityV2). Seed: one
 * poll in session 104, "Where should the computing happen?", with Ben's vote for "At the edge".
 */
@RunWith(ServerTestRunner.class)
public class SessionPollActivityV2Test {

	private static String text(SessionPollActivityV2 poll, int id) {
		return ((TextView) poll.findViewById(id)).getText().toString();
	}

	/**
	 * Answer buttons are the children of question_answers in order, so index 1 is the second
	 * answer.
	 */
	private static Button answer(SessionPollActivityV2 poll, int i) {
		return (Button) ((ViewGroup) poll.findViewById(R.id.question_answers)).getChildAt(i);
	}

	@Test
	public void aLivePollOpensFromThePollsSectionTakesAVoteAndFollowsTheNextQuestion() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		AppCompatActivity host = host(new PollsFragmentV2());
		ListView list = (ListView) host.findViewById(R.id.schedule_list);
		// The adapter is set only after the sessions arrive, so a null adapter means they are
		// still loading.
		Backend.waitUntil("the sessions with a poll", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Edge computing panel", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(104, open.getIntExtra("id", 0));

		SessionPollActivityV2 poll = Robolectric.buildActivity(SessionPollActivityV2.class, open).setup().get();
		Backend.waitUntil("the question", () -> text(poll, R.id.question_text).equals("Where should the computing happen?"));
		assertEquals("Edge computing panel", poll.getSupportActionBar().getTitle().toString());
		assertEquals("At the edge", answer(poll, 1).getText().toString());
		answer(poll, 1).performClick();
		Backend.waitUntil("the result", () -> text(poll, R.id.no_data_text).startsWith("Thank you"));
		// Two votes are counted: Ben's seed vote and Anna's, both for "At the edge", which gives 2
		// (100%) against 0 for the others.
		assertEquals("Thank you for your vote! 2 votes so far:\nOn the device: 0 (0%)\nAt the edge: 2 (100%)\nIn the cloud: 0 (0%)",
				text(poll, R.id.no_data_text));

		// a second vote replaces the voter's first one
		answer(poll, 2).performClick();
		// After Anna switches, the edge and the cloud each hold 1 of 2 votes, which is 50% each.
		Backend.waitUntil("the new result", () -> text(poll, R.id.no_data_text).contains("In the cloud: 1 (50%)"));
		JSONObject votes = Backend.store().find("polls", 1).optJSONObject("votes");
		assertEquals(2, votes.length());
		// Votes are keyed by voter id. Anna (5) now holds answer 3, and the map still has two
		// entries, one per voter.
		assertEquals(3, votes.optInt("5"));

		JSONObject next = new JSONObject().put("session_id", 104).put("question", "Who runs your edge nodes?")
				.put("answers", new JSONArray("[{\"id\":4,\"text\":\"We do\"},{\"id\":5,\"text\":\"A provider\"}]"));
		// The new question is stored under the same session the poll screen is showing.
		Backend.store().add("polls", next);
		Backend.waitUntil("the next question", () -> {
			// Each check moves the main looper's clock on by one second, so any work the screen
			// posted with a delay comes due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return text(poll, R.id.question_text).equals("Who runs your edge nodes?");
		});
		// Both answers of the new question replace the three old buttons.
		assertEquals(2, ((ViewGroup) poll.findViewById(R.id.question_answers)).getChildCount());
		assertEquals("A provider", answer(poll, 1).getText().toString());
	}
}
