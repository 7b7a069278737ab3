/*
 * Shows a single-choice list of places fetched from a calendar web service, with a footer text
 * field for entering a custom place, and hands the chosen place back to the caller as the "place"
 * extra with RESULT_OK. onCreate sets a cancelled result, builds the list and starts one fetch.
 * The callback appends the parsed places to the shared places list, marks the list fully loaded
 * and clears the loading flag. On a network error it falls back to a cached JSON file, and shows a
 * retry dialog only when that file is missing. A broadcast receiver shows a temporary in-app
 * notification banner, which a handler hides after five seconds.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.CalendarPlaceListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarPlaceActivity extends BackAppCompatActivity {

    LoadMoreListView list;

    CalendarPlaceListAdapter adapter;

    EditText search, otherPlace;
    ImageButton cancel;
    /**
     * page goes up by one after each successful load, whether from the web or from the cached
     * file.
     */
    int limit = 10, page = 1;

    /**
     * loading stops overlapping requests: loadPeople and the retry button set it, and every
     * callback path clears it. allLoaded mirrors list.allLoaded() so the search reset can restore
     * that state, and firstLoaded is set after the first successful load.
     */
    boolean loading = false, allLoaded = false, firstLoaded = false;

    /**
     * Holds every place parsed so far and is handed to the adapter after each load; search results
     * are built from it without changing it.
     */
    List<Place> places = new ArrayList<>();

    private ProgressDialog progressDialog;

    private LinearLayout noDataLL;

    private View noDataImg;

    private TextView noDataText;


    private void initNoData() {
        noDataLL = (LinearLayout) this.findViewById(R.id.no_data_ll);
        noDataImg = this.findViewById(R.id.no_data_img);
        noDataText = (TextView) this.findViewById(R.id.no_data_text);
    }

    /**
     * Shows the empty-state panel with the given text, and shows the image only when showImg is
     * true; every call in this class passes false.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_place_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extra-large screens may rotate freely and all others are locked to portrait; both cases
        // are set before super.onCreate.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Leaving by back, home or any other finish returns RESULT_CANCELED; only the Done path
        // replaces it with RESULT_OK and a place.
        setResult(RESULT_CANCELED);
        ActionBarUtil.setTheme();
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        this.setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_place);

        ActionBarUtil.initToolbar(this,getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.select_place));
        // Listens for the app's display-message broadcast; it is unregistered again in onDestroy.
        this.registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        // Runs before initGui because initGui starts the first load, and the load callbacks call
        // showNoData and hideNoData.
        initNoData();
        initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private message recipient view");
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
        list = (LoadMoreListView) findViewById(R.id.listview);

        View footer = getLayoutInflater().inflate(R.layout.element_footer_calendar_place, null);
        otherPlace = (EditText) footer.findViewById(R.id.new_place);
        otherPlace.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing in the footer field checks the footer row. The footer sits right after
                // the adapter's items, so its position equals adapter.getCount(). For example,
                // with 4 places the rows are 0 to 3 and the footer is 4.
                if (editable.length() > 0) {
                    list.setItemChecked(adapter.getCount(), true);
                }
            }
        });
        ActionBarUtil.setWidgetBackgroundTintColor(ActionBarUtil.getActionBarColor(), otherPlace);
        // Single choice mode means getCheckedItemPosition gives the one selected row, place or
        // footer, that the Done action reads.
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        adapter = new CalendarPlaceListAdapter(this, list);
        list.setAdapter(adapter);
        list.setDividerHeight(0);
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                System.err.println("onLoadMore");

                // A load-more request is ignored while a fetch is still in flight.
                if (!loading) {
                    loadPeople();
                }
            }
        });

        list.addFooterView(footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the footer selects the custom-place row, focuses its field
                // and forces the soft keyboard open.
                list.setItemChecked(adapter.getCount(), true);
                otherPlace.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        // firstLoaded is still false on creation, so this always starts the initial fetch.
        if (!firstLoaded) {
            loadPeople();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                // Done with no checked row only shows a prompt and leaves the screen open.
                if (list.getCheckedItemCount() < 1) {
                    Toast.makeText(CalendarPlaceActivity.this, R.string.select_place, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    // A checked position at or past the adapter count means the footer row. Its
                    // text must be non-empty, and it becomes a Place with id and custom id -1 and
                    // the custom flag set. For example, with count 4 and position 4 this branch
                    // runs.
                    if ((list.getCheckedItemPosition() == adapter.getCount())
                            || (list.getCheckedItemPosition() > adapter.getCount() - 1)) {
                        if (TextUtils.isEmpty(otherPlace.getText().toString())) {
                            Toast.makeText(CalendarPlaceActivity.this, R.string.fill_in_the_field, Toast.LENGTH_LONG).show();
                        } else {
                            Place place = new Place();
                            place.setId(-1);
                            place.setCustomId(-1);
                            place.setCustomPlace(true);
                            place.setName(otherPlace.getText().toString());
                            intent.putExtra("place", place);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        // Otherwise the checked position indexes straight into the adapter's
                        // current items.
                        intent.putExtra("place", adapter.getItem(list.getCheckedItemPosition()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishing keeps the RESULT_CANCELED set in onCreate.
        finish();
        super.onBackPressed();
    }

    /**
     * Filters places by a case-insensitive substring match on name or address and shows the
     * matches. An empty query restores the full list and gives the list view back its saved
     * allLoaded state.
     */
    private void searchPeople(String search) {
        if (search.length() > 0) {
            cancel.setVisibility(View.VISIBLE);
            List<Place> filtered = new ArrayList<>();
            for (Place p : places) {
                if (p.getName().toLowerCase().contains(search.toLowerCase())
                        || p.getAddress().toLowerCase().contains(search.toLowerCase())) {
                    filtered.add(p);
                }
            }
            adapter.setItems(filtered);
            adapter.notifyDataSetInvalidated();
            if (places.size() > 0) {
                hideNoData();
            } else {
                showNoData(getString(R.string.no_places), false);
            }
        } else {
            cancel.setVisibility(View.GONE);
            if (!allLoaded) {
                list.setAllLoaded(false);
            } else {
                list.setAllLoaded(true);
            }

            adapter.setItems(places);
            adapter.notifyDataSetInvalidated();
            if (places.size() > 0) {
                hideNoData();
            } else {
                showNoData(getString(R.string.no_places), false);
            }
        }
    }

    /**
     * Marks a fetch in progress and requests all places with GET. The callback keeps the URL so
     * its retry button can send the same request again.
     */
    private void loadPeople() {
        loading = true;
        String url = NetworkUtils.CALENDAR_SERVICE + "/places";
        WebServiceClient.doGet(url, new WebServiceCallback2(url));
    }

    /**
     * Reads the cached places file into memory in 1024-byte chunks, parses it with the same parser
     * as a web response and applies the same state updates as a successful fetch. Returns true
     * only when the file exists. A missing file returns false, and a read error partway through is
     * ignored, so the bytes read so far are parsed.
     */
    private boolean readOfflineState() {
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/calendarplaces.json";
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        File yourFile = new File(filename);
        boolean exists = yourFile.exists();
        try {
            if (exists) {
                FileInputStream fis = null;
                fis = new FileInputStream(yourFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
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
                List<Place> resultList = parser.getCalendarPlaces(bytes);
                // Appends, so each successful load adds its places after any already held.
                places.addAll(resultList);
                adapter.setItems(places);
                list.onLoadMoreComplete();
                if (places.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_places), false);
                }
                // The single response is treated as the whole data set: the list and the allLoaded
                // flag are both marked complete, so no further load-more page is requested.
                list.allLoaded();
                allLoaded = true;
                page++;
                loading = false;
                if (!firstLoaded) {
                    firstLoaded = true;
                }

                return true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Receives the result of one GET to url. It updates the activity's shared list and flags, and
     * on failure offers a retry that sends the same URL again.
     */
    private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback2(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // When the parser rejects the payload, the places list stays unchanged. The parser's
            // error message is shown as a toast and loading is cleared so a later load can run.
            if (parser.isValid(response)) {
                List<Place> resultList = parser.getCalendarPlaces(response);
                places.addAll(resultList);
                adapter.setItems(places);
                list.onLoadMoreComplete();
                if (places.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_places), false);
                }
                list.allLoaded();
                allLoaded = true;
                page++;
                loading = false;
                if (!firstLoaded) {
                    firstLoaded = true;
                }
            } else {
                loading = false;
                list.onLoadMoreComplete();
                ConnectionError error = parser.getError(response);
                Toast.makeText(CalendarPlaceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {

            // loading is cleared first so the retry button's check can pass. The dialog appears
            // only when the cached file cannot be used.
            loading = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!readOfflineState()) {
                // The instanceof test is true for any non-null exception, so only a null exception
                // skips the dialog.
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(CalendarPlaceActivity.this, "Error", true, true);
                    dialog.show();

                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps while a request is already in flight do nothing. Otherwise a
                            // fresh callback sends the same URL and the dialog closes.
                            if (!loading) {
                                loading = true;
                                WebServiceClient.doGet(url, new WebServiceCallback2(url));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering is wrapped so that any exception it throws cannot stop super.onDestroy
            // from running.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {

                    // Type 1 shows a banner for a private message and type 3 a banner for news;
                    // any other type is ignored.
                    int type = intent.getExtras().getInt("type");

                    if (type == 1) {

                        final String newMessage = intent.getExtras().getString("message");

                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");

                        String msgBody = intent.getExtras().getString("body");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // On extra-large screens the tap opens MainActivity with the
                                // notification id and FLAG_ACTIVITY_CLEAR_TOP. On other screens it
                                // opens the private conversation with id, name and image timestamp
                                // and hides the banner first.
                                if (Util.isIfXlarge()) {
                                    Intent notificationIntent = new Intent(context, MainActivity.class);
                                    notificationIntent.putExtra("id_notification", personId);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(notificationIntent);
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
                        // Creating the handler cancels any hide still pending from an earlier
                        // banner, so the newest banner gets the full 5000 ms. For example, banners
                        // at 0 s and 3 s are hidden at 8 s, not 5 s.
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        handler.sendMessageDelayed(msg, 5000);
                    } else if (type == 3) {

                        final String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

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
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        handler.sendMessageDelayed(msg, 5000);
                    }
                }
            };

    /**
     * The most recently created NotificationHandler, used so that a newer banner can cancel the
     * older one's pending hide.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Hides one banner view when its delayed message arrives. Its constructor cancels every
     * message queued on the previous handler and then records itself as the latest.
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
            // The message content is not used; any message that arrives hides the banner view.
            v.setVisibility(View.GONE);
        }
    }
}
