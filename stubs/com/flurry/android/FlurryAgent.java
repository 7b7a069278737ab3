/*
 * Stand-in for Flurry Analytics' FlurryAgent. The analytics service is not rebuilt, and the
 * served SDK versions lack these calls; the app's calls are accepted and do nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventName) {
	}
}
