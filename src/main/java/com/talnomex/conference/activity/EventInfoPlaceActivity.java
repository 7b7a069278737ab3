/*
 * Shows the details of one venue from the loaded event info. It finds the place by the id passed
 * in the launching intent, fills the title, address and contact buttons, and centres a map on the
 * place's coordinates with gestures turned off. The embedded MapView gets its lifecycle calls by
 * hand from onCreate, onResume, onPause and onDestroy, so those calls must stay paired with the
 * activity's own. A broadcast receiver, registered in onCreate and removed in onDestroy, shows an
 * in-app notification banner, and NotificationHandler hides that banner five seconds later.
 * Analytics sessions open in onStart and close in onStop.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

public class EventInfoPlaceActivity extends BackAppCompatActivity {

	/**
	 * Intent extra key holding the int id of the place to show; a missing extra reads as 0.
	 */
	public static final String PLACE_ID = "place_id";

	/**
	 * Resolved once in onCreate by scanning every place of the event; stays null when no id
	 * matches.
	 */
	Place place;
	int placeId;

	TextView title, address;
	Button phone, www, email;
	TextView emailText, phoneText, wwwText, description;
	MapView mapView;
	Button openInMaps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only extra-large screens may rotate freely; every other screen is locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme has to be applied before super.onCreate and setContentView so that the
		// inflated views pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.directions_info);

		// Set up the toolbar in this activity
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());

		getSupportActionBar().setTitle(R.string.info_place_title);
		ActionBarUtil.initActionBar(getSupportActionBar());

		// Paired with unregisterReceiver in onDestroy, so banners can appear for as long as this
		// activity exists, not only while it is in the foreground.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		placeId = getIntent().getIntExtra(PLACE_ID, 0);
		// The loop never breaks, so if several places share the id, the last one in the list wins.
		for(Place p: App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}
		initGui(savedInstanceState);

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info place view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView does not follow the activity lifecycle by itself, so resume and pause are
		// forwarded here.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	private void initGui(Bundle savedInstanceState) {
		title = (TextView) findViewById(R.id.directions_info_title);
		address = (TextView) findViewById(R.id.directions_info_address);
		email = (Button) findViewById(R.id.directions_info_email);
		phone = (Button) findViewById(R.id.directions_info_phone);
		www = (Button) findViewById(R.id.directions_info_www);
		emailText = (TextView) findViewById(R.id.directions_info_email_header);
		phoneText = (TextView) findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) findViewById(R.id.directions_info_www_header);
		openInMaps = (Button) findViewById(R.id.directions_info_open_in_maps);
		mapView = (MapView) findViewById(R.id.mapview);
		description = (TextView) findViewById(R.id.directions_info_description);

		// The map view must receive onCreate with the saved state before any other call.
		// MapsInitializer is run so that BitmapDescriptorFactory works when the marker icon is
		// built later.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		MapsInitializer.initialize(this);

		// Needs the views looked up above, because it writes into all of them.
		initSessionGui();
	}

	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());
		www.setText(place.getUrl());
		// TextUtils.isEmpty covers both null and "", so an empty description leaves the layout's
		// default text in place.
		if(!TextUtils.isEmpty(place.getDescription())) {
			description.setText(place.getDescription());
		}
		
		boolean isEmail = false;
		boolean isPhone = false;
		boolean isWww = false;
		
		// Each contact field controls both its button and its header: when the value is empty,
		// both are removed from the layout with GONE.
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
					if(!(url.startsWith("http://") || url.startsWith("https://"))) {
						url = "http://" + url;
					}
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
					// ACTION_SEND with type text/plain lets the user pick a mail app, with the
					// place's address already filled in as the recipient.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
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
					// Keep the digits and a leading plus of the phone number
					String number = "";
					// A plus is kept only while nothing has been collected yet, so only a leading
					// plus survives. For example, "+1 (555) 010-99" becomes "+155501099", and
					// "1+2" becomes "12".
					for (int i = 0; i < place.getPhone().length(); ++i) {
						if (Character.isDigit(place.getPhone().charAt(i)) || (place.getPhone().charAt(i) == '+' && number.length() == 0)) {
							number += place.getPhone().charAt(i);
						}
					}
					System.err.println(number);

					// ACTION_DIAL only opens the dialer with the number filled in, so no call
					// permission is needed.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number.trim()));
					startActivity(intent);

				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		// The coordinates are stored as strings. Parsing them here throws NumberFormatException on
		// bad input, and making them final lets the map callbacks capture them.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());

		// The callback runs later, once the map is ready. The open-in-maps button gets its
		// listener only there, so clicking it does nothing until then.
		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {
				// The map acts as a static preview: panning and zoom are disabled, and the camera
				// sits at zoom 17 on the marker.
				map.getUiSettings().setAllGesturesEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(ActionBarUtil.getMapPin())));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
				openInMaps.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Passes the coordinates as the destination parameter, formatted as
						// "lat,lng".
						Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
						startActivity(navigation);
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button closes the screen. Every item, home included, still returns
		// false.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	/**
	 * Reads the "type" extra and handles 1, 3, 4, 5 and 6; any other type is ignored. Each handled
	 * branch fills the shared banner's title and body, sets where a tap leads, shows the banner
	 * with an animation and schedules it to hide after 5000 ms.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final int type = intent.getExtras().getInt("type");

			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Extra-large screens go to MainActivity with the person id and CLEAR_TOP.
						// Other screens open the conversation directly and hide the banner first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				// Creating a new handler cancels the previous one's pending hide, so a newer
				// banner gets its full five seconds.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent captured by this
						// closure, not from the click.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("type_notification", type);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Holds the most recently created handler; each NotificationHandler constructor replaces it.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Created inside onReceive, which runs on the main thread here, so the no-argument Handler
	 * binds to the main looper and can change views safely. Its only job is to hide the view it
	 * was given.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Passing null removes every pending message and callback of the old handler, so an
			// earlier hide cannot cut short the current banner.
			if (lastNotificationHandler != null) {
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Any exception while unregistering, for example when the receiver is not registered,
			// is ignored so that teardown carries on.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		// The map view is destroyed before super.onDestroy, matching the order used for pause.
		mapView.onDestroy();
		super.onDestroy();
	}
}
