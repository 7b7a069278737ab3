/*
 * Hosts a NewsFragment in the fragment_host container and, for as long as the activity exists,
 * shows a tappable in-app banner for each matching "com.talnomex.conference.DISPLAY_MESSAGE"
 * broadcast. onCreate sets orientation and theme, reads the NOTIFICATION extra, registers the
 * receiver and adds the fragment; onDestroy unregisters the receiver. The receiver picks the
 * banner text and tap target from the broadcast's "type", animates the banner in and schedules a
 * NotificationHandler to hide it five seconds later. Every NotificationHandler shares
 * lastNotificationHandler, so a new banner cancels the pending hide of the previous one. Back and
 * the toolbar home button both go through runHomeOrFinish, which returns to MainActivity when the
 * screen was opened from a notification.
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.fragment.NewsFragment;
import com.talnomex.iotglobal.R;

/**
 * The event's news from a news banner, under the toolbar. The list is NewsFragment, the news
 * section's screen.
 */
public class NewsActivity extends BackAppCompatActivity {

    /**
     * Set to -1 when the NOTIFICATION extra is absent; runHomeOrFinish treats only the value 1 as
     * "opened from a notification".
     */
    int fromNotification;

    /**
     * When the activity is reused for a new intent, the flag is refreshed only if that intent
     * carries extras; otherwise the earlier value is kept.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.fromNotification = extras.getInt("NOTIFICATION", -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only extra-large screens may rotate freely; all other devices are held in portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is applied before super.onCreate and setContentView, so the toolbar and layout
        // are inflated with it.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        this.fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
        setContentView(R.layout.fragment_host);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        getSupportActionBar().setTitle(R.string.news_title);
        ActionBarUtil.initActionBar(getSupportActionBar());

        // Registered here and unregistered in onDestroy, so banners are handled while this
        // activity sits in the back stack as well as in front.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // After a configuration change the fragment manager restores the existing NewsFragment, so
        // a new one is added only when the container is empty; otherwise two copies would stack.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_host) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_host, new NewsFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so a Flurry session covers the time the activity is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, removes the
     * activities above it and delivers the intent to that instance rather than creating a new one.
     * Example: fromNotification = 1 starts MainActivity and then finishes this screen; -1 or any
     * other value just finishes.
     */
    private void runHomeOrFinish() {
        if (fromNotification == 1) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back takes the same route as the toolbar home button.
        runHomeOrFinish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item is handled; every other item falls through, and the method returns
        // false in either case.
        switch (item.getItemId()) {
            case android.R.id.home:
                runHomeOrFinish();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is ignored so that super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * The most recently created NotificationHandler; its constructor updates this field so it can
     * cancel the previous hide.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the creating
     * thread, here the main thread that runs onReceive.
     */
    public class NotificationHandler extends Handler {

        View v;

        public NotificationHandler(View v) {
            super();
            this.v = v;
            // Cancels the earlier banner's pending hide. Example: banner A shown at 0 s and banner
            // B at 3 s; without this, A's message at 5 s would hide B after only 2 s, whereas now
            // B stays until 8 s.
            if (lastNotificationHandler != null) {
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message hides the view; its contents are not read.
            v.setVisibility(View.GONE);
        }
    }

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing "type" reads as 0, which matches no branch, so nothing is shown; unknown
            // types are likewise ignored.
            final int type = intent.getIntExtra("type", 0);
            // Type 1 carries a person's message with the sender's id, name and image timestamp,
            // which the tap handler needs.
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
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
                        // On extra-large screens the person id is forwarded to MainActivity with
                        // type_notification 1; on other screens the private conversation opens
                        // directly and the banner is hidden first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification",personId);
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
                // The banner is made visible before the animation starts so that the animation is
                // seen.
                notificationBtn.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                // After 5000 ms the handler receives this message and hides the banner, unless a
                // newer banner cancels it first.
                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3){
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The new NewsActivity gets no extras, so its fromNotification is -1 and
                        // back just finishes it.
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 4) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        intentAppointment.putExtra("appointment_id",intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 5 || type == 6) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // This local intent shadows the broadcast intent captured from onReceive.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

}
