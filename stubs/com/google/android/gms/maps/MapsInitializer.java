/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import android.content.Context;

/** Nothing needs initialising: BitmapDescriptorFactory works at once. */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
