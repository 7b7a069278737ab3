/*
 * Walks a user from a social sign-in through EmailChangeActivity, EditProfileActivity and
 * EditTagsActivity, then checks stored preferences, the server's store and the profile the server
 * returns. openProfile waits until the first-name field is filled, so edits start only after the
 * profile has loaded. A second test covers the checks made before a save and the RESULT_OK reply
 * when the screen is opened from the settings dialog.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Tag;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Changing the e-mail after a social sign-in, and editing the profile and its tags. */
@RunWith(ServerTestRunner.class)
public class EditProfileActivityTest {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ActivityController<EditProfileActivity> openProfile(Intent intent) {
		ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class, intent).setup();
		// The first name fills only once the server's profile has arrived.
		Backend.waitUntil("my profile", () -> !text(controller.get(), R.id.edit_profile_first_name).isEmpty());
		return controller;
	}

	private static void toggle(EditTagsActivity tags, String tag) {
		ListView list = (ListView) tags.findViewById(R.id.listview);
		// Every row whose tag matches is clicked, which toggles its checked state;
		// performItemClick needs no view here.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Tag) list.getAdapter().getItem(i)).getTag().equals(tag))
				list.performItemClick(null, i, i);
		}
	}

	@Test
	public void theCheckedEmailAndTheEditedProfileAndTagsReachTheServer() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		// The screen opens with the extras of the social sign-in path and fills the field with the
		// account's current address, which the next line waits for.
		EmailChangeActivity mail = Robolectric.buildActivity(EmailChangeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EmailChangeActivity.class).putExtra("from", "face")
						.putExtra("socialType", 2)).setup().get();
		Backend.waitUntil("my e-mail", () -> text(mail, R.id.mail_place).equals("anna@example.com"));
		((EditText) mail.findViewById(R.id.mail_place)).setText("anna.schmidt@");
		shadowOf(mail).clickMenuItem(R.id.done);
		// An address with nothing after the @ is refused with a toast and the screen stays open.
		assertEquals("Please type your email address in a correct format", ShadowToast.getTextOfLatestToast());
		assertFalse(mail.isFinishing());
		((EditText) mail.findViewById(R.id.mail_place)).setText("anna.schmidt@example.com");
		shadowOf(mail).clickMenuItem(R.id.done);
		// A valid address finishes at once, and the intent it starts carries the address to the
		// profile screen.
		assertTrue(mail.isFinishing());

		ActivityController<EditProfileActivity> controller = openProfile(shadowOf(mail).getNextStartedActivity());
		EditProfileActivity profile = controller.get();
		// The profile shows the new address before anything has been saved on the server.
		assertEquals("anna.schmidt@example.com", text(profile, R.id.edit_profile_email));
		// Anna's seed tags.
		assertEquals("Edge, Business", text(profile, R.id.edit_profile_tags));
		((EditText) profile.findViewById(R.id.edit_profile_company)).setText("Acme Labs");

		profile.findViewById(R.id.edit_profile_tags_btn).performClick();
		EditTagsActivity tags = Robolectric.buildActivity(EditTagsActivity.class, shadowOf(profile).getNextStartedActivity())
				.setup().get();
		// The tag screen offers eight tags.
		assertEquals(8, ((ListView) tags.findViewById(R.id.listview)).getAdapter().getCount());
		// Security is switched on and Edge off; LoRa is added below, giving "Security, Business,
		// LoRa".
		toggle(tags, "Security");
		toggle(tags, "Edge");
		((EditText) tags.findViewById(R.id.element_add_tag_edit_text)).setText("LoRa");
		tags.findViewById(R.id.element_add_tag_save_btn).performClick();
		tags.onBackPressed();
		// Pausing and resuming the profile makes it show the tags changed in the closed tag
		// screen.
		controller.pause().resume();
		assertEquals("Security, Business, LoRa", text(profile, R.id.edit_profile_tags));

		shadowOf(profile).clickMenuItem(R.id.done);
		Backend.waitUntil("the save", () -> profile.isFinishing());
		// after a social sign-in the account gets a password for e-mail sign-in too
		assertEquals(SetPasswordActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		// The stored company string joins company and position with " / ".
		assertEquals("Acme Labs / Product manager", PreferencesUtil.getString("USER_COMPANY"));
		JSONObject anna = Backend.store().find("people", 5);
		assertEquals("anna.schmidt@example.com", anna.getString("email"));
		// Reading the profile back over GET shows the server kept the company and tags.
		Person seen = new JSonParser().getPerson(Backend.get(NetworkUtils.PROFILE_SERVICE + "/5"));
		assertEquals("Acme Labs", seen.getCompany());
		assertEquals(Arrays.asList("Security", "Business", "LoRa"), seen.getTags());
	}

	@Test
	public void aProfileNeedsANameAndAnAddressNobodyElseHas() {
		Backend.signIn("anna@example.com", "anna123");
		EditProfileActivity profile = openProfile(
				new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("from", 1)).get();
		((EditText) profile.findViewById(R.id.edit_profile_first_name)).setText("");
		// An empty first name is refused before anything is sent.
		shadowOf(profile).clickMenuItem(R.id.done);
		assertEquals(profile.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());

		((EditText) profile.findViewById(R.id.edit_profile_first_name)).setText("Anna");
		((EditText) profile.findViewById(R.id.edit_profile_email)).setText("ben@example.com");
		shadowOf(profile).clickMenuItem(R.id.done);
		// The server refuses an address another account has, and the form stays open.
		Backend.waitUntil("the refusal", () -> "This e-mail already has an account".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(profile.isFinishing());

		// from the settings dialog a save returns to the caller with RESULT_OK
		((EditText) profile.findViewById(R.id.edit_profile_email)).setText("anna@example.com");
		((EditText) profile.findViewById(R.id.edit_profile_last_name)).setText("Schmidt-Berg");
		// "from" 1 opens the screen the way the settings dialog does, so a save returns RESULT_OK
		// to the caller.
		shadowOf(profile).clickMenuItem(R.id.done);
		Backend.waitUntil("the save", () -> profile.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(profile).getResultCode());
		// The stored user name joins first and last name with a space.
		assertEquals("Anna Schmidt-Berg", PreferencesUtil.getString("USER_NAME"));
	}
}
