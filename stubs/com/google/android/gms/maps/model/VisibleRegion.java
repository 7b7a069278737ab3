/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds that this support-library code cannot use. A map renderer is not rebuilt.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
