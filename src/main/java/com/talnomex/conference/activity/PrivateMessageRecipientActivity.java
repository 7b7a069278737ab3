/*
 * Lets the user pick a recipient for a new private message, either by browsing attendees page by
 * page or by searching people by text. Paged results arrive through WebServiceCallback2 and build
 * up in the attendees cache. Search results arrive through WebServiceCallback and replace the
 * adapter's items only while a query is shown; clearing the query shows the cache again. The
 * loading, page, allLoaded and searchEnabled fields are shared by the list's load-more listener,
 * the query listener and both callbacks. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, shows an in-app banner that hides itself after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRecipientActivity extends BackAppCompatActivity {

    private ProgressDialog progressDialog;
    private TextView noDataText;
    private View noDataImg;
    private LinearLayout noDataLL;

    SearchView searchView;
    EditText search;
    ImageButton cancel;

    LoadMoreListView list;
    PersonSearchListAdapter adapter;
    /**
     * Page size for both paged and search requests. A paged response with fewer items than this
     * marks the end of the attendee list.
     */
    int limit = 10;
    /**
     * One-based number of the next page to request. It advances only after a valid response, so a
     * failed page is requested again with the same number.
     */
    int page = 1;
    /**
     * Set by loadPeople and by the reload button before a paged request starts; cleared by
     * WebServiceCallback2 on every outcome.
     */
    boolean loading = false;
    /**
     * Remembers that the last page arrived, so the list's end-of-data state can be restored when a
     * query is cleared.
     */
    boolean allLoaded = false;
    /**
     * Set after the first valid page; initGui requests the first page only while this is false.
     */
    boolean firstLoaded = false;
    /** True while a query is shown: pages then go to the cache only, so the results stay. */
    boolean searchEnabled = false;
    /**
     * Every paged attendee received so far, in page order. Items are only appended, never
     * replaced.
     */
    List<Person> attendees = new ArrayList<Person>();
    /** URL of the newest search request; responses for other URLs are ignored. */
    String lastSearchUrl;

    /**
     * Must run after setContentView and before any showNoData or hideNoData call, since those use
     * these three views.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = (View) findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * Shows the empty-state panel with the given text; showImg decides whether its image is
     * visible or removed from layout.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Orientation and theme are set before super.onCreate and setContentView so the theme applies
     * to the inflated layout. Extra-large screens may rotate freely; all other screens stay in
     * portrait.
     */
    public void onCreate(Bundle savedInstanceState) {

        if(Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_conversation_recipient);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());

        getSupportActionBar().setTitle(
                StringManager.getString(this, "new_private_message"));

        // From Android 13 the receiver can be registered with an export flag;
        // RECEIVER_NOT_EXPORTED stops it from receiving broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        }

        // The empty-state views are looked up before initGui starts the first load, whose callback
        // may show or hide them.
        initNoData();
        initGui();

        // FLURRY
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private message recipient view");

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setNavigationIcon(R.drawable.icon_back_dark);
        // Opened without animation, so the screen starts directly in search mode.
        searchView.open(false);

        // The search view's navigation icon acts as back: the keyboard is hidden before the
        // activity finishes.
        searchView.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                searchView.hideKeyboard();
                finish();
            }
        });

        searchView.setAnimationDuration(0);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Each non-empty change sends a new search request, and lastSearchUrl keeps only
                // the newest one. For example, typing "an" and then "ann" sends two requests; if
                // the "an" reply arrives last, its URL no longer matches and it is dropped. Empty
                // text shows the cached attendees again.
                searchEnabled = newText.length() > 0;
                if(newText.length() > 0) {
                    searchPeople(newText);
                } else {
                    if(adapter != null) {
                        // The list's end-of-data state follows the paging state, so load-more
                        // resumes while pages remain.
                        if(!allLoaded) {
                            list.setAllLoaded(false);
                        } else {
                            list.setAllLoaded(true);
                        }
                        adapter.setItems(attendees);

                        if(attendees.size() > 0) {
                            hideNoData();
                        } else {
                            showNoData(getString(R.string.no_people), false);
                        }
                    }
                }
                // Returning false leaves the default handling to the search view.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The analytics session is started here and ended in onStop, pairing it with the
        // activity's visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Creates the adapter, attaches it to the load-more list and wires scrolling to loadPeople.
     * Paged loading starts here, not in the query listener.
     */
    private void initGui()
    {
        list = (LoadMoreListView) findViewById(R.id.listview);
        adapter = new PersonSearchListAdapter(this);
        list.setAdapter(adapter);
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                System.err.println("onLoadMore");
                // Skips the request while a page is already loading, so the same page is not
                // fetched twice, and while a query is shown.
                if(searchEnabled)
                    list.onLoadMoreComplete();
                else if(!loading)
                    loadPeople();
            }
        });
        // The first page is requested at once; later pages are requested when the list asks for
        // more.
        if(!firstLoaded)
            loadPeople();
    }

    /**
     * The home button finishes the activity; the method returns false for every item.
     */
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

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Text is URL-encoded as UTF-8 so spaces and symbols do not break the query string; for
     * example, "Ann Lee" becomes "Ann+Lee". If encoding fails, the raw text is sent. Search asks
     * for at most limit results and has no paging. The else branch repeats the query listener's
     * empty-text handling and also invalidates the list.
     */
    private void searchPeople(String search) {
        if(search.length() > 0) {
            String searchText = search;

            try {
                searchText = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
            // Recorded before the request starts, so its callback can tell whether a newer search
            // replaced it.
            lastSearchUrl = url;
            WebServiceClient.doGet(url, new WebServiceCallback(url));
        } else {
            if(!allLoaded) {
                list.setAllLoaded(false);
            } else {
                list.setAllLoaded(true);
            }

            // Get people from cache and display
            adapter.setItems(attendees);
            adapter.notifyDataSetInvalidated();

            if(attendees.size() > 0) {
                hideNoData();
            } else {
                showNoData(getString(R.string.no_people), false);
            }
        }
    }

    /**
     * With page 2 and limit 10, the request is for page=2&limit=10&person_type=attendee. loading
     * is set before the request so load-more does not start a second request for the same page.
     */
    private void loadPeople() {
        System.err.println("loadPeople");
        loading = true;
        String url = NetworkUtils.PEOPLE_SERVICE+"?page=" + page + "&limit=" + limit +"&person_type=attendee";
        WebServiceClient.doGet(url, new WebServiceCallback2(url));
    }

    /**
     * Handles search replies. It keeps its own URL for the staleness check and for retries.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) { this.url = url; }

        @Override
        public void onResponseReceived(byte[] response) {
            // Drops the reply if the query was cleared after the request was sent or a newer
            // search was sent.
            if(!searchEnabled || !url.equals(lastSearchUrl))
                return;
            JSonParser parser = new JSonParser();

            if(parser.isValid(response)) {

                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");

                // Search results replace the adapter's items; the attendees cache is left
                // unchanged.
                adapter.setItems(resultList);
                adapter.notifyDataSetInvalidated();

                if(resultList.size() > 0) {
                    hideNoData();
                } else {
                    showNoData("No People", false);
                }
            } else {
                // An invalid reply shows the server's error message and leaves the list as it was.
                ConnectionError error = parser.getError(response);
                Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(Exception exception) {
            showNoData("No People", false);
            if (exception instanceof Exception) {
                final WarningDialog dialog = new WarningDialog(PrivateMessageRecipientActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebServiceClient.doGet(url, new WebServiceCallback(url));
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Handles paged attendee replies and moves the paging state forward.
     */
    private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback2(String url) { this.url = url; }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            if(parser.isValid(response)) {

                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                // Appended even while a query is shown, so the cache is complete when the query is
                // cleared.
                attendees.addAll(resultList);
                // Tells the list the load-more request has finished, so it can trigger the next
                // one.
                list.onLoadMoreComplete();

                // the page is shown only while no query is, whose results stay
                if(!searchEnabled) {
                    adapter.setItems(attendees);
                    if(attendees.size() > 0) {
                        hideNoData();
                    } else {
                        showNoData("No People", false);
                    }
                }

                // A short page means no more data. With 25 attendees, pages return 10, 10 and 5;
                // the third page marks everything loaded and page becomes 4. With exactly 20, a
                // third request returns 0 items, and 0 < 10 ends paging.
                if(resultList.size() < limit) {
                    list.allLoaded();
                    allLoaded = true;
                }
                // Advanced only here, after a valid page was appended.
                page++;
                loading = false;

                if(!firstLoaded)
                    firstLoaded = true;
            } else {
                // On an invalid reply, loading is cleared and the list is released while page
                // stays the same, so scrolling retries the same page.
                loading = false;
                list.onLoadMoreComplete();
                ConnectionError error = parser.getError(response);
                Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // The failed request is no longer running, so a reload may start
            loading = false;
            // The reload button requests the same page URL again, only when no other paged load
            // has started since. It sets loading first, as loadPeople does. While another load is
            // running, a tap does nothing and the dialog stays open.
            if (exception instanceof Exception) {
                final WarningDialog dialog = new WarningDialog(PrivateMessageRecipientActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!loading) {
                            loading = true;
                            WebServiceClient.doGet(url, new WebServiceCallback2(url));
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Timer of the banner shown most recently. A new handler cancels the previous handler's
     * pending hide, so an older timer cannot hide a newer banner early. For example, banners at 0
     * s and 3 s cancel the first hide, and the banner disappears at 8 s.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Building one cancels the previous handler's messages and registers itself as the latest. Any
     * message it receives hides its view.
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

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so the call is guarded.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            // Do Nothing - Receiver isn't registered this time
        }
        super.onDestroy();
    }

    /**
     * Reads the "type" extra and fills the shared banner views for types 1, 3, 4, 5 and 6. Each of
     * these branches sets the click target, shows the banner with its animation and schedules a
     * hide after 5000 ms. Any other value, including a missing type, which Bundle.getInt reads as
     * 0, changes nothing.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            int type = intent.getExtras().getInt("type");

            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this.findViewById(R.id.button_notification_ll);

                final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // On extra-large screens the click goes through MainActivity with the
                        // person id, type 1 and CLEAR_TOP. Otherwise it opens the conversation
                        // directly with the id, name and image timestamp, and hides the banner
                        // first.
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

                // Creating the handler cancels any earlier pending hide; this banner hides after
                // five seconds.
                NotificationHandler notHandler = new NotificationHandler(notificationBtn);
                notHandler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3) {

                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this.findViewById(R.id.button_notification_ll);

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

                // The title comes from the news header resource and the body shows the broadcast
                // message; a click opens NewsActivity.
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler notHandler = new NotificationHandler(notificationBtn);
                notHandler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 4) {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this.findViewById(R.id.button_notification_ll);

                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        Intent intentAppointment = new Intent(context,
                                CalendarAppointmentDetailsActivity.class);

                        // invId is read at click time from the broadcast intent captured by the
                        // listener, and passed on as appointment_id.
                        final int invId = intent.getExtras().getInt("invId");
                        intentAppointment.putExtra("appointment_id", invId);
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);

                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler notHandler = new NotificationHandler(notificationBtn);
                notHandler.sendMessageDelayed(new Message(), 5000);

            } else if (type == 5 || type == 6) {

                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this.findViewById(R.id.button_notification_ll);

                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        Intent intent = new Intent(context,
                                MainActivity.class);

                        // The received type, 5 or 6, is passed through unchanged, so MainActivity
                        // decides what to open; both types use the appointment title.
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });


                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler notHandler = new NotificationHandler(notificationBtn);
                notHandler.sendMessageDelayed(new Message(), 5000);

            }
        }
    };
}
