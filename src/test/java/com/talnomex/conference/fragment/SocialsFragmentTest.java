/*
 * Checks the social-links fragment and the single-page web-view fragment against the test server.
 * The @Before step parses the event info so the fragment has page names and links. The first test
 * reads each row, clicks it, builds the web-view activity from the started intent and checks its
 * title and its loaded URL. follow imitates a link tap by pushing history entries onto the shadow
 * web view, and the back test relies on it.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.fragment.RSSFragmentTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The socials section (SocialsFragment), the social pages it opens, and the menu's Twitter page. */
@RunWith(ServerTestRunner.class)
public class SocialsFragmentTest {

	/** The event's data, as the app loads it at start, names the pages. */
	@Before
	public void loadTheEvent() {
		new JSonParser().getEventInfo(Backend.get(NetworkUtils.EVENT_SERVICE));
	}

	@Test
	public void theSectionListsTheSocialPagesAndEachOpensInAWebView() throws Exception {
		SocialsFragment socials = new SocialsFragment();
		AppCompatActivity host = host(socials);
		List<String> rows = new ArrayList<String>();
		// socials.list is read directly; each row's view is itself the TextView, so its text is
		// the page name.
		for (int i = 0; i < socials.list.getCount(); i++) {
			rows.add(((TextView) socials.list.getAdapter().getView(i, null, socials.list)).getText().toString());
		}
		assertEquals(Arrays.asList("Facebook", "Starpin", "Twitter"), rows);

		String[] titles = { "Facebook", "Starpin", "Twitter" };
		String[] paths = { "/social/facebook", "/social/starpin", "/social/twitter" };
		// The two arrays are parallel: index i pairs a row's expected title with its expected
		// path.
		for (int i = 0; i < 3; i++) {
			shadowOf(socials.list).performItemClick(i);
			Intent open = shadowOf(host).getNextStartedActivity();
			// Building the activity from the started intent runs its setup with the extras the
			// fragment put there.
			SocialWebViewActivity page = Robolectric.buildActivity(SocialWebViewActivity.class, open).setup().get();
			assertEquals(titles[i], ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
			String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
			assertEquals(Customization.SERVER + paths[i], url);
			// the stand-in's page lists the event's news as posts
			assertTrue(new String(Backend.get(url), "UTF-8").contains("<a href=\"/news/3\">Chapter evening</a>"));
		}
	}

	/** A link on the shown page is followed: both join the web view's history, as a browser keeps it. */
	public static void follow(WebView web, String link) {
		// Pushing the current URL first and the link after it leaves two history entries, so there
		// is a page to go back to.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		web.loadUrl(link);
		shadowOf(web).pushEntryToHistory(link);
	}

	@Test
	public void backWalksTheTwitterPagesHistoryFirst() {
		TwitterFragment twitter = new TwitterFragment();
		host(twitter);
		WebView web = twitter.mWebView;
		assertEquals(Customization.SERVER + "/social/twitter", shadowOf(web).getLastLoadedUrl());
		// Right after loading there is a single page, so there is nothing to go back to.
		assertFalse(twitter.canGoBack());
		follow(web, Customization.SERVER + "/news/3");
		assertTrue(twitter.canGoBack());
		// The call that returned true has also moved back: the current entry is the social page
		// again, so the next call returns false.
		assertEquals(Customization.SERVER + "/social/twitter", web.copyBackForwardList().getCurrentItem().getUrl());
		assertFalse(twitter.canGoBack());
	}
}
