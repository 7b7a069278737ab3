/*
 * Checks under Robolectric the part of LinkedIn sign-in that starts once an access token exists.
 * The openWithToken helper blocks the screen's background tasks, builds the screen, sets the token
 * and calls sendData as the redirect handler would. One test expects a known token to sign in and
 * lead to profile editing, and the other expects a token with no account to show a refusal dialog.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.scribe.model.Token;

/** LinkedIn sign-in from the provider's access token on (LinkedIn's OAuth pages are not reached here). */
@RunWith(ServerTestRunner.class)
public class LinkedInActivityTest {

	private static LinkedInActivity openWithToken(String token) {
		// the request-token task would go to LinkedIn: it is not run
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The screen is built with a pin extra and run through setup(), which would otherwise
		// start the request-token step.
		LinkedInActivity screen = Robolectric.buildActivity(LinkedInActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LinkedInActivity.class).putExtra("pin", "6666")).setup().get();
		// as the OAuth redirect's thread does with the access token
		screen.accessToken = new Token(token, "secret");
		// sendData hands the token to the app's server, which answers with the account the token
		// belongs to.
		screen.sendData();
		return screen;
	}

	@Test
	public void theProvidersTokenSignsInAndLeadsToTheProfile() {
		LinkedInActivity screen = openWithToken("li-token-ben");
		// The screen finishes only after the sign-in has succeeded.
		Backend.waitUntil("the profile", () -> screen.isFinishing());
		// The signed-in user's id and name are kept in the preferences.
		assertEquals(6, PreferencesUtil.getInt("USER_ID"));
		assertEquals("Ben Okafor", PreferencesUtil.getString("USER_NAME"));
		// The screen sets result code 122 on success.
		assertEquals(122, shadowOf(screen).getResultCode());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
		// The profile screen is started with the from extra set to 2.
		assertEquals(2, next.getIntExtra("from", 0));
	}

	@Test
	public void aTokenOfNoAccountIsRefused() {
		LinkedInActivity screen = openWithToken("li-token-nobody");
		Backend.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		// The dialog shows the message for a LinkedIn account that cannot sign in.
		assertEquals(screen.getString(R.string.cannot_sign_in_with_this_linkedin_account_), AccountWelcomeTest.dialogText());
		assertFalse(screen.isFinishing());
		// No user is stored, so the preference still reads -1.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
	}
}
