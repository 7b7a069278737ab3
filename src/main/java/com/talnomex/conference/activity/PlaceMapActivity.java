/*
 * Shows a map for one place by reading a serialized Place from the launching intent and handing it
 * to a PlaceMapFragment. While the activity exists, it listens for
 * "com.talnomex.conference.DISPLAY_MESSAGE" broadcasts and shows a banner whose tap target depends
 * on the broadcast's type. The receiver is registered in onCreate and unregistered in onDestroy,
 * and the Flurry session is opened in onStart and closed in onStop. Each banner hides itself after
 * five seconds, and lastNotificationHandler makes sure only the newest timer can hide it.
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
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.fragment.PlaceMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

public class PlaceMapActivity extends BackAppCompatActivity {

    /**
     * Set once in onCreate from the "place" extra and passed to the fragment by initGui, so
     * initGui must run after it is assigned.
     */
    Place place;

    /**
     * Every branch reuses the same banner views, so each new broadcast replaces the previous click
     * listener and text. A type other than 1, 3, 4, 5 or 6 shows nothing.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The type extra selects the branch, and each branch reads its own extras. Type 1
            // reads sender details, types 3 to 6 read only "message", and type 4 reads "invId"
            // later, at click time.
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                // These lookups run on every broadcast and depend on the places_category layout
                // set in onCreate containing these ids.
                final LinearLayout notificationBtn = (LinearLayout) PlaceMapActivity.this.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On extra-large screens the tap goes to MainActivity with the sender id
                        // and type 1. Otherwise it opens the conversation directly with the
                        // sender's id, name and image timestamp.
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
                            // This branch hides the banner before leaving, while the extra-large
                            // branch leaves it visible.
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(notificationIntent);
                        }
                    }
                });

                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);

                // The view is made visible before the animation starts, so the animation plays on
                // a shown view.
                notificationBtn.setVisibility(View.VISIBLE);

                // This is the same entry animation in all branches, reloaded on each broadcast.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(animation);

                // hide the notification after five seconds
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
            } else if (type == 3) {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) PlaceMapActivity.this.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_body);
                // A tap on a news banner opens NewsActivity with no extras and hides the banner
                // first.
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(animation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);

            } else if (type == 4) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) PlaceMapActivity.this.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_body);
                // The appointment id is read from the broadcast intent captured by this listener,
                // so it reflects the broadcast that set the listener.
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // "invId" is passed on under the key "appointment_id".
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(animation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
            } else if (type == 5 || type == 6) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) PlaceMapActivity.this.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) PlaceMapActivity.this.findViewById(R.id.button_notification_body);
                // Types 5 and 6 share a handler, and the actual type is forwarded so MainActivity
                // can tell them apart.
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                // Types 4, 5 and 6 all use the appointment header text.
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(animation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
            }


        }
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button is handled, and it closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }

        // The method returns false even after finishing, so the selection is still offered to
        // other handlers.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme, window feature and orientation are set before super.onCreate and
        // setContentView, because requestWindowFeature fails once content is set. Extra-large
        // screens show the activity as a titleless dialog that can rotate, and other screens are
        // fixed to portrait.
        if (Util.isIfXlarge()) {
            setTheme(R.style.CustomHoloDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setTheme(ActionBarUtil.THEME);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.places_category);

        // The toolbar is set up only in the non-dialog layout, so on extra-large screens
        // getSupportActionBar may be null and the title is skipped.
        if (!Util.isIfXlarge()) {
            ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
            ActionBarUtil.initActionBar(getSupportActionBar());
        }

        // The activity requires a "place" extra, and its name becomes the action bar title.
        place = (Place) getIntent().getExtras().getSerializable("place");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(place.getName());
        }

        initGui();

        // This registration is paired with unregisterReceiver in onDestroy, so broadcasts are
        // handled for the whole life of the activity, including while it is stopped.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private conversation view");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics session spans onStart to onStop, matching the visible lifetime of the
        // activity.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }

    /**
     * The fragment is added on each onCreate call, including re-creation after rotation on
     * extra-large screens.
     */
    private void initGui() {


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PlaceMapFragment placeMapFragment = new PlaceMapFragment();
        placeMapFragment.setPlace(place);
        ft.add(R.id.fragment_container, placeMapFragment);
        ft.commit();

    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        super.onDestroy();
    }


    /**
     * This holds the most recently created handler, so a newer banner can cancel the hide timer of
     * an older one.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Each instance is created on the thread that runs onReceive and posts its delayed hide there,
     * so the view is changed on that thread.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
            // Pending hides from the previous handler are cancelled here. For example, a banner at
            // 0 s and another at 3 s hide at 8 s instead of at 5 s.
            if (lastNotificationHandler != null) {
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }

        /**
         * The message content is ignored, and its arrival alone hides the banner view.
         */
        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }
}
