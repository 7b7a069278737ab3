/*
 * Full map view of one Place, built on SupportMapFragment. It makes the map's surface views
 * transparent and adds a button overlay that launches external navigation. Once the map is ready,
 * it draws one pinned marker and centres on it. setPlace must be called before the view is
 * created; a null place leaves the map with no marker and no camera move. firstRun and mBounds
 * carry camera state across pause and resume: the first display centres at zoom 16, and later
 * resumes restore the region saved in onPause.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import com.talnomex.iotglobal.R;

public class PlaceMapFragment extends SupportMapFragment {
    private PinFactory pinFactory;
    /**
     * First holds the bounds around the single marker. onPause then overwrites it with the visible
     * region, which later resumes restore.
     */
    private LatLngBounds mBounds;
    private Place place;
    GoogleMap map;
    Button openInMaps;
    /**
     * True from view creation until the first onResume post or the first onPause, whichever comes
     * first.
     */
    private boolean firstRun;

    public void setPlace(Place mPlace) {
        this.place = mPlace;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pinFactory = new PinFactory(getActivity());
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Walks the map's view tree, which super.onCreateView has just built, before the button
        // overlay is added.
        setMapTransparent((ViewGroup) v);
        firstRun = true;
        initMap();
        // Inflated without a parent, so the layout's root layout_ attributes are dropped and
        // addView applies the container's defaults.
        View view = inflater.inflate(R.layout.map_show_btn, null);
        ((ViewGroup) v).addView(view);
        openInMaps = (Button) v.findViewById(R.id.directions_info_open_in_maps);
        openInMaps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Uses the raw latitude and longitude strings, so no parsing happens on this path.
                Intent navigation = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="
                                + place.getLat() + "," + place.getLon()));
                startActivity(navigation);

            }
        });
        return v;
    }

    /**
     * Depth-first over all descendants. Every SurfaceView found gets a transparent background, and
     * other leaf views are left unchanged.
     */
    private void setMapTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void initMap() {
        this.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(false);
                renderMarkers();
                // Centres on the place only when the map becomes ready during the first run.
                // onMapReady turns gestures off, and onResume turns them back on only if the map
                // already exists by then.
                if (firstRun && place != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Double.parseDouble(place.getLat()), Double.parseDouble(place.getLon())), 16));
                }
                map.setOnInfoWindowClickListener(lOnWindowClickListener);
                map.getUiSettings().setAllGesturesEnabled(false);
            }
        });
    }

    private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker arg0) {
            // Tapping the marker's info window acts like the back button on the host activity.
            getActivity().onBackPressed();
        }
    };

    private void renderMarkers() {
        if (place != null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            String hash = String.valueOf(place.getImgUrl().hashCode())
                    + String.valueOf(place.getTimestamp());
            LogUtil.logD("rendering marker " + place.getImgUrl() + " hash");

            double lat = Double.parseDouble(place.getLat());
            double lon = Double.parseDouble(place.getLon());

            LatLng latLng = new LatLng(lat, lon);
            map.addMarker(new MarkerOptions().position(latLng)
                    .title(place.getName()).snippet(place.getAddress())
                    .icon(BitmapDescriptorFactory.fromBitmap(ActionBarUtil.getMapPin())));
            // With one point, the bounds collapse to that point, so both corners are the place's
            // coordinates.
            boundsBuilder.include(latLng);
            mBounds = boundsBuilder.build();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to the view's queue so it runs after layout, which newLatLngBounds needs when
        // called without a map size.
        if (mBounds != null) {
            getView().post(new Runnable() {

                @Override
                public void run() {
                    // The first resume centres at zoom 16 and clears firstRun. Later resumes fit
                    // the saved bounds with zero padding, restoring the region seen before the
                    // pause.
                    if (firstRun) {
                        firstRun = false;
                        if (map != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(Double.parseDouble(place.getLat()), Double.parseDouble(place.getLon())), 16));
                        }
                    } else {
                        if (map != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds,
                                    0));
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
        // Clearing firstRun here makes the next resume restore the saved region instead of
        // recentring.
        firstRun = false;
        if (map != null) {
            mBounds = map.getProjection().getVisibleRegion().latLngBounds;
        }
    }

}
