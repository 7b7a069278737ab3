/*
 * Hosts WebCalendarFragment for a signed-in user and checks the address its web view loaded. The
 * address is the server's calendar path with the event token first and the stored USER_TOKEN as a
 * later parameter followed by &. The part before '#' is then fetched to confirm it is the calendar
 * page, since the route after '#' stays on the client.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The "calendar" section (WebCalendarFragment): the event's web calendar page of the signed-in user. */
@RunWith(ServerTestRunner.class)
public class WebCalendarFragmentTest {

	@Test
	public void theSectionShowsMyPageOfTheEventsCalendarFromTheServer() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		WebCalendarFragment calendar = new WebCalendarFragment();
		CalendarViewPagerFragmentTest.host(calendar);

		String url = shadowOf(calendar.webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Customization.SERVER + "/calendar/#/myCalendar/?eventToken=" + Customization.getEventToken()));
		assertTrue(url, url.contains("&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&"));
		String page = new String(Backend.get(url.substring(0, url.indexOf('#'))), "UTF-8");
		assertTrue(page.contains("<title>Meetings calendar</title>"));
	}
}
