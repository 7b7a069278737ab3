/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A fragment whose view is a MapView. Callbacks asked for before the view exists wait for it. */
public class SupportMapFragment extends Fragment {
	private MapView mapView;
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		for (OnMapReadyCallback callback : waiting) {
			mapView.getMapAsync(callback);
		}
		waiting.clear();
		return mapView;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mapView == null) {
			waiting.add(callback);
		} else {
			mapView.getMapAsync(callback);
		}
	}
}
