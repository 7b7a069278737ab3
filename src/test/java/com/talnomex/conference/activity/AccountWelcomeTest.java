/*
 * Walks through the app's account entry points under ServerTestRunner. It covers the launcher
 * reaching the welcome screen, guest entry, the sign-in buttons, Facebook sign-in from a token,
 * device-token registration, and a login prompt that sends a guest to sign in and back. Each test
 * builds activities with Robolectric, clicks views, and reads back the intents they start, the
 * stored preferences or Backend's store. Where a result arrives later, it waits with
 * Backend.waitUntil.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.App;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The welcome screen (runs in its own JVM: it starts the Facebook SDK): start, guest, Facebook and the device token, login prompt. */
@RunWith(ServerTestRunner.class)
public class AccountWelcomeTest {

	/** Launches the manifest's launcher as Android would; the screen it opens once the event info is in. */
	static Intent launch() {
		// The intent comes from the package manager, so it is the one for the manifest's launcher
		// activity, built here as StartActivity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		// StartActivity finishes once it has moved on; only then is its next intent there to read.
		Backend.waitUntil("the first screen", () -> start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	static String dialogText() {
		// Text of the newest dialog, read from the warning dialog's text view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_text)).getText().toString();
	}

	@Test
	public void aFreshInstallOpensWelcomeWhereAGuestGoesOnToTheMainScreen() {
		Intent first = launch();
		assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("IoT Global 2026", App.getEventInfo().getTitle());
		// The event info fetched at start also fills the stored social links.
		assertFalse("the menu's social entries come from the event info", PreferencesUtil.getString("FACEBOOK_URL").isEmpty());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, first).setup().get();
		assertEquals(welcome.getString(R.string.thank_you_for_attending_1),
				((TextView) welcome.findViewById(R.id.textView1)).getText().toString());
		// button5 is the guest entry. It opens MainActivity, finishes the welcome screen and
		// leaves USER_ID at -1, the signed-out value.
		welcome.findViewById(R.id.button5).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void theSignInButtonsPassThePinAndTheMenuPositionOn() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("pos", 4)).setup().get();
		// Each button pairs by index with the screen it opens: button3 sign-in, button2 create
		// account, button1 LinkedIn.
		int[] buttons = { R.id.button3, R.id.button2, R.id.button1 };
		Class<?>[] screens = { SignInActivity.class, CreateAccountActivity.class, LinkedInActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			welcome.findViewById(buttons[i]).performClick();
			ShadowActivity.IntentForResult next = shadowOf(welcome).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), next.intent.getComponent().getClassName());
			// All of them open their screen for a result with request code 221 and pass on the pin
			// and the menu position the welcome screen was given.
			assertEquals(221, next.requestCode);
			assertEquals("6666", next.intent.getStringExtra("pin"));
			assertEquals(4, next.intent.getIntExtra("pos", -1));
		}
		// the Facebook button runs up to the provider's own login screen
		welcome.findViewById(R.id.button4).performClick();
		assertEquals("com.facebook.FacebookActivity",
				shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void facebookSignInGoesFromTheProvidersTokenToTheEmailCheck() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("pos", 4)).setup().get();
		// An unknown token is refused with a dialog and stores no user.
		welcome.sendFacebookData("no-such-token");
		Backend.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertEquals(welcome.getString(R.string.cannot_sign_in_with_this_facebook_account_), dialogText());
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));

		// as LoginManager's callback does with the access token
		welcome.sendFacebookData("fb-token-clara");
		// A known token stores the user's id, full name and company line, then opens the e-mail
		// check screen.
		Backend.waitUntil("the profile", () -> welcome.isFinishing());
		assertEquals(7, PreferencesUtil.getInt("USER_ID"));
		assertEquals("Clara Rossi", PreferencesUtil.getString("USER_NAME"));
		assertEquals("Domotica / Designer", PreferencesUtil.getString("USER_COMPANY"));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(EmailChangeActivity.class.getName(), next.getComponent().getClassName());
		// socialType is 2 on this Facebook path.
		assertEquals(2, next.getIntExtra("socialType", 0));
	}

	@Test
	public void aNewDeviceTokenReachesTheServerAndAFacebookSignInKeepsIt() {
		Intent first = launch();
		// A GCM registration broadcast hands in a new device token, which reaches the server while
		// no one is signed in.
		MainActivityTest.deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-9");
		Backend.waitUntil("the device", () -> Backend.store().findBy("devices", "token", "device-9") != null);

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, first).setup().get();
		welcome.sendFacebookData("fb-token-clara");
		Backend.waitUntil("the profile", () -> welcome.isFinishing());
		// The device entry is expected to pass to person 7 once MainActivity starts after the
		// Facebook sign-in.
		Robolectric.buildActivity(MainActivity.class).setup();
		Backend.waitUntil("clara's device", () -> Backend.store().findBy("devices", "token", "device-9").optInt("person_id") == 7);
	}

	@Test
	public void aGuestAtALoginGatedEntrySignsInAndIsSentBackToIt() {
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		// The prompt for a login-gated menu entry at position 7; its OK button must be visible for
		// a guest.
		WarningDialog.initLoginDialog(menu, 7);
		View login = ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		// The OK button finishes the menu activity and opens the welcome screen with position 7
		// and showBack set.
		assertTrue(menu.isFinishing());
		Intent toWelcome = shadowOf(menu).getNextStartedActivity();
		assertEquals(7, toWelcome.getIntExtra("pos", -1));
		assertTrue(toWelcome.getBooleanExtra("showBack", false));

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
		welcome.findViewById(R.id.button3).performClick();
		Intent toSignIn = shadowOf(welcome).getNextStartedActivityForResult().intent;
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup().get();
		((EditText) signIn.findViewById(R.id.sign_in_email)).setText("ben@example.com");
		((EditText) signIn.findViewById(R.id.sign_in_password)).setText("ben123");
		// The sign_in menu item submits the form. Once Backend accepts it, SignInActivity finishes
		// and opens MainActivity at the position it was given.
		shadowOf(signIn).clickMenuItem(R.id.sign_in);
		Backend.waitUntil("the main screen", () -> signIn.isFinishing());
		Intent main = shadowOf(signIn).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(7, main.getIntExtra("pos", -1));

		// The sign-in's result code is handed to the welcome screen by hand, and the welcome
		// screen then finishes too.
		shadowOf(welcome).receiveResult(toSignIn, shadowOf(signIn).getResultCode(), null);
		assertTrue(welcome.isFinishing());
	}
}
