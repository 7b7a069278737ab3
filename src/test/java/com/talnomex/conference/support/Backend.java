package com.talnomex.conference.support;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.ConferenceServer;
import server.Store;

/**
 * What tests of ServerTestRunner use to meet the backend stand-in: its state, waiting for the
 * app's server calls (WebServiceClient answers on a background thread and posts the callback to
 * the main looper), direct calls, and signing in.
 */
public class Backend {

	private static final long TIMEOUT_MS = 10000;

	/** The stand-in's live state (reset to the seed before each test). */
	public static Store store() {
		return ConferenceServer.getStore();
	}

	/** Runs the main looper until the condition holds; fails the test after 10 s. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until no server call is running and its reply has been handled. A call whose thread is
	 * still starting doesn't count as running yet, so the quiet has to last 100 ms.
	 */
	public static void settle() {
		try {
			Field field = WebServiceClient.class.getDeclaredField("executor");
			field.setAccessible(true);
			ThreadPoolExecutor calls = (ThreadPoolExecutor) field.get(null);
			BooleanSupplier quiet = () -> calls.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
			do {
				waitUntil("the server calls", quiet);
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			} while (!quiet.getAsBoolean());
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** GET through WebServiceClient; the reply bytes. */
	public static byte[] get(String url) {
		Call call = new Call();
		WebServiceClient.doGet(url, call);
		return call.await(url);
	}

	/** POST of form fields through WebServiceClient; the reply bytes. */
	public static byte[] post(String url, Map<String, String> params) {
		Call call = new Call();
		WebServiceClient.doPost(url, params, call);
		return call.await(url);
	}

	/** Signs in through the real sign-in call and stores USER_ID and USER_TOKEN as SignInActivity does. */
	public static void signIn(String email, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "6666");
		params.put("email", email);
		params.put("password", Sha1.getHash(password));
		byte[] reply = post(NetworkUtils.SIGNIN_SERVICE, params);
		JSonParser parser = new JSonParser();
		assertTrue("sign-in of " + email + " refused", parser.isValid(reply));
		SignData data = parser.getSignData(reply);
		PreferencesUtil.putInt("USER_ID", data.getId());
		PreferencesUtil.putString("USER_TOKEN", data.getToken());
	}

	private static class Call implements WebServiceClient.IWebserviceCallback {
		byte[] reply;
		Exception error;

		@Override
		public void onResponseReceived(byte[] response) {
			reply = response;
		}

		@Override
		public void onError(Exception e) {
			error = e;
		}

		byte[] await(String url) {
			waitUntil(url, () -> reply != null || error != null);
			if (error != null) {
				throw new AssertionError(url, error);
			}
			return reply;
		}
	}
}
