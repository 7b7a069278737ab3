/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds that this support-library code cannot use. A map renderer is not rebuilt.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
