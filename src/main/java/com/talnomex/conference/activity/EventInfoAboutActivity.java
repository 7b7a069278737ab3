/*
 * Shows the event's title and details from App.getEventInfo under a back-arrow toolbar. For as
 * long as the activity exists it also listens for DISPLAY_MESSAGE broadcasts. A broadcast of a
 * known type fills and fades in a shared banner whose tap target depends on the type. A
 * NotificationHandler hides the banner five seconds later and cancels the previous banner's timer,
 * so only the newest timer applies. The receiver is registered in onCreate and removed in
 * onDestroy.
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
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.iotglobal.R;

public class EventInfoAboutActivity extends BackAppCompatActivity {

    /**
     * Latest banner handler; replacing it cancels its queued hide, so an older timer cannot hide a
     * newer banner early.
     */
    private NotificationHandler lastNotificationHandler;

    public class NotificationHandler extends Handler {
        View v;

        /**
         * Removes every pending message of the previous handler before registering itself.
         * Example: broadcasts at 0 s and 2 s leave the banner visible until 7 s.
         */
        public NotificationHandler(View v) {
            this.v = v;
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

    TextView title;
    TextView text;

    /**
     * Dispatches on the type extra: 1 is a chat message, 3 news, 4 an appointment, and 5 or 6 go
     * to MainActivity. A broadcast without extras, or of any other type, leaves the banner
     * untouched.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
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
                        // On large screens MainActivity gets the sender id and notification type
                        // 1, with activities above it cleared. Otherwise the conversation opens
                        // directly and the banner hides first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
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

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.notification);
                notificationBtn.startAnimation(myFadeInAnimation);

                // Hides the banner 5000 ms from now; creating the handler cancels the previous
                // one's pending hide.
                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);

            } else if (type == 3) {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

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

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.notification);
                notificationBtn.startAnimation(myFadeInAnimation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);
            } else if (type == 4) {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Intent intentAppointment = new Intent(context,
                                CalendarAppointmentDetailsActivity.class);
                        // invId is read from the broadcast intent when the banner is tapped, not
                        // when the broadcast arrives. CLEAR_TOP removes activities above an
                        // existing appointment screen.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);

                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.notification);
                notificationBtn.startAnimation(myFadeInAnimation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);
            } else if (type == 5 || type == 6) {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // This intent shadows the broadcast one; MainActivity receives only the
                        // notification type, 5 or 6.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }
                });

                // Types 5 and 6 use the same appointment header as type 4.
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.notification);
                notificationBtn.startAnimation(myFadeInAnimation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are set before super.onCreate: large screens rotate freely, other
        // screens stay in portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_info_about);
        ActionBarUtil.initToolbar(this, ActionBarUtil.IconType.BACK);
        getSupportActionBar().setTitle(R.string.about);
        ActionBarUtil.initActionBar(getSupportActionBar());
        // Registered for the whole activity lifetime and balanced by the unregister in onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"));

        initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info about view");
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

    private void initGui() {

        title = (TextView) findViewById(R.id.event_info_about_title);
        text = (TextView) findViewById(R.id.event_info_about_text);
        initSessionGui();
    }

    private void initSessionGui() {
        // The title goes through Html.fromHtml so its markup renders; the details text is set as
        // given.
        title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
        text.setText(App.getEventInfo().getDetails());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the method returns false for every item.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The empty catch keeps onDestroy going to super.onDestroy if unregistering throws.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

}
