/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion region;

	Projection(VisibleRegion region) {
		this.region = region;
	}

	public VisibleRegion getVisibleRegion() {
		return region;
	}
}
