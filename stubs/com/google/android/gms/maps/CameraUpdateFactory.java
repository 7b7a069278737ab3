/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** The placeholder draws no map, so the zoom level and the padding below change nothing. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds.getCenter(), bounds);
	}
}
