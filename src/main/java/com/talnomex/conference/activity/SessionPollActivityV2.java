/*
 * Shows the current poll question of one conference session, lets the user vote on it, and keeps
 * the question fresh. onCreate reads the session id and name from the launching intent, registers
 * a receiver for in-app notification broadcasts, and calls getQuestion, which sends a GET to the
 * poll service. WebServiceCallback rebuilds one button per answer and then queues the next GET
 * 3000 ms later on getQuestionHandler, so polling continues until an error or onDestroy. Tapping
 * an answer POSTs the answer and session ids through WebServiceCallbackSend, whose result text
 * goes into the no-data panel. The destroyed flag, the progress dialog and getQuestionHandler are
 * shared by these callbacks and the lifecycle methods.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SessionPollActivityV2 extends BackAppCompatActivity {
    LayoutInflater inflater;
    int limit = 500;
    int type = 1;
    EditText search;
    ImageButton cancel;

    /**
     * Shared by the question fetch and the vote; both callbacks dismiss it whenever a response
     * arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays -1 when the launching intent has no "id" extra; that value is then sent as-is in the
     * poll URL and the vote parameters.
     */
    int sessionId;
    String sessionName;

    LinearLayout questionAnswers;
    TextView questionText;
    boolean loading = false;
    boolean firstLoad = true;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    Handler getQuestionHandler;
    /**
     * Set first thing in onDestroy; responses that arrive afterwards check it so they neither
     * queue another poll nor open a dialog on a finished activity.
     */
    private boolean destroyed = false;
    /**
     * The newest banner hide handler; each new NotificationHandler clears the pending hide of this
     * one before replacing it.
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
     * Also used to display the vote result message, with showImg false so only the text is
     * visible.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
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
        setContentView(R.layout.pollv2);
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
        progressDialog = new ProgressDialog(this);
        questionAnswers = (LinearLayout) findViewById(R.id.question_answers);
        questionText = (TextView) findViewById(R.id.question_text);
        getSupportActionBar().setTitle(sessionName);
        getSupportActionBar().setNavigationMode(0);
        ActionBarUtil.setTheme();
        ActionBarUtil.initActionBar(getSupportActionBar());
        initNoData();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Session questions view");
        // Starts the polling loop, with the progress dialog shown for this first request only.
        getQuestion(true);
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
        initGui();

        super.onResume();
    }

    private void initGui() {
        inflater = LayoutInflater.from(this);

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
        // Returns false even after finishing on the home button.
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onDestroy() {
        // Raised before the teardown below so any callback that runs after this point returns
        // early.
        destroyed = true;
        // Exceptions from unregistering or from clearing the handler are swallowed so
        // super.onDestroy always runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            // Drops the queued 3-second refetch so no further requests start after destroy.
            getQuestionHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Called with true from onCreate and with false from the error dialog's reload button. A new
     * Handler is created on every call, bound to the calling thread's looper, and it replaces the
     * previous one that onError has already cleared.
     */
    public void getQuestion(boolean showProgress) {
        if (showProgress) {
            progressDialog.show();
            progressDialog.setMessage(getString(R.string.getting_data_));
        }

        String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;
        loading = true;
        // The callback keeps the URL; the next fetch it queues rebuilds the URL from sessionId.
        WebServiceClient.doGet(url, new WebServiceCallback(url));
        getQuestionHandler = new Handler();

    }

    /**
     * Handles one question fetch: a valid, parsable response rebuilds the answer buttons and
     * queues the next fetch, and anything else goes to onError, which ends the polling.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // Dismissed on every response, including the repeat polls that never showed it.
            progressDialog.dismiss();
            if (parser.isValid(response)) {
                Log.d("QUESTION_RESPONSE", "ok");
                PollQuestion pollQuestion = parser.getPollQuestion(response);
                if (pollQuestion == null) {
                    onError(new WebServiceClient.WebServiceException("response error", false));
                    return;
                } else {
                    // Clearing first makes each refresh replace the buttons instead of adding to
                    // them; a three-answer question polled twice still shows three buttons.
                    questionAnswers.removeAllViews();
                    questionText.setText(pollQuestion.question);
                    // Each answer becomes a full-width button at least 48 dp tall with a 10 dp
                    // margin on every side; the click handler captures that answer.
                    for (final PollQuestion.PollAnswer pa : pollQuestion.answers) {
                        final Button b = new Button(SessionPollActivityV2.this);
                        b.setBackgroundResource(R.drawable.selector_btn_cell_single);
                        b.setText(pa.text);

                        b.setTextColor(Color.BLACK);
                        b.setTextSize(18);
                        b.setMinHeight((int) Calculation.convertDpToPixel(48, SessionPollActivityV2.this));
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressDialog.show();
                                progressDialog.setMessage(getString(R.string.sending_vote));

                                String url = NetworkUtils.POLL_SERVICE;
                                Map<String, String> params = new HashMap<String, String>();
                                // The vote carries the answer id and the session id as string form
                                // parameters.
                                params.put("answer", String.valueOf(pa.id));
                                params.put("session", String.valueOf(sessionId));
                                // The callback keeps the URL and the answer id so a failed vote
                                // can be resent unchanged.
                                WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, pa.id));
                            }
                        });
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int dp10 = (int) Calculation.convertDpToPixel(10, SessionPollActivityV2.this);
                        lp.setMargins(dp10, dp10, dp10, dp10);
                        questionAnswers.addView(b, lp);
                    }
                }
                // Checked only after the buttons are drawn, so a late response still updates the
                // views but never restarts polling.
                if (destroyed) {
                    return;
                }
                // Poll for the current question again after 3 seconds
                getQuestionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // sessionId is read when the runnable runs, 3000 ms after the response was
                        // handled.
                        String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;

                        loading = true;
                        // Each successful response queues exactly one next fetch, so the loop
                        // keeps a single request in flight at a time.
                        WebServiceClient.doGet(url, new WebServiceCallback(url));
                    }
                }, 3000);
            } else {
                // An invalid response goes through the same error path and stops the polling.
                onError(new WebServiceClient.WebServiceException("question not received", false));
            }
        }


        @Override
        public void onError(Exception exception) {
            // Skips the dialog when the activity is already being destroyed.
            if (destroyed) {
                return;
            }
            progressDialog.dismiss();

            // Cancels any queued refetch; polling resumes only if the user taps reload, while
            // cancel leaves it stopped.
            getQuestionHandler.removeCallbacksAndMessages(null);
            final WarningDialog dialog = new WarningDialog(SessionPollActivityV2.this, "Error", true, true);
            dialog.show();
            dialog.setTitle(getString(R.string.error));
            dialog.setInfoText(getString(R.string.internet_connection_error));
            dialog.setOkButtonText(getString(R.string.reload));
            dialog.setCancelButtonText(getString(R.string.cancel));
            dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Restarts the loop without the progress dialog.
                    getQuestion(false);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Hides the given view when a message reaches it. Creating one cancels the pending hide of the
     * previous handler, so only the latest banner's timer can hide the shared banner view.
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
     * Shows a banner for in-app broadcasts: type 1 opens a private conversation and type 3 opens
     * the news screen. A missing type reads as 0, and that value and every other type are ignored.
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
                        // The same banner views serve every broadcast; the click listener is
                        // replaced each time, so a tap always acts on the latest broadcast.
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                // Extra-large screens go back to MainActivity with CLEAR_TOP,
                                // passing the person id; other devices open the conversation
                                // directly and hide the banner.
                                if (Util.isIfXlarge()) {
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("id_notification", personId);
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
                        // Every broadcast cancels the hide queued by an earlier broadcast and
                        // queues its own 5000 ms hide.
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
                        // News banners use a fixed header string as the title and put the
                        // broadcast message in the body.
                        notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message message = new Message();
                        handler.sendMessageDelayed(message, 5000L);
                    }
                }
            };

    /**
     * Handles the response to one vote and offers a retry that resends the same answer.
     */
    private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;
        int vote;

        public WebServiceCallbackSend(String url, int vote) {
            this.url = url;
            this.vote = vote;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            progressDialog.dismiss();
            if (parser.isValid(response)) {
                // The parsed result text is shown in the no-data panel; a null result is treated
                // as an error.
                String msg = parser.getPollResult(response);
                if (msg == null) {
                    onError(new WebServiceClient.WebServiceException("response error", false));
                } else {
                    // The answer buttons stay in place and polling keeps running after the result
                    // is shown.
                    showNoData(msg, false);
                }
            } else {
                onError(new WebServiceClient.WebServiceException("message not send", false));
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(SessionPollActivityV2.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        Map<String, String> params = new HashMap<>();
                        params.put("answer", String.valueOf(vote));
                        params.put("session", String.valueOf(sessionId));
                        // A fresh callback is used for the retry, so a second failure again opens
                        // the dialog with the same vote.
                        WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote));
                        dialog.dismiss();
                    }
                });
            }
        }

    }
}
