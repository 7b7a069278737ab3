/*
 * Drives the account screens (sign-in, password reset, set password, account creation) by typing
 * into fields, clicking menu items and waiting on the server's reply. Static helpers open each
 * screen with the same extras, fill fields and test menu visibility. signIn and assertOpensMain
 * are reused so that a changed account is proven by a fresh sign-in. Outcomes are read from stored
 * preferences, toasts, WarningDialog text through AccountWelcomeTest.dialogText, and the server's
 * store (its people records and outbox).
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.App;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in by e-mail, resetting and setting the password, creating an account. */
@RunWith(ServerTestRunner.class)
public class SignInActivityTest {

	static <T extends Activity> T open(Class<T> screen) {
		// Every screen here gets the same pin and pos extras; assertOpensMain expects pos 2 back
		// on the MainActivity intent, so the screens pass it through.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("pin", "6666").putExtra("pos", 2);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * setText runs any TextWatcher at once; a menu refresh that the watcher triggers only happens
	 * once the looper idles, which menuItemShown does.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static boolean menuItemShown(Activity a, int id) {
		// The looper is idled first so that a menu rebuild posted by a text change has run before
		// the toolbar's menu is read; a missing item counts as hidden.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
		return item != null && item.isVisible();
	}

	/** Fills the sign-in form and sends it; the screen once the server's reply is handled. */
	static SignInActivity signIn(String email, String password) {
		SignInActivity screen = open(SignInActivity.class);
		type(screen, R.id.sign_in_email, email);
		type(screen, R.id.sign_in_password, password);
		shadowOf(screen).clickMenuItem(R.id.sign_in);
		// A reply ends in one of two ways: success finishes the screen and a refusal shows a
		// WarningDialog. Waiting on either lets callers assert both cases.
		Backend.waitUntil("the sign-in reply",
				() -> screen.isFinishing() || ShadowDialog.getLatestDialog() instanceof WarningDialog);
		return screen;
	}

	static void assertOpensMain(Activity screen, int pos) {
		// The screen finishing is the sign that it has started MainActivity, whose pos extra must
		// match the pos given in open.
		Backend.waitUntil("the main screen", () -> screen.isFinishing());
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(pos, main.getIntExtra("pos", -1));
	}

	@Test
	public void theRightPairReachesTheMainScreenWithTheUsersName() {
		SignInActivity screen = signIn("anna@example.com", "anna123");
		assertOpensMain(screen, 2);
		// Besides opening main, the screen sets result code 122 for its caller.
		assertEquals(122, shadowOf(screen).getResultCode());
		assertEquals(5, PreferencesUtil.getInt("USER_ID"));
		assertFalse(PreferencesUtil.getString("USER_TOKEN").isEmpty());
		assertEquals("Anna Schmidt", PreferencesUtil.getString("USER_NAME"));
		assertEquals("Acme Devices / Product manager", PreferencesUtil.getString("USER_COMPANY"));
		assertFalse("the schedule is loaded before the main screen", App.getSessionList().isEmpty());
	}

	@Test
	public void aWrongPairAnEmptyFieldAndABlockedUserAreTurnedAway() {
		SignInActivity empty = open(SignInActivity.class);
		type(empty, R.id.sign_in_email, "anna@example.com");
		shadowOf(empty).clickMenuItem(R.id.sign_in);
		// A missing password is caught before any request, so the toast is already there without
		// waiting.
		assertEquals(empty.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());

		signIn("anna@example.com", "wrong");
		assertEquals(empty.getString(R.string.incorrect_email_or_password_), AccountWelcomeTest.dialogText());
		signIn("blocked@example.com", "blocked123");
		assertEquals(empty.getString(R.string.user_blocked), AccountWelcomeTest.dialogText());
		// Neither refusal stored a user: USER_ID is still -1.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void aPasswordResetIsMailedOnlyForAWellFormedKnownAddress() throws Exception {
		SignInActivity signIn = open(SignInActivity.class);
		signIn.findViewById(R.id.sign_in_text).performClick();
		Intent intent = shadowOf(signIn).getNextStartedActivity();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
		// The done item stays hidden while the field is empty and also for text without an at
		// sign.
		assertFalse(menuItemShown(reset, R.id.done));
		type(reset, R.id.reset_password_email, "anna.example.com");
		assertFalse(menuItemShown(reset, R.id.done));

		type(reset, R.id.reset_password_email, "nobody@example.com");
		// A well-formed but unknown address shows done; the server then refuses it, and the
		// refusal arrives as the wrong_email toast.
		assertTrue(menuItemShown(reset, R.id.done));
		shadowOf(reset).clickMenuItem(R.id.done);
		Backend.waitUntil("the refusal", () -> reset.getString(R.string.wrong_email).equals(ShadowToast.getTextOfLatestToast()));

		type(reset, R.id.reset_password_email, "anna@example.com");
		shadowOf(reset).clickMenuItem(R.id.done);
		Backend.waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertEquals(reset.getString(R.string.check_box_new_password), AccountWelcomeTest.dialogText());
		// The reset mail is the first entry in the store's outbox, addressed to the typed address.
		assertEquals("anna@example.com", Backend.store().list("outbox").getJSONObject(0).getString("to"));
		// Pressing OK on the confirmation dialog finishes the reset screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertTrue(reset.isFinishing());
	}

	@Test
	public void aNewAccountContinuesSignedInAndCanSignInAgain() throws Exception {
		CreateAccountActivity create = open(CreateAccountActivity.class);
		type(create, R.id.create_account_first_name, "Nina");
		type(create, R.id.create_account_last_name, "Berg");
		type(create, R.id.create_account_email, "nina@example.com");
		type(create, R.id.create_account_password, "nina123");
		shadowOf(create).clickMenuItem(R.id.done);
		assertOpensMain(create, 2);
		assertEquals(122, shadowOf(create).getResultCode());
		// The id is assigned by the server, so it is read back from the store's people records
		// rather than hard-coded.
		JSONObject nina = Backend.store().findBy("people", "email", "nina@example.com");
		assertEquals(nina.getInt("id"), PreferencesUtil.getInt("USER_ID"));
		assertEquals("Nina Berg", PreferencesUtil.getString("USER_NAME"));

		// Clearing preferences drops the local session, so the next sign-in proves the server kept
		// the new account's password.
		PreferencesUtil.clearPreferences();
		assertOpensMain(signIn("nina@example.com", "nina123"), 2);
		assertEquals("Nina Berg", PreferencesUtil.getString("USER_NAME"));
	}

	@Test
	public void anAccountNeedsEveryFieldAWellFormedAndAFreeAddress() {
		CreateAccountActivity create = open(CreateAccountActivity.class);
		type(create, R.id.create_account_first_name, "Nina");
		type(create, R.id.create_account_last_name, "Berg");
		type(create, R.id.create_account_password, "nina123");
		shadowOf(create).clickMenuItem(R.id.done);
		// Client checks run in order: an empty field first, then an address with no dot in its
		// domain, and both stop before any request.
		assertEquals(create.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());
		type(create, R.id.create_account_email, "nina@example");
		shadowOf(create).clickMenuItem(R.id.done);
		assertEquals(create.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());

		// An address that is already registered passes the local checks and is refused by the
		// server; the screen stays open and no user is stored.
		type(create, R.id.create_account_email, "ben@example.com");
		shadowOf(create).clickMenuItem(R.id.done);
		Backend.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertEquals("This e-mail already has an account", AccountWelcomeTest.dialogText());
		assertFalse(create.isFinishing());
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void aSetPasswordSignsInFromThenOn() {
		Backend.signIn("clara@example.com", "clara123");
		SetPasswordActivity set = open(SetPasswordActivity.class);
		set.findViewById(R.id.set_password_ok).performClick();
		// With the field empty, the ok button only shows a toast.
		assertEquals(set.getString(R.string.fill_in_the_field), ShadowToast.getTextOfLatestToast());

		type(set, R.id.set_password_password, "clara-new");
		set.findViewById(R.id.set_password_ok).performClick();
		Backend.waitUntil("the main screen", () -> set.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		// The store keeps the SHA-1 hash of the password, so record 7's password must equal
		// Sha1.getHash of the new one.
		assertEquals(Sha1.getHash("clara-new"), Backend.store().find("people", 7).optString("password"));
		PreferencesUtil.clearPreferences();
		assertOpensMain(signIn("clara@example.com", "clara-new"), 2);
		assertEquals(7, PreferencesUtil.getInt("USER_ID"));
	}
}
