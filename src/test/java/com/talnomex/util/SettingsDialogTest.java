/*
 * Drives SettingsDialog and BannedDialog against the conference server that ServerTestRunner
 * starts and resets to its seed before each test. Backend signs in and calls the server directly,
 * and each test reads the outcome back from Backend.store(), PreferencesUtil and the host
 * activity's shadow. logOutFrom holds the checks that both dialogs' log out must pass.
 */
package com.talnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

/** Logging out from the settings dialog, editing my profile from it, and the banned user's dialog. */
@RunWith(ServerTestRunner.class)
public class SettingsDialogTest {

	/** Signs anna in on a registered device, as the app is after a sign-in and the push registration. */
	private static void signInOnADevice() {
		Backend.signIn("anna@example.com", "anna123");
		// The token saved here and the one registered on the server match, so logOutFrom can look
		// the device row up by that token.
		PreferencesUtil.putString("FCM_TOKEN", "device-1");
		Backend.post(NetworkUtils.REGISTER_DEVICE, Collections.singletonMap("token", "device-1"));
		// Any value other than -1 will do here; it shows whether log out reset the counter.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 2);
	}

	/** Taps log out and checks the device, the session and the restart. */
	private static void logOutFrom(Activity host, Dialog dialog) {
		dialog.findViewById(R.id.settings_dialog_logout_btn).performClick();
		// Waiting for the process to be marked killed gives the log out time to finish its server
		// call before the checks below.
		Backend.waitUntil("the restart", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(Backend.store().findBy("devices", "token", "device-1"));
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
		assertEquals(-1, PreferencesUtil.getInt("MSG_EXCLAMATION"));
		Intent restart = shadowOf(host).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		// The flags are compared exactly, so any extra flag on the restart intent fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
	}

	@Test
	public void logOutDeletesTheDeviceClearsTheSessionAndStartsAgain() {
		signInOnADevice();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsDialog settings = new SettingsDialog(host);
		settings.show();
		logOutFrom(host, settings);
	}

	@Test
	public void editOpensMyProfileForItsResultAndAGuestIsAskedToSignIn() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsDialog settings = new SettingsDialog(host);
		settings.show();
		settings.findViewById(R.id.settings_dialog_edit_btn).performClick();
		// Nobody is signed in yet, so edit must show the sign-in warning instead of opening the
		// profile.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertEquals(host.getString(R.string.login_dialog_title),
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_title)).getText().toString());

		Backend.signIn("anna@example.com", "anna123");
		settings.findViewById(R.id.settings_dialog_edit_btn).performClick();
		// The profile must be opened for a result from the host, with REQUEST_EDIT_PROFILE as the
		// request code.
		ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(SettingsDialog.REQUEST_EDIT_PROFILE, edit.requestCode);
		// The default 0 makes a missing "from" extra fail the check.
		assertEquals(1, edit.intent.getIntExtra("from", 0));
	}

	@Test
	public void aBannedUserIsToldSoAndCanOnlyLogOut() {
		signInOnADevice();
		// Blocks the person with id 5 straight in the store, without any call to the server.
		server.Store.put(Backend.store().find("people", 5), "blocked", true);
		// what ScheduleViewPagerFragment reads from the schedule to show this dialog
		assertEquals(0, new JSonParser().getUserStatus(Backend.get(NetworkUtils.SCHEDULE_SERVICE)));

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BannedDialog banned = new BannedDialog(host);
		banned.show();
		assertEquals(View.VISIBLE, banned.findViewById(R.id.tv_message).getVisibility());
		// With the edit button gone, log out is the only action the banned dialog leaves.
		assertEquals(View.GONE, banned.findViewById(R.id.settings_dialog_edit_btn).getVisibility());
		logOutFrom(host, banned);
	}
}
