/*
 * Shows the event's places either as an empty-state fragment or as two swipeable tabs, a list and
 * a map, backed by one pager. Both place fragments get the same callback, so choosing a place in
 * either opens EventInfoPlaceActivity for its id. onAttachFragment repeats this hookup for
 * fragments the framework attaches itself. A DISPLAY_MESSAGE receiver, registered in onCreate and
 * unregistered in onDestroy, shows a timed in-screen banner for each broadcast type, and
 * mNotificationHandler lets each new banner cancel the previous banner's hide.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.fragment.EventPlacesListFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

public class EventInfoMapActivity extends BackAppCompatActivity {

    TextView text;

    String lastTabSelected;

    LayoutInflater inflater;
    
    private EventPlacesListFragment mListFragment;
    private EventPlacesMapFragment mMapFragment;
    /**
     * Handler of the banner now showing; each NotificationHandler constructor replaces it.
     */
    private NotificationHandler mNotificationHandler;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Only extra-large screens may rotate; every other device is held in portrait.
		if (Util.isIfXlarge() == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is set ahead of super.onCreate so the layout inflated below uses it.
		ActionBarUtil.setTheme();	
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_info_directions);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());

		getSupportActionBar().setTitle(R.string.directions_title);
        ActionBarUtil.initActionBar(getSupportActionBar());

        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));



        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info directions view");

        lastTabSelected = getResources().getString(R.string.list);

        // A null or an empty place list both lead to the empty-state fragment; the tabs are built
        // only when at least one place exists.
        if(App.getEventInfo().getPlaces() == null || App.getEventInfo().getPlaces().isEmpty()){
            showNoData();
        } else {

            initTabs();
        }

    }

    /**
     * Replaces whatever sits in the container with a NoDataFragment and makes the container
     * visible over the pager.
     */
    private void showNoData(){
        NoDataFragment noDataFragment = new NoDataFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.places_info_container, noDataFragment);
        ft.commit();

        findViewById(R.id.places_info_container).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the empty-state container and fills the pager with a list page and a map page, in that
     * order; the tab layout then takes its tabs from the pager's pages.
     */
    private void initTabs(){

        findViewById(R.id.places_info_container).setVisibility(View.GONE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentPagesAdapter fragmentsAdapter = new FragmentPagesAdapter(getSupportFragmentManager());
        EventPlacesListFragment listFragment = new EventPlacesListFragment();
        // Both fragments get the same callback, so a choice on either page is handled identically.
        listFragment.setCommInterface(mPlacesMapComm);

        EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
        mapFragment.setCommInterface(mPlacesMapComm);

        fragmentsAdapter.addFragment(listFragment, getString(R.string.list));
        fragmentsAdapter.addFragment(mapFragment, getString(R.string.map));
        viewPager.setAdapter(fragmentsAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Opens the detail screen for the chosen place, passing only its id under "place_id".
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
        @Override
        public void onPlaceChosen(Place place) {

            Intent i = new Intent(EventInfoMapActivity.this, EventInfoPlaceActivity.class);
            i.putExtra("place_id", place.getId());
            startActivity(i);

        }
    };

    /**
     * Fragments that the fragment manager recreates, such as after a rotation on a large screen,
     * are not the instances built in initTabs and so never got the callback. Setting it here on
     * attach covers them too.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof EventPlacesListFragment) {
            ((EventPlacesListFragment) fragment).setCommInterface(mPlacesMapComm);
        } else if (fragment instanceof EventPlacesMapFragment) {
            ((EventPlacesMapFragment) fragment).setCommInterface(mPlacesMapComm);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity.
        switch(item.getItemId()) {
        case android.R.id.home:
                finish();
        		break;
        }
        return false;
    }
	
	/**
	 * Hides its view when its single delayed message arrives. Its constructor cancels whatever the
	 * previous handler still had queued and registers itself in mNotificationHandler, so only the
	 * newest banner's timer can hide the shared banner.
	 */
	public class NotificationHandler extends Handler {
	
		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
			if (mNotificationHandler != null) {
				mNotificationHandler.removeCallbacksAndMessages(null);
			}
			mNotificationHandler = this;
		}
	
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// A failure to unregister is swallowed so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
    
    /**
     * Receives DISPLAY_MESSAGE broadcasts on the main thread. Every handled type writes into the
     * same banner views, rewires the banner's click, animates it in and queues its hide after 5000
     * ms, so a later broadcast replaces an earlier banner.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
		new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		    	
		    	// getIntExtra falls back to 0 when "type" is missing, and 0 matches none of the
		    	// branches, so such a broadcast changes nothing.
		    	final int type = intent.getIntExtra("type", 0);
		    	
		    	// Type 1 titles the banner with "message" and shows "body"; the captured id, name
		    	// and picture timestamp are used only when the banner is tapped.
		    	if (type == 1) {
		    		
		    		String newMessage = intent.getExtras().getString("message");
			
					final int personId = intent.getExtras().getInt("id");
					final String personName = intent.getExtras().getString("name");
					final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
					final String msgBody = intent.getExtras().getString("body");
			
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
			
					notificationBtn.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View arg0) {
							
								// Extra-large screens route the tap to MainActivity with the
								// person's id and type 1; smaller screens hide the banner and open
								// PrivateConversationActivity directly.
								if (Util.isIfXlarge() == true) {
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

					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
				
		    	} else if (type == 3) {
		    		
		    		// Type 3 is a news banner; tapping it hides it and opens NewsActivity.
		    		String newMessage = intent.getExtras().getString("message");
		    		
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
					
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
					
		    	}  else if (type == 4) {
		    		
		    		String newMessage = intent.getExtras().getString("message");
		    		
		    		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
			
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
			
			
					notificationBtn.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View arg0) {
							// The appointment id comes from the broadcast's "invId" extra, read
							// from the captured intent at tap time.
							Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
							intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
							intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentAppointment);
							
						}
					});
			
					notifTitle.setText(context.getResources().getString(R.string.appointment));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
		    		
		    	}  else if (type == 5 || type == 6) {
		    		
		    		// Types 5 and 6 share this branch; MainActivity receives the actual type to
		    		// tell them apart.
		    		String newMessage = intent.getExtras().getString("message");
		    		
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
					
					// Constructing this handler first cancels the hide still pending for any
					// earlier banner.
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
		    		
		    	}
		    }
    };

}
