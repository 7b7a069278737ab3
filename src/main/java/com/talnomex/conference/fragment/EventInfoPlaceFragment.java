/*
 * Shows one event place: its name, address, an optional description, the contact buttons (email,
 * phone, web) that are shown only when their field is non-empty, and a small fixed map with a pin
 * at the place's coordinates. The place is found by id in App's event info, first when the
 * fragment is built and again in onCreate after a restore, since only placeId goes into the saved
 * state. onCreateView inflates the layout into main, starts the MapView and fills the widgets only
 * when a place was found; the later lifecycle callbacks keep the MapView in step. A broadcast
 * receiver reuses main to show a short-lived banner for a private message (type 1) or news (type
 * 3), which NotificationHandler hides five seconds later.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

public class EventInfoPlaceFragment extends Fragment {

	/**
	 * Bound by initGui from main; they stay null when no place was found, so nothing else may
	 * touch them in that case.
	 */
	TextView title, address, emailText, wwwText, phoneText, desc, descTitle;
	/**
	 * Written to the saved state under "placeId" so that onCreate can find the place again after a
	 * restore.
	 */
	int placeId;
	Button email, www, phone, openInMaps;
	MapView mapView;
	View main;
	/**
	 * Stays null when no place matches or the event info was absent; initGui and the click
	 * listeners depend on it being set.
	 */
	Place place;
	MainActivity mainActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Root view that both initGui and the broadcast receiver search for children, so neither
		// works before onCreateView has run.
		main = inflater.inflate(R.layout.directions_info, container, false);
		
		mapView = (MapView) main.findViewById(R.id.mapview);
        // A MapView only works when the host forwards its lifecycle; it is created with the saved
        // state and resumed at once so the map renders, and the later overrides keep it in step.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // Maps must be initialized before the map callback builds the pin with
        // BitmapDescriptorFactory.
        MapsInitializer.initialize(getActivity());
		
		// After a process restart the event's info is gone until the section loads it again.
		if (place != null)
			initGui();
		return main;
	}
	
	public EventInfoPlaceFragment() {
	}

	/**
	 * findPlace reads App.getEventInfo() with no null check, so this constructor needs the event
	 * info already loaded.
	 */
	public EventInfoPlaceFragment(int id) {
		placeId = id;
		findPlace();
	}

	/**
	 * The place is looked up when the fragment is made, and again by onCreate after a restore while
	 * App holds the event's info. If no place has this id, place stays null; if several match, the
	 * last one wins.
	 */
	private void findPlace() {
		for(Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}
	}
	
	 @Override
    public void onCreate(Bundle savedInstanceState) {
		 ActionBarUtil.setTheme();
	     super.onCreate(savedInstanceState);
	     // The place is looked up again only when restoring with event info present; otherwise
	     // place keeps what the constructor set, which is null after a process restart.
	     if (savedInstanceState != null && App.getEventInfo() != null) {
	    	 placeId = savedInstanceState.getInt("placeId");
	    	 findPlace();
	     }
	 }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved, so the Place itself is fetched again from App on restore.
		outState.putInt("placeId", placeId);
	}
	
	private void initGui() {
		title = (TextView) main.findViewById(R.id.directions_info_title);
		address = (TextView) main.findViewById(R.id.directions_info_address);
		email = (Button) main.findViewById(R.id.directions_info_email);
		www = (Button) main.findViewById(R.id.directions_info_www);
		emailText = (TextView) main.findViewById(R.id.directions_info_email_header);
		phoneText = (TextView) main.findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) main.findViewById(R.id.directions_info_www_header);
		phone = (Button) main.findViewById(R.id.directions_info_phone);
		openInMaps = (Button) main.findViewById(R.id.directions_info_open_in_maps);
		desc = (TextView) main.findViewById(R.id.directions_info_description);
		descTitle = (TextView) main.findViewById(R.id.directions_info_description_header);
		
		// Needs every field bound above, because it writes to them directly.
		initSessionGui();
		ActionBarUtil.setTextActionBarColor((TextView) main.findViewById(R.id.directions_info_description_header),
				(TextView) main.findViewById(R.id.directions_info_email_header),
				(TextView) main.findViewById(R.id.directions_info_phone_header),
				(TextView) main.findViewById(R.id.directions_info_www_header));
	}
	
	/**
	 * Hides the description and its header together when the description is null or empty. Email,
	 * phone and URL are read with length(), so they must be non-null; an empty value hides both
	 * the button and its header.
	 */
	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());
		if (TextUtils.isEmpty(place.getDescription())) {
			desc.setVisibility(View.GONE);
			descTitle.setVisibility(View.GONE);
		} else {
			desc.setText(place.getDescription());
			desc.setVisibility(View.VISIBLE);
			descTitle.setVisibility(View.VISIBLE);
		}
		
		
		//check which contact fields are set
		boolean isEmail = false, isPhone = false, isWww = false;
		
		if (place.getEmail().length() > 0) {
			isEmail  = true;
		}
		if (place.getPhone().length() > 0) {
			isPhone = true;
		}
		if (place.getUrl().length() > 0) {
			isWww = true;
		}
		
		// When a field is present only the button is made visible; its header keeps the visibility
		// set in the layout.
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
	
		//Button click action
		
		www.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	try {
	    		String url = place.getUrl();
	    		if (!url.startsWith("http://") && !url.startsWith("https://")) {
	    			url = "http://" + url;
	    		}
	    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
	    		startActivity(browserIntent);
	    	} catch (Exception e) {
				// A failure such as a missing browser is logged, not thrown, so the tap just does
				// nothing.
				Log.e("com.talnomex.conference", "Error", e);
			}
	    }
	    });
	    
	    email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// ACTION_SEND with EXTRA_EMAIL as a one-address array fills in the recipient,
					// and the text/plain type lets the system offer mail apps.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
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
				
					// Keeps digits and a leading plus. "+48 (12) 345" becomes "+4812345".
					for (int i=0; i<place.getPhone().length(); i++) {
						// A '+' is kept only while number is still empty, so "12+34" gives "1234".
						// If the phone has no digits, the dialer opens with "tel:" and no number.
						if (Character.isDigit(place.getPhone().charAt(i)) || (place.getPhone().charAt(i) == '+' && number.length() == 0)) {
							number += place.getPhone().charAt(i);
						}
					}
				
					System.err.println(number);
				
					// ACTION_DIAL only fills in the dialer; the user still places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number.trim()));
					startActivity(intent);
			} catch (Exception e) {
				Log.e("com.talnomex.conference", "Error", e);
			}
		}
		});

	    // Coordinates are stored as strings, and parseDouble throws on a null or non-numeric value
	    // outside any catch in this method.
	    final double lat = Double.parseDouble(place.getLat());
	    final double lng = Double.parseDouble(place.getLon());
	    
	    // The map arrives asynchronously, so lat and lng are final locals for the callback to
	    // capture.
	    mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The map is a still preview, so gestures and zoom controls are turned off.
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                
                map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(ActionBarUtil.getMapPin())));
                // Zoom 17 frames the pin at street level.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                
                // The open-in-maps listener is set only once the map is ready, so a tap before
                // then does nothing.
                openInMaps.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View arg0) {
                		// daddr sets the coordinates as the route destination; doubles join with a
                		// comma, for example "daddr=52.2,21.0".
                		Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
						startActivity(navigation);
                	}
                });
            }
	    });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
    public void onDestroyView() {
        // The MapView belongs to the view hierarchy that onCreateView rebuilds, so it is destroyed
        // with the view and not with the fragment.
        mapView.onDestroy();
        super.onDestroyView();
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Low memory can be reported before onCreateView has made the MapView, hence the null
		// check.
		if (mapView != null) mapView.onLowMemory();
	}
	
	/**
	 * Hides the view it was given on any message it receives; the receiver sends it one message
	 * with a 5000 ms delay.
	 */
	public class NotificationHandler extends Handler {

		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	};
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
        	
        	// Extras must be present; type 1 is a private message, type 3 is news, and any other
        	// type is ignored.
        	int type = intent.getExtras().getInt("type");
        	if (type == 1) {
        		
            // For a private message the "message" extra becomes the banner title and "body"
            // becomes its text.
            String newMessage = intent.getExtras().getString("message");
            
        	final int personId = intent.getExtras().getInt("id");
        	final String personName = intent.getExtras().getString("name");
        	final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
        	String msgBody = intent.getExtras().getString("body");
        	final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
            TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
            TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
              
            // A tap opens the private conversation with the sender's id, name and image timestamp,
            // and hides the banner right away.
            notificationBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
					notificationIntent.putExtra("id", personId);
					notificationIntent.putExtra("name", personName);
					notificationIntent.putExtra("image_timestamp", imageTimestamp);
					notificationBtn.setVisibility(View.GONE);
					startActivity(notificationIntent);
				}
			});
              
            notifTitle.setText(newMessage);
            notifBody.setText(msgBody);
            
            notificationBtn.setVisibility(View.VISIBLE);
            notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
            NotificationHandler handler = new NotificationHandler(notificationBtn);
            // Each broadcast posts its own delayed hide, and hides that are still pending are not
            // cancelled.
            handler.sendMessageDelayed(new Message(), 5000);   //delay before it will hide
        	} else if (type == 3) {
        		String newMessage = intent.getExtras().getString("message");
        		
        		final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
        		TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
        		TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                  
                notificationBtn.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View arg0) {
    					Intent notificationIntent = new Intent(context, NewsActivity.class);
    					notificationBtn.setVisibility(View.GONE);
    					startActivity(notificationIntent);
    				}
    			});
                  
                // For news the title is a fixed string resource and the message goes in the body.
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);   //delay before it will hide
        	}
    }};
	
}
