/*
 * Checks the news screen end to end: opening it clears the stored news badge count, the list fills
 * from the server, the search box filters rows by a word and its clear button restores them. A
 * second screen is then built with the server stopped, to show that news saved by the first run
 * still appear and that no loading dialog is left showing. The server is restarted on its original
 * port before the final assertion.
 */
package com.talnomex.conference.activity;

import static com.talnomex.conference.fragment.RSSFragmentTest.rows;
import static com.talnomex.conference.fragment.RSSFragmentTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import server.ConferenceServer;

/** The news (NewsActivity, as a news banner opens it, showing the news section's NewsFragment). */
@RunWith(ServerTestRunner.class)
public class NewsActivityTest {

	@Test
	public void aBannerOpensTheNewsWhichAWordFilters() throws IOException {
		// A non-zero badge count is stored first, so the check below can show that opening the
		// screen resets it to 0.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 2);
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		assertEquals("News", ((Toolbar) news.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(0, PreferencesUtil.getInt("NEWS_EXCLAMATION"));
		ViewGroup list = (ViewGroup) news.findViewById(R.id.news_list);
		// The rows arrive asynchronously, so the test polls until all three exist before reading
		// them.
		Backend.waitUntil("the news", () -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("The Berlin chapter evening starts at 19:00 at Hotel Spree.",
				"The opening keynote starts at 9:00 in Hall A, with live captions.",
				"Registration opens at 8:00 in the foyer of Hall A. Bring your ticket."), rows(list, R.id.news_row_text));
		// only the keynote news has a picture
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.photo_container).getVisibility());
		// Row 0 has no picture, so its photo container is removed from layout, not just hidden.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.photo_container).getVisibility());

		// Matching ignores case: "hall a" keeps the two rows that contain "Hall A" and drops the
		// third.
		search(news).setText("hall a");
		assertEquals(2, list.getChildCount());
		// A word found in no row leaves the list empty.
		search(news).setText("workshop");
		assertEquals(Collections.emptyList(), rows(list, R.id.news_row_text));
		// The clear button is looked up beside the search field, in the field's parent, and shows
		// while the field holds text.
		View clear = ((View) search(news).getParent()).findViewById(R.id.search_clear_button);
		assertEquals(View.VISIBLE, clear.getVisibility());
		// One click empties the field and brings back all three rows.
		clear.performClick();
		assertEquals(3, list.getChildCount());
		assertTrue(search(news).getText().length() == 0);

		// without a network the saved news show, and no spinner stays over them
		int port = new URL(Customization.SERVER).getPort();
		// The port is read before stopping, so the server can come back on the same port that the
		// app's server address expects.
		ConferenceServer.stop();
		// A fresh screen with no server can only fill its list from the news saved during the
		// first load.
		ViewGroup saved = (ViewGroup) Robolectric.buildActivity(NewsActivity.class).setup().get().findViewById(R.id.news_list);
		Backend.waitUntil("the saved news", () -> saved.getChildCount() == 3);
		ConferenceServer.start(port);
		// The latest dialog, the loading spinner, must be closed once the saved news are shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
