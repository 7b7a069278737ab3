/*
 * Checks the event categories on a phone: EventCategoriesFragment hosted in MainActivity lists the
 * categories, and a picked one opens EventInfoCategoryActivity, whose buttons lead to the about
 * text, the speakers and the place. Each started screen is built from the intent the previous one
 * recorded, and next checks each intent's target class. The test ends by opening the category with
 * the server stopped and the saved copy shown.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.fragment.EventCategoriesFragment;
import com.talnomex.conference.fragment.EventInfoFragmentTest;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import server.ConferenceServer;

/** Event categories on a phone: the list (EventCategoriesFragment), a category's info (EventInfoCategoryActivity), its speakers and place. */
@RunWith(ServerTestRunner.class)
public class EventInfoCategoryActivityTest {

	/**
	 * Fails unless the next recorded intent targets the given class.
	 */
	private static Intent next(Activity from, Class<?> opens) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(opens.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aPickedCategoryShowsItsInfoSpeakersAndPlace() throws IOException {
		// The parsed result is discarded; the schedule is fetched and parsed before the fragment
		// opens.
		new JSonParser().getSessionList(Backend.get(NetworkUtils.SCHEDULE_SERVICE));
		EventCategoriesFragment chapters = new EventCategoriesFragment();
		// With type 1 the list holds one category, the Berlin chapter evening.
		chapters.setType(1);
		MainActivity main = EventInfoFragmentTest.open(chapters, 0);
		ListView list = (ListView) chapters.getView().findViewById(R.id.schedule_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Berlin chapter evening", ((ColorCategory) list.getAdapter().getItem(0)).getName());
		// Clicking the only row starts EventInfoCategoryActivity with the category's id, 41.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = next(main, EventInfoCategoryActivity.class);
		assertEquals(41, intent.getIntExtra("categoryId", 0));

		EventInfoCategoryActivity category = Robolectric.buildActivity(EventInfoCategoryActivity.class, intent).setup().get();
		assertEquals("Berlin chapter evening", category.getSupportActionBar().getTitle().toString());
		// The about button becomes clickable once the category's info has loaded.
		Backend.waitUntil("the category's info", () -> category.findViewById(R.id.event_info_about_btn).isClickable());

		category.findViewById(R.id.event_info_about_btn).performClick();
		EventInfoAboutActivity about = Robolectric.buildActivity(EventInfoAboutActivity.class,
				next(category, EventInfoAboutActivity.class)).setup().get();
		assertEquals("Berlin chapter evening", ((TextView) about.findViewById(R.id.event_info_about_title)).getText().toString());

		category.findViewById(R.id.event_info_sponsors_btn).performClick();
		Intent speakers = next(category, EventInfoSpeakersActivity.class);
		// The extra carries one Person, while the speakers screen lists two rows without its
		// footers, the second being Nowak.
		assertEquals(1, ((List<Person>) speakers.getSerializableExtra("list")).size());
		EventInfoSpeakersActivity speakersScreen = Robolectric.buildActivity(EventInfoSpeakersActivity.class, speakers).setup().get();
		ListView people = (ListView) speakersScreen.findViewById(R.id.listview);
		assertEquals(2, people.getCount() - people.getFooterViewsCount());
		assertEquals("Nowak", ((Person) people.getAdapter().getItem(1)).getLastName());

		// the chapter evening has one place: directions open it at once
		category.findViewById(R.id.event_info_directions_btn).performClick();
		// With a single place the directions button opens EventInfoPlaceActivity for place 3 at
		// once, without a choice.
		assertEquals(3, next(category, EventInfoPlaceActivity.class).getIntExtra("place_id", 0));

		// without a network the saved copy stands in, and its speakers open too
		int port = new URL(Customization.SERVER).getPort();
		// A new category screen is built with the same intent while the server is down.
		ConferenceServer.stop();
		EventInfoCategoryActivity offline = Robolectric.buildActivity(EventInfoCategoryActivity.class, intent).setup().get();
		Backend.waitUntil("the saved info", () -> offline.findViewById(R.id.event_info_sponsors_btn).isClickable());
		offline.findViewById(R.id.event_info_sponsors_btn).performClick();
		// The server is restarted on its old port; the speakers intent was already recorded
		// offline.
		ConferenceServer.start(port);
		next(offline, EventInfoSpeakersActivity.class);
	}
}
