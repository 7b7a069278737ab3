/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds that this support-library code cannot use. A map renderer is not rebuilt.
 */
package com.google.android.gms.maps.model;

/** A marker the map keeps; GoogleMap creates it from the options. */
public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}
