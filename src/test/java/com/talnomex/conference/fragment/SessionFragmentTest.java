/*
 * Runs the main activity in an extra-large landscape configuration, where the schedule fills one
 * pane and a session fragment fills the details pane. Each test signs in, launches the activity
 * and polls detailsTitle until the first session shows. The tests then tap rows and mark
 * favourites, rebuild the activity from saved state, or leave the pane before the server answers,
 * both with the server up and with it stopped. detailsTitle returns null until the pane holds a
 * SessionFragment with a view, so polling on it never throws during loading.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;

import server.ConferenceServer;

/** On a tablet the schedule opens its sessions in the details pane (SessionFragment). */
@RunWith(ServerTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SessionFragmentTest {

	private MainActivity main;

	private Fragment details() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
	}

	private String detailsTitle() {
		Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
		// Returns null rather than throwing while the pane is empty, holds another fragment, or
		// has no view yet.
		if (!(details instanceof SessionFragment) || details.getView() == null)
			return null;
		return ((TextView) details.getView().findViewById(R.id.session_name)).getText().toString();
	}

	@Test
	public void opensTheTappedSessionBesideTheScheduleAndMarksItThere() {
		Backend.signIn("ben@example.com", "ben123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.waitUntil("the first session", () -> "Opening keynote".equals(detailsTitle()));

		ScheduleViewPagerFragment schedule = (ScheduleViewPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
		// Child 0 of the pager is taken as the first day's page, and row 2 as its third session.
		ListView page = (ListView) schedule.vp.getChildAt(0);
		page.getAdapter().getView(2, null, page).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Secure devices at scale", detailsTitle());
		// The schedule adapter keeps the selected session for each page: page 0 now has id 102
		// selected.
		assertEquals(102, schedule.adapter.getSelectedOnList(0));

		final TextView button = (TextView) main.getSupportFragmentManager().findFragmentById(R.id.content_main_details)
				.getView().findViewById(R.id.session_btn_add_favourites);
		button.performClick();
		// Polling on the button's label waits for the favourite to take effect; after that, the
		// schedule row must show the favourite icon as well.
		Backend.waitUntil("the favourite", () -> button.getText().toString().equals(main.getString(R.string.btn_remove_from_favourites)));
		View row = page.getAdapter().getView(2, null, page);
		assertEquals(R.drawable.favorite_session, shadowOf(((ImageView) row.findViewById(R.id.element_schedule_row_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSessionBesideTheScheduleDoesNotStopTheScreenThatTheSystemBuildsAgain() {
		Backend.signIn("ben@example.com", "ben123");
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
		main = shown.get();
		Backend.waitUntil("the first session", () -> "Opening keynote".equals(detailsTitle()));
		// the screen was destroyed in the background, then the whole app
		Bundle saved = new Bundle();
		// The saved bundle restores the fragments and the emptied session list forces a fresh
		// load, so the details pane must come back with the first session again.
		shown.pause().stop().saveInstanceState(saved).destroy();
		App.setSessionList(new ArrayList<Session>());
		main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		Backend.waitUntil("the first session again", () -> "Opening keynote".equals(detailsTitle()));
	}

	/** Marks the session in the pane as a favourite and rates it, then, before the server answers, leaves it. */
	private void favouriteRateAndLeave() {
		// Waits until the rating layout is visible, so that the favourite and rating controls are
		// ready to use.
		Backend.waitUntil("the session's rating", () -> details().getView().findViewById(R.id.layout_rating).getVisibility() == View.VISIBLE);
		details().getView().findViewById(R.id.session_btn_add_favourites).performClick();
		((RatingBar) details().getView().findViewById(R.id.feedback_rate_ratingbar)).setRating(4);
		// The details fragment is replaced synchronously before settle, so any reply from the
		// server arrives after the session fragment is gone.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, new NextFragment()).commitNow();
		Backend.settle();
	}

	@Test
	public void aSessionLeftBeforeTheServerAnswersShowsNothing() throws Exception {
		Backend.signIn("ben@example.com", "ben123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.waitUntil("the first session", () -> "Opening keynote".equals(detailsTitle()));
		favouriteRateAndLeave();

		// and failing
		int port = new URL(Customization.SERVER).getPort();
		ConferenceServer.stop();
		try {
			ListView page = (ListView) ((ScheduleViewPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main)).vp.getChildAt(0);
			// Opens the third row in the pane again while the server is down, then repeats the
			// leave, so the failures also return after the fragment is gone.
			page.getAdapter().getView(2, null, page).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			favouriteRateAndLeave();
		} finally {
			ConferenceServer.start(port);
		}
	}
}
