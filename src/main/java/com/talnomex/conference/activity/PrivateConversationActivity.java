/*
 * Shows a one-to-one message thread with one recipient: it loads pages of older messages from the
 * messages service as the user scrolls near the top, fetches the newest page when a broadcast
 * arrives for this recipient, and posts what the user types. Each message becomes an inflated row
 * in customMessages. Older pages are inserted at the top, while newer and sent messages are
 * appended at the bottom. The messages list is kept in the same order as the rows, so
 * updateMessages can refresh every relative time by index once a minute while the screen is
 * resumed. The flags loading, isScrollable, lastMessageId, scrollMessages and setScrollHeight are
 * shared between the request methods, their callbacks and a layout listener that holds the scroll
 * position steady. A failed page load falls back to a messages.json file, and broadcasts about
 * other senders, news or appointments show a banner for five seconds.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Receives scroll callbacks from its own ObservableScrollView through onScrollChanged, which is
 * how reaching the top starts the next page load.
 */
public class PrivateConversationActivity extends BackAppCompatActivity implements
        ScrollViewListener {
    List<Person> attendees;
    String recipientName;
    int recipientId;
    int discussionId;
    EditText messageText;
    ImageButton send;
    /**
     * Read from the "enabled" extra with a default of true; when false, initGui hides the whole
     * text entry area, so the thread can only be read.
     */
    boolean chatEnabledWith;
    /**
     * Holds the message rows and, while a page is loading, the loading footer at index 0.
     */
    ViewGroup customMessages;
    ObservableScrollView messageScroll;
    /**
     * Set in initGui before the first request is made, because every response callback inflates
     * its rows through it.
     */
    LayoutInflater inflater;

    private TextView noDataText;
    private View noDataImg;
    private LinearLayout noDataLL;
    /**
     * Page size sent as the limit query value on every messages request; an older page that
     * returns fewer than this many messages ends paging.
     */
    final int limit = 10;
    /**
     * Used as the Glide signature for the recipient's avatar, so a changed timestamp makes Glide
     * fetch the picture again instead of serving its cached copy.
     */
    int recipientImageTimestamp = 0;
    /**
     * Rounded placeholder decoded once in onCreate and wrapped in a new drawable for each avatar
     * load.
     */
    private Bitmap placeholder;
    private Resources res;
    /**
     * Kept oldest first, in the same order as the message rows, because updateMessages pairs
     * messages[i] with row i.
     */
    List<Message> messages = new ArrayList<Message>();
    private ProgressDialog progressDialog;
    /**
     * Set when rows are inserted above the existing ones; the layout listener consumes it to
     * scroll so the view does not jump.
     */
    boolean scrollMessages = false;
    /**
     * Set when rows are appended at the bottom; the layout listener then only records the new
     * content height.
     */
    boolean setScrollHeight = false;

    /**
     * lastMessageId is the id of the oldest message fetched by paging and is sent as older_than;
     * -1 means no page has arrived yet, which makes loadData show a progress dialog and the first
     * response scroll to the bottom. lastScrollHeight is the content height measured after the
     * last insertion.
     */
    int lastMessageId = -1, firstMessageId = -1, lastScrollHeight = 0;
    /**
     * Read from the "from_list" extra; true keeps the keyboard hidden on open, false focuses the
     * input and shows the keyboard.
     */
    boolean fromList = true;
    public int offset = 0;
    /**
     * Cleared once an older page comes back short or the offline file is used; after that loadData
     * sends no request.
     */
    boolean isScrollable = true;

    /**
     * Id of the signed-in user read from preferences, used to build the URL of the user's own
     * avatar on sent rows.
     */
    int userId = -1;
    int userImageTimestamp = 0;
    /**
     * Single guard shared by loadData and loadNewerData, so at most one messages GET from these
     * two methods is in flight; each WebServiceCallback clears it when it finishes.
     */
    private boolean loading;
    int page = 1;
    /**
     * Read from the "NOTIFICATION" extra with -1 as default; the value 1 makes back and home open
     * MainActivity before finishing.
     */
    int fromNotification;

    /**
     * Must run before any showNoData or hideNoData call; onCreate calls it before initGui, which
     * starts the first load.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) this.findViewById(R.id.no_data_ll);
        noDataImg = findViewById(R.id.no_data_img);
        noDataText = (TextView) this.findViewById(R.id.no_data_text);
    }

    /**
     * showImg toggles only the image; the text is always replaced, and the container is made
     * visible whatever its state.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    /**
     * Also called by onCreate with the launch intent, so these extras are read for both launches
     * and reuses of the activity. Only the fields change here: the rows and messages already shown
     * stay as they are. A missing "id" gives -1 and a missing "image_timestamp" gives 0. The
     * "MSG_EXCLAMATION" preference is reset to 0 whenever extras are present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            recipientName = extras.getString("name");
            recipientId = extras.getInt("id", -1);
            recipientImageTimestamp = extras.getInt("image_timestamp", 0);
            fromNotification = extras.getInt("NOTIFICATION", -1);
        }
    }

    /**
     * Tells whether the loading footer currently sits at index 0 of customMessages; updateMessages
     * shifts its row index by one while this is true.
     */
    boolean footerAdded = false;

    /**
     * Inserts the footer at index 0, above the oldest message row. The flag stops a second footer
     * from being added while one is already shown.
     */
    private void addLoadingFooter() {
        if (!footerAdded) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.load_more_footer, null);
            System.err.println("addloadingfooter");
            view.setVisibility(View.VISIBLE);
            customMessages.addView(view, 0);
            footerAdded = true;
        }

    }

    /**
     * Removes child 0 on the assumption that it is the footer, which holds because
     * addLoadingFooter always inserts it there and other rows go below it or are inserted only
     * after this call.
     */
    private void removeLoadingFooter() {
        if (footerAdded) {
            if (customMessages.getChildCount() > 0) {
                customMessages.removeViewAt(0);
                footerAdded = false;
            }
        }
    }

    /**
     * Requests the next page of older messages. With recipient 42 the first URL is
     * MESSAGES_SERVICE + "42/?limit=10", and after a page whose oldest id was 137 it becomes the
     * same URL plus "&older_than=137". Only the first page shows a progress dialog; later pages
     * show only the footer. The loading flag is cleared by the callback, not here.
     */
    public void loadData() {
        if (!loading) {
            loading = true;
            if (isScrollable) {
                addLoadingFooter();
                String url = NetworkUtils.MESSAGES_SERVICE + recipientId
                        + "/?limit=" + limit;
                if (lastMessageId >= 0) {
                    url += "&older_than=" + lastMessageId;
                } else {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.show();
                    progressDialog.setMessage(getString(R.string.getting_messages_));
                }
                WebServiceClient.doGet(url, new WebServiceCallback(url));
            } else {
                // Nothing was requested, so no callback would clear the flag; releasing it here
                // keeps later calls from being blocked.
                loading = false;
            }
        }
    }

    /**
     * Asks for the newest page with no older_than cursor; the callback, built with isNew set,
     * keeps only the messages after the last one already held and appends them at the bottom.
     */
    public void loadNewerData() {
        if (!loading) {
            loading = true;
            String url = NetworkUtils.MESSAGES_SERVICE + recipientId
                    + "/?limit=" + limit;
            WebServiceClient
                    .doGet(url, new WebServiceCallback(url, true));
        }
    }

    /**
     * Posts the text as the "message" form field to MESSAGES_SERVICE followed by the recipient id.
     * Empty text shows a toast and sends nothing. The response callback reads the field again to
     * build the sent row and then clears it.
     */
    public void sendData() {
        if (messageText.getText().toString().length() > 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            progressDialog.setMessage(getString(R.string.sending_message));

            String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
            Map<String, String> params = new HashMap<String, String>();
            params.put("message", messageText.getText().toString());
            WebServiceClient.doPost(url, params, new WebServiceCallbackSend(
                    url));
        } else {
            Toast.makeText(PrivateConversationActivity.this,
                    R.string.type_in_message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Fetches the recipient's profile details. A valid response is parsed into the person field,
     * which the profile menu item needs; errors are only logged, and person then stays null.
     */
    private class WebServicePersonCallback implements
            WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public WebServicePersonCallback(String url) {
            this.url = url;

        }

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                person = parser.getPersonDetails(response);

            }

        }

        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallback on error");

        }

    }


    /**
     * Refreshes all relative times at once, then schedules run to repeat this every 60000 ms;
     * onPause removes the pending runnable. A new Handler is made on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateMessages();
        PreferencesUtil.putInt("MSG_EXCLAMATION", 0);

        updateHandler = new Handler();
        updateHandler.postDelayed(run, 60000);
    }

    /**
     * The theme, window feature and orientation are set before super.onCreate and setContentView,
     * since a window feature must be requested before content is added. Extra-large screens get a
     * dialog theme with no title, free orientation, a custom exit button and a name label. Other
     * screens get the toolbar and are locked to portrait.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Util.isIfXlarge()) {
            this.setTheme(R.style.CustomHoloDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            this.setTheme(ActionBarUtil.THEME);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_messages);
        recipientName = getIntent().getStringExtra("name");
        recipientId = getIntent().getIntExtra("id", -1);
        fromList = getIntent().getBooleanExtra("from_list", true);
        chatEnabledWith = getIntent().getBooleanExtra("enabled", true);
        fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
        if (!Util.isIfXlarge()) {
            ActionBarUtil.initToolbar(this, this.getActionBarHomeIconType());
            ActionBarUtil.initActionBar(getSupportActionBar());
        } else {
            ImageButton exit = (ImageButton) findViewById(R.id.exit);

            if (exit != null) {
                exit.setOnClickListener((new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();

                    }

                }));
            }
            TextView name = (TextView) findViewById(R.id.textView_name);
            if (name != null) {
                name.setText(recipientName);
            }
        }
        // Own-avatar timestamp used as the Glide signature on the user's rows, in the same way as
        // recipientImageTimestamp for the recipient.
        userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");

        // Reuses onNewIntent to read name, id, image timestamp and notification flag from the
        // launch intent, and to reset the message badge preference.
        onNewIntent(getIntent());

        if (!Util.isIfXlarge()) {
            getSupportActionBar().setTitle(recipientName);
        }

        res = getResources();
        placeholder = ImageUtil
                .getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
                        R.drawable.user_picture_placeholder));
        userId = PreferencesUtil.getInt("USER_ID");
        // initGui starts the first load and the recipient lookup, and the load callbacks use the
        // no-data views, so those views are looked up first.
        initNoData();
        initGui();

        // Registered here and unregistered only in onDestroy, so broadcasts are also handled while
        // the activity is paused or stopped.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"));
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private conversation view");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session runs from onStart to onStop, matching the visible lifetime of the
        // screen.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Dispatches on the broadcast's "type" extra. Type 1 is a private message: from another person
     * it shows a banner, and from the current recipient it clears the badge preference and fetches
     * the newest page. Type 3 shows a news banner, type 4 an appointment banner, and types 5 and 6
     * a banner that opens MainActivity. Other values are ignored. The intent is expected to carry
     * extras.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            System.err.println("mhandlemessagereceiver");
            final int type = intent.getExtras().getInt("type");
            if (type == 1) {
                final String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                // The banner opens that sender's thread. On extra-large screens MainActivity is
                // brought forward with the sender id and type 1; elsewhere a new conversation
                // screen is started for the sender, and the banner is hidden first.
                if (personId != recipientId) {
                    final String msgBody = intent.getExtras().getString("body");
                    final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                    TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                    TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                    notificationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
                    // Each banner is hidden after 5000 ms. Creating a new NotificationHandler
                    // cancels the pending hide of the previous one, so the newest banner always
                    // stays up for the full five seconds.
                    new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
                } else {
                    PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
                    // The sender is the person in this thread, so the new message is appended here
                    // instead of shown as a banner.
                    loadNewerData();
                }
            } else if (type == 3) {
                final String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
            } else if (type == 4) {
                final String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // invId is read from the broadcast intent captured by the listener, at the
                        // time of the tap.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
            } else if(type == 5 || type == 6){
                final String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
            }
        }
    };

    /**
     * Most recent banner handler; kept so a new banner can cancel the hide queued by the previous
     * one.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Any message it receives hides its view, so a single delayed empty message is enough to hide
     * the banner.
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
        public void handleMessage(android.os.Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views, installs the scroll and layout listeners, sets the keyboard state and then
     * starts the first page load and the recipient lookup. inflater is set before loadData,
     * because the callbacks need it.
     */
    private void initGui() {
        messageText = (EditText) findViewById(R.id.private_conversation_edit_text);
        send = (ImageButton) findViewById(R.id.private_conversation_send_btn);
        customMessages = (ViewGroup) findViewById(R.id.private_conversation_message_list);
        messageScroll = (ObservableScrollView) findViewById(R.id.private_conversation_scroll);
        messageScroll.setScrollViewListener(this);

        ActionBarUtil.setWidgetBackgroundTintColor(
                ActionBarUtil.getActionBarColor(), messageText);

        RelativeLayout msgLayout = (RelativeLayout) findViewById(R.id.private_conversation_text);
        if (!chatEnabledWith) {
            msgLayout.setVisibility(View.GONE);
        }

        // The listener is on the scroll view's only content child, so it runs after every layout
        // pass that follows adding rows.
        ViewTreeObserver vto = messageScroll.getChildAt(0)
                .getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keeps the visible position after older messages were inserted above
                int height = messageScroll.getChildAt(0).getMeasuredHeight();
                if (scrollMessages) {
                    if (lastScrollHeight > 0) {
                        // Restores the position after rows are inserted above. If the content was
                        // 2000 px before and is 2800 px now, and 48 dp is 144 px at density 3, the
                        // view scrolls to 2800 - 2000 - 144 = 656. On the first layout
                        // lastScrollHeight is 0, so only the height is recorded.
                        int px = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
                                        .getDisplayMetrics());
                        System.err
                                .println("scrollmessages scroll to "
                                        + (height - lastScrollHeight - px));
                        messageScroll.scrollTo(0, height - lastScrollHeight
                                - px);
                    }
                    lastScrollHeight = height;
                    scrollMessages = false;
                }
                // After rows are appended at the bottom, only the height is stored, so the next
                // insertion at the top is measured from the current size.
                if (setScrollHeight) {
                    lastScrollHeight = height;
                    setScrollHeight = false;
                }
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        inflater = LayoutInflater.from(this);

        // Coming from the list keeps the keyboard hidden; otherwise the input gets focus and the
        // keyboard is forced open.
        if (fromList) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            messageText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
        }
        System.err.println("load data initgui");
        // The first page of messages and the recipient details are requested at the same time with
        // separate callbacks.
        loadData();
        loadPerson(recipientId);

    }

    /**
     * Created in onResume, so run only finds it set once the screen has resumed at least once.
     */
    Handler updateHandler;
    /**
     * Refreshes the times and reposts itself, giving a refresh every 60000 ms until onPause
     * removes it.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            updateMessages();
            updateHandler.postDelayed(run, 60000);

        }

    };

    /**
     * Stays null until WebServicePersonCallback parses a valid response, and the profile menu item
     * does nothing until then.
     */
    private Person person;

    @Override
    protected void onPause() {
        // Stops the periodic time refresh and hides the keyboard before the screen is left.
        updateHandler.removeCallbacks(run);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);

        super.onPause();
    }
    /**
     * When opened from a notification (extra value 1), MainActivity is brought to the front with
     * clear-top and single-top, so leaving the thread lands on the main screen. The activity
     * finishes in both cases.
     */
    private void runHomeOrFinish(){
        if(fromNotification == 1){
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        menu.findItem(R.id.menu_profile).setIcon(ActionBarUtil.getProfileIcon());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                runHomeOrFinish();
                break;
            // The profile screen gets the person through the static
            // ProfileActivityMeeting.attendee field, together with the ID extra -5 and
            // close_activity set to true.
            case R.id.menu_profile:
                if (person != null) {
                    Intent intent = new Intent(PrivateConversationActivity.this,
                            ProfileActivityMeeting.class);
                    intent.putExtra("ID", -5);
                    intent.putExtra("close_activity", true);
                    ProfileActivityMeeting.attendee = person;
                    startActivity(intent);
                }
                break;
        }
        return false;
    }

    /**
     * Loads a page only when the scroll position crosses from 10 px or more to below 10 px. Moving
     * from 40 to 5 starts a load, while moving from 5 to 3 does not, so resting near the top does
     * not fire repeated requests.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        System.err.println("y:" + y + " oldy:" + oldy);
        if (y < 10 && oldy >= 10) {
            if (!loading) {
                System.err.println("load data onscrollchanged");
                loadData();
            }
        }
    }

    /**
     * This is the offline fallback. While no message is shown it reads messages.json and, when
     * the file exists, replaces messages and stops paging. It returns false when messages are
     * shown or the file is missing or cannot be opened. If an IOException occurs mid-read, reading stops and the bytes read so far are
     * parsed.
     */
    private boolean readOfflineState() {
        String filename = SDCardUtil.getContentDir(App.getContext())
                + "/messages.json";
        File file = new File(filename);
        if (file.exists() && messages.size() == 0) {
            // Paging stops as soon as the file exists and nothing is shown, before the file is
            // even opened.
            isScrollable = false;
            try {
                FileInputStream fis = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies the file in 1024-byte chunks into memory, so the whole file is parsed
                    // as one byte array.
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }

                byte[] bytes = bos.toByteArray();

                JSonParser parser = new JSonParser();
                // The parsed list replaces messages, so its order sets the row order used later by
                // updateMessages.
                messages = parser.getMessages(bytes);
                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getResources().getString(R.string.no_messages),
                            false);
                }

                int iterator = 0;
                Calendar now = Calendar.getInstance();
                for (Message message : messages) {
                    View row = new View(this);
                    // Messages to the user use the left row layout with the recipient's avatar;
                    // the user's own messages use the right layout, tinted with the action bar
                    // color.
                    if (message.isToMe()) {
                        row = inflater.inflate(
                                R.layout.element_private_message_left_row, null);
                    } else {
                        row = inflater.inflate(
                                R.layout.element_private_message_right_row,
                                null);

                        View msgBgColor = row.findViewById(R.id.msg_bg_color);
                        msgBgColor.setBackgroundColor(Color
                                .parseColor(Customization.getActionbarBackground()));

                    }
                    ImageView img = (ImageView) row
                            .findViewById(R.id.element_private_message_avatar);
                    TextView date = (TextView) row
                            .findViewById(R.id.element_private_message_time);
                    TextView text = (TextView) row
                            .findViewById(R.id.element_private_message_text);

                    if (message.isToMe()) {
                        int px = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                                        .getDisplayMetrics());
                        // Avatar URLs name a square size in pixels: at density 3, 50 dp gives 150,
                        // so the path ends in "/150x150.jpg".
                        String url = Customization.STATIC_USER + recipientId
                                + "/" + px + "x" + px + ".jpg";
                        Glide.with(this).load(url)
                                .placeholder(new BitmapDrawable(placeholder))
                                .signature(new StringSignature(
                                        recipientImageTimestamp + ""))
                                .bitmapTransform(new CropCircleTransformation(this))
                                .crossFade(600).into(img);

                    } else {
                        if (Customization.getThemeType() == 0) {
                            text.setTextColor(App
                                    .getContext()
                                    .getResources()
                                    .getColor(R.color.chat_dark));
                        } else {
                            text.setTextColor(App
                                    .getContext()
                                    .getResources()
                                    .getColor(R.color.chat_light));
                        }

                        int px = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                                        .getDisplayMetrics());
                        String url = Customization.STATIC_USER + userId + "/"
                                + px + "x" + px + ".jpg";
                        Glide.with(this).load(url)
                                .placeholder(new BitmapDrawable(placeholder))
                                .signature(new StringSignature("" + userImageTimestamp))
                                .bitmapTransform(new CropCircleTransformation(this))
                                .crossFade(600).into(img);

                    }

                    // Shows the age of the message in seconds, formatted by Calculation against
                    // the current time.
                    date.setText(Calculation.changeSecondsToDate((int) ((now
                                    .getTime().getTime() - message.getWhen()
                                    .getTime()) / 1000), PrivateConversationActivity.this));

                    text.setText(Html.fromHtml(message.getMessage()));
                    // Makes the layout listener record the new height once these rows are laid
                    // out.
                    scrollMessages = true;
                    // Rows are inserted from index 0 in file order; no message row is shown
                    // before.
                    customMessages.addView(row, iterator);
                    iterator++;
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering throws if the receiver is not registered; the exception is ignored so
            // destruction goes on.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // Refreshes the relative time shown on each message row
    public void updateMessages() {
        Calendar now = Calendar.getInstance();
        // Row i of customMessages, counted after the loading footer when present, must be the view
        // for messages[i], because times are updated by index.
        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.get(i);
            TextView date = (TextView) customMessages.getChildAt(i + (footerAdded ? 1 : 0)).findViewById(R.id.element_private_message_time);
            // The millisecond difference is divided down to seconds before the int cast. A message 90
            // s old gives 90000 ms, which passes 90.
            date.setText(Calculation.changeSecondsToDate((int) ((now.getTime().getTime() - msg.getWhen().getTime()) / 1000), PrivateConversationActivity.this));
        }
    }

    /**
     * The parameter hides the userId field, so the lookup uses the id passed in; initGui passes
     * the recipient id.
     */
    public void loadPerson(int userId) {
        String url = NetworkUtils.PEOPLE_SERVICE + "/details/" + userId;
        WebServiceClient.doGet(url, new WebServicePersonCallback(url));
    }

    /**
     * Handles the reply to a send. A valid reply is turned into a right-hand row for the user's
     * own message, which is appended to both the rows and the messages list so they stay in the
     * same order. The input is then cleared and the view scrolls to the bottom. An invalid reply
     * only dismisses the progress dialog, and the text stays in the field.
     */
    private class WebServiceCallbackSend implements
            WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallbackSend(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();

            progressDialog.dismiss();
            if (parser.isValid(response)) {
                // The server id is stored on the local message, so a later loadNewerData can find
                // it as the last held message and stop there.
                int id = parser.getSentMessageId(response);
                View row = new View(PrivateConversationActivity.this);

                row = inflater
                        .inflate(R.layout.element_private_message_right_row,
                                null);

                View msgBgColor = row.findViewById(R.id.msg_bg_color);
                msgBgColor.setBackgroundColor(Color.parseColor(Customization
                        .getActionbarBackground()));

                ImageView img = (ImageView) row
                        .findViewById(R.id.element_private_message_avatar);
                TextView date = (TextView) row
                        .findViewById(R.id.element_private_message_time);
                TextView text = (TextView) row
                        .findViewById(R.id.element_private_message_text);

                if (Customization.getThemeType() == 0) {
                    text.setTextColor(App
                            .getContext()
                            .getResources()
                            .getColor(R.color.chat_dark));
                } else {
                    text.setTextColor(App
                            .getContext()
                            .getResources()
                            .getColor(R.color.chat_light));
                }

                int px = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                                .getDisplayMetrics());
                String url = Customization.STATIC_USER + userId + "/" + px
                        + "x" + px + ".jpg";
                Glide.with(PrivateConversationActivity.this).load(url)
                        .placeholder(new BitmapDrawable(placeholder))
                        .signature(new StringSignature(userImageTimestamp + ""))
                        .bitmapTransform(new CropCircleTransformation(PrivateConversationActivity.this))
                        .crossFade(600).into(img);

                // A message that was just sent is shown as zero seconds old.
                date.setText(Calculation.changeSecondsToDate(0,
                        PrivateConversationActivity.this));
                text.setText(Html.fromHtml(messageText.getText().toString()));
                Message message = new Message();
                message.setId(id);
                message.setMessage(messageText.getText().toString());
                message.setToMe(false);
                // The time comes from the device clock, not the server, and the refresh in
                // updateMessages counts from it.
                message.setWhen(Calendar.getInstance().getTime());
                messages.add(message);
                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getResources().getString(R.string.no_messages),
                            false);
                }
                customMessages.addView(row);
                // Makes the layout listener record the new height, so a later insertion at the top
                // restores the position correctly.
                setScrollHeight = true;
                messageText.setText("");
                // Posting the scroll runs it after the new row has been laid out, so the bottom
                // includes that row.
                messageScroll.post(new Runnable() {
                    public void run() {
                        messageScroll.fullScroll(View.FOCUS_DOWN);
                    }
                });

            }

        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(
                        PrivateConversationActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));

                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry resends the current text of the field to the same URL with a
                        // fresh callback, reusing the progress dialog from the failed send.
                        progressDialog.show();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("message", messageText.getText().toString());
                        WebServiceClient.doPost(url, params,
                                new WebServiceCallbackSend(url));
                        dialog.dismiss();
                    }
                });
            }

        }

    }

    /**
     * Handles both kinds of messages GET. With isNew false it takes an older page and puts it
     * above the shown rows. With isNew true it takes the newest page and appends only the messages
     * after the last one held. Either way it clears the loading flag on success or error.
     */
    private class WebServiceCallback implements
            WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        boolean isNew = false;

        public WebServiceCallback(String url) {
            this.url = url;

        }

        public WebServiceCallback(String url, boolean isNew) {
            this.url = url;
            this.isNew = isNew;

        }

        public void onResponseReceived(byte[] response) {
            progressDialog.dismiss();
            JSonParser parser = new JSonParser();
            // The code handles each page as ordered oldest first: older pages are inserted
            // top-down in list order, and their first entry becomes the older_than cursor.
            List<Message> respMessages = parser.getMessages(response);
            if (respMessages != null) {
                List<Message> newMessages = new ArrayList<Message>();
                if (isNew) {
                    List<Message> onlyNewMsg = new ArrayList<Message>();

                    // With nothing loaded there is no last id to compare against, so every message
                    // of the page is taken.
                    if (messages.size() == 0) {
                        onlyNewMsg.addAll(respMessages);
                    } else {
                        System.err.println("last message: "
                                + messages.get(messages.size() - 1).getMessage());
                        // This walks the newest page from its end back to the last message already
                        // held, keeping every message after it. If that message is not in the returned
                        // page, every message of the page is taken. The walk runs backwards, so
                        // onlyNewMsg is turned round after it, so that new messages show oldest first.
                        for (int i = respMessages.size() - 1; i >= 0; i--) {
                            Message msg = respMessages.get(i);
                            System.err.println(msg.getMessage());
                            // With the last held id 57 and a page of ids 50, 53, 57, 60, 61, the
                            // walk adds 61 and 60 and stops at 57. After the reverse the list is
                            // 60, 61, and those two are appended.
                            if (msg.getId() == messages.get(messages.size() - 1)
                                    .getId()) {
                                break;
                            }
                            onlyNewMsg.add(msg);
                        }
                        Collections.reverse(onlyNewMsg);
                    }

                    // Held messages come first and the new ones after them, matching the rows once
                    // the new rows are appended below.
                    newMessages.addAll(PrivateConversationActivity.this.messages);
                    newMessages.addAll(onlyNewMsg);
                    // From here respMessages holds only the new messages, so only those get rows.
                    respMessages = onlyNewMsg;
                    System.err.println("respmessages: " + onlyNewMsg.size());
                } else {
                    // The older page goes before the held messages. With 20 to 29 held and a page
                    // of 10 to 19, messages becomes 10 to 29.
                    newMessages.addAll(respMessages);
                    newMessages.addAll(PrivateConversationActivity.this.messages);
                }

                PrivateConversationActivity.this.messages = newMessages;
                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getResources().getString(R.string.no_messages),
                            false);
                }

                int iterator = 0;
                // The footer is removed before inserting, so inserting at iterator from 0 puts the
                // page at the very top and the row indexes line up with messages.
                removeLoadingFooter();
                Calendar now = Calendar.getInstance();

                for (Message message : respMessages) {
                    System.err.println("added to view: " + message.getMessage());
                    View row = new View(PrivateConversationActivity.this);
                    if (message.isToMe()) {
                        row = inflater
                                .inflate(R.layout.element_private_message_left_row,
                                        null);

                    } else {
                        row = inflater
                                .inflate(
                                        R.layout.element_private_message_right_row,
                                        null);

                        View msgBgColor = row.findViewById(R.id.msg_bg_color);
                        msgBgColor.setBackgroundColor(Color
                                .parseColor(Customization
                                        .getActionbarBackground()));

                    }
                    ImageView img = (ImageView) row
                            .findViewById(R.id.element_private_message_avatar);
                    TextView date = (TextView) row
                            .findViewById(R.id.element_private_message_time);
                    TextView text = (TextView) row
                            .findViewById(R.id.element_private_message_text);

                    int px = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                                    .getDisplayMetrics());
                    if (message.isToMe()) {
                        String url = Customization.STATIC_USER + recipientId
                                + "/" + px + "x" + px + ".jpg";
                        Glide.with(PrivateConversationActivity.this).load(url)
                                .placeholder(new BitmapDrawable(placeholder))
                                .signature(new StringSignature(
                                        recipientImageTimestamp + ""))
                                .bitmapTransform(
                                        new CropCircleTransformation(
                                                PrivateConversationActivity.this))
                                .crossFade(600).into(img);
                    } else {
                        if (Customization
                                .getThemeType() == 0) {
                            text.setTextColor(App
                                    .getContext()
                                    .getResources()
                                    .getColor(
                                            R.color.chat_dark));
                        } else {
                            text.setTextColor(App
                                    .getContext()
                                    .getResources()
                                    .getColor(
                                            R.color.chat_light));

                        }
                        String url = Customization.STATIC_USER + userId + "/"
                                + px + "x" + px + ".jpg";
                        Glide.with(PrivateConversationActivity.this).load(url)
                                .placeholder(new BitmapDrawable(placeholder))
                                .signature(new StringSignature(userImageTimestamp + ""))
                                .bitmapTransform(
                                        new CropCircleTransformation(
                                                PrivateConversationActivity.this))
                                .crossFade(600).into(img);
                    }
                    date.setText(Calculation.changeSecondsToDate((int) ((now
                                    .getTime().getTime() - message.getWhen()
                                    .getTime()) / 1000),
                            PrivateConversationActivity.this));
                    text.setText(Html.fromHtml(message.getMessage()));
                    if (isNew) {
                        // New messages are appended below all rows, and each append queues a
                        // scroll to the bottom after layout.
                        customMessages.addView(row,
                                customMessages.getChildCount());
                        setScrollHeight = true;
                        messageScroll.post(new Runnable() {
                            public void run() {
                                messageScroll.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    } else {
                        // Each row of an older page goes at position iterator, so the page keeps
                        // its order above the rows already shown. scrollMessages lets the layout
                        // listener keep the view on what the user was reading.
                        PrivateConversationActivity.this.scrollMessages = true;
                        customMessages.addView(row, iterator);
                    }
                    iterator++;
                }
                if (!isNew) {
                    // A short older page, for example 7 messages with a limit of 10, means nothing
                    // older is left, so loadData stops requesting.
                    if (respMessages.size() < limit) {
                        isScrollable = false;
                    }
                }
                // Checked before the cursor is updated below, so only the first page scrolls to
                // the bottom to show the newest messages.
                if (lastMessageId < 0) {
                    messageScroll.post(new Runnable() {
                        public void run() {
                            messageScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }

                if (!isNew) {
                    if (respMessages.size() > 0) {
                        // The oldest message of the page becomes the older_than cursor for the
                        // next loadData. An empty page leaves the cursor as it was.
                        lastMessageId = respMessages.get(0).getId();
                    }
                }
            } else {
                // A null parse result adds no rows; only the footer is removed.
                removeLoadingFooter();
            }
            // Cleared on both paths, so the next scroll to the top or the next broadcast can start
            // a request.
            loading = false;
            System.err.println("loading false");

        }

        /**
         * Releases the guard, the footer and the progress dialog, then tries the offline file.
         * That file is only used while no message is shown. If it is not used, the no-data text is
         * shown together with a dialog that can retry the same URL.
         */
        public void onError(Exception exception) {
            loading = false;
            removeLoadingFooter();
            progressDialog.dismiss();
            if (!readOfflineState()) {
                showNoData(getResources().getString(R.string.no_messages),
                        false);
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(
                            PrivateConversationActivity.this, "Error", true,
                            true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));

                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loading check blocks repeated taps. The retry callback handles
                            // the response as the same kind of load that failed.
                            if (!loading) {
                                loading = true;
                                progressDialog.show();
                                WebServiceClient.doGet(url,
                                        new WebServiceCallback(url, isNew));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

        }

    }

}
