/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers added and the camera. No map is drawn: the MapView shows a plain placeholder,
 * and each marker with a title as a line of text (its info window) that reports a tap to the
 * OnInfoWindowClickListener.
 */
public final class GoogleMap {
	private final MapView view;
	private final List<Marker> markers = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget = new LatLng(0, 0);
	private LatLngBounds region = new LatLngBounds(cameraTarget, cameraTarget);
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		markers.add(marker);
		if (marker.getTitle() != null) {
			TextView infoWindow = new TextView(view.getContext());
			infoWindow.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			infoWindow.setPadding(16, 8, 16, 8);
			infoWindow.setBackgroundColor(Color.WHITE);
			infoWindow.setTextColor(Color.BLACK);
			infoWindow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowClickListener != null) {
						infoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			view.infoWindows.addView(infoWindow);
		}
		return marker;
	}

	public void clear() {
		markers.clear();
		view.infoWindows.removeAllViews();
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (update.bounds != null) {
			region = update.bounds;
		} else {
			region = new LatLngBounds(cameraTarget, cameraTarget);
		}
	}

	/** The region last moved onto, or the target point after a move to a zoom level. */
	public Projection getProjection() {
		return new Projection(new VisibleRegion(region));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** For tests and the host: the markers on the map, in the order added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** For tests and the host: where the camera points. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
