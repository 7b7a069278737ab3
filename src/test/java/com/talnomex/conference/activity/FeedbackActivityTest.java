/*
 * Checks under Robolectric, against the local test server, the feedback flow of one category. The
 * test opens it from the feedback section, answers an overall question, reads the additional
 * questions before and after the screen is rebuilt, and rates a session. It then checks that new
 * screens show what the server kept. The open helper goes from the parsed schedule through the
 * categories list to FeedbackActivity, and tap clicks one of its buttons and builds the screen
 * that the started intent names. Answers and ratings are checked both in the views and in the
 * server's store for the signed-in person.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.fragment.EventInfoFragmentTest;
import com.talnomex.conference.fragment.FeedbackCategoriesFragment;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The feedback of a category (FeedbackActivity, opened from the feedback section) with its
 * overall and additional questions (QuestionsActivity) and rate panels (RatesActivity). Seed survey:
 * overall 1 "How would you rate…" (Excellent, Good, Fair, Poor) and 2 "come again" (Yes, No),
 * additional 3 "hear about" (Colleagues, Social media, Newsletter).
 */
@RunWith(ServerTestRunner.class)
public class FeedbackActivityTest {

	/** The feedback section (FeedbackCategoriesFragment in MainActivity), its first category tapped. */
	private static FeedbackActivity open() {
		// The schedule reply is parsed first, since the categories fragment lists the categories
		// it stores.
		new JSonParser().getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
		FeedbackCategoriesFragment categories = new FeedbackCategoriesFragment();
		// The categories fragment is shown inside a MainActivity by the helper that the event info
		// tests share.
		MainActivity main = EventInfoFragmentTest.open(categories, 0);
		ListView list = (ListView) categories.getView().findViewById(R.id.schedule_list);
		// A click on position 0 with a null view is enough for the item listener, which reads only
		// the position.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The first category has id 25, which FeedbackActivity receives as categoryId.
		assertEquals(25, intent.getIntExtra("categoryId", 0));
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		// The screen is returned only once its rate button is clickable, the sign that the
		// feedback has loaded.
		Backend.waitUntil("the feedback", () -> feedback.findViewById(R.id.feedback_rate).isClickable());
		return feedback;
	}

	/** The screen the button starts, as the button starts it. */
	private static <T extends android.app.Activity> T tap(FeedbackActivity feedback, int button, Class<T> screen) {
		// The screen is built from the intent the button actually started, so the extras it gets
		// are the ones FeedbackActivity chose.
		feedback.findViewById(button).performClick();
		Intent intent = shadowOf(feedback).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ListView list(android.app.Activity screen, int rows) {
		ListView list = (ListView) screen.findViewById(R.id.schedule_list);
		// The count must match exactly, which also fails if the adapter holds more rows than
		// expected.
		Backend.waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static View row(ListView list, int i) {
		// A null convertView inflates a fresh row, so each read reflects the adapter's current
		// data and not a stale row on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** The answer's view in the question's row. */
	private static TextView answer(ListView questions, int question, int answer) {
		// The answers are the children of layout_answers in the order they are shown, so answer 1
		// of question 0 is "Good".
		ViewGroup answers = (ViewGroup) row(questions, question).findViewById(R.id.layout_answers);
		return (TextView) answers.getChildAt(answer).findViewById(R.id.tv_answer_text);
	}

	private static boolean chosen(TextView answer) {
		// An answer counts as chosen only when its background is a plain colour equal to
		// answer_correct.
		return answer.getBackground() instanceof ColorDrawable && ((ColorDrawable) answer.getBackground()).getColor()
				== ContextCompat.getColor(answer.getContext(), R.color.answer_correct);
	}

	@Test
	public void aCategorysQuestionsAndRatePanelsAreAnsweredKeptAndShownAgain() {
		// The test signs in first, because the answers and rates are stored against the signed-in
		// person.
		Backend.signIn("anna@example.com", "anna123");
		FeedbackActivity feedback = open();
		assertEquals("Main agenda", feedback.getSupportActionBar().getTitle().toString());

		QuestionsActivity overall = tap(feedback, R.id.feedback_overall, QuestionsActivity.class);
		ListView questions = list(overall, 2);
		assertEquals("1. How would you rate IoT Global 2026?", ((TextView) row(questions, 0).findViewById(R.id.element_question_text)).getText().toString());
		assertEquals("Good", answer(questions, 0, 1).getText().toString());
		View good = answer(questions, 0, 1);
		((View) good.getParent()).performClick();
		// The rows are rebuilt through the adapter on each check until the kept answer shows as
		// chosen.
		Backend.waitUntil("the answer kept", () -> chosen(answer(questions, 0, 1)));
		assertTrue(!chosen(answer(questions, 0, 0)));
		JSONObject anna = Backend.store().find("people", 5);
		// The store for person 5 now holds the chosen answer under question 1 as a one-element
		// array of strings.
		assertEquals("[\"2\"]", anna.optJSONObject("survey_answers").optJSONArray("1").toString());

		QuestionsActivity additional = tap(feedback, R.id.feedback_additional, QuestionsActivity.class);
		// The additional list has one question, and it is numbered from 1 again.
		assertEquals("1. How did you hear about the event?", ((TextView) row(list(additional, 1), 0).findViewById(R.id.element_question_text)).getText().toString());
		// a tablet turned: the screen is built again with the same questions
		ActivityController<QuestionsActivity> turned = Robolectric.buildActivity(QuestionsActivity.class, additional.getIntent()).setup().recreate();
		assertEquals("1. How did you hear about the event?", ((TextView) row(list(turned.get(), 1), 0).findViewById(R.id.element_question_text)).getText().toString());

		// the sessions of the category that take ratings: 101, 102, 104, 105, 107 and 108
		RatesActivity rates = tap(feedback, R.id.feedback_rate, RatesActivity.class);
		// The six rows are the rating sessions named in the comment above, so row 2 is session
		// 104.
		ListView panels = list(rates, 6);
		assertEquals("Edge computing panel", ((TextView) row(panels, 2).findViewById(R.id.element_rate_row_title)).getText().toString());
		((RatingBar) row(panels, 2).findViewById(R.id.element_rate_row_ratingbar)).setRating(4);
		// The rating is stored on the server under the session's id as a string key, "104".
		Backend.waitUntil("the rating kept", () -> anna.optJSONObject("rates") != null && anna.optJSONObject("rates").optInt("104") == 4);

		// opened again, the screens show what the server kept
		QuestionsActivity again = tap(open(), R.id.feedback_overall, QuestionsActivity.class);
		assertTrue(chosen(answer(list(again, 2), 0, 1)));
		ListView ratedAgain = list(tap(open(), R.id.feedback_rate, RatesActivity.class), 6);
		// The rating bar of the same row shows 4 again, checked with no tolerance.
		assertEquals(4f, ((RatingBar) row(ratedAgain, 2).findViewById(R.id.element_rate_row_ratingbar)).getRating(), 0f);

		// closed, the screen takes no more pushes
		ActivityController<FeedbackActivity> closed = Robolectric.buildActivity(FeedbackActivity.class, feedback.getIntent()).setup().destroy();
		// The broadcast goes through the first screen's context after a separate copy of the
		// screen has been destroyed.
		feedback.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 3).putExtra("message", "Keynote moved"));
		// Idling the main looper delivers the broadcast to any receivers still registered.
		shadowOf(Looper.getMainLooper()).idle();
		// The destroyed screen's banner stays hidden, so the push did not reach it.
		assertEquals(View.GONE, closed.get().findViewById(R.id.button_notification_ll).getVisibility());
	}
}
