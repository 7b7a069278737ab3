/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a target, or onto bounds. Made by CameraUpdateFactory. */
public final class CameraUpdate {
	final LatLng target;
	final LatLngBounds bounds;

	CameraUpdate(LatLng target, LatLngBounds bounds) {
		this.target = target;
		this.bounds = bounds;
	}
}
