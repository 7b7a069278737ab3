/*
 * Shows the places of one category, chosen by the "category_id" and "category_name" intent extras,
 * in a list tab and a map tab hosted by a ViewPager. onCreate builds both fragments around an
 * empty list and then requests the category from a web service. The callback parses the reply into
 * lastCategoryPlaces, and setPlacesCategoryFragment either passes that list to both fragments and
 * shows the tabs, or shows a no-data fragment instead. If the request fails while nothing is
 * loaded, a cached JSON file is tried, and if there is none a warning dialog offers a reload.
 * Separately, a broadcast receiver shows a short-lived notification banner, which
 * NotificationHandler hides five seconds after the latest notification.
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PlacesCategoryListFragment;
import com.talnomex.conference.fragment.PlacesCategoryMapFragment;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PlacesCategoryActivity extends BackAppCompatActivity {

    /**
     * Hosts the list and map fragments; the TabLayout is bound to it only once a non-empty result
     * arrives.
     */
    private ViewPager viewPager;
    private FragmentPagesAdapter fragmentsAdapter;
    int categoryId;
    String categoryName;
    /**
     * Stops the reload button from starting a second request while one is running; a reload click
     * sets it, and a successful response, an offline read or an error fallback clears it.
     */
    boolean loading = false;
    PlacesCategoryListFragment listFragment;
    PlacesCategoryMapFragment mapFragment;
    /**
     * Latest parsed result, starting as an empty list handed to both fragments. Each load replaces
     * it and never leaves it null. Its size decides between the tabs and the no-data view, and
     * whether onError falls back to the cache.
     */
    ArrayList<Place> lastCategoryPlaces = new ArrayList<Place>();
    /**
     * Set to the list tab's title when the tabs are first shown.
     */
    String lastTabSelected;

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up closes the activity. Returning false reports the item as not consumed, so normal
        // menu processing goes on.
        switch(item.getItemId()){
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
        // On extra-large screens the activity appears as a titleless dialog with free orientation;
        // otherwise it uses the app theme locked to portrait. The theme and window feature must be
        // set before super.onCreate and setContentView for them to take effect.
        if (Util.isIfXlarge()) {
            setTheme(R.style.CustomHoloDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setTheme(ActionBarUtil.THEME);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_category);

        if (!Util.isIfXlarge()) {
            ActionBarUtil.initToolbar(this,getActionBarHomeIconType());
            ActionBarUtil.initActionBar(getSupportActionBar());
        }

        // The launching intent must carry extras, or getExtras() returns null here; a missing
        // category_id reads as 0.
        categoryId = getIntent().getExtras().getInt("category_id");
        categoryName = getIntent().getExtras().getString("category_name");
        getSupportActionBar().setTitle(categoryName);
        initGui();
        // Registered for the whole life of the activity and unregistered only in onDestroy, so
        // banners can be set up even while the activity is stopped.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private conversation view");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session that onEndSession in onStop closes.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void initGui(){
        // One callback shared by both fragments: choosing a place in either the list or the map
        // opens PlaceActivity with that Place as the "place" extra.
        EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
            @Override
            public void onPlaceChosen(Place place) {
                Intent intent = new Intent(PlacesCategoryActivity.this, PlaceActivity.class);
                intent.putExtra("place", place);
                startActivity(intent);
            }
        };
        initPlacesCategoryMapListTabs(categoryId, lPlacesMapComm);
    }

    public void initPlacesCategoryMapListTabs(int categoryId,
                                      EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
        // The order of addFragment calls fixes the tab order: list first at index 0, map second.
        fragmentsAdapter = new FragmentPagesAdapter(getSupportFragmentManager());

        listFragment = new PlacesCategoryListFragment();
        // Both fragments start with the same empty list instance. A load replaces the field with a
        // new list rather than filling this one, so setPlacesCategoryFragment must call setData
        // again.
        listFragment.setData(lastCategoryPlaces);
        listFragment.setCommInterface(lPlacesMapComm);
        mapFragment = new PlacesCategoryMapFragment();
        mapFragment.setData(lastCategoryPlaces);
        mapFragment.setCommInterface(lPlacesMapComm);
        fragmentsAdapter.addFragment(listFragment, getString(R.string.list));
        fragmentsAdapter.addFragment(mapFragment, getString(R.string.map));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(fragmentsAdapter);

        // For example, categoryId 7 gives PLACES_CATEGORY_SERVICE + "?category_id=7".
        String url = NetworkUtils.PLACES_CATEGORY_SERVICE + "?category_id=" + categoryId;
        // The callback creates a progress dialog, but it is not shown for this first request; only
        // the reload path calls show().
        WebServiceClient.doGet(url, new GetPlacesCategoryWebServiceCallback(url, categoryId, lPlacesMapComm));
    }

    /**
     * Keeps the url, category and place callback so the reload button can send an identical
     * request with a fresh callback.
     */
    private class GetPlacesCategoryWebServiceCallback implements WebServiceClient.IWebserviceCallback {

        String url;
        int categoryId;
        ByteArrayInputStream stream = null;
        private ProgressDialog progressDialog;
        EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm;

        public GetPlacesCategoryWebServiceCallback(String url, int categoryId, EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
            this.url = url;
            this.categoryId = categoryId;
            this.lPlacesMapComm = lPlacesMapComm;
            // Each callback instance owns its own dialog, so a reload gets a new one.
            progressDialog = new ProgressDialog(PlacesCategoryActivity.this);
            progressDialog.setMessage(getString(R.string.getting_data_));
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // Dismissed only when showing, because the first request's dialog is never shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            JSonParser parser = new JSonParser();
            // On a valid reply a null parse result becomes an empty list, so the size checks in
            // setPlacesCategoryFragment and onError cannot hit null.
            if (parser.isValid(response)) {

                ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(response, categoryId);
                lastCategoryPlaces = resultList;
                if (lastCategoryPlaces == null) {
                    lastCategoryPlaces = new ArrayList<Place>();
                }
                loading = false;

                setPlacesCategoryFragment(lPlacesMapComm);
            } else {
                // On an invalid reply the parser's error message is toasted, and the places and
                // the screen stay as they were.
                ConnectionError error = parser.getError(response);
                Toast.makeText(PlacesCategoryActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // On error
        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallback on error");
            if (exception instanceof Exception) {
                // Falls back only when nothing has been loaded yet; if earlier data is on screen,
                // the error changes nothing visible.
                if (lastCategoryPlaces.size() == 0) {
                    loading = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        System.err.println("progress dismiss");
                    }
                    // The cached copy is tried first, and the reload dialog appears only when no
                    // cache file could be opened.
                    if (!readPlacesCategoryOfflineState(categoryId, lPlacesMapComm)) {
                        final WarningDialog dialog = new WarningDialog(PlacesCategoryActivity.this, "Error", true, true);
                        dialog.show();
                        dialog.setTitle(getString(R.string.error));
                        dialog.setInfoText(getString(R.string.internet_connection_error));
                        dialog.setOkButtonText(getString(R.string.reload));
                        dialog.setCancelButtonText(getString(R.string.cancel));
                        dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap while a reload is still running is ignored.
                                if (!loading) {
                                    loading = true;

                                    // A fresh callback gives the new request its own progress
                                    // dialog, shown before the request starts; the warning dialog
                                    // then closes.
                                    GetPlacesCategoryWebServiceCallback reloadCallback = new GetPlacesCategoryWebServiceCallback(url, categoryId, lPlacesMapComm);
                                    reloadCallback.progressDialog.show();
                                    WebServiceClient.doGet(url, reloadCallback);
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private boolean readPlacesCategoryOfflineState(int categoryId, EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
        // For example, category 7 is read from <content dir>/placescategory7.json; the file is
        // only read here.
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/" + "placescategory" + categoryId + ".json";
        File file = new File(filename);
        FileInputStream fis;

        // Returns false only when the file is missing or cannot be opened. Once opened it returns
        // true even if parsing yields nothing, which leads to the no-data view.
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies the file in 1 KB chunks. A read error ends the loop silently, and
                    // whatever was read so far is still parsed.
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
                ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(bytes, categoryId);
                lastCategoryPlaces = resultList;
                if (lastCategoryPlaces == null) {
                    lastCategoryPlaces = new ArrayList<Place>();
                }
                loading = false;

                setPlacesCategoryFragment(lPlacesMapComm);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs after every successful response or cache read. With places, it hides the no-data
     * container, passes the list to both fragments, binds the tabs to the pager and styles them.
     * With none, it puts a NoDataFragment saying there are no places into the container and shows
     * it.
     */
    private void setPlacesCategoryFragment(EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
            if (lastCategoryPlaces.size()>0) {
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
                listFragment.setData(lastCategoryPlaces);
                mapFragment.setData(lastCategoryPlaces);
                lastTabSelected = getResources().getString(R.string.list);
                TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
                tabLayout.setupWithViewPager(viewPager);
                findViewById(R.id.indicatorLayout).setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                ActionBarUtil.initTabLayout(tabLayout, findViewById(R.id.indicatorLayout));
                tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
            } else{
                // The container's content is replaced, not added to, so repeated empty loads leave
                // a single NoDataFragment.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                NoDataFragment noDataFrag = new NoDataFragment();
                noDataFrag.setText(getString(R.string.no_places));
                ft.replace(R.id.fragment_container, noDataFrag);
                ft.commit();
                findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            }
        }

    /**
     * The "type" extra chooses the banner: 1 private message, 3 news, 4 appointment, 5 or 6 passed
     * on to MainActivity; other values are ignored. Each branch fills the same banner views, sets
     * its click target, shows the banner with an animation and schedules it to hide after 5000 ms.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry extras; a missing "type" reads as 0 and shows nothing.
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                final String msgBody = intent.getExtras().getString("body");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On extra-large screens the tap goes through MainActivity with the sender
                        // id and type 1. Otherwise it opens the conversation directly and hides
                        // the banner first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
                            intent.setFlags(67108864);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, PrivateConversationActivity.class);
                            intent.putExtra("id", personId);
                            intent.putExtra("name", personName);
                            intent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(intent);
                        }
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler lNotificationHandler = new NotificationHandler(notificationBtn);
                // Creating this handler cancels any hide still pending from an earlier one, so the
                // banner hides 5 s after the latest notification, not the first.
                lNotificationHandler.sendMessageDelayed(new Message(), 5000);
            }else if(type == 3){
                String newMessage = intent.getExtras().getString("message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(intent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler lNotificationHandler = new NotificationHandler(notificationBtn);
                lNotificationHandler.sendMessageDelayed(new Message(), 5000);
            }else if(type == 4){
                String newMessage = intent.getExtras().getString("message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // The appointment id is read from the broadcast intent when the banner is
                        // tapped, under the "invId" key.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(67108864);
                        startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler lNotificationHandler = new NotificationHandler(notificationBtn);
                lNotificationHandler.sendMessageDelayed(new Message(), 5000);
            }else if(type == 5 || type == 6){
                String newMessage = intent.getExtras().getString("message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MainActivity.class);
                        // Passes on the broadcast's own type, 5 or 6, so MainActivity can tell the
                        // two cases apart.
                        intent.putExtra("type_notification", type);
                        intent.setFlags(67108864);
                        startActivity(intent);
                    }
                });
                // Both type 5 and type 6 use the appointment title string.
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler lNotificationHandler = new NotificationHandler(notificationBtn);
                lNotificationHandler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * The handler of the most recent banner; at most one hide message is pending at a time,
     * because each new handler clears this one's queue.
     */
    private NotificationHandler lastNotificationHandler;

    public class NotificationHandler extends Handler {
        View v;
        /**
         * Handler's no-argument constructor binds to the current thread's Looper. Receivers
         * registered without a handler run on the main thread, so the hide runs on the UI thread.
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

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, for example when onCreate
        // failed before registering it; the exception is swallowed so super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
