/*
 * Checks under Robolectric that the legend screen lists one row per colour category parsed from
 * the schedule reply, with its title, colour and, only for some rows, a date span. It also checks
 * that the exit button closes the screen.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The schedule's colour legend, from the categories the schedule reply carries. */
@RunWith(ServerTestRunner.class)
public class LegendActivityTest {

	@Test
	public void showsEachColourCategory() {
		// The schedule reply is parsed first, since the legend reads the categories that the parse
		// stores.
		new JSonParser().getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
		LegendActivity activity = Robolectric.buildActivity(LegendActivity.class).setup().get();
		assertEquals(activity.getString(R.string.legend), ((TextView) activity.findViewById(R.id.textView_name)).getText().toString());

		ListView list = (ListView) activity.findViewById(R.id.schedule_list);
		// The seed schedule carries four colour categories.
		assertEquals(4, list.getAdapter().getCount());
		View agenda = list.getAdapter().getView(0, null, list);
		assertEquals("Main agenda", ((TextView) agenda.findViewById(R.id.element_category_row_title)).getText().toString());
		// The colour strip's background holds the category's colour as an opaque ARGB value.
		assertEquals(0xff1565c0, ((ColorDrawable) agenda.findViewById(R.id.element_category_row_color).getBackground()).getColor());
		// The first category has no date, so its date line is hidden.
		assertEquals(View.GONE, agenda.findViewById(R.id.element_category_row_date).getVisibility());
		View event = list.getAdapter().getView(2, null, list);
		// The third category's date shows its start and end joined by " - ".
		assertEquals("2026-06-09 - 2026-06-09", ((TextView) event.findViewById(R.id.element_category_row_date)).getText().toString());

		// The exit button finishes the activity.
		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
	}
}
