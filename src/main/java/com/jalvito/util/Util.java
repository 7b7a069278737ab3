package com.jalvito.util;

/**
 * Session and screen state shared by the screens.
 */
public class Util {

	// Set by MainActivity from its layout: true when the two-pane (tablet) layout is shown.
	private static boolean ifXlarge = false;

	public static boolean isLogged() {
		return PreferencesUtil.getInt("USER_ID") >= 0;
	}

	public static boolean isIfXlarge() {
		return ifXlarge;
	}

	public static void setIfXlarge(boolean xlarge) {
		ifXlarge = xlarge;
	}
}
