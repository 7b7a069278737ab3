/*
 * Sends sign-in requests to Backend and parses the replies with JSonParser. A right password
 * returns an id and a token, and that token then identifies the caller on the profile request.
 * Wrong passwords, blocked users and unknown tokens come back as separate errors.
 */
package com.jalvito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/** Sign-in through WebServiceClient, the backend stand-in and JSonParser, as SignInActivity sends it. */
@RunWith(ServerTestRunner.class)
public class SignInTest {

	private final JSonParser parser = new JSonParser();

	/**
	 * Posts what the sign-in form sends: a fixed pin, the e-mail, and the password as its Sha1
	 * hash. It returns the raw reply bytes.
	 */
	private byte[] signIn(String email, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "6666");
		params.put("email", email);
		params.put("password", Sha1.getHash(password));
		return Backend.post(NetworkUtils.SIGNIN_SERVICE, params);
	}

	@Test
	public void rightPasswordGivesATokenThatLaterRequestsAreKnownBy() {
		byte[] reply = signIn("anna@example.com", "anna123");
		assertTrue(parser.isValid(reply));
		SignData data = parser.getSignData(reply);
		assertEquals(5, data.getId());

		// Later requests carry the stored USER_TOKEN, so storing it is what lets the profile
		// request find user 5.
		PreferencesUtil.putString("USER_TOKEN", data.getToken());
		Person me = parser.getPerson(Backend.get(NetworkUtils.PROFILE_SERVICE));
		assertEquals(5, me.getId());
		assertEquals("Anna", me.getFirstName());
	}

	@Test
	public void wrongPasswordAndBlockedUserAreRefusedWithTheirOwnCodes() {
		byte[] wrong = signIn("anna@example.com", "anna124");
		assertFalse(parser.isValid(wrong));
		assertNotNull("SignInActivity shows the error only for a non-null SignData", parser.getSignData(wrong));
		// A wrong password must not carry the blocked-account code 1039.
		assertNotEquals(1039, parser.getError(wrong).getCode());

		byte[] blocked = signIn("blocked@example.com", "blocked123");
		assertFalse(parser.isValid(blocked));
		assertEquals(1039, parser.getError(blocked).getCode());
	}

	@Test
	public void anUnknownTokenIsAnExpiredSession() {
		PreferencesUtil.putString("USER_TOKEN", "no-longer-valid");
		// The parser reports the refused token as error code 3.
		assertEquals(3, parser.isError(Backend.get(NetworkUtils.SCHEDULE_SERVICE)).getCode());
	}
}
