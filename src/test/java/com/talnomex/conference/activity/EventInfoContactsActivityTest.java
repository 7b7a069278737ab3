/*
 * Tests EventInfoContactsActivity against event data that each test edits in the server's store
 * before the screen opens. open fetches and parses the event with list_version=1 and then builds
 * the activity, so Store.put calls must come before open. row flattens one contact row to "name |
 * description | e-mail | phone" so a row is checked in one assertion.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.Store;

/** The event's contacts on a phone (EventInfoContactsActivity): e-mail and call them. */
@RunWith(ServerTestRunner.class)
public class EventInfoContactsActivityTest {

	private static EventInfoContactsActivity open() {
		// The parse result is discarded; the fetch and parse run before the activity is built.
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		return Robolectric.buildActivity(EventInfoContactsActivity.class).setup().get();
	}

	/** "name | description | e-mail | phone" of a contact row, "-" for a hidden part. */
	public static String row(View row) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.element_contacts_row_title, R.id.element_contacts_row_position,
				R.id.element_contacts_row_email, R.id.element_contacts_row_phone }) {
			TextView t = (TextView) row.findViewById(id);
			// The separator is added only after the first part; a part that is not VISIBLE is
			// written as "-".
			sb.append(sb.length() > 0 ? " | " : "").append(t.getVisibility() == View.VISIBLE ? t.getText() : "-");
		}
		return sb.toString();
	}

	@Test
	public void contactsAreMailedAndCalledAndAnEmptyAddressHidesItsButton() {
		// Contact 2, the press office, gets an empty e-mail, so its e-mail part shows as "-".
		Store.put(Backend.store().find("contacts", 2), "email", "");
		EventInfoContactsActivity contacts = open();
		ViewGroup list = (ViewGroup) contacts.findViewById(R.id.event_info_contacts_list);
		// One child view per contact, two in all.
		assertEquals(2, list.getChildCount());
		assertEquals("Registration desk | Badges, tickets and lost property. | desk@iotglobal.example | +49 30 9000001",
				row(list.getChildAt(0)));
		assertEquals("Press office | - | - | +49 30 9000002", row(list.getChildAt(1)));

		list.getChildAt(0).findViewById(R.id.element_contacts_row_email).performClick();
		Intent mail = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// E-mail goes out as ACTION_SEND with the address in the EXTRA_EMAIL array.
		assertArrayEquals(new String[] { "desk@iotglobal.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		list.getChildAt(1).findViewById(R.id.element_contacts_row_phone).performClick();
		Intent call = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The dialled number drops the spaces: "+49 30 9000002" becomes "tel:+49309000002".
		assertEquals("tel:+49309000002", call.getDataString());
	}

	@Test
	public void anEventWithoutContactsSaysSo() {
		// Replaces the event's contacts with an empty array.
		Store.put(Backend.store().object("event"), "contacts", new JSONArray());
		EventInfoContactsActivity contacts = open();
		// With no contacts the no-data layout shows the "No contacts" text.
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.no_data_ll).getVisibility());
		assertEquals("No contacts", ((TextView) contacts.findViewById(R.id.no_data_text)).getText().toString());
	}
}
