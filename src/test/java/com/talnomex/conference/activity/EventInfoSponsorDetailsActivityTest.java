/*
 * Checks under Robolectric, against the local test server, that a sponsor's details screen shows
 * the description, a logo fetched from the server and one contact row per contact the sponsor has.
 * It also checks that each row and the people menu item start the matching intent. The event reply
 * is parsed first, so the screen finds the sponsors by the sponsor_id extra that open sets. The
 * rows helper reads the list's rows in order, and tap clicks a row's button by the same index.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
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

/** A sponsor's details on a phone (EventInfoSponsorDetailsActivity): description, contact rows and people. */
@RunWith(ServerTestRunner.class)
public class EventInfoSponsorDetailsActivityTest {

	/**
	 * This builds and runs the screen through setup() with only the sponsor_id extra, as a caller
	 * of the details screen would pass it.
	 */
	private static EventInfoSponsorDetailsActivity open(int sponsorId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventInfoSponsorDetailsActivity.class);
		return Robolectric.buildActivity(EventInfoSponsorDetailsActivity.class, intent.putExtra("sponsor_id", sponsorId))
				.setup().get();
	}

	/** "Title: button text" of each contact row. */
	public static List<String> rows(View details) {
		// The list is read straight from the view tree, so the rows appear in the order the screen
		// added them.
		ViewGroup list = (ViewGroup) details.findViewById(R.id.event_info_sponsor_details_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row becomes its title and button text joined by ": ", for example "Phone: +49
			// 30 4000001".
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.element_sponsor_details_row_title)).getText() + ": "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.element_sponsor_details_row_btn)).getText());
		}
		return rows;
	}

	private static void tap(View details, int row) {
		ViewGroup list = (ViewGroup) details.findViewById(R.id.event_info_sponsor_details_list);
		list.getChildAt(row).findViewById(R.id.element_sponsor_details_row_btn).performClick();
	}

	@Test
	public void aSponsorsContactsAndPeople() {
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE + "?list_version=1"));
		EventInfoSponsorDetailsActivity sponsor = open(1);
		View details = sponsor.findViewById(R.id.fragment_container);
		assertEquals("Sensors for industry.",
				((TextView) details.findViewById(R.id.event_info_sponsor_details_info)).getText().toString());
		assertEquals(Arrays.asList("Website: https://sensorik.example", "E-mail: hello@sensorik.example",
				"Phone: +49 30 4000001"), rows(details));
		ImageView logo = (ImageView) details.findViewById(R.id.event_info_sponsor_details_avatar);
		// The logo is loaded off the main thread, so the test polls until the image view holds a
		// bitmap more than 48 pixels wide.
		Backend.waitUntil("the logo from the server", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() > 48);

		// Row 0 is the website, so its button starts ACTION_VIEW on the address itself.
		tap(details, 0);
		Intent web = shadowOf(sponsor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://sensorik.example", web.getDataString());
		// Row 1 starts a mail intent that puts the address in the EXTRA_EMAIL array rather than in
		// the data URI.
		tap(details, 1);
		assertArrayEquals(new String[] { "hello@sensorik.example" },
				shadowOf(sponsor).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Row 2 dials a tel: URI with the spaces removed, so "+49 30 4000001" becomes
		// "tel:+49304000001".
		tap(details, 2);
		assertEquals("tel:+49304000001", shadowOf(sponsor).getNextStartedActivity().getDataString());

		// The people menu item starts PeopleGroupsActivity and hands on the same sponsor_id, 1.
		shadowOf(sponsor).clickMenuItem(R.id.sponsor_details_people);
		Intent people = shadowOf(sponsor).getNextStartedActivity();
		assertEquals(PeopleGroupsActivity.class.getName(), people.getComponent().getClassName());
		assertEquals(1, people.getIntExtra("sponsor_id", 0));

		// a sponsor without a phone has no phone row
		assertEquals(Arrays.asList("Website: https://securethings.example", "E-mail: hi@securethings.example"),
				rows(open(2).findViewById(R.id.fragment_container)));
	}
}
