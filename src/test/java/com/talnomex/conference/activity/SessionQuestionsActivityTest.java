/*
 * Tests the questions screen of session 101. A ViewPager holds two SessionQuestionsFragment tabs,
 * Best and Recent, which list the same questions in different orders. The helpers read the message
 * of each row in a tab's list, and waitFor polls until a tab shows exactly the given messages in
 * that order. The tests cover asking through SendQuestionActivity and seeing the question after
 * resuming, keeping the questions across a recreate, searching both tabs, and voting, which
 * reorders Best while the server keeps one vote per user.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.fragment.SessionQuestionsFragment;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session's questions (SessionQuestionsActivity, with the extras SessionActivity passes) and asking
 * one (SendQuestionActivity). Seed questions of session 101, newest first: 3 "slides" (0 votes),
 * 2 "privacy" (1 vote), 1 "platform" (1 vote).
 */
@RunWith(ServerTestRunner.class)
public class SessionQuestionsActivityTest {

	private static final String PLATFORM = "Which platform will win the smart home?";
	private static final String PRIVACY = "How do you handle privacy at home?";
	private static final String SLIDES = "Will the slides be shared?";

	/**
	 * The extras are the id and name of session 101.
	 */
	private static ActivityController<SessionQuestionsActivity> open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionQuestionsActivity.class);
		intent.putExtra("id", 101);
		intent.putExtra("name", "Opening keynote");
		return Robolectric.buildActivity(SessionQuestionsActivity.class, intent).setup();
	}

	/** The tab's fragment: 0 Best, 1 Recent. */
	private static SessionQuestionsFragment tab(SessionQuestionsActivity a, int i) {
		// The pager's adapter hands back each tab's fragment by position.
		return (SessionQuestionsFragment) ((FragmentPagesAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(i);
	}

	private static ViewGroup rows(SessionQuestionsFragment tab) {
		return (ViewGroup) tab.getView().findViewById(R.id.session_questions_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> messages(SessionQuestionsFragment tab) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < rows(tab).getChildCount(); i++)
			list.add(text(rows(tab).getChildAt(i), R.id.element_question_message));
		return list;
	}

	private static void waitFor(SessionQuestionsFragment tab, String... messages) {
		// The messages joined are the label shown on timeout. The lists must match in both count
		// and order.
		Backend.waitUntil(Arrays.toString(messages), () -> messages(tab).equals(Arrays.asList(messages)));
	}

	@Test
	public void aQuestionAskedInASessionAppearsInItsQuestions() {
		Backend.signIn("anna@example.com", "anna123");
		ActivityController<SessionQuestionsActivity> controller = open();
		SessionQuestionsActivity a = controller.get();
		// Recent lists newest first: 3, 2, 1.
		waitFor(tab(a, 1), SLIDES, PRIVACY, PLATFORM);

		shadowOf(a).clickMenuItem(R.id.question_add);
		// Pausing here and resuming after the send matches leaving for SendQuestionActivity and
		// coming back, which is when the new question is expected to show.
		controller.pause();
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertEquals(SendQuestionActivity.class.getName(), ask.getComponent().getClassName());
		SendQuestionActivity send = Robolectric.buildActivity(SendQuestionActivity.class, ask).setup().get();
		shadowOf(send).clickMenuItem(R.id.send);
		// Sending an empty question only shows a toast and sends nothing.
		assertEquals(send.getString(R.string.type_in_question), ShadowToast.getTextOfLatestToast());

		((EditText) send.findViewById(R.id.send_question_message)).setText("Is Matter ready?");
		shadowOf(send).clickMenuItem(R.id.send);
		// The asking screen finishes only once the server has accepted the question.
		Backend.waitUntil("the question sent", send::isFinishing);
		JSONArray all = Backend.store().list("questions");
		// The newest question is last in the store, and person 5 is Anna, the signed-in user.
		JSONObject asked = all.optJSONObject(all.length() - 1);
		assertEquals(101, asked.optInt("session_id"));
		assertEquals(5, asked.optInt("person_id"));

		controller.resume();
		// The new question leads Recent and carries the author's name.
		waitFor(tab(a, 1), "Is Matter ready?", SLIDES, PRIVACY, PLATFORM);
		assertEquals("Anna Schmidt", text(rows(tab(a, 1)).getChildAt(0), R.id.element_question_name));
	}

	@Test
	public void aTurnedScreenKeepsTheSessionsQuestions() {
		Backend.signIn("anna@example.com", "anna123");
		ActivityController<SessionQuestionsActivity> controller = open();
		waitFor(tab(controller.get(), 1), SLIDES, PRIVACY, PLATFORM);
		controller.recreate();
		// After recreate, the tab is read from the new activity's fragment manager, where Recent
		// is at index 1.
		SessionQuestionsFragment recent = (SessionQuestionsFragment) controller.get().getSupportFragmentManager().getFragments().get(1);
		waitFor(recent, SLIDES, PRIVACY, PLATFORM);
	}

	@Test
	public void questionsAreSortedSearchedAndVotedOnceByEachUser() {
		Backend.signIn("anna@example.com", "anna123");
		SessionQuestionsActivity a = open().get();
		SessionQuestionsFragment best = tab(a, 0);
		// Best orders by votes: privacy and platform have one vote each with privacy first, and
		// slides with none comes last.
		waitFor(best, PRIVACY, PLATFORM, SLIDES);
		waitFor(tab(a, 1), SLIDES, PRIVACY, PLATFORM);

		shadowOf(a).clickMenuItem(R.id.question_search);
		EditText search = (EditText) a.searchView.findViewById(android.R.id.edit);
		// The match ignores case, so "PRIVACY" finds the privacy question.
		search.setText("PRIVACY");
		assertEquals(Arrays.asList(PRIVACY), messages(best));
		// "dana" is not in any message yet still finds SLIDES, so the search looks beyond the
		// message text.
		search.setText("dana");
		assertEquals(Arrays.asList(SLIDES), messages(tab(a, 1)));
		// Closing the search clears it and brings all three questions back.
		a.searchView.close(true);
		assertEquals(3, messages(best).size());

		// Row 1 of Best is the platform question.
		View platform = rows(best).getChildAt(1);
		assertEquals("1 vote", text(platform, R.id.element_question_rate));
		platform.findViewById(R.id.element_question_up).performClick();
		Backend.waitUntil("the vote", () -> text(platform, R.id.element_question_up).equals(a.getString(R.string.upvoted)));
		assertEquals("2 votes", text(platform, R.id.element_question_rate));
		// With two votes, platform moves ahead of privacy.
		waitFor(best, PLATFORM, PRIVACY, SLIDES);
		Map<String, String> again = new HashMap<String, String>();
		again.put("myvote", "1");
		// Voting a second time as Anna, sent straight to the server, leaves a single vote for her.
		// The list holds the seed voter 7 and Anna 5.
		Backend.post(NetworkUtils.SESSION_SERVICE + "/101/questions/1/vote", again);
		assertEquals("[7,5]", Backend.store().find("questions", 1).optJSONArray("votes").toString());

		// Platform is now row 0, and tapping its already-upvoted button withdraws the vote.
		View voted = rows(best).getChildAt(0);
		assertEquals(a.getString(R.string.upvoted), text(voted, R.id.element_question_up));
		voted.findViewById(R.id.element_question_up).performClick();
		Backend.waitUntil("the vote withdrawn", () -> text(voted, R.id.element_question_rate).equals("1 vote"));
		assertEquals(a.getString(R.string.upvote_question), text(voted, R.id.element_question_up));
		waitFor(best, PRIVACY, PLATFORM, SLIDES);
		// Only the seed voter's vote remains, and platform drops back behind privacy.
		assertEquals("[7]", Backend.store().find("questions", 1).optJSONArray("votes").toString());
	}
}
