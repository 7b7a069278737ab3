/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds that this support-library code cannot use. A map renderer is not rebuilt.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
