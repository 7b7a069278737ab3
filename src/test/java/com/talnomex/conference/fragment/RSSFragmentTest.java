/*
 * Provides hosting helpers that other fragment tests reuse, and checks the news feed fragment.
 * hostController builds a plain activity, gives it the fragment_host layout with its toolbar as
 * action bar, adds the fragment synchronously and drains the main looper; host returns only the
 * activity. search and rows read the toolbar's search field and the row texts. The feed test waits
 * for three items, filters them by typing, opens one through a view intent and fetches the linked
 * page from the server.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The news feed section (RSSFragment): the server's feed, built from the event's news. */
@RunWith(ServerTestRunner.class)
public class RSSFragmentTest {

	/** A plain activity with a toolbar as its action bar, showing the fragment. */
	public static AppCompatActivity host(Fragment fragment) {
		return hostController(fragment).get();
	}

	public static ActivityController<AppCompatActivity> hostController(Fragment fragment) {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		AppCompatActivity host = controller.get();
		host.setContentView(R.layout.fragment_host);
		// Making the toolbar the support action bar is what lets search() find the news_search
		// item in toolbar.getMenu().
		host.setSupportActionBar((Toolbar) host.findViewById(R.id.toolbar));
		// commitNow attaches the fragment synchronously, so its view exists when this method
		// returns.
		host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_host, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The search field of the action bar's news_search item. */
	public static EditText search(Activity activity) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// If the menu has no news_search item or its action view lacks the edit text, this throws
		// and the calling test fails.
		return (EditText) toolbar.getMenu().findItem(R.id.news_search).getActionView().findViewById(R.id.search_edit_text);
	}

	/** The text of each row's view with this id. */
	public static List<String> rows(ViewGroup list, int id) {
		List<String> rows = new ArrayList<String>();
		// Only the children currently laid out are read, so for a long list these are the visible
		// rows, not the whole adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return rows;
	}

	@Test
	public void theFeedListsTheNewsFiltersTitlesAndOpensAnItem() throws Exception {
		AppCompatActivity host = host(new RSSFragment());
		ViewGroup list = (ViewGroup) host.findViewById(R.id.news_list);
		// Polling on the child count waits for the feed to load; three rows are expected, in title
		// order.
		Backend.waitUntil("the feed", () -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("Chapter evening", "Keynote with live captions", "Registration is open"), rows(list, R.id.news_row_title));

		// Matching ignores case: the upper-case query still keeps the one keynote row, and the
		// list is checked without waiting.
		search(host).setText("KEYNOTE");
		assertEquals(Arrays.asList("Keynote with live captions"), rows(list, R.id.news_row_title));
		list.getChildAt(0).performClick();
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The item links to the server's news path for item 2; fetching that URL checks that the
		// page behind the link exists.
		assertEquals(Customization.SERVER + "/news/2", open.getDataString());
		String page = new String(Backend.get(open.getDataString()), "UTF-8");
		assertEquals(true, page.contains("The opening keynote starts at 9:00 in Hall A"));

		// Clearing the query brings all three rows back.
		search(host).setText("");
		assertEquals(3, list.getChildCount());
	}
}
