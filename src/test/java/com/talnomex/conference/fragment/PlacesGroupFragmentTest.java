/*
 * Drives a places-group fragment inside the main activity against the test server, and checks
 * which categories it lists and which category screen it starts. open builds the activity, swaps
 * the fragment in, drains the main looper and caches the list view. names and opened then read the
 * list's wrapped rows and the next started activity. Every test calls open first, because both
 * helpers depend on the fields it sets.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlacesCategoryActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A places group section on a phone (PlacesGroupFragment in MainActivity): its categories open their places. */
@RunWith(ServerTestRunner.class)
public class PlacesGroupFragmentTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	private void open(int groupId, String name) {
		PlacesGroupFragment group = new PlacesGroupFragment();
		group.initData(groupId, name);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.switchContent(group);
		// Draining the main looper lets the fragment switch and its view creation finish, so
		// getView is not null on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) group.getView().findViewById(R.id.listview);
	}

	/** The categories listed (LoadMoreListView adds its footer row after them). */
	private List<String> names() {
		// Unwrapping the HeaderViewListAdapter keeps the footer row out of the count; the outer
		// adapter would report one more, for example 3 instead of 2 categories.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Each row is inflated fresh with a null convertView, and its title is read from the
		// element_user_nick_text view.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			names.add(((TextView) rows.getView(i, null, list).findViewById(R.id.element_user_nick_text)).getText().toString());
		return names;
	}

	private Intent opened() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails unless the next started activity targets the category screen.
		// getNextStartedActivity also takes it off the queue, so a second call sees the following
		// one.
		assertEquals(PlacesCategoryActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void aGroupsCategoriesOpenTheirPlaces() {
		open(1, "Around the venue");
		// The categories arrive asynchronously, so the test polls until two rows are shown before
		// it checks the title and the order.
		Backend.waitUntil("the categories", () -> names().size() == 2);
		assertEquals("Around the venue", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Restaurants", "Hotels"), names());

		((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, null, list).performClick();
		// Clicking row index 1 (Hotels) must start the category screen with category id 2 and its
		// name as extras.
		Intent category = opened();
		assertEquals(2, category.getIntExtra("category_id", 0));
		assertEquals("Hotels", category.getStringExtra("category_name"));
	}

	@Test
	public void aGroupWithOneCategoryOpensItAtOnceAndListsItForTheWayBack() {
		open(2, "Getting there");
		// With a single category the fragment starts it as soon as it loads, so the opened intent
		// is already queued when the list shows one row.
		Backend.waitUntil("the category", () -> names().size() == 1);
		assertEquals(3, opened().getIntExtra("category_id", 0));
		assertEquals(Arrays.asList("Stations"), names());

		// A pause and resume must not start the category a second time: the next started activity
		// stays null while the row remains listed.
		controller.pause().resume();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(Arrays.asList("Stations"), names());
	}

	@Test
	public void anUnknownGroupIsReported() {
		open(9, "Gone");
		// An unknown group id yields a toast instead of rows, so the test polls on the toast text
		// to wait for the server's answer.
		Backend.waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No such places group", ShadowToast.getTextOfLatestToast());
		assertEquals(0, names().size());
	}
}
