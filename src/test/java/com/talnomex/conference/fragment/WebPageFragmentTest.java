package com.talnomex.conference.fragment;

import static com.talnomex.conference.fragment.RSSFragmentTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The event's web link (WebPageFragment), how-to-get-there page (WebViewFragment) and content page
 * (PageFragment), as the event's data names them, with their titles.
 */
@RunWith(ServerTestRunner.class)
public class WebPageFragmentTest {

	/** The address the fragment's web view loaded, and that the server's page there has the title. */
	private static void shows(WebViewFragment fragment, String path, String title) throws Exception {
		host(fragment);
		String url = shadowOf(fragment.webView).getLastLoadedUrl();
		assertEquals(Customization.SERVER + path, url);
		assertTrue(new String(Backend.get(url), "UTF-8").contains("<title>" + title + "</title>"));
	}

	@Test
	public void theEventsWebLinkDirectionsAndContentPageOpenWithTheirTitles() throws Exception {
		EventInfo event = new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));

		Page link = event.getWebLinks().get(0);
		WebPageFragment web = new WebPageFragment(link.getName(), link.getUrl());
		assertEquals("Event website", web.getTitle());
		shows(web, "/web/home", "IoT Global 2026");

		Page content = event.getPages().get(0);
		PageFragment page = new PageFragment(content);
		assertEquals("Venue guide", page.getPage().getName());
		shows(page, "/pages/venue", "Venue guide");

		shows(new WebViewFragment(), "/pages/directions", "How to get there");
	}
}
