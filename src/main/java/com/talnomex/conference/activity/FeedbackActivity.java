/*
 * Shows the feedback menu for one category with three entries. The overall and additional entries
 * open QuestionsActivity with type 1 or 2, and the rate entry opens RatesActivity with the
 * category id. The entries stay unclickable behind a progress dialog until loadData's web request
 * returns feedback that JSonParser can parse. On failure, readOfflineState tries a saved
 * feedback.json, and only if that also fails does a warning dialog offer a reload. A broadcast
 * receiver registered for the activity's lifetime shows a five-second banner for message, news and
 * appointment notifications.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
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
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackActivity extends BackAppCompatActivity {

    /**
     * Shown in onCreate and again on reload. It is dismissed after a successful parse, online or
     * offline, or just before the error dialog appears.
     */
    private ProgressDialog progressDialog;

    /**
     * True while a request is outstanding. loadData and the reload button set it, and only onError
     * clears it; a successful response leaves it set.
     */
    private boolean loading = false;

    TextView overall, ratepanels,
            additional;

    /**
     * Comes from the categoryId extra and is 0 when the extra is absent. It selects the feedback
     * service path and is passed on to RatesActivity.
     */
    int categoryId;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the activity. Every item returns false and so is left unconsumed.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        categoryId = getIntent().getIntExtra("categoryId", 0);
        // Extra-large devices may rotate freely; all other devices are locked to portrait.
        if(Util.isIfXlarge())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme must be applied before super.onCreate and setContentView to affect the
        // inflated layout.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback);
        ActionBarUtil.initToolbar(this, this.getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        // The name extra is parsed as HTML, so markup and entities in the category name render as
        // formatted text in the title.
        getSupportActionBar().setTitle(Html.fromHtml(getIntent().getStringExtra("name")));

        // Paired with the unregister in onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

        overall = (TextView) findViewById(R.id.feedback_overall);

        ratepanels = (TextView) findViewById(R.id.feedback_rate);
        // The label text is looked up by key through StringManager rather than fixed in the
        // layout.
        ratepanels.setText(StringManager.getString(this, "rate_panels_sessions"));
        additional = (TextView) findViewById(R.id.feedback_additional);

        overall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
                intent.putExtra("type", 1);
                FeedbackActivity.this.startActivity(intent);
            }
        });

        ratepanels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, RatesActivity.class);
                intent.putExtra("categoryId", categoryId);
                FeedbackActivity.this.startActivity(intent);
            }
        });

        additional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
                intent.putExtra("type", 2);
                FeedbackActivity.this.startActivity(intent);
            }
        });

        // All three entries start disabled. They become clickable only once feedback parses,
        // either from the service or from the offline file.
        overall.setClickable(false);
        additional.setClickable(false);
        ratepanels.setClickable(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage("Getting data...");
        // Runs after the dialog is showing, so the user sees progress while the request is in
        // flight.
        loadData();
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
        // Unregistered without a guard, which relies on onCreate having registered the receiver.
        unregisterReceiver(mHandleMessageReceiver);
        super.onDestroy();
    }

    /**
     * Requests FEEDBACK_SERVICE, a slash and the category id; category 7 gives FEEDBACK_SERVICE +
     * "/7". The callback keeps the same URL so that a reload can repeat the request.
     */
    private void loadData() {
        final String url = NetworkUtils.FEEDBACK_SERVICE + "/" + categoryId;
        loading = true;

        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    /**
     * Handles one web request. A parsed response enables the menu, and an error or unparseable
     * response falls back to the offline file and then to a reload dialog.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        /**
         * The parsed Feedback is only checked for null here.
         */
        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            Feedback fb = parser.getFeedback(response);
            if (fb != null) {
                overall.setClickable(true);
                additional.setClickable(true);
                ratepanels.setClickable(true);
                progressDialog.dismiss();
            } else {
                // Unparseable data is routed through onError, so bad responses and network
                // failures share the same offline fallback.
                onError(new Exception());
            }
        }

        @Override
        public void onError(Exception exception) {
            // The flag is cleared first so the reload button, which tests it, can start a new
            // request.
            FeedbackActivity.this.loading = false;
            // When the saved file parses, readOfflineState has already enabled the entries and
            // dismissed the progress dialog, so no error dialog is shown.
            if (!readOfflineState()) {
                if (exception instanceof Exception) {
                    progressDialog.dismiss();
                    final WarningDialog dialog = new WarningDialog(FeedbackActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));

                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The flag check keeps repeated taps from sending more than one
                            // request. Each reload repeats the same URL with a fresh callback and
                            // shows the progress dialog again.
                            if (FeedbackActivity.this.loading == false) {
                                FeedbackActivity.this.loading = true;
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
     * Holds the newest banner timer and is shared by every NotificationHandler created in this
     * activity.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Hides the banner when its delayed message arrives. Each new handler cancels the previous
     * handler's pending messages, so the banner hides five seconds after the latest notification.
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

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Reads feedback.json from the app's content directory in 1024-byte chunks; a 2500-byte file
     * takes reads of 1024, 1024 and 452 bytes. It returns true only when the file exists and its
     * bytes parse into Feedback, and in that case it also enables the entries and dismisses the
     * progress dialog. A missing file, unparseable content or a FileNotFoundException all return
     * false.
     */
    private boolean readOfflineState() {
        boolean success = true;
        String path = SDCardUtil.getContentDir(App.getContext());
        final String filename = path + "/feedback.json";
        File file = new File(filename);
        byte[] bytes;
        if (file.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int readNum;
                byte[] buf = new byte[1024];
                try {
                    // An IOException ends the loop, and the bytes read up to that point are still
                    // parsed below.
                    while ((readNum = fis.read(buf)) != -1) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                }
                // A failure to close is ignored because the bytes are already copied into bos.
                try {
                    fis.close();
                } catch (IOException ex) {
                }
                bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                Feedback fb = parser.getFeedback(bytes);
                if (fb != null) {
                    overall.setClickable(true);
                    additional.setClickable(true);
                    ratepanels.setClickable(true);
                    progressDialog.dismiss();

                    success = true;
                } else {
                    success = false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Reads the notification type from the broadcast extras and handles types 1, 3, 4, 5 and 6;
     * any other type is ignored. Each handled type fills the shared banner views, replaces the
     * banner's click listener, animates the banner in and schedules it to hide after 5000 ms.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                final String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                final String msgBody = intent.getExtras().getString("body");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On extra-large screens, the main activity is reopened with CLEAR_TOP. It
                        // receives this activity's own pos extra (-1 when absent), the person id
                        // and notification type 1. Other devices open the conversation directly
                        // and hide the banner.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("pos", FeedbackActivity.this.getIntent().getIntExtra("pos", -1));
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            FeedbackActivity.this.startActivity(intent);
                        } else {
                            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", personId);
                            notificationIntent.putExtra("name", personName);
                            notificationIntent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            FeedbackActivity.this.startActivity(notificationIntent);
                        }
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3) {
                final String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        FeedbackActivity.this.startActivity(notificationIntent);
                    }
                });
                // News banners use a fixed header string as the title and the message as the body.
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 4) {
                final String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // The appointment id is read from the broadcast's invId extra at the
                        // moment the banner is tapped.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FeedbackActivity.this.startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 5 || type == 6) {
                final String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FeedbackActivity.this.startActivity(intent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };
}
