/*
 * Runs the app's main screen: a drawer menu fragment beside a content area, with an optional
 * detail pane in two-pane layouts. switchContent is the single entry point for changing content.
 * It empties the fragment back stack, sets the action bar through initActionBar, resets the detail
 * pane and, for the two schedule fragments, installs the schedule/favorites tabs. Back, home and
 * the place methods share the mContent type, the contentDetails pane and named back stack entries
 * ("PlaceInfo", "CategoryPlaceInfo", "CategoryPlaceMap"). A broadcast receiver registered in
 * onCreate shows an in-app banner for pushed events, which NotificationHandler hides after five
 * seconds. Places of a category come from a web service, with a cached JSON file as fallback, and
 * a captured photo is rescaled and rotated in onActivityResult before it goes to cropping.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.fcm.FcmNotificationUtil;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.LoadFeedback;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.CalendarViewPagerFragment;
import com.talnomex.conference.fragment.CategoriesFragment;
import com.talnomex.conference.fragment.EventCategoriesFragment;
import com.talnomex.conference.fragment.EventInfoFragment;
import com.talnomex.conference.fragment.EventInfoMapFragment;
import com.talnomex.conference.fragment.EventInfoPlaceFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.FeedbackCategoriesFragment;
import com.talnomex.conference.fragment.FeedbackFragment;
import com.talnomex.conference.fragment.FloorplanImageFragment;
import com.talnomex.conference.fragment.ForumFragment;
import com.talnomex.conference.fragment.GalleryFragment;
import com.talnomex.conference.fragment.ImageFragment;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.NewsFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PageFragment;
import com.talnomex.conference.fragment.PeopleDelegatesFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.PlaceFragment;
import com.talnomex.conference.fragment.PlaceMapFragment;
import com.talnomex.conference.fragment.PlacesCategoryFragment;
import com.talnomex.conference.fragment.PlacesGroupFragment;
import com.talnomex.conference.fragment.PollsFragment;
import com.talnomex.conference.fragment.PollsFragmentV2;
import com.talnomex.conference.fragment.QuestionsFragment;
import com.talnomex.conference.fragment.RSSFragment;
import com.talnomex.conference.fragment.ScheduleFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.fragment.ShoppingcFragment;
import com.talnomex.conference.fragment.ShoppingnFragment;
import com.talnomex.conference.fragment.SlideDecsFragment;
import com.talnomex.conference.fragment.SocialWebViewFragment;
import com.talnomex.conference.fragment.SocialsContainerFragment;
import com.talnomex.conference.fragment.SocialsFragment;
import com.talnomex.conference.fragment.SponsorsFragment;
import com.talnomex.conference.fragment.SurveyFragment;
import com.talnomex.conference.fragment.TwitterFragment;
import com.talnomex.conference.fragment.WebCalendarFragment;
import com.talnomex.conference.fragment.WebPageFragment;
import com.talnomex.conference.fragment.WebViewFragment;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the support ActionBar's list-navigation and tab listener: onNavigationItemSelected
 * switches between the schedule pager and the favorites list, and onTabSelected forwards
 * delegate/attendee tab picks to a PeopleDelegatesFragment. Most screen changes go through
 * switchContent, so mContent always names the fragment that the last switch placed in
 * content_main.
 */
public class MainActivity extends HomeAppCompatActivity implements
        ActionBar.OnNavigationListener, ActionBar.TabListener {

    /**
     * Remembered by initPlacesCategoryMapListTabs, together with placesGroupName, so that leaving
     * a "CategoryPlaceInfo" detail entry can rebuild the category list through
     * setPlacesCategoryFragment without asking the caller again.
     */
    PlacesCategory placesCategory;
    String placesGroupName;
    /**
     * Request code that onActivityResult matches, together with RESULT_OK, to run the photo path;
     * that path expects the picture at photo.jpg inside the SDCardUtil content directory.
     */
    int REQUEST_TAKE_PICTURE = 8254;
    /**
     * Cancelled, with interruption allowed, in onDestroy when it is non-null.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Assigned in onCreate before the first switchContent call, which closes the drawer. toggle,
     * closeMenu and switchContent all act on the START edge only.
     */
    protected DrawerLayout drawerLayout;
    /**
     * The fragment currently in content_main. onBackPressed, onOptionsItemSelected and every
     * refresh/forwarding method branch on its runtime type. onCreate restores it from
     * savedInstanceState under the key "mContent", and a fresh ScheduleViewPagerFragment is used
     * when nothing is restored.
     */
    private Fragment mContent;
    /**
     * Position handed to the menu's changeSelection whenever back navigation returns to the
     * schedule. It starts at 0, so the first drawer entry is highlighted.
     */
    private int selectedMenuItem = 0;
    /**
     * The drawer menu. It is created in onCreate and placed in content_frame, and every use casts
     * it to MenuListFragment, so it must hold that type.
     */
    protected ListFragment mFrag;
    /**
     * Set to this activity in onCreate. It serves as the Context for dp-to-pixel conversion and
     * for FCM registration, so those calls must not run before onCreate.
     */
    public Context con;
    /**
     * Null when the inflated layout has no content_main_details view. Its presence marks the
     * two-pane layout: onCreate stores that in Util.setIfXlarge, and the back, home and
     * switchContent logic test it before touching the detail pane.
     */
    public View contentDetails;
    /**
     * True between onPause and onResume; public so other classes can check whether this screen is
     * in the foreground.
     */
    public boolean isPaused = false;

    /**
     * The handler of the most recent banner. Only one hide timer may be pending at a time, and the
     * NotificationHandler constructor enforces this through this field.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Hides one view when any message reaches it. Each banner shown by the receiver builds a new
     * instance, and construction both cancels the previous instance's queued messages and records
     * the new one in lastNotificationHandler. The no-argument Handler constructor binds to the
     * creating thread's Looper, which here is the main thread running onReceive.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v){
            this.v = v;
            // Without this removal, a banner shown 4 s after another would be hidden after only 1
            // s, when the first banner's 5 s timer fired.
            if (lastNotificationHandler != null) {
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }


        @Override
        public void handleMessage(Message msg) {

            // The message content is ignored: any delivery hides the view, so the sender only
            // chooses the delay.
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The hamburger icon marks top-level state. Each path that returns to the top level calls
     * ActionBarUtil.initToolbar with this value, while the detail-pushing methods switch to BACK.
     */
    @Override
    public ActionBarUtil.IconType getActionBarHomeIconType(){
        return ActionBarUtil.IconType.HAMBURGER;
    }

    /**
     * Back is routed on mContent's type. The three web-like fragments get the first say through
     * canGoBack(): when it returns true, the activity does nothing more and the press is consumed.
     * Otherwise the non-schedule content either unwinds the detail pane (two-pane), closes an open
     * search view, or returns to a new ScheduleViewPagerFragment, which therefore acts as the
     * root. Only at the root does super.onBackPressed run with an empty stack and leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if(mContent instanceof TwitterFragment && ((TwitterFragment) mContent).canGoBack()){

        }else if(mContent instanceof WebPageFragment && ((WebPageFragment) mContent).canGoBack()){

        }else if(mContent instanceof SocialWebViewFragment && ((SocialWebViewFragment) mContent).canGoBack()){

        }else {
            // Splits the non-root content, handled by the first block, from the
            // ScheduleViewPagerFragment root, handled by the else block.
            if (!(mContent instanceof ScheduleViewPagerFragment)) {
                // These four screens push detail fragments into the right pane. In two-pane mode,
                // back first unwinds those named entries. In single-pane mode, back goes straight
                // to a new schedule pager.
                if ((mContent instanceof EventInfoFragment) || (mContent instanceof PlacesGroupFragment) || (mContent instanceof EventCategoriesFragment) || (mContent instanceof FeedbackCategoriesFragment)) {
                    if (contentDetails != null) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            // When exactly one entry remains, the pop below returns the pane to
                            // top level. The up arrow is therefore turned off and the hamburger
                            // restored before popping.
                            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            }
                            // Entry names match those pushed by setEventInfoPlaceDetailsFragment
                            // ("PlaceInfo"), setPlaceDetailsFragment ("CategoryPlaceInfo") and
                            // setPlaceMapFragment ("CategoryPlaceMap"). The top entry is index
                            // count-1.
                            if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("PlaceInfo")) {
                                getSupportFragmentManager().popBackStack();
                                // After the pop, the detail pane is refilled with the event map,
                                // or with a no-data fragment when the event has no places. The
                                // current action bar title is passed back in, so it stays the
                                // same.
                                initMapListTabs(mMapListComm, false, getSupportActionBar().getTitle().toString());
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("CategoryPlaceInfo")) {
                                getSupportFragmentManager().popBackStack();
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                                // Rebuilds the category list from lastCategoryPlaces.
                                // replaceFragment is false, so lastTabSelected keeps its value
                                // unless it is empty.
                                setPlacesCategoryFragment(placesCategory, placesGroupName, lPlacesMapComm, false);
                            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("CategoryPlaceMap")) {
                                getSupportFragmentManager().popBackStack();
                            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("SponsorDetails")) {
                                getSupportFragmentManager().popBackStack();
                            } else {
                                // Any other named entry falls to the default back handling, which
                                // pops it from the fragment back stack.
                                super.onBackPressed();
                            }
                        } else {
                            ((MenuListFragment) mFrag).changeSelection(selectedMenuItem);
                            Fragment f = ((MenuListFragment.SampleItem) ((MenuListFragment) mFrag).adapter.getItem(0)).fragment;
                            switchContent(f);
                        }
                    } else {
                        ((MenuListFragment) mFrag).changeSelection(selectedMenuItem);
                        // In single-pane mode the detail branches are skipped entirely, and a new
                        // schedule pager becomes the content.
                        Fragment f = new ScheduleViewPagerFragment();
                        switchContent(f);
                    }
                }else if(mContent instanceof MessagesFragment && MessagesFragment.searchEnabled){
                    if(((MessagesFragment) mContent).searchView.isSearchOpen()) {
                        ((MessagesFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof ForumFragment && ForumFragment.searchEnabled){
                    if(((ForumFragment) mContent).searchView.isSearchOpen()) {
                        ((ForumFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof PeopleFragment && PeopleFragment.searchEnabled){
                    if(((PeopleFragment) mContent).searchView.isSearchOpen()) {
                        ((PeopleFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof PeopleDelegatesFragment && PeopleDelegatesFragment.searchEnabled){
                    if(((PeopleDelegatesFragment) mContent).searchView.isSearchOpen()) {
                        ((PeopleDelegatesFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof ScheduleFragment){
                    if(contentDetails != null) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            }
                            super.onBackPressed();
                        } else {
                            ((MenuListFragment) mFrag).changeSelection(selectedMenuItem);
                            Fragment f = ((MenuListFragment.SampleItem) ((MenuListFragment) mFrag).adapter.getItem(0)).fragment;
                            switchContent(f);
                        }
                    }else {
                        ((MenuListFragment) mFrag).changeSelection(selectedMenuItem);
                        Fragment f = new ScheduleViewPagerFragment();
                        switchContent(f);
                    }
                }else{
                    ((MenuListFragment) mFrag).changeSelection(selectedMenuItem);
                    Fragment f = new ScheduleViewPagerFragment();
                    switchContent(f);
                }
            } else {
                if(mContent instanceof PeopleFragment && ((PeopleFragment)mContent).peopleType == ((PeopleFragment)((MenuListFragment.SampleItem) ((MenuListFragment) mFrag).adapter.getItem(0)).fragment).peopleType) {
                    if(mContent instanceof PeopleFragment && PeopleFragment.searchEnabled) {
                        if (((PeopleFragment) mContent).searchView.isSearchOpen()) {
                            ((PeopleFragment) mContent).searchView.close(true);
                        }
                    }else{
                        if (contentDetails != null && getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().getBackStackEntryCount() == 1) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                        }
                        super.onBackPressed();
                    }
                }
                // At the root, two-pane mode resets the toolbar when the last detail entry is
                // about to go. super.onBackPressed pops a remaining fragment entry, or, with an
                // empty stack, finishes the activity.
                if(mContent instanceof ScheduleViewPagerFragment) {
                    if (contentDetails != null && getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().getBackStackEntryCount() == 1) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                    }
                    super.onBackPressed();
                }else if(mContent instanceof PeopleFragment && PeopleFragment.searchEnabled){
                    if(((PeopleFragment) mContent).searchView.isSearchOpen()) {
                        ((PeopleFragment) mContent).searchView.close(true);
                    }
                }else{
                    ((MenuListFragment) mFrag).changeSelection(selectedMenuItem);
                    Fragment f = new ScheduleViewPagerFragment();
                    switchContent(f);
                }
            }
        }
    }

    /**
     * Unregister local actions
     */
    @Override
    protected void onDestroy() {
        // Interrupts the registration task, if one was stored, so it does not outlive the
        // activity.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // initGCM runs inside a try that swallows failures, so the receiver may never have been
        // registered. Unregistering an unknown receiver throws, and the exception is swallowed
        // here so destruction still reaches super.onDestroy.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(contentDetails != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int i = 0;
            i += (int) Calculation.convertDpToPixel(60, con);
            i += (int) (metrics.widthPixels * 0.45);
            if (metrics.widthPixels - i < (int) (Calculation.convertDpToPixel(300, con))) {
                i = metrics.widthPixels - (int) (Calculation.convertDpToPixel(300, con));
            }
            if(metrics.widthPixels - i > (int) (Calculation.convertDpToPixel(360, con))){
                i = metrics.widthPixels - (int) (Calculation.convertDpToPixel(360, con));
            }
        }
    }

    //-----CREATE & RECREATE ACTIVITY-----------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A first orientation guess taken from the stored two-pane flag. It is corrected again
        // after setContentView, once the inflated layout shows whether a detail pane exists.
        if(Util.isIfXlarge()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme has to be applied before super.onCreate and setContentView so the window and
        // all inflated views pick it up. ActionBarUtil.setTheme fills ActionBarUtil.THEME first.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);

        // Selects the agenda that the favorites tab queries through
        // App.getSession(App.getCurrentAgenda()).
        App.setCurrentAgenda(25);

        setContentView(R.layout.activity_main);

        con = this;

        final BlurView blurView = (BlurView) findViewById(R.id.blurView);
        final View blurViewLayout = findViewById(R.id.blurViewLayout);
        // Only the BLUR menu type uses the blur view. It blurs content_root at radius 3 and draws
        // the window background under it, so the menu appears over a blurred copy of the content.
        if (MenuListFragment.MENU_TYPE == MenuListFragment.MenuType.BLUR) {
            blurView.setupWith(findViewById(R.id.content_root))
                    .windowBackground(getWindow().getDecorView().getBackground())
                    .blurAlgorithm(new RenderScriptBlur(this, true))
                    .blurRadius(3);
        }

        contentDetails = findViewById(R.id.content_main_details);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (MenuListFragment.MENU_TYPE == MenuListFragment.MenuType.BLUR) {
                    // Keeps the blur aligned with the content while the drawer moves. The vertical
                    // offset removes the height difference between the layout and content_root.
                    // The horizontal offset cancels the drawer's position: a drawer at x = -200 px
                    // shifts the layout by +200 px. The layout is made visible on the first slide
                    // only.
                    blurViewLayout.setTranslationY(blurViewLayout.getHeight() - MainActivity.this.findViewById(R.id.content_root).getHeight());
                    blurViewLayout.setTranslationX(-drawerView.getX());
                    if (blurViewLayout.getVisibility() != View.VISIBLE) {
                        blurViewLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ((MenuListFragment) mFrag).onOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                ((MenuListFragment) mFrag).onClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The presence of the detail pane now decides orientation. Two-pane allows rotation,
        // single-pane locks portrait. The flag is stored in Util, so later Util.isIfXlarge checks
        // (banner clicks, place choice, the next onCreate) follow the actual layout.
        if(contentDetails != null){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Util.setIfXlarge(true);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Util.setIfXlarge(false);
        }

        // Applies the top-level hamburger toolbar and the shared action bar setup before any
        // content sets titles.
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        ActionBarUtil.initActionBar(getSupportActionBar());

        // A new menu fragment replaces whatever occupies content_frame. The constructor takes this
        // activity, which the menu uses to call back into switchContent and related methods.
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        mFrag = new MenuListFragment(this);
        t.replace(R.id.content_frame, mFrag);
        t.commit();

        // After recreation the previous content fragment is looked up from the saved bundle under
        // "mContent". When there is no saved state, or the lookup finds nothing, the schedule
        // pager is the starting screen.
        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (mContent == null) {
            mContent = new ScheduleViewPagerFragment();
        }

        if (contentDetails != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int i = 0;
            i += (int) Calculation.convertDpToPixel(60, con);
            i += (int) (metrics.widthPixels * 0.45);
            if (metrics.widthPixels - i < (int) (Calculation.convertDpToPixel(300, con))) {
                i = metrics.widthPixels - (int) (Calculation.convertDpToPixel(300, con));
            }
            if(metrics.widthPixels - i > (int) (Calculation.convertDpToPixel(360, con))){
                i = metrics.widthPixels - (int) (Calculation.convertDpToPixel(360, con));
            }
        }

        // set the Above View Fragment
        switchContent(mContent);



        // Push registration runs only above API 7, and any exception is dropped so the screen
        // still opens. This is why onDestroy must tolerate a receiver that was never registered.
        try {
            if (Build.VERSION.SDK_INT > 7) {
                initGCM();
            }
        }catch (Exception e){

        }

        // Triggers a LoadFeedback data load on every creation of this screen.
        LoadFeedback feedback = new LoadFeedback();
        feedback.loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session in onStart and ends it in onStop, so the events logged in
        // switchContent fall inside a visible session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException("");
        }
    }

    // Registers for push messages and listens for them
    private void initGCM() {
        // Sends the push registration to the server, then listens for the
        // "com.talnomex.conference.DISPLAY_MESSAGE" action. The sender of that broadcast must use
        // exactly this action string.
        FcmNotificationUtil.sendRegistrationToServer(con);

        BackAppCompatActivity.registerDisplayMessageReceiver(this, mHandleMessageReceiver,
                new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
    }

    /**
     * Receiving push event
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // Dispatches on the integer extra "type": 1 opens a conversation, 3 opens news, 4 opens an
        // appointment's details, and 5 or 6 reopen this activity. Each case fills the shared
        // banner, slides it in with the notification animation and schedules its hide 5000 ms
        // later. getExtras() is read without a null check, and a missing "type" reads as 0, which
        // matches no branch, so that broadcast changes nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration config = App.getContext().getResources().getConfiguration();
            String lang = config.locale.getLanguage();

            int type = intent.getExtras().getInt("type");
            if(type == 1){
                String newMessage = intent.getExtras().getString("message");

                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                // The same banner views serve every type. Setting a listener replaces the previous
                // one, so a click always acts on the most recent event.
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In two-pane mode a click relaunches this activity with CLEAR_TOP and
                        // "id_notification"; onResume reads that extra to open the messages
                        // section on that conversation. In single-pane mode the conversation
                        // screen opens directly, with id, name and image timestamp, and the banner
                        // is hidden at once.
                        if(Util.isIfXlarge()){
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else {
                            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", personId);
                            notificationIntent.putExtra("name", personName);
                            notificationIntent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(notificationIntent);
                        }
                    }
                });

                // The title shows the "message" extra and the body shows the "body" extra; the
                // other types put a fixed string resource in the title.
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                // Each banner posts its own handler, which drops the hide the earlier handler
                // queued.
                Handler h = new NotificationHandler(notificationBtn);
                // Builds a new handler, which cancels any earlier pending hide, and hides this
                // banner after 5 s unless a newer banner replaces the timer first.
                h.sendMessageDelayed(new Message(), 5000);
            }else if(type == 3){
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the news screen and hides the banner at once, rather than waiting
                        // for the timer.
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                Handler h = new NotificationHandler(notificationBtn);
                h.sendMessageDelayed(new Message(), 5000);
            }else if(type == 4){
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // "invId" is read from the broadcast intent at click time, not when the
                        // banner appears, so the captured intent has to keep that extra.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                Handler h = new NotificationHandler(notificationBtn);
                h.sendMessageDelayed(new Message(), 5000);
            }else if(type == 5 || type == 6){
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Relaunches this activity on top of a cleared stack and passes the
                        // received type (5 or 6) as "type_notification".
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                // Both type 5 and type 6 use the appointment heading; only the body text differs.
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                Handler h = new NotificationHandler(notificationBtn);
                h.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * Resets the toolbar and title display, then picks the title for f's type in an instanceof
     * chain. The first matching branch wins, so a fragment type placed after its supertype would
     * never reach its own branch. Some branches also clear a badge preference or start a schedule
     * version check.
     */
    public void initActionBar(Fragment f) {
        Context context = getSupportActionBar().getThemedContext();
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        ActionBarUtil.initToolbar(this,getActionBarHomeIconType());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        if(f instanceof ScheduleFragment){

        } else if (f instanceof SocialsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.socials));
        }else if (f instanceof SocialsContainerFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.socials));
        }else if (f instanceof TwitterFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.twitter_title));
        }else if (f instanceof GalleryFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.gallery));
        }else if (f instanceof SocialWebViewFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.facebook_title));
        }else if (f instanceof NewsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.news));
        }else if (f instanceof PageFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(((PageFragment) f).getPage().getName());
        }else if (f instanceof WebPageFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(((WebPageFragment) f).getTitle());
        }else if (f instanceof ShoppingcFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.shopping_centers);
        }else if (f instanceof SponsorsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(((SponsorsFragment) f).getTitle());
        }else if (f instanceof ShoppingnFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.shopping_networks);
        }else if (f instanceof WebCalendarFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.calendar);
        }else if (f instanceof PlacesGroupFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(((PlacesGroupFragment) f).getGroupName());
        }else if (f instanceof SlideDecsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.files));
        }else if (f instanceof WebViewFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("Jak trafi\u0107");
        }else if (f instanceof EventInfoFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.event_info));
        }else if (f instanceof ImageFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.map_plan));
        }else if (f instanceof CalendarViewPagerFragment) {
            // Opening appointments clears the invitation badge flag in preferences.
            PreferencesUtil.putInt("INVITATION_EXCLAMATION", 0);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.appointments));
        }else if (f instanceof SponsorsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(((SponsorsFragment) f).getTitle());
        }else if (f instanceof RSSFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(((RSSFragment) f).getTitle());
        }else if (f instanceof EventCategoriesFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            // Type 1 gets the chapter heading, and any other type gets the international heading.
            if(((EventCategoriesFragment) f).getType() == 1){
                getSupportActionBar().setTitle("Chapter Events");
            }else{
                getSupportActionBar().setTitle("Int'l Events");
            }

        }else if (f instanceof MessagesFragment) {
            // Showing messages, the forum or the floor plan clears the message badge flag;
            // checkBudges then refreshes the drawer's badge display from preferences.
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            ((MenuListFragment) mFrag).checkBudges();
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(StringManager.getString(this, "messages_menu"));
        }else if (f instanceof ForumFragment) {
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            ((MenuListFragment) mFrag).checkBudges();
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(StringManager.getString(this, "forum_menu"));
        } else if (f instanceof FloorplanImageFragment) {
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            ((MenuListFragment) mFrag).checkBudges();
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.map_plan);
        }else if (f instanceof QuestionsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.questions));
        }else if (f instanceof PollsFragmentV2) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.polls));
        }else if (f instanceof PollsFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.polls));
        }else if (f instanceof FeedbackFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.survey));
        }else if (f instanceof SurveyFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.survey));
        }else if (f instanceof FeedbackCategoriesFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.feedback));
        }else if (f instanceof CategoriesFragment) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.legend));
        }else if (f instanceof ScheduleViewPagerFragment){
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // The version check runs only while the pager reports isFirstLoaded.
            if(((ScheduleViewPagerFragment) f).isFirstLoaded) {
                ((ScheduleViewPagerFragment) f).checkVersion();
            }
        }else if (f instanceof ScheduleFragment){
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }else if (f instanceof PeopleDelegatesFragment){
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Delegates show no title; the title is also emptied so no stale text remains if title
            // display is turned back on.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Opens the START drawer when closed and closes it when open. Home uses it when there is
     * nothing to unwind.
     */
    private void toggle() {
        Log.d("TOGGLE", "TOGGLE");
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }else{
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Handles only the home button and returns true for it so nothing else handles it; other items
     * go to the superclass. Routing mirrors onBackPressed with two differences: when nothing is
     * left to unwind it toggles the drawer instead of changing content, and unnamed detail entries
     * are popped directly instead of going to default back handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("ITEM", item.getItemId() + " " + android.R.id.home);
        switch (item.getItemId()) {
            case android.R.id.home:
                if ((mContent instanceof EventInfoFragment) || (mContent instanceof PlacesGroupFragment) || (mContent instanceof EventCategoriesFragment) || (mContent instanceof FeedbackCategoriesFragment)) {
                    if (contentDetails != null) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            }
                            // The same named-entry unwinding as in onBackPressed, with the same
                            // refills for "PlaceInfo" and "CategoryPlaceInfo".
                            if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("PlaceInfo")) {
                                getSupportFragmentManager().popBackStack();
                                initMapListTabs(mMapListComm, false, getSupportActionBar().getTitle().toString());
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("CategoryPlaceInfo")) {
                                getSupportFragmentManager().popBackStack();
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                                setPlacesCategoryFragment(placesCategory, placesGroupName, lPlacesMapComm, false);
                            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("CategoryPlaceMap")) {
                                getSupportFragmentManager().popBackStack();
                            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("SponsorDetails")) {
                                getSupportFragmentManager().popBackStack();
                            } else {
                                // Unlike back, home pops unnamed entries itself, so it can never
                                // finish the activity.
                                getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            toggle();
                        }
                    } else {
                        toggle();
                    }
                }else if(mContent instanceof MessagesFragment && MessagesFragment.searchEnabled){
                    if(((MessagesFragment) mContent).searchView.isSearchOpen()) {
                        ((MessagesFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof ForumFragment && ForumFragment.searchEnabled){
                    if(((ForumFragment) mContent).searchView.isSearchOpen()) {
                        ((ForumFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof PeopleFragment && PeopleFragment.searchEnabled){
                    if(((PeopleFragment) mContent).searchView.isSearchOpen()) {
                        ((PeopleFragment) mContent).searchView.close(true);
                    }
                }else if(mContent instanceof PeopleDelegatesFragment && PeopleDelegatesFragment.searchEnabled){
                    if(((PeopleDelegatesFragment) mContent).searchView.isSearchOpen()) {
                        ((PeopleDelegatesFragment) mContent).searchView.close(true);
                    }
                }else if (mContent instanceof ScheduleViewPagerFragment) {
                    if(contentDetails != null) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            }
                            getSupportFragmentManager().popBackStack();
                        } else {
                            toggle();
                        }
                    }else{
                        toggle();
                    }
                }else if (mContent instanceof ScheduleFragment) {
                    if(contentDetails != null) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
                            }
                            getSupportFragmentManager().popBackStack();
                        } else {
                            toggle();
                        }
                    }else{
                        toggle();
                    }
                }else{
                    toggle();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared again in onResume, so the flag is true only while the activity is paused.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        System.err.println("onresume start");
        super.onResume();
        isPaused = false;

        // -1 means the intent carries no notification. Any id of 0 or more opens the messages
        // section (menu position 3) on that conversation, once: the extra is removed right after
        // reading.
        int idFromNotification = getIntent().getIntExtra("id_notification", -1);
        getIntent().removeExtra("id_notification");
        if (idFromNotification >= 0) {
             //MESSAGES tab
            ((MenuListFragment) mFrag).changeSelection(3);

            Fragment f = new MessagesFragment(idFromNotification);
            switchContent(f);
        }

        // Same one-shot pattern for "pos": a position of 0 or more is passed to the menu's
        // selectListItem, and the extra is removed so later resumes do not repeat the selection.
        final int posToSelect = getIntent().getIntExtra("pos", -1);
        getIntent().removeExtra("pos");
        if (posToSelect >= 0) {
            ((MenuListFragment) mFrag).selectListItem(posToSelect);
        }

        System.err.println("onresume end");
    }

    //Switching fragments
    public ScheduleViewPagerFragment getScheduleViewPagerFragment(){
        // Returns a new pager on every call, so each switch to tab 0 rebuilds the schedule.
        return new ScheduleViewPagerFragment();
    }

    /**
     * Forwards a favorites change to whichever schedule fragment is showing; for any other content
     * the call does nothing.
     */
    public void refreshFavs() {
        if (mContent instanceof ScheduleFragment) {
            ((ScheduleFragment) mContent).refreshFavs();
        } else if(mContent instanceof ScheduleViewPagerFragment) {
            ((ScheduleViewPagerFragment) mContent).refreshFavs();
        }
    }

    /**
     * Like the other forwarding methods below, acts only when the matching fragment type is the
     * current content; otherwise it does nothing.
     */
    public void refreshMessages(){
        if (mContent instanceof MessagesFragment) {
            ((MessagesFragment) mContent).refreshMessages();
        }
    }

    /**
     * Stores the name on the fragment and rebuilds the options menu so the change appears in the
     * action bar.
     */
    public void setMessageUserName(String name){
        if (mContent instanceof MessagesFragment) {
            ((MessagesFragment) mContent).nameText = name;
            invalidateOptionsMenu();
        }
    }

    /**
     * Hands the id to the message adapter's checkAndSetId.
     */
    public void setMessageUserId(int id){
        if (mContent instanceof MessagesFragment) {
            ((MessagesFragment) mContent).adapter.checkAndSetId(id);
        }
    }

    public void refreshForum(int actualId){
        if (mContent instanceof ForumFragment) {
            ((ForumFragment) mContent).refreshForum(actualId);
        }
    }

    /**
     * Same pattern as setMessageUserName, but for the forum's topic title.
     */
    public void setForumTitle(String name){
        if (mContent instanceof ForumFragment) {
            ((ForumFragment) mContent).nameText = name;
            invalidateOptionsMenu();
        }
    }

    public void setForumTopicId(int id){
        if (mContent instanceof ForumFragment) {
            ((ForumFragment) mContent).adapter.checkAndSetId(id);
        }
    }

    //Switch content fragment
    public void switchContent(Fragment fragment) {

        // Each switch logs an analytics page view and an event named by fragment.toString().
        FlurryAgent.onPageView();
        Log.d("SWITCH", "content " + fragment.getClass().getCanonicalName());

        FlurryAgent.logEvent(fragment.toString());

        // Empties the whole back stack synchronously, one entry per call until the count reaches
        // 0. Detail entries from the previous content therefore cannot survive, and the back logic
        // starts from an empty stack.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        // These three checks run before mContent is reassigned, so they test the screen being
        // left. Leaving messages, the forum or appointments clears that badge flag, refreshes the
        // menu badges and restores the plain title display.
        if (mContent instanceof MessagesFragment) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            ((MenuListFragment)mFrag).checkBudges();
        }
        if (mContent instanceof ForumFragment) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            ((MenuListFragment)mFrag).checkBudges();
        }
        if (mContent instanceof CalendarViewPagerFragment) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            PreferencesUtil.putInt("INVITATION_EXCLAMATION", 0);
            ((MenuListFragment)mFrag).checkBudges();
        }

        // In two-pane mode the news, Twitter, social web, page, socials, gallery and image screens
        // take the full width, so the detail pane and divider are hidden. The pane is then reset
        // to a NextFragment placeholder for every new content.
        if(contentDetails != null){
            View divider = findViewById(R.id.content_main_divider);
            if(fragment instanceof NewsFragment || fragment instanceof TwitterFragment || fragment instanceof SocialWebViewFragment || fragment instanceof PageFragment || fragment instanceof SocialsContainerFragment || fragment instanceof GalleryFragment || fragment instanceof ImageFragment){
                contentDetails.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }else{
                contentDetails.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
            Fragment empty = new NextFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_main_details, empty)
                    .commit();
        }

        // New content always starts at top level, with the up arrow off and the hamburger icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ActionBarUtil.initToolbar(this,getActionBarHomeIconType());

        // mContent is updated only after the badge checks above and before the content
        // transaction, so the action bar already matches the new fragment when it appears.
        mContent = fragment;
        initActionBar(mContent);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment)
                .commit();
        // Closes the drawer so a choice made from the menu shows the new content at once.
        drawerLayout.closeDrawer(Gravity.START);

        // The schedule pager and the favorites list share the Schedule/Favorites tab row as the
        // action bar's custom view; every other screen turns the custom view off and shows its
        // title.
        if(fragment instanceof ScheduleFragment || fragment instanceof ScheduleViewPagerFragment) {
            initScheduleTabs(fragment);
        }else{
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    public void closeMenu(){
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Inflates a new tab row on every call. The tab matching the current fragment is selected when
     * added: tab 0 for the pager, tab 1 for the favorites list. The listener is attached only
     * after both tabs are added, so this initial selection does not call switchContent again.
     */
    private void initScheduleTabs(Fragment fragment){
        Log.d("INITS", "SCHED TABS");
        LayoutInflater inflater = this.getLayoutInflater();
        final LinearLayout tabsLayout = (LinearLayout) inflater.inflate(
                R.layout.collapsible_tabs_new, null);

        TabLayout tabLayout = (TabLayout)tabsLayout.findViewById(R.id.tablayout);
        TabLayout.Tab tab1 = tabLayout.newTab()
                .setText(R.string.schedule);
        tabLayout.addTab(tab1,fragment instanceof ScheduleViewPagerFragment);

        TabLayout.Tab tab2 = tabLayout.newTab()
                .setText(R.string.favorites);
        tabLayout.addTab(tab2,fragment instanceof ScheduleFragment);

        tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 rebuilds the schedule pager. Any other position builds the favorites list,
                // from App.getSessionList() when the current agenda has a session and empty
                // otherwise. Each choice runs switchContent, which inflates a new tab row with the
                // new selection.
                if(tab.getPosition() == 0){
                    Fragment f = getScheduleViewPagerFragment();
                    Log.d("CLICK", "TAB1");
                    switchContent(f);
                }else{
                    Fragment f;
                    if(App.getSession(App.getCurrentAgenda()) != null) {
                        f = new ScheduleFragment(App.getSessionList());
                    }else{
                        f = new ScheduleFragment();
                    }
                    Log.d("CLICK", "TAB2");
                    switchContent(f);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Installs the tabs in place of the title: the title is hidden and custom view display is
        // turned on.
        getSupportActionBar().setCustomView(tabsLayout);
        Log.d("CUSTOM", "Main 7");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * List-navigation counterpart of the tabs. Position 1 while the pager shows opens favorites,
     * and position 0 while favorites show opens the pager; any other combination is ignored. It
     * always returns false.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Log.d("NAV", "item selected " + itemPosition + " " + itemId);
        if(mContent instanceof ScheduleViewPagerFragment && itemPosition == 1){
            Fragment f;
            if(App.getSession(App.getCurrentAgenda()) != null) {
                f = new ScheduleFragment(App.getSessionList());
            }else{
                f = new ScheduleFragment();
            }

            switchContent(f);
        }

        if(mContent instanceof ScheduleFragment && itemPosition == 0){
            Fragment f = new ScheduleViewPagerFragment();

            switchContent(f);
        }
        return false;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft){
     // Only a PeopleDelegatesFragment reacts. The tab text is compared case-insensitively: the
     // first label passes true to switchPeople, "Attendees" passes false, and any other label
     // changes nothing.
     if(mContent instanceof PeopleDelegatesFragment){
            if(tab.getText().toString().equalsIgnoreCase("\t\t\ufffd\ufffd\ufffd")){
                ((PeopleDelegatesFragment)mContent).switchPeople(true);
            }
            if(tab.getText().toString().equalsIgnoreCase("Attendees")){
                ((PeopleDelegatesFragment)mContent).switchPeople(false);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){

    }

    /**
     * Pushes a place's details into the detail pane under "CategoryPlaceInfo", sets the back icon
     * and hides the schedule tabs. Back or home later pops that entry and rebuilds the category
     * list. It needs the two-pane layout, because it targets content_main_details.
     */
    public void setPlaceDetailsFragment(Place place){
        Log.d("PLACE", "setEventInfoPlaceDetailsFragment");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.initToolbar(this, ActionBarUtil.IconType.BACK);
        FragmentManager fm = getSupportFragmentManager();

        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        FragmentTransaction ft = fm.beginTransaction();
        PlaceFragment fragment = new PlaceFragment();
        fragment.setPlace(place);
        ft.replace(R.id.content_main_details, fragment);
        ft.addToBackStack("CategoryPlaceInfo");
        ft.commit();
        clearTabs();
    }

    /**
     * Same push for an event place, built from the place id, under "PlaceInfo"; leaving it
     * restores the event map through initMapListTabs.
     */
    public void setEventInfoPlaceDetailsFragment(Place place){
        Log.d("PLACE", "setEventInfoPlaceDetailsFragment");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.initToolbar(this, ActionBarUtil.IconType.BACK);
        FragmentManager fm = getSupportFragmentManager();

        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = new EventInfoPlaceFragment(place.getId());
        ft.replace(R.id.content_main_details, fragment);
        ft.addToBackStack("PlaceInfo");
        ft.commit();
        clearTabs();
    }

    /**
     * Fills the detail pane with the event map when App's event info lists at least one place, and
     * with a no-data fragment otherwise. A null places list counts as empty.
     */
    public void initMapListTabs(EventPlacesMapFragment.PlacesMapCommunicationInterface lPl, boolean replaceFragment){
        if(App.getEventInfo().getPlaces() != null && App.getEventInfo().getPlaces().size() > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            EventInfoMapFragment mapFragment = new EventInfoMapFragment();
            ft.replace(R.id.content_main_details, mapFragment);
            ft.commit();
        }else{
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            NoDataFragment noDataFrag = new NoDataFragment();
            noDataFrag.setText(getString(R.string.no_places));
            ft.replace(R.id.content_main_details, noDataFrag);
            ft.commit();
        }
    }


    /**
     * Same pane fill, then sets the action bar title; back passes the current title so it is kept.
     */
    public void initMapListTabs(EventPlacesMapFragment.PlacesMapCommunicationInterface lPl, boolean replaceFragment, String name){
        if(App.getEventInfo().getPlaces() != null && App.getEventInfo().getPlaces().size() > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            EventInfoMapFragment mapFragment = new EventInfoMapFragment();
            ft.replace(R.id.content_main_details, mapFragment);
            ft.commit();
        }else{
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            NoDataFragment noDataFrag = new NoDataFragment();
            noDataFrag.setText(getString(R.string.no_places));
            ft.replace(R.id.content_main_details, noDataFrag);
            ft.commit();
        }
        getSupportActionBar().setTitle(name);
    }

    /**
     * Hides the action bar's custom view, which holds the schedule tabs, while a detail fragment
     * is shown.
     */
    public void clearTabs(){
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    /**
     * Receives a place chosen on a map or list. In two-pane mode it opens the event-place details
     * in the right pane; otherwise it starts PlaceActivity with the place in the "place" extra.
     */
    EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

        @Override
        public void onPlaceChosen(Place place) {

            if(Util.isIfXlarge()) {
                setEventInfoPlaceDetailsFragment(place);
            }else{
                Intent intent = new Intent(MainActivity.this, PlaceActivity.class);
                intent.putExtra("place", place);
                startActivity(intent);
            }
        }
    };

    /**
     * Stores the category and group for later back navigation, shows the shared progress dialog
     * (created on first use) and requests that category's places. For a category id of 12 the URL
     * is PLACES_CATEGORY_SERVICE followed by "?category_id=12". The result arrives in
     * GetPlacesCategoryWebServiceCallback.
     */
    public void initPlacesCategoryMapListTabs(PlacesCategory category, String groupName){
        placesCategory = category;
        placesGroupName = groupName;

        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_data_));
        }

        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

        progressDialog.setMessage(getString(R.string.getting_data_));

        String url = NetworkUtils.PLACES_CATEGORY_SERVICE + "?category_id=" + category.getId();

        WebServiceClient.doGet(url, new GetPlacesCategoryWebServiceCallback(url, category, groupName, lPlacesMapComm));
    }

    /**
     * Created lazily on the first category request and reused afterwards; the callbacks dismiss it
     * and the reload button shows it again.
     */
    private ProgressDialog progressDialog;

    /**
     * Guards the reload button: a click starts a request only when no reload is in flight. It is
     * set on the click and cleared when a response is parsed or the error path runs.
     */
    boolean loading = false;

    /**
     * Keeps the request's URL, category, group and listener, so the error dialog can repeat the
     * identical request with a new callback.
     */
    private class GetPlacesCategoryWebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;
        PlacesCategory category;
        String groupName;
        EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm;

        public GetPlacesCategoryWebServiceCallback(String url, PlacesCategory category, String groupName, EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
            this.url = url;
            this.category = category;
            this.groupName = groupName;
            this.lPlacesMapComm = lPlacesMapComm;
            // Building the callback empties the shared place list, so onError's size check sees 0
            // for this request and falls back to the cache. The previous list is therefore gone as
            // soon as a request starts.
            lastCategoryPlaces = new ArrayList<>();
        }

        @Override
        public void onResponseReceived(byte[] response) {
            Log.d("PLACE", "getPlaces responsereceived");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            JSonParser parser = new JSonParser();
            // A valid response is parsed into places for this category; a null result becomes an
            // empty list. The list is then shown with replaceFragment true, which resets the list
            // tab label.
            if (parser.isValid(response)) {
                ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(response, category.getId());


                lastCategoryPlaces = resultList;
                if (lastCategoryPlaces == null) {
                    lastCategoryPlaces = new ArrayList<>();
                }
                loading = false;
                setPlacesCategoryFragment(category, groupName, lPlacesMapComm, true);
            } else {
                // An invalid response shows the server's error text in a toast; the pane is not
                // changed.
                ConnectionError error = parser.getError(response);
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallbacka on error");
            // Runs only when no places are held, which the constructor ensures for a new request.
            // The cached file is tried first, and the reload dialog appears only when that read
            // fails.
            if (exception instanceof Exception && lastCategoryPlaces.size() == 0) {
                loading = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    System.err.println("progress dismiss");
                }
                if(!readPlacesCategoryOfflineState(category, groupName, lPlacesMapComm)) {
                    WarningDialog dialog = new WarningDialog(MainActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loading flag stops repeated taps from starting parallel
                            // requests. The dialog closes only when a request actually starts.
                            if (!loading) {
                                loading = true;
                                progressDialog.show();
                                WebServiceClient.doGet(url, new GetPlacesCategoryWebServiceCallback(url, category, groupName, lPlacesMapComm));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Places of the last category loaded; shared by the web callback, the cached-file reader and
     * setPlacesCategoryFragment, which shows a list when this holds any entries.
     */
    ArrayList<Place> lastCategoryPlaces = new ArrayList<>();
    /**
     * Set to the list label by setPlacesCategoryFragment when empty or when a fresh result
     * arrives.
     */
    String lastTabSelected = "";

    /**
     * Reads the cached JSON for the category from the content directory; for id 12 the file is
     * "placescategory12.json". It returns true after showing the parsed places, and false when the
     * file is missing or cannot be opened, which makes onError show the reload dialog.
     */
    private boolean readPlacesCategoryOfflineState(PlacesCategory category, String groupName, EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/placescategory" + category.getId() + ".json";
        File file = new File(filename);
        if (file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies in 1 KB chunks until read returns -1. An IOException ends the loop
                    // early, and the bytes read so far are still parsed.
                    for (int readNum; (readNum = is.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {

                }
                byte[] bytes = bos.toByteArray();

                JSonParser parser = new JSonParser();
                ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(bytes, category.getId());

                // Same handling as a live response: null becomes an empty list, and the fragment
                // is rebuilt with replaceFragment true.
                lastCategoryPlaces = resultList;
                if (lastCategoryPlaces == null) {
                    lastCategoryPlaces = new ArrayList<>();
                }
                loading = false;
                setPlacesCategoryFragment(category, groupName, lPlacesMapComm, true);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, including after a parse or display
                // exception; close errors are ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows a PlacesCategoryFragment holding lastCategoryPlaces in the detail pane, or a no-data
     * fragment when the list is empty. lastTabSelected is reset to the list label when it is empty
     * or when replaceFragment is true.
     */
    private void setPlacesCategoryFragment(PlacesCategory category, String groupName, EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm, boolean replaceFragment){
        if(TextUtils.isEmpty(lastTabSelected) || replaceFragment){
            lastTabSelected = getResources().getString(R.string.list);
        }
        if(lastCategoryPlaces.size() > 0) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            PlacesCategoryFragment mapFragment = new PlacesCategoryFragment();
            mapFragment.setData(lastCategoryPlaces);
            ft.replace(R.id.content_main_details, mapFragment);
            ft.commit();
        }else{
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            NoDataFragment noDataFrag = new NoDataFragment();
            noDataFrag.setText(getString(R.string.no_places));
            ft.replace(R.id.content_main_details, noDataFrag);
            ft.commit();
        }
    }

    /**
     * Passed to initMapListTabs when back or home leaves a "PlaceInfo" entry.
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mMapListComm;

    private EventPlacesMapFragment mMapFragment;

    /**
     * Pushes a single-place map into the detail pane under "CategoryPlaceMap"; back or home just
     * pops it, leaving the list underneath.
     */
    public void setPlaceMapFragment(Place place){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.initToolbar(this, ActionBarUtil.IconType.BACK);
        FragmentManager fm = getSupportFragmentManager();

        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        FragmentTransaction ft = fm.beginTransaction();
        PlaceMapFragment fragment = new PlaceMapFragment();
        fragment.setPlace(place);
        ft.replace(R.id.content_main_details, fragment);
        ft.addToBackStack("CategoryPlaceMap");
        ft.commit();
        clearTabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 9374 with RESULT_OK refreshes the user image in the drawer menu.
        if (requestCode == 9374 && resultCode == Activity.RESULT_OK) {
            ((MenuListFragment) mFrag).updateUserImg();
        }else if(requestCode == REQUEST_TAKE_PICTURE && resultCode == Activity.RESULT_OK){
            // The camera result is expected at photo.jpg in the content directory; that file is
            // rewritten below with the processed image.
            String filename = SDCardUtil.getContentDir(App.getContext()) + "/photo.jpg";

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A bounds-only decode reads the photo's size without allocating pixels.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // The sample size is the longer side divided by 1280, using integer division;
            // 4000x3000 gives 3. The decoder may round this down to a power of two, which would
            // give 2000x1500.
            if(photoW > photoH)
                bmOptions.inSampleSize =(int)photoW/1280;
            else
                bmOptions.inSampleSize =(int)photoH/1280;

            // Photos with a longer side under 1280 give 0, which is raised to 1 to decode at full
            // size.
            if (bmOptions.inSampleSize < 1)
                bmOptions.inSampleSize = 1;

            bmOptions.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(filename, bmOptions);

            int targetH;
            int targetW;

            // Caps the longer side at 1280 and keeps the aspect ratio using integer arithmetic: a
            // decoded 2000x1500 becomes 1280x960. Smaller bitmaps keep their own size.
            if(bmp.getWidth() > bmp.getHeight()) {
                if (bmp.getWidth() > 1280) {
                    targetW = 1280;
                    targetH = bmp.getHeight() * 1280 / bmp.getWidth();
                } else {
                    targetW = bmp.getWidth();
                    targetH = bmp.getHeight();
                }
            } else {
                if (bmp.getHeight() > 1280) {
                    targetH = 1280;
                    targetW = bmp.getWidth() * 1280 / bmp.getHeight();
                } else {
                    targetH = bmp.getHeight();
                    targetW = bmp.getWidth();
                }
            }

            // Orientation data is read for camera index 0, so the correction assumes that camera
            // took the photo.
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(0, info);

            int degrees = 0;

            int rotation = this.getWindowManager().getDefaultDisplay()
                    .getRotation();
            // Converts the display rotation constant into degrees for the formula below.
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            // Front camera, sensor at 270 and display at 0: (270+0)%360 = 270, then (360-270)%360
            // = 90. Back camera, sensor at 90 and display at 0: (90-0+360)%360 = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            Matrix matrix = new Matrix();
            // The decoded bitmap is turned by the camera's orientation against the display's.
            matrix.postRotate(result);
            Log.e("KAT", Integer.toString(degrees));
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // A 90 or 270 degree turn swaps the bitmap's sides, so the targets swap too: 1280x960
            // turned by 90 is scaled to 960x1280.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(rotatedBitmap, result % 180 == 0 ? targetW : targetH, result % 180 == 0 ? targetH : targetW, true);
            try {
                // Overwrites the source file with a JPEG at quality 100, so the crop screen reads
                // the rotated and rescaled image. An IOException is only printed, and cropping
                // starts anyway.
                FileOutputStream out = new FileOutputStream(filename);
                scaledBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bmp.recycle();
                scaledBmp.recycle();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Opens the crop screen on the processed file, passing the "scale" and "crop" extras.
            Intent intentCrop = new Intent(MainActivity.this, CropImageGallery.class);
            intentCrop.putExtra("image-path", filename);
            intentCrop.putExtra("scale",true);
            intentCrop.putExtra("crop", "true");
            startActivity(intentCrop);
        }

        // The superclass is always called, so fragments started for a result still get their
        // callback.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
