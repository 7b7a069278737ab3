/*
 * Shows the details of one Place. It fills the name, address, description and contact buttons, and
 * shows either a downloaded photo or a small embedded map. setPlace must be called before the view
 * is created, because onCreateView runs initGui, and that binds the views and then has
 * initSessionGui read the place directly. The embedded MapView gets its lifecycle forwarded by
 * hand from onCreateView, onResume, onPause, onDestroyView and onLowMemory. The email, phone and
 * web buttons launch external activities. The open-in-maps button opens the app's own map view
 * until the map is ready, and after that it is rebound to start external navigation.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceMapActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

public class PlaceFragment extends Fragment {
    /**
     * Set only through setPlace and read without a null check in initSessionGui, so it must be
     * non-null before onCreateView runs.
     */
    Place place;
    TextView title, address, desc, emailText, wwwText, phoneText, descTitle;
    Button email, www, phone, openInMaps;
    ImageView image;
    MapView mapView;
    int placeId;
    /**
     * Root of the inflated layout; every findViewById in this class searches under it.
     */
    View main;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        main = inflater.inflate(R.layout.place_info, container, false);

        mapView = (MapView) main.findViewById(R.id.mapview);
        // A MapView needs the host's lifecycle calls forwarded to it, and onCreate must come
        // before the getMapAsync call made later in initSessionGui.
        mapView.onCreate(savedInstanceState);
        // Resumed right away so the map can render on first display; the fragment's own onResume
        // calls it again.
        mapView.onResume();
        // Prepares the maps classes, such as BitmapDescriptorFactory used for the marker icon,
        // before initGui sets up the map.
        MapsInitializer.initialize(getActivity());
        initGui();

        return main;
    }

    public void setPlace(Place mPlace) {
        this.place = mPlace;
    }

    private void initGui() {
        title = (TextView) main.findViewById(R.id.directions_info_title);
        address = (TextView) main.findViewById(R.id.directions_info_address);
        desc = (TextView) main.findViewById(R.id.directions_info_description);
        descTitle = (TextView) main.findViewById(R.id.directions_info_description_header);
        email = (Button) main.findViewById(R.id.directions_info_email);
        www = (Button) main.findViewById(R.id.directions_info_www);
        emailText = (TextView) main.findViewById(R.id.directions_info_email_header);
        phoneText = (TextView) main.findViewById(R.id.directions_info_phone_header);
        wwwText = (TextView) main.findViewById(R.id.directions_info_www_header);
        phone = (Button) main.findViewById(R.id.directions_info_phone);
        openInMaps = (Button) main.findViewById(R.id.directions_info_open_in_maps);
        image = (ImageView) main.findViewById(R.id.directions_info_image);
        // Must run after all the lookups above, since it writes to every one of these fields.
        initSessionGui();
        // Colours the four section headers through ActionBarUtil. They are the same views already
        // held in descTitle, emailText, phoneText and wwwText.
        ActionBarUtil.setTextActionBarColor((TextView) main.findViewById(R.id.directions_info_description_header),
                (TextView) main.findViewById(R.id.directions_info_email_header),
                (TextView) main.findViewById(R.id.directions_info_phone_header),
                (TextView) main.findViewById(R.id.directions_info_www_header)
        );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before super.onPause, the reverse of onResume, where super runs first.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to this fragment's view, so it is destroyed with the view and not in
        // onDestroy.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The null check covers a low-memory call that arrives before onCreateView has created the
        // map.
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * Copies the place into the bound views and wires every click handler. It also starts the
     * async map setup and decides whether the header area shows the photo or the map.
     */
    private void initSessionGui() {
        title.setText(place.getName());
        // TextUtils.isEmpty treats both null and "" as empty, so the address row is hidden in
        // either case.
        if (!TextUtils.isEmpty(place.getAddress())) {
            address.setText(place.getAddress());
            address.setVisibility(View.VISIBLE);
        } else {
            address.setVisibility(View.GONE);
        }

        // The description and its header are shown or hidden together, so there is never a header
        // without a body.
        if (!TextUtils.isEmpty(place.getDescription())) {
            desc.setText(place.getDescription());
            desc.setVisibility(View.VISIBLE);
            descTitle.setVisibility(View.VISIBLE);
        } else {
            desc.setVisibility(View.GONE);
            descTitle.setVisibility(View.GONE);
        }

        boolean isEmail, isPhone, isWww;
        isEmail = isPhone = isWww = false;

        // A contact row is shown only when its string has at least one character. When it is
        // empty, both the button and its header are hidden.
        if (place.getEmail().length() > 0) {
            isEmail = true;
        }
        if (place.getPhone().length() > 0) {
            isPhone = true;
        }
        if (place.getUrl().length() > 0) {
            isWww = true;
        }
        if (isEmail) {
            email.setVisibility(View.VISIBLE);
            email.setText(place.getEmail());
        } else {
            email.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
        }
        if (isPhone) {
            phone.setText(place.getPhone());
            phone.setVisibility(View.VISIBLE);
        } else {
            phone.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
        }
        if (isWww) {
            www.setText(place.getUrl());
            www.setVisibility(View.VISIBLE);
        } else {
            www.setVisibility(View.GONE);
            wwwText.setVisibility(View.GONE);
        }


        www.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = place.getUrl();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Log.e("com.talnomex.conference", "Error", e);
                }
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array of recipients, here a single one. The text/plain
                    // type lets any send-capable app offer to handle it.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{place.getEmail()});
                    emailIntent.setType("text/plain");
                    startActivity(emailIntent);
                } catch (Exception e) {
                    Log.e("com.talnomex.conference", "Error", e);
                }
            }
        });

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String number = "";
                    // Keeps digits and a leading plus, so "+48 (12) 345-67" dials "+481234567".
                    // Separators are dropped.
                    for (int i = 0; i < place.getPhone().length(); i++)
                        if (Character.isDigit(place.getPhone().charAt(i))
                                || (number.isEmpty() && place.getPhone().charAt(i) == '+'))
                            number += place.getPhone().charAt(i);
                    System.err.println(number);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    intent.setData(Uri.parse("tel:" + number.trim()));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("com.talnomex.conference", "Error", e);
                }
            }
        });

        // init map
        openInMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // On extra-large screens the hosting MainActivity shows the map fragment itself;
                // otherwise PlaceMapActivity is started with the place as an extra. This listener
                // is replaced once the embedded map is ready.
                if (Util.isIfXlarge()) {
                    ((MainActivity) getActivity()).setPlaceMapFragment(place);
                } else {
                    Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
                    intent.putExtra("place", place);
                    getActivity().startActivity(intent);
                }
            }
        });

        // The coordinates are stored as strings and parsed once here; a non-numeric value throws
        // NumberFormatException out of onCreateView.
        final double lat = Double.parseDouble(place.getLat());
        final double lng = Double.parseDouble(place.getLon());
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                GoogleMap map = googleMap;
                // The preview is static: gestures and zoom controls are off, and the camera is
                // fixed on the pin at zoom 17.
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lng)).icon(
                                BitmapDescriptorFactory.fromBitmap(ActionBarUtil.getMapPin())));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lat, lng), 17));
                // Replaces the listener set above, so once the map has loaded the button asks an
                // external maps app for directions to lat,lng, for example daddr=52.2,21.0.
                openInMaps.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent navigation = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr="
                                        + lat + "," + lng));
                        startActivity(navigation);

                    }
                });
            }
        });
        // A positive timestamp is the only condition for trying to load a photo; otherwise only
        // the map is shown.
        if (place.getTimestamp() > 0) {
            // Waits for layout so that image.getWidth() is the real measured width when the image
            // URL is built.
            image.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {


                        @Override
                        public void onGlobalLayout() {
                            // The fixed 180dp height is converted to pixels, so 180dp at density
                            // 2.0 becomes 360px.
                            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getActivity().getResources().getDisplayMetrics());
                            // The server is asked for an image sized to the view. For id 7, width
                            // 720 and height 360 the URL is STATIC_PLACE + "7/720x360.jpg".
                            String url = Customization.STATIC_PLACE + place.getId() + "/" + image.getWidth() + "x" + height + ".jpg";
                            Glide.with(getContext()).load(url).asBitmap()
                                    .placeholder(new BitmapDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.favorite_session_empty)))
                                    .listener(new RequestListener<String, Bitmap>() {
                                                  @Override
                                                  public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                                      // If the download fails, the map takes the photo's
                                                      // place. Returning false leaves the rest of the
                                                      // failure handling to Glide.
                                                      image.setVisibility(View.GONE);
                                                      mapView.setVisibility(View.VISIBLE);
                                                      return false;
                                                  }

                                                  @Override
                                                  public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                      // A loaded photo replaces the map preview.
                                                      image.setVisibility(View.VISIBLE);
                                                      mapView.setVisibility(View.GONE);
                                                      return false;
                                                  }
                                              }
                                    ).into(image);
                            // The listener removes itself so the image is requested only once. The
                            // removal method was renamed in API 16, hence the version check.
                            if (Build.VERSION.SDK_INT >= 16) {
                                image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }

                    }
            );
        } else {

            // With no photo to load, the map preview is the only header.
            image.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
        }
    }

}
