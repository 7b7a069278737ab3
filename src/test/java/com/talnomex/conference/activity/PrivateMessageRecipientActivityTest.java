/*
 * Tests the recipient picker against the conference server that ServerTestRunner provides. The
 * list loads attendees a page at a time and narrows to what is typed in its search view. A tapped
 * row starts a private conversation and closes the picker. The helpers read the ListView through
 * its adapter or through its laid-out children. Because server replies arrive asynchronously,
 * every check waits with Backend.waitUntil. The second test runs one shared check on two
 * activities to show that a page reply arriving after a search reply leaves the search results in
 * place.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.fragment.PeopleFragmentTest;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing whom to write to (PrivateMessageRecipientActivity, as MessagesFragment opens it on a phone). */
@RunWith(ServerTestRunner.class)
public class PrivateMessageRecipientActivityTest {

	/** The names the list shows. */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// HeaderViewListAdapter reports header and footer rows, such as the load-more row,
			// with a negative view type, so only person rows are read.
			if (adapter.getItemViewType(i) < 0)
				continue;
			TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.element_user_nick_text);
			names.add(name.getText().toString());
		}
		return names;
	}

	/** How many people the list holds (cheaper to wait on than their names). */
	public static int count(ListView list) {
		// The adapter counts the footer as a row, so ten people plus the footer gives 11 - 1 = 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The row of that person, as the list shows it. */
	public static View row(ListView list, String name) {
		// Only laid-out children are searched, so the list is laid out first. A person who is off
		// screen is not found and fails the test.
		PeopleFragmentTest.layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.element_user_nick_text);
			if (text != null && text.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not shown");
	}

	@Test
	public void theRecipientIsPickedFromThePagedSearchableAttendeesAndTheConversationOpens() {
		Backend.signIn("anna@example.com", "anna123");
		PrivateMessageRecipientActivity picker = Robolectric.buildActivity(PrivateMessageRecipientActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listview);
		Backend.waitUntil("the first page", () -> count(list) >= 10);
		// Scrolling to the tenth row and laying the list out there brings the end of the list into
		// view, which asks for the next page. Idling the main looper then runs the work that
		// request posts.
		list.setSelection(9);
		row(list, "Anna Schmidt");
		shadowOf(Looper.getMainLooper()).idle();
		// The second page adds two people, so rows 10 and 11 are the last two.
		Backend.waitUntil("the second page", () -> count(list) == 12);
		assertEquals(Arrays.asList("Karl Weber", "Lena Zimmer"), names(list).subList(10, 12));

		((EditText) picker.findViewById(R.id.searchView).findViewById(android.R.id.edit)).setText("okafor");
		Backend.waitUntil("the search", () -> count(list) == 1);
		assertEquals(Arrays.asList("Ben Okafor"), names(list));
		row(list, "Ben Okafor").performClick();

		Intent conversation = shadowOf(picker).getNextStartedActivity();
		assertEquals(PrivateConversationActivity.class.getName(), conversation.getComponent().getClassName());
		// The defaults passed to these getters are the opposite of the expected values, so a
		// missing extra also fails the assert.
		assertEquals(6, conversation.getIntExtra("id", -1));
		assertEquals("Ben Okafor", conversation.getStringExtra("name"));
		assertFalse(conversation.getBooleanExtra("from_list", true));
		assertTrue(conversation.getBooleanExtra("enabled", false));
		// The picker closes itself once the conversation has started.
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aQueryKeepsItsResultsWhenAPageReplyComesAfterTheSearchReply() {
		Backend.signIn("ben@example.com", "ben123");
		// The same check is run on both activities, since each hosts a list with this search view.
		keepsItsResults(Robolectric.buildActivity(PrivateMessageRecipientActivity.class).setup().get());
		keepsItsResults(Robolectric.buildActivity(CalendarInviteActivity.class).setup().get());
	}

	/** In the picker "agri" finds Fatima alone, and she stays when the end of that list is shown (a page asked for there replies after the search). */
	private static void keepsItsResults(Activity picker) {
		ListView list = (ListView) picker.findViewById(R.id.listview);
		Backend.waitUntil("the first page", () -> count(list) >= 10);
		((EditText) picker.findViewById(R.id.searchView).findViewById(android.R.id.edit)).setText("agri");
		Backend.waitUntil("the search", () -> count(list) == 1);
		// Laying the list out shows its end, so a page is asked for after the search has already
		// replied.
		PeopleFragmentTest.layout(list);
		// The load-more row turning GONE marks that page request as handled. Only after that is
		// the count checked, which must still be the single match.
		Backend.waitUntil("the end of the list handled", () -> list.findViewById(R.id.load_more_content).getVisibility() == View.GONE);
		assertEquals(1, count(list));
	}
}
