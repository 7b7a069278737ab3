/*
 * Lets the user propose a meeting with another user at a chosen place, for a time passed in by the
 * caller. The person and the time arrive as intent extras. When no user_id is given, the person
 * row opens CalendarInviteActivity; the place row always opens CalendarPlaceActivity. Both pickers
 * answer through onActivityResult. The done menu item checks that a place and a person are set,
 * then POSTs the proposal. A valid reply closes the screen, an error reply is toasted, and a
 * network failure offers a retry dialog. While the activity exists it also listens for app
 * broadcasts and shows a banner for new private messages or news, which hides after 5000 ms.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CalendarAddAppointmentActivity extends BackAppCompatActivity {

	LayoutInflater inflater;
	/**
	 * True only when the caller passed no user_id, which lets the invitee be chosen on this
	 * screen.
	 */
	boolean inviteChangeEnabled = false;
	/**
	 * -1 means no invitee. The done item refuses to send while this is negative.
	 */
	int userId = -1;
	String userName;
	EditText message;
	/**
	 * The meeting start in seconds since the epoch. It is multiplied by 1000 only for display and
	 * is sent unchanged as the "timestamp" field.
	 */
	long meetingTime;
	TextView tvPlace;
	TextView tvPerson;
	/**
	 * Null until a place is picked. The done item checks it because sendAppointment dereferences
	 * it without a check.
	 */
	Place place;
	private Resources res;
	private Bitmap placeholder;
	/**
	 * Request codes that onActivityResult uses to tell the invite picker's reply from the place
	 * picker's.
	 */
	static final int REQUEST_INVITE = 5018;
	static final int REQUEST_PLACE = 5019;
	private ProgressDialog progressDialog;
	/**
	 * True while a POST is in flight. The Reload button in the error dialog ignores taps while it
	 * is set.
	 */
	boolean loading=false;
    /**
     * Registered in onCreate and unregistered in onDestroy. Type 1 shows a private-message banner,
     * type 3 a news banner, and any other type is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            int type = intent.getExtras().getInt("type");
	            // 1: private message, 3: news update
	            if (type==1){
	                // The "message" extra becomes the banner title, and the "body" extra below
	                // becomes its second line.
	                final String newMessage = intent.getExtras().getString("message");
	                final int personId = intent.getExtras().getInt("id");
	                final String personName = intent.getExtras().getString("name");
	                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
	                String msgBody = "";
	                msgBody = intent.getExtras().getString("body");
	                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	                TextView notifTitle = ((TextView)findViewById(R.id.button_notification_title));
	                TextView notifBody = ((TextView)findViewById(R.id.button_notification_body));
	                notificationBtn.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View arg0) {
	                        // On extra-large screens MainActivity is brought forward with the
	                        // sender's id, and FLAG_ACTIVITY_CLEAR_TOP clears the activities above
	                        // it. Otherwise the conversation opens directly and the banner is
	                        // hidden first.
	                        if (Util.isIfXlarge()){
	                            Intent i = new Intent(context,MainActivity.class);
	                            i.putExtra("id_notification",personId);
	                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                            startActivity(i);
	                        }else{
	                            Intent notificationIntent = new Intent(context,PrivateConversationActivity.class);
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
	                // The banner hides 5000 ms later. Each broadcast schedules its own hide and
	                // drops the hide scheduled by an earlier broadcast.
	                NotificationHandler notifHandler = new NotificationHandler(notificationBtn);
	                notifHandler.sendMessageDelayed(new Message(), 5000);
	            }else if (type==3){
	                final String newMessage = intent.getExtras().getString("message");
	                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	                TextView notifTitle = ((TextView)findViewById(R.id.button_notification_title));
	                TextView notifBody = ((TextView)findViewById(R.id.button_notification_body));
	                notificationBtn.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View arg0) {
	                        Intent notificationIntent = new Intent(context,NewsActivity.class);
	                        
	                        notificationBtn.setVisibility(View.GONE);
	                        startActivity(notificationIntent);
	                    }
	                });
	                // The news banner uses a fixed header string as its title and the news text as
	                // its body.
	                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
	                notifBody.setText(newMessage);
	                notificationBtn.setVisibility(View.VISIBLE);
	                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	                NotificationHandler notifHandler = new NotificationHandler(notificationBtn);
	                notifHandler.sendMessageDelayed(new Message(), 5000);
	            }
	        }
	    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Extra-large screens may rotate freely, while all others are locked to portrait.
		 if (Util.isIfXlarge()){
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    }else{
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }

		// The theme has to be set before super.onCreate and setContentView; otherwise the views
		// are inflated with the previous theme.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_add_appointment);
		ActionBarUtil.IconType type = getActionBarHomeIconType();
		ActionBarUtil.initToolbar(this, type);
		ActionBarUtil.initActionBar(getSupportActionBar());
		IntentFilter displayMessageFilter = new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE");
		// From API 33 (TIRAMISU), a receiver registered at runtime must say whether it is
		// exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mHandleMessageReceiver, displayMessageFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, displayMessageFilter);
		}
		// A missing user_id gives -1, which turns on invitee selection below. A missing
		// meeting_time gives 0.
		userId = getIntent().getIntExtra("user_id", -1);
		userName = getIntent().getStringExtra("user_name");
		meetingTime = getIntent().getLongExtra("meeting_time", 0);
		inviteChangeEnabled = userId < 0;
		
		getSupportActionBar().setTitle(getString(R.string.appointment));
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.empty_placeholder);
		LinearLayout placeBtn = (LinearLayout)findViewById(R.id.place_btn);
		LinearLayout personBtn = (LinearLayout)findViewById(R.id.person_btn);
		tvPlace = (TextView)findViewById(R.id.place_txt);
		tvPerson = (TextView)findViewById(R.id.person_txt);
		message = (EditText)findViewById(R.id.message);
		ActionBarUtil.setTextActionBarColor((TextView)findViewById(R.id.time_title), (TextView)findViewById(R.id.place_title), (TextView)findViewById(R.id.person_title), (TextView)findViewById(R.id.message_title));
		TextView time = (TextView)findViewById(R.id.time_txt);
		ImageView placeArrow = (ImageView)findViewById(R.id.place_arrow);
		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), placeArrow);
		ImageView personArrow = (ImageView)findViewById(R.id.person_arrow);
		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), personArrow);
		ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), message);
		// Both formats are forced to UTC, so the screen shows the timestamp's UTC wall-clock time
		// rather than device-local time. For example, meetingTime 3600 shows "Thursday, 1 January"
		// in an English locale, then 01:00 in the device's 12- or 24-hour style.
		SimpleDateFormat dataFormat = new SimpleDateFormat("EEEE, d MMMM");
		dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar ca = Calendar.getInstance();
		// meetingTime is in seconds
		ca.setTimeInMillis(meetingTime*1000);
		Date da = ca.getTime();
		String timeString;
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeString=timeFormat.format(da);
		time.setText(dataFormat.format(da)+" "+timeString);
		// userName is null when no user_name extra was passed, and the row then stays empty until
		// an invitee is picked.
		tvPerson.setText(userName);
		placeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarAddAppointmentActivity.this, CalendarPlaceActivity.class);
				startActivityForResult(intent, REQUEST_PLACE);
			}
		});
		// The person row is interactive only when no invitee came in. Otherwise the arrow is
		// hidden and the invitee from the intent cannot be changed.
		if (inviteChangeEnabled) {
			personBtn.setClickable(true);
			personArrow.setVisibility(View.VISIBLE);
			personBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CalendarAddAppointmentActivity.this, CalendarInviteActivity.class);
					startActivityForResult(intent, REQUEST_INVITE);
				}
			});
		}else {
			personBtn.setClickable(false);
			personArrow.setVisibility(View.GONE);
		}
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ACTRES", requestCode+" "+resultCode);
		// Only RESULT_OK changes state, so a cancelled picker leaves the earlier person or place
		// as it was.
		if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK) {
			// A reply without an "id" extra sets userId back to -1, which the done item then
			// reports as no invitee.
			userId = data.getIntExtra("id", -1);
			tvPerson.setText(data.getStringExtra("name"));
		}
		if (requestCode == REQUEST_PLACE && resultCode == RESULT_OK) {
			place = (Place)data.getSerializableExtra("place");
			tvPlace.setText(place.getName());
		}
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// The place is checked first, so with neither set only the choose-place toast appears.
		// Each failed check breaks out before anything is sent.
		case R.id.done:
			if (place == null) {
				Toast.makeText(this, R.string.choose_place,
						Toast.LENGTH_LONG).show();
				break;
			}
			if (userId < 0) {
				Toast.makeText(this, R.string.invite_person,
						Toast.LENGTH_LONG).show();
				break;
			}
			sendAppointment();
			break;
		}
		return false;
	}
	
	/**
	 * Builds the fields from the current state each time it is called, so a retry sends whatever
	 * place, person and message are set at that moment.
	 */
	private void sendAppointment() {
		loading = true;
		progressDialog = new ProgressDialog(CalendarAddAppointmentActivity.this);
		// Each call creates a new spinner and stores it in progressDialog, which both callbacks
		// dismiss.
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.CALENDAR_SERVICE + "/meeting";
		Map<String, String> params = new HashMap<String, String>();
		params.put("invited_person_id", userId+"");
		params.put("timestamp", meetingTime+"");
		// One of three keys identifies the place. A custom place with customId < 0 is sent by
		// name, a custom place with an id by custom_place_id, and any other place by place_id. For
		// example, a custom place with customId 7 sends custom_place_id=7 and no place_name.
		if (place.isCustomPlace()) {
			if (place.getCustomId() < 0) {
				params.put("place_name", place.getName());
			}else {
				params.put("custom_place_id", place.getCustomId()+"");
			}
		}else {
			params.put("place_id", place.getId()+"");
		}
		// Always included, even when the text is empty.
		params.put("message", message.getText().toString());
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

	/**
	 * Handles the reply to the POST. It works on the activity's shared progressDialog and loading
	 * fields rather than keeping its own copies.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // the spinner stayed up over the error toast and after finish()
            progressDialog.dismiss();
            // A valid reply only closes the screen; nothing in the response body is read.
            if (parser.isValid(response)) {
            	finish();
            }else {
                // The error text comes from the server reply. The screen stays open, so the user
                // can change the fields and press done again.
                ConnectionError error = parser.getError(response);
                Toast.makeText(CalendarAddAppointmentActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // Cleared before the dialog below is built, so its Reload button accepts the first
            // tap.
            loading = false;
            if (progressDialog!=null) {
            	progressDialog.dismiss();
            }
            if (exception instanceof Exception) {
                // Both buttons show. Cancel keeps the default dismiss and leaves the form filled
                // in.
                final WarningDialog dialog = new WarningDialog(CalendarAddAppointmentActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            // Reload sends the proposal again as the POST with its fields; a
                            // doGet here asked the server something else.
                            sendAppointment();
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Ignoring it lets super.onDestroy always run.
		try{
			unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e){}
		super.onDestroy();
	}
	
	/**
	 * The most recently created banner handler, shared by every broadcast so that a new banner can
	 * cancel the earlier pending hide.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Created in onReceive, which runs on the main thread, so the no-argument Handler constructor
	 * binds it to the UI thread's looper, where touching the view is allowed.
	 */
	public class NotificationHandler extends Handler{
        View v;

        public NotificationHandler(View v) {
            super();
            this.v = v;
            // Dropping the earlier pending message keeps it from hiding the new banner early. With
            // broadcasts at 0 s and 3 s, the banner stays until 8 s rather than 5 s.
            if (lastNotificationHandler != null) {
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            // Uses GONE whether or not the user has already tapped the banner, so hiding it twice
            // is harmless.
            v.setVisibility(View.GONE);

        }
    };
}
