/*
 * Shows the calendar days as swipeable tabs, one pager page per day. Each onResume calls loadData,
 * which shows a shared ProgressDialog and requests the day list. WebServiceCallback parses the
 * reply into calendarDays and either pushes it into the existing adapter or builds the pager
 * through switchToViewPager(List). A server error with code 3 wipes the stored session
 * preferences, starts StartActivity and finishes the host. On a network error the cached
 * calendardays.json is read as an offline fallback, and the reload dialog appears only when that
 * file is missing or cannot be opened. The instance is retained, but onCreateView drops the
 * adapter so each new view gets its own.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.CalendarViewPagerAdapter;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows days of calendar on separate scrollable tabs
 * 
 * 
 */
public class CalendarViewPagerFragment extends Fragment {

    /**
     * Pager that is given the fixed id "VP".hashCode() each time it is populated.
     */
    ViewPager vp;
    CalendarViewPagerAdapter adapter;

    /** decided which tab is selected **/
    ExceptionFriendlyTabIndicator mIndicator;
    DrawerLayout drawerLayout;

    ArrayList<Bundle> savedPositions = new ArrayList<>();

    /**
     * Tab strip bound to vp alongside mIndicator and coloured from ActionBarUtil.
     */
    TabLayout mTabLayout;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    /**
     * Passed unchanged to every CalendarViewPagerAdapter; the code here never changes them from -1
     * and the empty string.
     */
    private int userId = -1;
    private String userName = "";
    /**
     * Created lazily by loadData or the reload button and reused across loads. It is dismissed and
     * nulled in onDestroyView so that the next view makes a new one.
     */
    private ProgressDialog progressDialog;

    private void initNoData(final View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);
    }

    public void showNoData(final String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);

        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);

        noDataText.setText(R.string.no_scheduled);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so adapter and calendarDays outlive the
        // view they were made for.
        setRetainInstance(true);

        setHasOptionsMenu(true);

    }

    /**
     * Set when a request starts and cleared only in onError; the reload button starts a request
     * only while it is false.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.schedule_view_pager, container,
                false);

        initNoData(v);
        // Dropping the adapter makes the next response build a fresh adapter for this new pager
        // through switchToViewPager, instead of updating the one bound to the previous view.
        adapter = null;
        vp = (ViewPager) v.findViewById(R.id.viewPager);


        mIndicator = (ExceptionFriendlyTabIndicator) v.findViewById(R.id.indicator);
        mTabLayout = (TabLayout) v.findViewById(R.id.tablayout);
        mTabLayout.setSelectedTabIndicatorColor(ActionBarUtil
                .getTabIndicatorColor());

        View mIndicatorLayout = v.findViewById(R.id.indicatorLayout);

        // The indicator and the tab layout are both set up against the same indicator layout.
        ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);
        ActionBarUtil.initTabLayout(mTabLayout, mIndicatorLayout);

        // legend
        View legendDivider = v.findViewById(R.id.legend_divider);
        TextView legend = (TextView) v.findViewById(R.id.legend);

        legendDivider.setVisibility(View.GONE);
        legend.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Day timestamps from the last response or the offline file; because the instance is retained,
     * it outlives view recreation.
     */
    List<Long> calendarDays = null;

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the pages already shown before the new request starts; after a view recreation
        // adapter is null and this is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        loadData();
    }

    /**
     * start webcall
     */
    private void loadData() {
        // Always the same request, CALENDAR_SERVICE + "/days", independent of userId.
        final String url = NetworkUtils.CALENDAR_SERVICE + "/" + "days";

        loading = true;

        // One dialog is created lazily and reused for every load and reload of this view.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.show();
        progressDialog.setMessage(getActivity().getString(R.string.getting_data_));

        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    /**
     * Reads the cached day list from calendardays.json in the content directory and builds the
     * pager from it. Returns true whenever the file exists and could be opened, even if parsing
     * yields no days, and false when it is missing or cannot be opened.
     */
    private boolean readOfflineState() {
        String filename = SDCardUtil.getContentDir(App.getContext())
                + "/calendardays.json";
        boolean loaded = false;

        // Any progress dialog is dismissed first, whether or not a cached file is found.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        File file = new File(filename);

        if (file.exists()) {

            FileInputStream fis;
            try {
                fis = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                try {
                    int readNum;

                    // read returns -1 at the end of the file; a 2500-byte file arrives as chunks
                    // of 1024, 1024 and 452 bytes, all appended to bos.
                    while ((readNum = fis.read(buf)) != -1) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");

                    }
                } catch (final IOException ex) {
                }
                try {
                    fis.close();
                } catch (final IOException ex) {
                }
                byte[] bytes = bos.toByteArray();

                final JSonParser parser = new JSonParser();

                calendarDays = parser.getCalendarDays(bytes);

                // Only a non-empty day list hides the no-data panel and builds a new pager; loaded
                // is set to true either way.
                if ((calendarDays != null) && (calendarDays.size() > 0)) {
                    hideNoData();

                    switchToViewPager(calendarDays);
                }

                loaded = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return loaded;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        System.err.println("onoptionsitemselected");
        switch (item.getItemId()) {
            case android.R.id.home: {

                return super.onOptionsItemSelected(item);
            }

            // Jumps to the current element and consumes the click.
            case R.id.schedule_now: {
                setActualElement(false);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /** moves to the actual element **/
    public void setActualElement(boolean start) {
        // Dereferences adapter first, so data must already have loaded; with no pager children the
        // index is fetched but nothing moves. Example: if getActualElement returns 2, the pager
        // scrolls smoothly to page 2 and the adapter is told to position that page's list, with
        // start passed through.
        int act = adapter.getActualElement();

        if (vp.getChildCount() > 0) {
            vp.setCurrentItem(act, true);
            adapter.setActualListElement(act, start);
        }

    }

    /**
     * present stuff on view pager
     */
    public void switchToViewPager() {
        // Reuses an existing adapter or creates one without a day list, then wires the same
        // listeners and bindings as the list overload.
        vp.setId("VP".hashCode());

        if (adapter == null) {
            adapter = new CalendarViewPagerAdapter(getChildFragmentManager(),
                    getActivity(), userId, userName);
        }

        vp.setAdapter(adapter);

        // Forwards every page selection to mIndicator so that it follows swipes on the pager.
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(final int index) {
                mIndicator.onPageSelected(index);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Always opens on the first day.
        vp.setCurrentItem(0);
        // viewpager
        mIndicator.setViewPager(vp);
        mTabLayout.setupWithViewPager(vp);

        // The indicator's own listener ignores all events; the pager and the tab layout are then
        // bound once more.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int index) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        mIndicator.setViewPager(vp);
        mTabLayout.setupWithViewPager(vp);
    }

    /**
     * present stuff on view pager
     */
    public void switchToViewPager(List<Long> items) {

        LogUtil.logD("Switched to ViewPager");
        vp.setId("VP".hashCode());

        // Always builds a new adapter from items and replaces any previous one; both the first
        // response of a view and the offline file reach the pager this way.
        adapter = new CalendarViewPagerAdapter(getChildFragmentManager(),
                getActivity(), userId, userName, items);

        vp.setAdapter(adapter);

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(final int index) {
                mIndicator.onPageSelected(index);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        vp.setCurrentItem(0);
        // viewpager
        mIndicator.setViewPager(vp);
        mTabLayout.setupWithViewPager(vp);

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int index) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        mIndicator.setViewPager(vp);
        mTabLayout.setupWithViewPager(vp);
    }

    /**
     * Asks the pager's adapter to refresh the favourite state of the page currently shown.
     */
    public void refreshFavs() {

        // we just want to refresh the fav, we do it awfully
        ((ScheduleViewPagerAdapter) vp.getAdapter()).refreshFav(vp
                .getCurrentItem());

    }

    /**
     * Carries url so that the reload button repeats the same request with a new callback.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(final String url) {
            this.url = url;

        }

        @Override
        public void onResponseReceived(byte[] response) {
            // the user may have left the section before the reply came
            if (!isAdded()) {
                return;
            }

            final JSonParser parser = new JSonParser();

            // A non-null Err means the body is an error object instead of a day list.
            if (parser.isError(response) != null) {

                Err err = parser.isError(response);

                // Code 3 resets the user, token, version and badge keys, clears all preferences,
                // restarts at StartActivity and finishes the host activity.
                if (err.getCode() == 3) {

                    // session is obsolete

                    PreferencesUtil.putInt("USER_ID", -1);
                    PreferencesUtil.putString("USER_TOKEN", "");
                    PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
                    PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
                    PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
                    PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
                    PreferencesUtil.putInt("INVITATION_EXCLAMATION",
                            0);
                    PreferencesUtil.putInt("PEOPLE_VERSION", -1);
                    PreferencesUtil.clearPreferences();

                    // The method ends here once the activity is finishing.
                    startActivity(new Intent(getActivity(), StartActivity.class));
                    getActivity().finish();
                    return;

                }
            }

            calendarDays = parser.getCalendarDays(response);
            LogUtil.logD("data loaded from response. Size "
                    + calendarDays.size());

            if ((calendarDays != null) && (calendarDays.size() > 0)) {
                hideNoData();

                // Within one view the existing adapter is updated in place; after onCreateView has
                // nulled it, the pager is built anew.
                if (adapter != null) {
                    adapter.setData(calendarDays);
                    adapter.notifyDataSetChanged();
                } else {
                    switchToViewPager(calendarDays);
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else {

                showNoData(getString(R.string.no_scheduled), false);
            }

            // The dialog is dismissed on both branches, including an empty result.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        }

        @Override
        public void onError(final Exception exception) {
            // Cleared, and the dialog dismissed, before the isAdded check, so a detached fragment
            // leaves neither behind.
            loading = false;

            if (progressDialog != null) {
                progressDialog.dismiss();

            }
            if (!isAdded()) {
                return;
            }

            // Shown first; readOfflineState hides it again when the cached file yields days.
            showNoData(getString(R.string.no_scheduled), false);

            // if we may show an offline state, then show it.
            if (!readOfflineState()) {
                // True for any non-null exception, so every failure without an offline copy offers
                // the reload dialog.
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(
                            getActivity(), "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));

                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));

                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            // While a request is running, a tap does nothing and the dialog stays
                            // open.
                            if (!loading) {

                                loading = true;
                                // Recreated if onDestroyView has nulled it in the meantime.
                                if (progressDialog == null) {
                                    progressDialog = new ProgressDialog(
                                            getActivity());
                                }
                                progressDialog.show();
                                progressDialog.setMessage(getActivity().getString(R.string.getting_data_));

                                WebServiceClient.doGet(url,
                                        new WebServiceCallback(url));
                                dialog.dismiss();
                            }

                        }
                    });
                }
            }
        }
    }

}
