/*
 * Lists the slide decks of one session using the list handed over in the launching intent; nothing
 * here fetches them from the network. onCreate reads the session id, name and the serialized
 * "list" extra, gives the list to a SlideDecksListAdapter once and attaches it to the ListView.
 * The activity also registers the same in-app notification receiver as the other session screens,
 * showing a banner for broadcast types 1, 3, 4, 5 and 6. Each banner hides itself after 5000 ms
 * through NotificationHandler, which keeps only the latest hide pending through
 * lastNotificationHandler.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsActivity extends BackAppCompatActivity {

    /**
     * Taken from the "list" extra and cast to ArrayList, so the caller must have put an ArrayList
     * of SlideDeck there; a missing extra leaves it null.
     */
    private List<SlideDeck> slideDecks;
    SlideDecksListAdapter adapter;
    int sessionId;
    String sessionName;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    /**
     * The newest banner hide handler; a new NotificationHandler clears this one's pending hide
     * before taking its place.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Needs the content view to be set already; onCreate calls it after setContentView.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = (View) findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * The panel text is always the no_files string; showImg only decides whether the image is
     * visible.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(getString(R.string.no_files));
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
        // Extra-large screens may rotate freely; every other device is locked to portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarUtil.setTheme();
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_decks);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        // From Android 13 a receiver can be registered with an explicit export flag;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        sessionId = getIntent().getIntExtra("id", -1);
        sessionName = getIntent().getStringExtra("name");
        slideDecks = (ArrayList<SlideDeck>) getIntent().getSerializableExtra("list");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(sessionName);
        getSupportActionBar().setNavigationMode(0);
        ActionBarUtil.setTheme();
        ActionBarUtil.initActionBar(getSupportActionBar());

        ListView list = (ListView) findViewById(R.id.slide_decks_list);
        adapter = new SlideDecksListAdapter(this);
        // The adapter gets the list once here; later changes to the intent data are not picked up.
        adapter.setItems(slideDecks);
        list.setAdapter(adapter);
        initNoData();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Session slidedecs view");
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // An exception from unregistering is swallowed so super.onDestroy always runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Hides the given view when a message reaches it. Its constructor cancels the pending hide of
     * the previous handler, so the shared banner is hidden only by the most recent timer.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
            if (lastNotificationHandler != null) {
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }


        /**
         * Every message hides the view; its contents are ignored.
         */
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Type 1 opens a private conversation, type 3 the news screen, type 4 an appointment, and
     * types 5 and 6 return to MainActivity. A missing type reads as 0, and that value and every
     * other type are ignored. Every branch reuses the same banner views and queues a 5000 ms hide.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int type = intent.getExtras().getInt("type");
                    if (type == 1) {
                        String newMessage = intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        String msgBody = intent.getExtras().getString("body");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                // On extra-large screens MainActivity is brought back with
                                // CLEAR_TOP and told both the person id and notification type 1;
                                // other devices open the conversation directly and hide the
                                // banner.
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
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message message = new Message();
                        // Every broadcast queues its own hide and drops the hide queued by an
                        // earlier broadcast.
                        handler.sendMessageDelayed(message, 5000L);
                    } else if (type == 3) {
                        String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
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
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message message = new Message();
                        handler.sendMessageDelayed(message, 5000L);
                    }  else if (type == 4) {
                        String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                                // The appointment id is read from the captured broadcast intent
                                // when the banner is tapped; an absent "invId" extra reads as 0.
                                intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                                intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentAppointment);
                            }
                        });
                        notifTitle.setText(context.getResources().getString(R.string.appointment));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message message = new Message();
                        handler.sendMessageDelayed(message, 5000L);
                    }  else if (type == 5 || type == 6) {
                        String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent(context, MainActivity.class);
                                // The type from this broadcast is captured by the listener, so
                                // MainActivity receives 5 or 6 exactly as it arrived.
                                intent.putExtra("type_notification", type);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                        notifTitle.setText(context.getResources().getString(R.string.appointment));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message message = new Message();
                        handler.sendMessageDelayed(message, 5000L);
                    }
                }
            };
}
