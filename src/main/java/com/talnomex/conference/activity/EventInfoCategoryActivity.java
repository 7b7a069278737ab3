/*
 * Shows the information screen for one event category, whose id arrives as an Intent extra, with
 * buttons that open about, directions, contacts, floor plan and speaker screens. onCreate wires
 * the buttons, leaves every one but the floor plan unclickable, shows a progress dialog and calls
 * loadData to issue a GET for the category. WebServiceCallback parses the reply with JSonParser
 * and, if it parses, makes the buttons clickable and points sponsors and directions at the speaker
 * list or at place screens. After a failed request, readOfflineState tries a cached JSON file for
 * the same category before it offers a reload dialog. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, shows a short-lived notification banner, and NotificationHandler
 * hides it again, keeping only the newest timer alive.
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
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.talnomex.conference.App;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EventInfoCategoryActivity extends BackAppCompatActivity 
{
	private TextView about;
	private ImageButton avatar, mainSponsor;
	private FrameLayout mainSponsorLayout;
	private TextView directions;
	private TextView contacts;
	private TextView floorplan;
	private TextView sponsors;
	/**
	 * Set to true when a request starts, in loadData or from the reload button, and set back to
	 * false in both callback methods. The reload button reads it so that repeated taps do not send
	 * overlapping requests.
	 */
	private boolean loading = false;
	private ProgressDialog progressDialog;
	private boolean imageLoaded = false;
	private int mainSponsorId = -1;
	private int imgWidth = -1, imgHeight = -1;
	private Bitmap placeholder;
	private Resources res;
	private boolean aboutLoaded = false;
	/**
	 * Read once from the launching Intent. It goes into the request URL, the parser call, the
	 * cache file name and the preference key for the title.
	 */
	int categoryId;
	int selected = -1;
	/**
	 * The most recent banner timer. Each new NotificationHandler cancels this one's pending
	 * messages and then replaces it.
	 */
	private NotificationHandler lastNotificationHandler;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) 
    	{
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
    	return false;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely, while all other screens are locked to portrait.
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        // The theme has to be set before super.onCreate and setContentView, or the layout would be
        // inflated with the default theme.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        ActionBarUtil.initToolbar(EventInfoCategoryActivity.this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        
        // Registering notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // From API 33 the export flag is required, and RECEIVER_NOT_EXPORTED limits delivery
            // to broadcasts from this app.
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        }
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);
		aboutLoaded = false;

        // The Intent must carry extras, or getExtras() returns null. A missing "categoryId" key
        // reads as 0.
        categoryId = getIntent().getExtras().getInt("categoryId");
        // For example, categoryId 7 reads the preference "COLOR_CAT_NAME_7", and that string is
        // rendered as HTML in the toolbar title.
        getSupportActionBar().setTitle(Html.fromHtml(PreferencesUtil.getString("COLOR_CAT_NAME_" + categoryId)));
        
		avatar = (ImageButton)findViewById(R.id.event_info_sponsor_avatar);
		mainSponsor = (ImageButton)findViewById(R.id.event_info_sponsor_avatar_clickable);
		mainSponsorLayout = (FrameLayout)findViewById(R.id.event_info_sponsor_avatar_layout);
		// The sponsor detail listener is attached only when mainSponsorId is positive.
		if(mainSponsorId > 0)
		{
			mainSponsor.setClickable(true);

			mainSponsor.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Log.e("SRUTU","TUTU3");
					Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", mainSponsorId);
					EventInfoCategoryActivity.this.startActivity(intent);
				}
			});
		}
		avatar.setImageBitmap(ImageUtil.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.info_logo), 5.0f));

		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);

		about = (TextView)findViewById(R.id.event_info_about_btn);
		about.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoAboutActivity.class);
				EventInfoCategoryActivity.this.startActivity(intent);
			}
		});
		directions = (TextView)findViewById(R.id.event_info_directions_btn);
		directions.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoMapActivity.class);
				EventInfoCategoryActivity.this.startActivity(intent);
			}
		});
		contacts = (TextView)findViewById(R.id.event_info_contact_btn);
		contacts.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoContactsActivity.class);
				EventInfoCategoryActivity.this.startActivity(intent);
			}
		});
		floorplan = (TextView)findViewById(R.id.event_info_floorplan_btn);
		floorplan.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(EventInfoCategoryActivity.this, ImagePinchActivity.class);
				EventInfoCategoryActivity.this.startActivity(intent);
			}
		});
		sponsors = (TextView)findViewById(R.id.event_info_sponsors_btn);
		// This listener does nothing. onResponseReceived or readOfflineState replaces it with one
		// that opens the speaker list once the data parses.
		sponsors.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			}
		});
		// These buttons stay inert until the category data parses. The floor plan button is not in
		// this list, so it works right away.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		mainSponsor.setClickable(false);
		progressDialog = new ProgressDialog(this);
		// The dialog is shown before its message is set, and it stays up until a response arrives
		// or the request fails.
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		// loadData must run after every button field is assigned, because both callback paths use
		// those fields.
		loadData();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Check Google Play services availability
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
		// Directions is shown again on every resume, so a hide from an earlier resume does not
		// stick once Play services is fixed.
		directions.setVisibility(View.VISIBLE);

        if (result != ConnectionResult.SUCCESS) 
        {
            // Directions is hidden only when the error can be fixed by the user, and then the
            // resolution dialog is shown. An error that cannot be resolved leaves directions
            // visible.
            if(googleAPI.isUserResolvableError(result)) 
            {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
    			directions.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * The request code passed to getErrorDialog, which tags the resolution dialog's request.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 5129;

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	private void loadData()
	{
    	// For categoryId 12 the URL is EVENT_CATEGORY_SERVICE with "12" appended directly, with no
    	// separator added.
    	String url = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;
    	loading = true;
    	WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

    /**
     * Keeps the URL it was built with, so the reload button in onError repeats exactly the same
     * request with a new callback.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
    {
    	String url;
    	
    	public WebServiceCallback(String url)
    	{
    		this.url = url;
    	}
    	
		@Override
		public void onResponseReceived(byte[] response) 
		{
			JSonParser parser = new JSonParser();
			loading = false;
			// A null result, meaning unparseable data, leaves the buttons inert.
			final EventInfo eventInfo = parser.getEventInfo(response, categoryId+"");
    		if(eventInfo != null)
    		{
    			about.setClickable(true);
    			directions.setClickable(true);
    			contacts.setClickable(true);
    			sponsors.setClickable(true);
    			mainSponsor.setClickable(true);
    			sponsors.setOnClickListener(new View.OnClickListener() 
    			{
    				@Override
    				public void onClick(View v) 
    				{
    					Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSpeakersActivity.class);
    					intent.putExtra("list", eventInfo.getSpeakers());
    					EventInfoCategoryActivity.this.startActivity(intent);
    				}
    			});
    			// The directions target depends on the number of places. With exactly one place it
    			// opens that place by id, and with two or more it opens the map. With zero places
    			// the map listener set in onCreate stays in place, so that case also opens the
    			// map.
    			if(eventInfo.getPlaces().size() == 1)
    			{
    				directions.setOnClickListener(new View.OnClickListener() 
    				{
    					@Override
    					public void onClick(View v) 
    					{
    						Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoPlaceActivity.class);
    						intent.putExtra("place_id", ((Place) eventInfo.getPlaces().get(0)).getId());
    						EventInfoCategoryActivity.this.startActivity(intent);
    					}
    				});
    			}
    			else if(eventInfo.getPlaces().size() > 1)
    			{
    				directions.setOnClickListener(new View.OnClickListener() 
    				{
    					@Override
    					public void onClick(View v) 
    					{
    						Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoMapActivity.class);
    						EventInfoCategoryActivity.this.startActivity(intent);
    					}
    				});
    			}
    		}
    		// The dialog is dismissed whether or not the data parsed.
    		progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) 
		{
			loading = false;
			// The progress dialog is dismissed first, and the reload button shows it again if the
			// user retries.
			progressDialog.dismiss();
			
			// The error dialog is skipped whenever a cached copy for this category opens and
			// parses.
			if(!readOfflineState())
			{
				if(exception instanceof Exception)
				{
	    			final WarningDialog dialog = new WarningDialog(EventInfoCategoryActivity.this, getString(R.string.error), true, true);
	    			dialog.show();
	        		dialog.setTitle(getString(R.string.error));
	        		dialog.setInfoText(getString(R.string.internet_connection_error));
	        		dialog.setOkButtonText(getString(R.string.reload));
	        		dialog.setCancelButtonText(getString(R.string.cancel));
	        		dialog.setOkButtonOnClickListener(new View.OnClickListener() 
	        		{	
	        			@Override
	        			public void onClick(View v) 
	        			{
	        				// If a retry is already running, the tap does nothing and the dialog
	        				// stays open. Otherwise the dialog closes only after the new request
	        				// has been issued.
	        				if(!loading)
	        				{
	        					loading = true;
	        					progressDialog.show();
	        			    	WebServiceClient.doGet(url, new WebServiceCallback(url));
	        					dialog.dismiss();
	        				}
	        			}
	        		});
				}
			}
		}
    }
    
	/**
	 * Returns true only if the cache file exists and JSonParser returns a non-null EventInfo for
	 * it. A missing file, a FileNotFoundException or a failed parse all give false.
	 */
	private boolean readOfflineState() 
	{
		boolean loaded = false;
		// For categoryId 12 the path is the content directory followed by "/eventinfo12.json".
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + categoryId + ".json";
		File file = new File(filename);
		if(file.exists())
		{
			try 
			{
				FileInputStream fis = new FileInputStream(file);
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();  
	            byte[] buf = new byte[1024];
	            try {  
	                // Copies the file in 1024-byte chunks until read returns -1. An IOException
	                // ends the loop, and the bytes read so far are still handed to the parser.
	                for (int readNum; (readNum = fis.read(buf)) != -1;) {  
	                    bos.write(buf, 0, readNum); 
	                    System.out.println("read " + readNum + " bytes,");
	                }  
	            } catch (IOException ex) {  
	                   
	            }  
	            byte[] bytes = bos.toByteArray();  
	    		try {
	    			fis.close();
	    		} catch (IOException ex) {
	    		}
	    		JSonParser parser = new JSonParser();
	    		final EventInfo eventInfo = parser.getEventInfo(bytes, categoryId+"");
	    		// Unlike the network path, this path never sets a directions listener for specific
	    		// places, so directions keeps the map listener from onCreate.
	    		if(eventInfo != null)
	    		{
	    			about.setClickable(true);
	    			directions.setClickable(true);
	    			contacts.setClickable(true);
	    			sponsors.setClickable(true);
	    			mainSponsor.setClickable(true);
	    			sponsors.setOnClickListener(new View.OnClickListener() 
	    			{
	    				@Override
	    				public void onClick(View v) 
	    				{
	    					Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSpeakersActivity.class);
	    					intent.putExtra("list", eventInfo.getSpeakers());
	    					EventInfoCategoryActivity.this.startActivity(intent);
	    				}
	    			});
					// This is true only when the cached copy parses, so an unreadable cache
					// file does not count as loaded.
					loaded = true;
	    		}
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		return loaded;
	}
	@Override
	protected void onDestroy() 
	{
		// Unregister receiver
		try
		{
			// unregisterReceiver throws if the receiver is not registered, so every exception here
			// is ignored and destruction goes on.
			unregisterReceiver(mHandleMessageReceiver);
		}
		catch(Exception ex)
		{
		}
		super.onDestroy();
	}

	// Receiving push message
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() 
	{
		// Acts on the "type" extra: 1 opens a conversation or the main screen, 3 opens news, 4
		// opens an appointment, and 5 or 6 opens the main screen. A missing type reads as 0, and
		// any unlisted value is ignored. Every branch reuses the same banner views, so a new
		// broadcast replaces the text and click target of the previous one.
		@Override
		public void onReceive(final Context context, Intent intent) 
		{
			final int type = intent.getExtras().getInt("type");
			if(type == 1)
			{
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id"); 
				final String personName = intent.getExtras().getString("name"); 
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{		
						// On extra-large screens the person id goes to MainActivity with type 1.
						// On other screens the conversation opens directly, and the banner is
						// hidden first.
						if(Util.isIfXlarge()){
							// For tablets
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						else {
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
				// The banner hides itself after 5000 ms. A new broadcast cancels the earlier
				// timer before scheduling its own.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000); 
			}
			else if(type == 3)
			{
				String newMessage = intent.getExtras().getString("message"); 
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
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
			}
			else if(type == 4)
			{
				String newMessage = intent.getExtras().getString("message"); 
				
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// "invId" is read from the broadcast Intent captured here, at the time of
						// the click, not when the broadcast arrived.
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
			}
			else if(type == 5 || type == 6){
				String newMessage = intent.getExtras().getString("message"); 
				
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						Intent intent = new Intent(context, MainActivity.class);
						// The original type, 5 or 6, is forwarded so that MainActivity can tell
						// the two apart. Both types show the same appointment header.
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
	 * Hides the view it was built with when its delayed message arrives. Only the newest
	 * instance's message survives.
	 */
	public class NotificationHandler extends Handler
	{
		View v;
		
		public NotificationHandler(View v)
		{
			// The no-argument Handler binds to the current thread's Looper. onReceive runs on the
			// main thread, so the view is hidden on the UI thread.
			super();
			this.v = v;
			// With broadcasts at 0 ms and 3000 ms, the first timer is removed here, and the banner
			// hides at 8000 ms instead of 5000 ms.
			if (lastNotificationHandler != null)
			{
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// The content of the message is ignored, since it only acts as a timer tick.
			v.setVisibility(View.GONE);
		}
		
	};
}
