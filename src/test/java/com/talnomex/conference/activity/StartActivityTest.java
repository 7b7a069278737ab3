/*
 * Launches the app as a signed-in user in an xlarge-land configuration and checks that it goes
 * straight to MainActivity, sets the tablet flag and loads the event's three places.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvito.util.Util;
import com.talnomex.conference.App;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The launcher for a signed-in user (the fresh install's way to WelcomeActivity is in AccountWelcomeTest). */
@RunWith(ServerTestRunner.class)
public class StartActivityTest {

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aSignedInUserGoesStraightToTheMainScreenInTheTabletLayoutOnATablet() {
		Backend.signIn("anna@example.com", "anna123");
		try {
			assertEquals(MainActivity.class.getName(), AccountWelcomeTest.launch().getComponent().getClassName());
			assertTrue(Util.isIfXlarge());
			assertEquals(3, App.getEventInfo().getPlaces().size());
		} finally {
			// The finally block resets the static tablet flag even when an assertion fails, so
			// later tests keep the phone layout.
			Util.setIfXlarge(false);
		}
	}
}
