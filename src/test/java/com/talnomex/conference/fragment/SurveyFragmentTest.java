/*
 * Checks the survey fragment against the test server. survey() hosts it and waits for three
 * questions; row and answer inflate a question's row and pick one of its answer views; kept reads
 * what the store holds for a person and a question. Answers are clicked as one signed-in user and
 * then as a second, and the stored JSON is polled. Signed out, a click brings up a warning dialog.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.fragment.RSSFragmentTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.WarningDialog;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The survey section (SurveyFragment): every survey question, each with one answer per user. */
@RunWith(ServerTestRunner.class)
public class SurveyFragmentTest {

	private static ListView survey() {
		AppCompatActivity host = host(new SurveyFragment());
		ListView list = (ListView) host.findViewById(R.id.schedule_list);
		Backend.waitUntil("the questions", () -> list.getAdapter().getCount() == 3);
		return list;
	}

	/** The question's row, as the list shows it. */
	static View row(ListView list, int question) {
		// Each call inflates a new row view with no convertView.
		return list.getAdapter().getView(question, null, list);
	}

	private static View answer(ListView list, int question, int answer) {
		// Answer views are the children of the row's layout_answers, in order, so index 2 is the
		// third answer.
		return ((ViewGroup) row(list, question).findViewById(R.id.layout_answers)).getChildAt(answer);
	}

	private static String kept(int person, int question) {
		JSONObject answers = Backend.store().find("people", person).optJSONObject("survey_answers");
		// Returns null when the person has no answers object. Otherwise it returns the text of the
		// value stored under the question key, for example ["9"] for question 3, or the string
		// "null" when that key is missing.
		return answers == null ? null : String.valueOf(answers.opt(String.valueOf(question)));
	}

	@Test
	public void theSurveyTakesOneAnswerAQuestionForEachUser() {
		Backend.signIn("ben@example.com", "ben123");
		ListView list = survey();
		assertEquals("3. How did you hear about the event?", ((TextView) row(list, 2).findViewById(R.id.element_question_text)).getText().toString());
		answer(list, 2, 2).performClick();
		// List position 2 is question 3 in the store, so positions run one below the question
		// keys; this user's record is person 6.
		Backend.waitUntil("the answer", () -> "[\"9\"]".equals(kept(6, 3)));
		answer(list, 2, 0).performClick();
		// A second click on the same question replaces the stored answer rather than adding
		// another one.
		Backend.waitUntil("the answer changed", () -> "[\"7\"]".equals(kept(6, 3)));
		answer(list, 1, 0).performClick();
		Backend.waitUntil("a second question's answer", () -> "[\"5\"]".equals(kept(6, 2)));
		// Answering another question leaves the answer to question 3 as it was.
		assertEquals("[\"7\"]", kept(6, 3));

		// Signing in as another user and reopening the survey stores the answer under person 7 and
		// leaves person 6 untouched.
		Backend.signIn("clara@example.com", "clara123");
		answer(survey(), 2, 1).performClick();
		Backend.waitUntil("Clara's answer", () -> "[\"8\"]".equals(kept(7, 3)));
		assertEquals("[\"7\"]", kept(6, 3));
	}

	@Test
	public void signedOutTheSurveyShowsButAnAnswerIsRefused() {
		ListView list = survey();
		answer(list, 0, 0).performClick();
		// Signed out, the click is answered with a warning dialog, and polling waits for it to
		// appear.
		Backend.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
