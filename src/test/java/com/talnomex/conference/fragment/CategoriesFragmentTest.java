/*
 * Loads MainActivity with an emptied session list and waits for the schedule reply to refill it.
 * It then shows CategoriesFragment and checks the legend's four rows and the last row's title.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** The colour legend as a section of MainActivity, from the categories the schedule reply carries. */
@RunWith(ServerTestRunner.class)
public class CategoriesFragmentTest {

	@Test
	public void listsTheColourCategories() {
		// Emptying the list first means the wait ends only once the schedule reply, which carries
		// the categories, has refilled it.
		App.setSessionList(new ArrayList<Session>());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.waitUntil("the schedule", () -> !App.getSessionList().isEmpty());
		CategoriesFragment categories = new CategoriesFragment();
		main.switchContent(categories);
		// Idling creates the fragment's view before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) categories.getView().findViewById(R.id.schedule_list);
		assertEquals(4, list.getAdapter().getCount());
		View last = list.getAdapter().getView(3, null, list);
		assertEquals("International IoT day", ((TextView) last.findViewById(R.id.element_category_row_title)).getText().toString());
	}
}
