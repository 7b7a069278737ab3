/*
 * Shows the event's places as pins on a Google map with a transparent surface, and sends the place
 * behind a tapped info window to the PlacesMapCommunicationInterface set through setCommInterface.
 * onCreateView asks for the map once per view. When the map is ready, each place with numeric
 * coordinates gets a marker recorded in mMap, and the bounds of all pins go into mBounds.
 * firstRun, onResume and onPause share mBounds: the first framing fits all pins with 40dp padding,
 * and later resumes restore the region saved by the last pause.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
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
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;

import java.util.HashMap;
import java.util.Map;

public class EventPlacesMapFragment extends SupportMapFragment {
    private PinFactory pinFactory;
    private GoogleMap map;
    private PlacesMapCommunicationInterface mComm;
    private LatLngBounds mBounds;


    /**
     * Links each added marker to its place so that an info-window click can find the place;
     * entries are added on each render and never removed.
     */
    private Map<Marker, Place> mMap = new HashMap<>();

    public void setCommInterface(PlacesMapCommunicationInterface comm) {
        mComm = comm;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pinFactory = new PinFactory(getActivity());
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        // Walks the whole view tree that the superclass built.
        setMapTransparent((ViewGroup) superView);
        // Nothing started renderMarkers (it only called itself), so the map showed no pins.
        renderMarkers();
        // Set after the map request is made; the ready callback and onResume both read it to
        // decide on the first, padded framing.
        firstRun = true;
        return superView;
    }

    /**
     * Recurses through nested groups and gives every SurfaceView at any depth a fully transparent
     * background (alpha 0); other leaf views are left alone.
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

    /** The place's position, or null when its latitude or longitude is not a number. */
    static LatLng position(Place place) {
        try {
            return new LatLng(Double.parseDouble(place.getLat()), Double.parseDouble(place.getLon()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void renderMarkers() {

        // With no places the map is never requested, so mBounds stays null and onResume moves no
        // camera.
        if (App.getEventInfo().getPlaces() == null || App.getEventInfo().getPlaces().isEmpty()) {
            return;
        }
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(false);
                map.setOnInfoWindowClickListener(lOnWindowClickListener);
                // Gestures are on only while the fragment is resumed; onResume turns them on
                // when the map was ready before it.
                map.getUiSettings().setAllGesturesEnabled(isResumed());
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boolean pinned = false;

                for (Place e : App.getEventInfo().getPlaces()) {
                    String s = String.valueOf(e.getImgUrl().hashCode()) + String.valueOf(e.getTimestamp());
                    LogUtil.logD("rendering marker " + e.getImgUrl() + " hash");
                    // Coordinates arrive as strings. A place without a numeric latitude or
                    // longitude gets no marker.
                    LatLng latLng = position(e);
                    if (latLng == null)
                        continue;
                    Marker m = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(e.getName())
                            .snippet(e.getAddress())
                            .icon(BitmapDescriptorFactory.fromBitmap(ActionBarUtil.getMapPin())));

                    mMap.put(m, e);
                    boundsBuilder.include(latLng);
                    pinned = true;
                }
                // Without any pin the builder holds no point and build() would throw
                // IllegalStateException, so the callback stops here and mBounds stays null.
                if (!pinned)
                    return;

                // The bounds cover every pin. onResume uses them to frame the camera; a map ready
                // only after the first onResume gets that padded first framing here.
                mBounds = boundsBuilder.build();
                if (firstRun && isResumed()) {
                    firstRun = false;
                    // 40dp is converted into pixels for the padding around the pins.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, (int) Calculation.convertDpToPixel(40, getActivity())));
                }
            }
        });
    }

    private boolean firstRun;

    @Override
    public void onResume() {
        super.onResume();
        if (mBounds != null) {
            // Posted to the view so the camera moves after layout; newLatLngBounds with padding
            // needs the map view to have a size.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // Only the first framing uses padding. Afterwards mBounds holds the region
                    // saved in onPause, so zero padding puts the camera back on exactly that view.
                    if (firstRun) {
                        firstRun = false;
                        getMapAsync(new OnMapReadyCallback() {
                            public void onMapReady(GoogleMap googleMap) {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, (int) Calculation.convertDpToPixel(40, getActivity())));
                            }
                        });
                    } else {
                        getMapAsync(new OnMapReadyCallback() {
                            public void onMapReady(GoogleMap googleMap) {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 0));
                            }
                        });
                    }
                }
            });
        }

        // If the map is not ready yet, the ready callback sets gestures from isResumed instead.
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any resume after a pause counts as a later one, even if the first framing never ran.
        firstRun = false;
        if (map != null) {
            // Saves the visible region so that the next onResume restores this view instead of
            // refitting all pins.
            mBounds = map.getProjection().getVisibleRegion().latLngBounds;
        }
    }

    private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick(Marker marker) {
            // Clicks are ignored while no listener is set.
            if (mComm != null) {
                Place place = mMap.get(marker);
                mComm.onPlaceChosen(place);
            }
        }
    };

    /**
     * Implemented by the host of the place screens; the list fragment uses the same interface for
     * taps on its address buttons.
     */
    public interface PlacesMapCommunicationInterface {
        void onPlaceChosen(Place place);
    }


}
