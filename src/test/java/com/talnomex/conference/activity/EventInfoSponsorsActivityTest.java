/*
 * Checks under Robolectric that EventInfoSponsorsActivity lists one sponsor group, chosen by the
 * groupId extra, with the group's header row before its sponsors. It also checks that a tapped
 * sponsor opens the details screen with its id. After a category's reply is parsed, an intent
 * without extras lists every group of that category. The rows helper turns the adapter into
 * readable strings: headers by their title text and sponsors as "#" and their id.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sponsors and exhibitors lists (EventInfoSponsorsActivity) of the event and of an event category. */
@RunWith(ServerTestRunner.class)
public class EventInfoSponsorsActivityTest {

	/** Each row of a sponsors list: a group's header title, or the sponsor's id ("#1"). */
	public static List<String> rows(ListView list) {
		// The rows are read from the adapter, not from the views on screen, so rows a ListView has
		// not laid out are still counted.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Sponsor s = (Sponsor) list.getAdapter().getItem(i);
			// A header's title lives only in its inflated view, so getView with a null convertView
			// builds a fresh row to read it from.
			rows.add(s.isCategory() ? ((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.sponsors_header_title)).getText().toString() : "#" + s.getId());
		}
		return rows;
	}

	private static EventInfoSponsorsActivity open(Intent intent) {
		return Robolectric.buildActivity(EventInfoSponsorsActivity.class, intent).setup().get();
	}

	private static ListView list(EventInfoSponsorsActivity activity) {
		return (ListView) activity.findViewById(R.id.schedule_list);
	}

	@Test
	public void sponsorsAndExhibitorsAreTheLeadGroupsOfTheirKind() {
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventInfoSponsorsActivity.class);

		// groupId 0 picks the event's sponsors group, whose rows are its header and sponsors 1 and
		// 2.
		EventInfoSponsorsActivity sponsors = open(intent.putExtra("groupId", 0));
		assertEquals("Sponsors", sponsors.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Gold sponsors", "#1", "#2"), rows(list(sponsors)));
		// putExtra replaces groupId on the same intent, so this second screen gets 1 while the
		// first screen was already built with 0.
		EventInfoSponsorsActivity exhibitors = open(intent.putExtra("groupId", 1));
		assertEquals("Exhibitors", exhibitors.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Exhibition partners", "#6"), rows(list(exhibitors)));

		ListView list = list(sponsors);
		// Position 2 is sponsor #2 in the rows above, so the details intent must carry sponsor_id
		// 2.
		list.getAdapter().getView(2, null, list).findViewById(R.id.element_sponsors_row_image_layout).performClick();
		Intent details = shadowOf(sponsors).getNextStartedActivity();
		assertEquals(EventInfoSponsorDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2, details.getIntExtra("sponsor_id", 0));
	}

	@Test
	public void aCategorysSponsorsOpenWithNoGroupGiven() {
		// EventInfoCategoryFragment starts the list with no extras: all the category's sponsors
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_CATEGORY_SERVICE + 42), "42");
		EventInfoSponsorsActivity sponsors = open(new Intent(RuntimeEnvironment.getApplication(), EventInfoSponsorsActivity.class));
		// With no groupId, both of the category's groups are listed in turn, each header followed
		// by its own sponsors.
		assertEquals(Arrays.asList("Gold sponsors", "#1", "App partner", "#3"), rows(list(sponsors)));
	}
}
