/*
 * Hosts the questions fragment in a plain toolbar activity, waits for its session list to load
 * from the server, and checks that tapping a session is refused with a warning dialog while signed
 * out but opens the session's questions screen once signed in.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.fragment.RSSFragmentTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The questions section (QuestionsFragment): the sessions that take questions. */
@RunWith(ServerTestRunner.class)
public class QuestionsFragmentTest {

	@Test
	public void theSectionListsTheSessionsThatTakeQuestionsAndOpensOneSignedIn() {
		AppCompatActivity host = host(new QuestionsFragment());
		ListView list = (ListView) host.findViewById(R.id.schedule_list);
		// The adapter is set only once the sessions have loaded, so a null adapter means the load
		// is still running.
		Backend.waitUntil("the sessions", () -> list.getAdapter() != null);
		// the sessions in the feedback: 101, 102, 104, 105, 107 and 108
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Edge computing panel", list.getAdapter().getItem(2));

		// Clicking position 2, the third session (id 104), with a null view goes straight to the
		// item click listener; signed out, no activity starts.
		list.performItemClick(null, 2, 0);
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);

		// After sign-in the same tap is accepted and starts the questions activity with the
		// session's id and name as extras.
		Backend.signIn("ben@example.com", "ben123");
		list.performItemClick(null, 2, 0);
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(SessionQuestionsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(104, open.getIntExtra("id", 0));
		assertEquals("Edge computing panel", open.getStringExtra("name"));
	}
}
