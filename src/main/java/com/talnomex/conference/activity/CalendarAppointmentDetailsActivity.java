/*
 * Shows one calendar meeting and lets the user cancel, accept or reject it. Loading is a chain of
 * three GETs: the meeting by the id from the launching intent, then the profile of the meeting's
 * person, then the list of calendar places. Only the last of these callbacks fills the views
 * through initData, and one progress dialog stays up from the first request until that callback
 * dismisses it. Accepting runs the chain again, while a successful cancel or reject closes the
 * screen. A receiver registered in onCreate and removed in onDestroy shows in-app banners for chat
 * and news broadcasts, each hidden five seconds after the latest one.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * appointment, person and place are filled in that order by the chained callbacks; initData runs
 * after all three and reads appointment and place.
 */
public class CalendarAppointmentDetailsActivity extends BackAppCompatActivity {

	/**
	 * The places-list entry matched to the meeting, or null when none has matched; a null or
	 * custom place leaves the place row without a link.
	 */
	Place place;
	Person person;
	CalendarDayAppointment appointment;
	LayoutInflater inflater;
	TextView time;
	TextView tvPlace;
	TextView tvPerson;
	TextView message;
	View messageLayout;	
	View placeArrow;
	LinearLayout placeBtn;
	LinearLayout personBtn;
	/**
	 * Holds the appointment_id extra, or -1 when the extra is absent; it is also used to reload
	 * the meeting after an accept.
	 */
	int appointmentId = -1;
	Button acceptBtn;
	Button rejectBtn;
	Button cancelBtn;
	View acceptLayout;
	
	private Bitmap placeholder;
	private Resources res;
	
	/**
	 * Shared by every request: each new request replaces the reference, and callbacks dismiss
	 * whichever dialog it holds at that moment.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set before a request starts and cleared only in the onError handlers; retry buttons check it
	 * so that repeated taps on one dialog send a single request.
	 */
	boolean loading = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set the screen orientation
		if (Util.isIfXlarge()) {
			// Large screens may rotate freely; all others are locked to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Set theme
		ActionBarUtil.setTheme();
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout picks it up.
		this.setTheme(ActionBarUtil.THEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_appointment_details);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		// Register receiver for chat and news notifications
		IntentFilter messageFilter = new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE");
		// From API 33 the receiver is registered as not exported, so only this app and the system
		// can deliver this broadcast to it; earlier versions take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mHandleMessageReceiver, messageFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, messageFilter);
		}
		appointmentId = getIntent().getIntExtra("appointment_id", -1);
		
		getSupportActionBar().setTitle(getString(R.string.appointment));
		
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.empty_placeholder);
		
		placeBtn = (LinearLayout)findViewById(R.id.place_btn);
		personBtn = (LinearLayout)findViewById(R.id.person_btn);
		
		acceptLayout = findViewById(R.id.accept_layout);
		acceptBtn  = (Button)findViewById(R.id.accept_btn);
		rejectBtn = (Button)findViewById(R.id.reject_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);
		// All action buttons start hidden and are shown by initData only once the meeting status
		// is known, since their click handlers read appointment.
		acceptLayout.setVisibility(View.GONE);
		rejectBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		
		// The accept area takes the configured action bar colour, and the accept button's text
		// colour and pressed background follow the dark or light theme type.
		findViewById(R.id.accept_bg).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		// Theme type 0 is the dark theme
		if (Customization.getThemeType() == 0) {
			acceptBtn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
			acceptBtn.setBackgroundResource(R.drawable.selector_background_dark);
		} else {
			acceptBtn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
			acceptBtn.setBackgroundResource(R.drawable.selector_background_light);
		}
		
		ActionBarUtil.setTextActionBarColor((TextView)findViewById(R.id.time_title), (TextView)findViewById(R.id.place_title), (TextView)findViewById(R.id.person_title), (TextView)findViewById(R.id.message_title));
		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView)findViewById(R.id.place_arrow));
		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView)findViewById(R.id.person_arrow));
		
		time = (TextView) findViewById(R.id.time_txt);
		tvPlace = (TextView) findViewById(R.id.place_txt);
		tvPerson = (TextView) findViewById(R.id.person_txt);
		message = (TextView) findViewById(R.id.message_txt);
		messageLayout = findViewById(R.id.message_layout);
		placeArrow = (View) findViewById(R.id.place_arrow_bg);
		
		// Starts the load chain; the detail views stay empty until the places callback calls
		// initData.
		getAppointment(appointmentId);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
	} 
	
	 
	 @Override
	    protected void onStart() {
	      super.onStart();
	      // The analytics session opened here is closed in onStop, so it spans the time the screen
	      // is visible.
	      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }

	    @Override
	    protected void onStop() {
	      super.onStop();
	      FlurryAgent.onEndSession(this);
	    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  case android.R.id.home:
	    // The toolbar's home button closes the screen.
	    finish();
	    break;
	  default:
	    break;
	  }
	  return false;
	}
	
	@SuppressLint("SimpleDateFormat")
	private void initData(){
		// Date and time are both formatted in UTC, so the meeting time is shown in UTC rather than
		// in the device's zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar ca = Calendar.getInstance();
		// getMeetingDate is in seconds: 90000 becomes 90,000,000 ms, which with an English locale
		// reads Friday, 2 January followed by the 01:00 time.
		ca.setTimeInMillis(appointment.getMeetingDate() * 1000L);
		Date da = ca.getTime();
		// The time part follows the device's 12- or 24-hour setting.
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeString  = timeFormat.format(da);
		time.setText(dateFormat.format(da) + " " + timeString);
		
		// Name, position and company are joined by line breaks, skipping empty parts and adding no
		// leading break: name Ann, position CTO and an empty company give Ann and CTO on two
		// lines.
		String personS = appointment.getPersonName();
		if(!TextUtils.isEmpty(appointment.getPersonPosition()))
			personS += (TextUtils.isEmpty(personS) ? "" : "\n") + appointment.getPersonPosition();
		if(!TextUtils.isEmpty(appointment.getPersonCompany()))
			personS += (TextUtils.isEmpty(personS) ? "" : "\n") + appointment.getPersonCompany();
		
		tvPerson.setText(personS);
		// The place name and address are joined the same way.
		String placeS = appointment.getPlace();
		if(!TextUtils.isEmpty(appointment.getPlaceAddress()))
			placeS += (TextUtils.isEmpty(placeS) ? "" : "\n") + appointment.getPlaceAddress();
		
		tvPlace.setText(placeS);
		// The message section is hidden when the meeting has no note.
		if(TextUtils.isEmpty(appointment.getNote()))
			messageLayout.setVisibility(View.GONE);
		else {
			messageLayout.setVisibility(View.VISIBLE);
			message.setText(appointment.getNote());
		}
		
		// Without a matched place, or for a custom place, the arrow is hidden and no click handler
		// is set here, so the row does not open PlaceActivity.
		if(place == null || place.isCustomPlace())
			placeArrow.setVisibility(View.GONE);
		else {
			placeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CalendarAppointmentDetailsActivity.this,PlaceActivity.class);
					intent.putExtra("place", place);
					startActivity(intent);
				}
			});
		}
		
		// Cancel sends a DELETE on the meeting; its callback closes the screen on a valid
		// response.
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_data_));
				String url = NetworkUtils.CALENDAR_SERVICE
						+ "/meeting/" + CalendarAppointmentDetailsActivity.this.appointment.getId();
				WebServiceClient.doDelete(url, new WebServiceCallbackCancelReject(url));
			}
		});
		
		// Accept is a POST with no parameters to the meeting's accept path; on response the whole
		// load chain runs again to show the new status.
		acceptBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_data_));
				String url = NetworkUtils.CALENDAR_SERVICE
						+ "/meeting/" + CalendarAppointmentDetailsActivity.this.appointment.getId() +"/accept";
				Map<String, String> params = new HashMap<String, String>();
				WebServiceClient.doPost(url, params, new WebServiceCallbackAccept(url));
			}
		});
		
		// Reject is a parameterless POST to the reject path and shares the cancel callback, so it
		// also closes the screen on a valid response.
		rejectBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_data_));
				String url = NetworkUtils.CALENDAR_SERVICE
						+ "/meeting/" + CalendarAppointmentDetailsActivity.this.appointment.getId() + "/reject";
				Map<String, String> params = new HashMap<String, String>();
				WebServiceClient.doPost(url, params, new WebServiceCallbackCancelReject(url));
			}
		});
		
		// Status pending shows only cancel, waiting shows accept and reject, and any other status
		// shows no action.
		if (appointment.getMeetingStatus().equals("pending")) {
			cancelBtn.setVisibility(View.VISIBLE);
			acceptLayout.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
		} else if (appointment.getMeetingStatus().equals("waiting")) {
			acceptLayout.setVisibility(View.VISIBLE);
			rejectBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
		} else {
			acceptLayout.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks loading, opens the progress dialog and requests the meeting; the URL is built from the
	 * parameter, and both callers pass the appointmentId field.
	 */
	private void getAppointment(int appointmentId){
		loading = true;
		progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		String url = NetworkUtils.CALENDAR_SERVICE
				+ "/meeting/" + appointmentId;
		WebServiceClient.doGet(url,new WebServiceCallbackAppointment(url));
	}
	
	/**
	 * Handles the meeting GET; on success it chains the profile request without dismissing the
	 * progress dialog, which the places callback closes later.
	 */
	private class WebServiceCallbackAppointment implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		

		public WebServiceCallbackAppointment(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				// appointment is set only here. A response that is not valid leaves it unchanged
				// and goes to onError.
				appointment = parser.getCalendarDayAppointment(response);
				// The profile request uses the person id from the meeting just parsed, so it must
				// come after the assignment above.
				String url = NetworkUtils.PROFILE_SERVICE + "/" + appointment.getPersonId();
				WebServiceClient.doGet(url, new WebServiceCallbackPerson(url));
			} else {
				onError(new Exception());
			}
		}
		
		/**
		 * Clears loading and dismisses the dialog, then offers a reload that repeats this
		 * callback's own request; each other callback's onError follows the same pattern.
		 */
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Because loading is set before the request, further taps on reload send
						// nothing more.
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url,
									new WebServiceCallbackAppointment(url));
							dialog.dismiss();

						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Handles the accept POST; the body is not parsed, and any response reloads the meeting
	 * through getAppointment, which opens a new progress dialog.
	 */
	private class WebServiceCallbackAccept implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		

		public WebServiceCallbackAccept(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			getAppointment(appointmentId);
		}
		
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							// retries the accept as the POST it was, not as a doGet
							WebServiceClient.doPost(url, new HashMap<String, String>(),
									new WebServiceCallbackAccept(url));
							dialog.dismiss();

						}
					}
				});
			}
		}
	}
	
	/**
	 * Shared by cancel and reject: a valid response closes the screen, while an invalid one only
	 * dismisses the dialog and leaves the screen open.
	 */
	private class WebServiceCallbackCancelReject  implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		

		public WebServiceCallbackCancelReject(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (parser.isValid(response)) {
				finish();
			}
		}
		
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							// retries the request that failed, not a doGet: reject is a POST,
							// cancel a DELETE
							if (url.endsWith("/reject"))
								WebServiceClient.doPost(url, new HashMap<String, String>(),
										new WebServiceCallbackCancelReject(url));
							else
								WebServiceClient.doDelete(url, new WebServiceCallbackCancelReject(url));
							dialog.dismiss();

						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Handles the places GET, the last step of the load chain; it dismisses the progress dialog
	 * and then fills the views.
	 */
	private class WebServiceCallbackPlaces implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		

		public WebServiceCallbackPlaces(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (parser.isValid(response)) {
				List<Place> resultList = parser.getCalendarPlaces(response);
				for(Place p : resultList){
					// The first place whose id equals the meeting's place id, or whose custom id
					// equals its custom place id, wins. An id of zero or less is never compared,
					// so with place id 0 and custom place id 7 only an entry with custom id 7 can
					// match, and with neither id positive place keeps its value.
					if(appointment.getPlaceId() > 0 && p.getId() == appointment.getPlaceId()){
						place = p;
						break;
					} else if(appointment.getCustomPlaceId() > 0 && p.getCustomId() == appointment.getCustomPlaceId()){
						place = p;
						break;
					}
				}
				
				// initData runs whether or not a place matched.
				initData();
			} else {
				onError(new Exception());
			}
		}
		
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url,
									new WebServiceCallbackPlaces(url));
							dialog.dismiss();

						}
					}
				});
			}
		}
	}
		
	/**
	 * Handles the profile GET: stores the person and chains the places request, again leaving the
	 * progress dialog open.
	 */
	private class WebServiceCallbackPerson implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		

		public WebServiceCallbackPerson(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				person = parser.getPerson(response);
				String url = NetworkUtils.CALENDAR_SERVICE + "/places";
				WebServiceClient.doGet(url, new WebServiceCallbackPlaces(url));
			} else {
				onError(new Exception());
			}
		}
		
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url,
									new WebServiceCallbackPerson(url));
							dialog.dismiss();

						}
					}
				});
			}
		}
	}
		
	/**
	 * Type 1 broadcasts show a message banner that opens a private conversation, type 3 show a
	 * news banner that opens NewsActivity, and other types are ignored. Both reuse the same banner
	 * views, so each broadcast replaces the previous text and click handler.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On large screens the conversation opens through MainActivity with
						// CLEAR_TOP, passing the person id as id_notification; otherwise
						// PrivateConversationActivity opens directly and the banner is hidden
						// first.
						if(Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// The banner hides 5000 ms after the latest broadcast that showed it.
				NotificationHandler h = new NotificationHandler(
						notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
			}
			else if (type == 3){
				String newMessage = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler h = new NotificationHandler(
						notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * The most recent banner handler, kept so that the next one can cancel its pending hide.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Hides its view when its delayed message arrives; its constructor makes it the latest
	 * handler.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Removing all of the previous handler's messages stops an older timer from hiding a
			// newer banner early.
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
		// unregisterReceiver throws if the receiver is not registered; the empty catch keeps that
		// from stopping super.onDestroy.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
