/*
 * Shows a paged list of attendees fetched from a people service, with a search box that swaps in
 * results from a search service. Each valid page response is appended to the shared attendees list
 * and advances the page counter. The page is put on screen only while no query is shown, and
 * clearing the query puts the accumulated list back. Search replies are applied only while a query
 * is active and only if they match the most recent search URL, so older replies cannot overwrite
 * newer ones. A broadcast receiver registered for the activity's lifetime shows a tappable banner
 * for incoming messages and hides it after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.adapter.CalendarInviteListAdapter;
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

public class CalendarInviteActivity extends BackAppCompatActivity {

    CalendarInviteListAdapter adapter;
    LoadMoreListView list;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    /**
     * Page size for both page and search requests; a page with fewer items than this marks the end
     * of the list, e.g. a reply with 7 people when 10 were asked for.
     */
    int limit = 10;
    /**
     * Next page number to request, starting at 1; it is advanced only after a valid reply, so a
     * failed page is asked for again with the same number.
     */
    int page = 1;
    /**
     * Set when a page request starts and cleared when it ends, so at most one page request is in
     * flight from load-more or retry.
     */
    boolean loading = false;
    /**
     * Kept here because the search listener must restore the list's end-of-data state when a query
     * is cleared.
     */
    boolean allLoaded = false;
    /**
     * Set by the first valid page reply; initGui starts the first load only while it is false.
     */
    boolean firstLoaded = false;
    /** True while a query is shown: pages then go to the cache only, so the results stay. */
    boolean searchEnabled = false;
    SearchView searchView;
    /**
     * URL of the newest search; a search reply whose URL differs is dropped, so a slow reply for
     * an older query cannot replace newer results.
     */
    String lastSearchUrl;
    /**
     * Handler holding the pending hide of the banner; each new handler cancels it, so the banner
     * stays up a full five seconds after the newest message.
     */
    NotificationHandler lastNotificationHandler;
    /**
     * Every page received so far, in arrival order; this is the list shown whenever no query is
     * active.
     */
    List<Person> attendees = new ArrayList<Person>();

    private ProgressDialog progressDialog;
    /**
     * Only broadcasts with type 1 (message from a person) or type 3 (news) change the banner; any
     * other type is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getExtras().getInt("type");
            if (type == 1){
                String newMessage = intent.getExtras().getString("message");
                // Captured by the click listener below, so these values are final.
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
                        // On large screens the tap goes to the main screen with the person id as
                        // id_notification and clears the activities above it; otherwise it opens
                        // the conversation directly and hides the banner first.
                        if (Util.isIfXlarge()){
                            Intent notificationIntent = new Intent (context, MainActivity.class);
                            notificationIntent.putExtra("id_notification", personId);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(notificationIntent);
                        } else {
                            Intent notificationIntent = new Intent (context, PrivateConversationActivity.class);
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

                Animation notif_anim = AnimationUtils.loadAnimation(context, R.anim.notification);

                notificationBtn.startAnimation(notif_anim);

                // Creating the handler cancels the previous banner's pending hide; the delayed
                // empty message then hides this banner after 5000 ms.
                NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                notificationHandler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3){
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent notificationIntent = new Intent (context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);

                Animation notif_anim = AnimationUtils.loadAnimation(context, R.anim.notification);

                notificationBtn.startAnimation(notif_anim);

                NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                notificationHandler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };
    /**
     * Created inside onReceive, which runs on the main thread here, so the no-argument Handler
     * constructor binds it to the main looper and the hide runs on the UI thread.
     */
    public class NotificationHandler extends Handler{

        View v;
        public NotificationHandler(View v){
            this.v = v;
            // Example: messages at 0 s and 3 s; the first hide is removed, so the banner
            // disappears at 8 s instead of 5 s.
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
    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }


    /**
     * Every caller in this class passes false, so only the text of the empty state is shown.
     */
    public void showNoData(String text, boolean showImg){
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }
    public void hideNoData(){
        noDataLL.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.news_menu, menu);
        menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
        RelativeLayout ll = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (Util.isIfXlarge()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The result starts as canceled and no code in this class sets another.
        setResult(Activity.RESULT_CANCELED);
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // views use it.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_conversation_recipient);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.invite));
        // From Android 13 a runtime receiver must declare whether it is exported; not exported
        // means broadcasts from other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        }

        // The empty-state views must be looked up before initGui starts the first load, whose
        // reply calls showNoData or hideNoData.
        initNoData();

        initGui();

        FlurryAgent.onPageView();
       FlurryAgent.logEvent("Private message recipient view");


        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setNavigationIcon(R.drawable.icon_back_dark);
        searchView.setHint(getString(R.string.invite_));
        // The search box opens at once without animation; its menu button hides the keyboard and
        // closes the activity.
        searchView.open(false);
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
                // Setting the flag before the request means a page reply that arrives meanwhile
                // only updates the cache and leaves the search results alone.
                searchEnabled = newText.length()>0;
                if(newText.length()>0){
                    searchPeople(newText);
                } else if(adapter!=null) {
                    // The list footer is reset from allLoaded, because search results may have
                    // left it in another state.
                    if(!allLoaded) list.setAllLoaded(false);
                    else list.setAllLoaded(true);
                    adapter.setItems(attendees);
                    if(attendees.size()>0){
                            hideNoData();
                    } else showNoData(getString(R.string.no_people), false);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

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
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the list and adapter; load-more events page through attendees, one request at a time.
     */
    private void initGui() {
        list = (LoadMoreListView) findViewById(R.id.listview);

        adapter = new CalendarInviteListAdapter(this);
        list.setAdapter(adapter);

        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                System.err.println("onLoadMore");
                // Load-more events that arrive while a page request is running, or while a query
                // is shown, are dropped.
                if(searchEnabled)
                    list.onLoadMoreComplete();
                else if(!loading)
                    loadPeople();
            }
        });

        // firstLoaded is false for a new activity, so the first page is always requested here.
        if(!firstLoaded)
            loadPeople();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the screen; the method returns false for every item.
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
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    private void searchPeople(String search){
        if(search.length() > 0){
            String searchText = search;
            try {
                // Example: "Ann Lee" becomes "Ann+Lee"; if encoding throws, the raw text is used.
                searchText = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Search asks only for the first limit results and has no page parameter; load-more
            // during a search is completed at once in onLoadMore.
            String url = NetworkUtils.PEOPLE_SEARCH_SERVICE+"?text="+searchText+"&limit="+limit;
            // Recorded before the request so the reply can tell whether it is still the newest
            // search.
            lastSearchUrl = url;
            WebServiceClient.doGet(url, new WebServiceCallback(url));
        } else {
            if(!allLoaded) list.setAllLoaded(false);
            else list.setAllLoaded(true);
            adapter.setItems(attendees);
            adapter.notifyDataSetInvalidated();
            if(attendees.size()>0){
                hideNoData();
            } else showNoData(getString(R.string.no_people), false);
        }
    }

    private void loadPeople(){
        System.err.println("loadPeople");
        loading = true;
        // Example: with page 2 the query is "?page=2&limit=10&person_type=attendee".
        String url = NetworkUtils.PEOPLE_SERVICE+"?page="+page+"&limit="+limit+"&person_type=attendee";
        WebServiceClient.doGet(url, new WebServiceCallback2(url));
    }

    /**
     * Handles page replies; it keeps its URL so the retry dialog resends the exact same page.
     */
    private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        public WebServiceCallback2(String url){
            this.url = url;
        }
        public void onResponseReceived(byte[] response){

            JSonParser parser = new JSonParser();
            if(parser.isValid(response)){
                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                attendees.addAll(resultList);

                // The footer's loading state is ended even while a query is shown.
                list.onLoadMoreComplete();

                // the page is shown only while no query is, whose results stay
                if(!searchEnabled){
                    adapter.setItems(attendees);
                    if(attendees.size()>0){
                        hideNoData();
                    } else showNoData(getString(R.string.no_people), false);
                }

                // A full page of 10 means more may follow; if the total is an exact multiple of
                // 10, one more request returns 0 people and only then is the end marked.
                if(resultList.size()<limit){
                    list.allLoaded();
                    allLoaded = true;
                }
                // The counter and the loading flag are updated only after the items are stored, so
                // the next load-more asks for the following page.
                page++;
                loading = false;
                if(!firstLoaded) firstLoaded = true;
            } else {
                // On an invalid reply the page is not advanced, so the next load-more repeats it;
                // the parser's error message is shown as a toast.
                loading = false;
                list.onLoadMoreComplete();
                ConnectionError error = parser.getError(response);
                Toast.makeText(CalendarInviteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        public void onError(Exception e) {
            // the failed request is over, so a reload may start a new one
            loading = false;
            if(e instanceof Exception){
                final WarningDialog dialog = new WarningDialog(CalendarInviteActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Retry only if no other page request started meanwhile; it sets loading
                        // itself because it bypasses loadPeople.
                        if(!loading){
                            loading = true;
                            WebServiceClient.doGet(url, new WebServiceCallback2(url));
                            dialog.dismiss();
                        }
                    }});
            }

        }
    }
    /**
     * Handles search replies; results replace the adapter items but are never added to attendees.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        public WebServiceCallback(String url){
            this.url = url;
        }
        public void onResponseReceived(byte[] response){

            JSonParser parser = new JSonParser();
            if(parser.isValid(response)){
                // Example: the user types "an" then "ann"; if the reply for "an" arrives after the
                // "ann" request was sent, its URL no longer matches and it is dropped.
                if(!searchEnabled || !url.equals(lastSearchUrl)) return;
                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                adapter.setItems(resultList);
                adapter.notifyDataSetInvalidated();


                if(resultList.size()>0){
                    hideNoData();
                } else showNoData(getString(R.string.no_people), false);

            } else {
                // The error toast is shown even when the failed reply belongs to an older query.
                ConnectionError error = parser.getError(response);
                Toast.makeText(CalendarInviteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        public void onError(Exception e) {
            // A failed search shows the empty state; the retry resends the same URL, and its reply
            // is still checked against lastSearchUrl.
            showNoData(getString(R.string.no_people), false);
            if(e instanceof Exception){
                final WarningDialog dialog = new WarningDialog(CalendarInviteActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        WebServiceClient.doGet(url, new WebServiceCallback(url));
                        dialog.dismiss();
                    }});
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Any exception is swallowed; unregisterReceiver throws if the receiver is not registered.
        try { unregisterReceiver(mHandleMessageReceiver); }catch(Exception e){}
        super.onDestroy();
    }
}
