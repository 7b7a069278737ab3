/*
 * Shows a list of places as pins on a Google map and passes the place behind a tapped info window
 * to the interface set by setCommInterface. setData stores the list and redraws it. onCreateView
 * clears the background of each SurfaceView in the map's view tree, then registers a callback that
 * keeps the map and renders once the map is ready. renderMarkers redraws the pins, records which
 * place each marker belongs to, and fits the camera to them only on the first run. onPause saves
 * the visible region and clears firstRun, and onResume moves the camera back to that region and
 * enables gestures.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.model.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlacesCategoryMapFragment extends SupportMapFragment {


private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;
/**
 * Set true in onCreateView and cleared in onPause, so only the first render moves the camera and a
 * later setData keeps the user's current view.
 */
private boolean firstRun;
private PinFactory pinFactory;
/**
 * Bounds of the pins from the last render, replaced in onPause by the visible region; onResume
 * restores the camera only when this is non-null.
 */
private LatLngBounds mBounds;
public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface comm){
	mComm = comm;
}

/**
 * Marker-to-place lookup filled by renderMarkers and read by the info window listener to find the
 * tapped place.
 */
private Map<Marker, Place> mMap = new HashMap<Marker, Place>();
private ArrayList<Place> places = new ArrayList<Place>();

public void setData(ArrayList<Place> places){
	this.places = places;
	renderMarkers();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	pinFactory = new PinFactory(getActivity());
	View v = super.onCreateView(inflater, container,savedInstanceState);
	setMapTransparent((ViewGroup) v);
	initMap();
	firstRun =true;
	return v;
}

/**
 * Walks the view tree recursively and descends into every nested ViewGroup, so a SurfaceView at
 * any depth gets a fully transparent background.
 */
private void setMapTransparent(ViewGroup group) {
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
        View child = group.getChildAt(i);
        if (child instanceof ViewGroup) {
            setMapTransparent((ViewGroup) child);
        } else if (child instanceof SurfaceView) {
            child.setBackgroundColor(0x00000000);
        }
    }
}

/**
 * Null until the map-ready callback runs, which is why onResume and onPause check it before use.
 */
GoogleMap map;
private void initMap() {
	this.getMapAsync(new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			map.getUiSettings().setZoomControlsEnabled(false);
			renderMarkers();
			map.setOnInfoWindowClickListener(lOnWindowClickListener);
			// Gestures stay off until onResume turns them on, which it does only if the map is
			// already set by then.
			map.getUiSettings().setAllGesturesEnabled(false);
		}
	});
}
private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
	@Override
	public void onInfoWindowClick(Marker marker) {
		if(mComm!=null){

			Place currEvent = mMap.get(marker);
			mComm.onPlaceChosen(currEvent);

		}
					
	}
};

private void renderMarkers(){
	// A null or empty list returns at once and leaves the pins already on the map.
	if(places==null || places.isEmpty()){
		return;
	}
	getMapAsync(new OnMapReadyCallback() {
		
		@Override
		public void onMapReady(GoogleMap map) {
			map.clear();
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			boolean pinned = false;
			for (Place place : places) {
				String imageId = String.valueOf(place
						.getImgUrl().hashCode()) + String.valueOf(place
						.getTimestamp());

				LogUtil.logD("rendering marker " + place.getImgUrl()
						+ " hash");

				// A place without a numeric latitude or longitude gets no marker.
				LatLng latLng = EventPlacesMapFragment.position(place);
				if (latLng == null)
					continue;
				Marker m = map.addMarker(new MarkerOptions()
						.position(
								latLng)
						.title(place.getName())
						.snippet(
								place.getAddress())
						.icon(BitmapDescriptorFactory
								.fromBitmap(ActionBarUtil.getMapPin())));
				mMap.put(m, place);
				// Only placed pins widen the bounds, so places without a position do not affect
				// the camera.
				boundsBuilder.include(latLng);
				pinned = true;
			}
			// build() throws IllegalStateException when no point was included.
			if (!pinned)
				return;
			mBounds = boundsBuilder.build();
			if (firstRun && getView() != null) {
				// Posting to the view defers the camera move until after layout, because
				// newLatLngBounds with padding 0 needs the map to already have its size.
				getView().post(new Runnable() {
					@Override
					public void run() {
						// With several places the camera fits all pins; with one place it centres
						// on that pin at zoom 16.
						if (places.size() > 1) {
							map.moveCamera(CameraUpdateFactory
									.newLatLngBounds(mBounds, 0));
						} else {
							map.moveCamera(CameraUpdateFactory
									.newLatLngZoom(mBounds.getCenter(), 16));
						}
					}
				});
			}
			
		}
	});
	
}

@Override
public void onResume() {
	super.onResume();
	if(mBounds!=null){
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (places != null && places.size() > 1) {
					if (map != null) {
						map.moveCamera(CameraUpdateFactory
								.newLatLngBounds(mBounds, 0));
					}
				} else if (places != null && !places.isEmpty()) {
					// A place without a numeric latitude or longitude has no pin to centre on.
					LatLng latLng = EventPlacesMapFragment.position(places.get(0));
					if (latLng == null)
						return;
					if (map != null) {
						map.moveCamera(CameraUpdateFactory
								.newLatLngZoom(latLng, 16));
					}
				}
			}
		});
	}
	
	if (map != null) {
		map.getUiSettings().setAllGesturesEnabled(true);
	}
	
}

@Override
public void onPause() {
	super.onPause();
	firstRun = false;
	if (map != null)
		mBounds = map.getProjection().getVisibleRegion().latLngBounds;
}

}
