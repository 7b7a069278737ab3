/*
 * Opens WebPageActivity with url and title extras and checks the toolbar title and the loaded url.
 * It then checks that back first steps through the page history and finishes the activity only
 * when no history is left.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.jalvito.util.Customization;
import com.talnomex.conference.fragment.SocialsFragmentTest;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A web page under its title (WebPageActivity, with the url and title extras its callers pass). */
@RunWith(ServerTestRunner.class)
public class WebPageActivityTest {

	@Test
	public void thePageShowsUnderItsTitleAndBackWalksItsHistoryBeforeLeaving() {
		String url = Customization.SERVER + "/web/home";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPageActivity.class)
				.putExtra("url", url).putExtra("title", "Event website");
		WebPageActivity activity = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		assertEquals("Event website", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Following a link adds a second page, so the history holds two entries.
		SocialsFragmentTest.follow(web, Customization.SERVER + "/pages/venue");
		// The first back returns to the starting url and leaves the activity open; the second
		// back, with no history left, finishes it.
		activity.onBackPressed();
		assertEquals(url, web.copyBackForwardList().getCurrentItem().getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
