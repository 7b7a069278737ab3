/*
 * Pages through days, one CalendarDayFragment per timestamp in listPager, each built with the
 * userId and userName given to the constructor. Timestamps are in seconds and are read in UTC,
 * both for page titles and for finding today's page. The lists map ties a page position to that
 * page's ExpandableListView. The scrolling and refreshing helpers look the list up there, so a
 * page's list must be registered before they are called for it. getItemPosition returns
 * POSITION_NONE, so every notifyDataSetChanged discards and recreates the fragments.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.talnomex.conference.fragment.CalendarDayFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class CalendarViewPagerAdapter extends FragmentStatePagerAdapter {
 
    LayoutInflater mInflater;
    /**
     * Per-page first visible position and its top offset in pixels, indexed by page position and
     * written by saveListPosition.
     */
    ArrayList<Integer> mStoredPositions = new ArrayList<Integer>();
    ArrayList<Integer> mStoredTops = new ArrayList<Integer>();

    List<Long> listPager;

    int userId = -1;
    String userName = "";

    private int mCount = 5;

    HashMap<Integer, ExpandableListView> lists = new HashMap<Integer, ExpandableListView>();
    Context context;

    public CalendarViewPagerAdapter(FragmentManager fm, Context con, int userId, String userName) {
        super(fm);
        context = con;
        listPager = new ArrayList<Long>();

        this.userId = userId;
        this.userName = userName;
    }

    public CalendarViewPagerAdapter(FragmentManager fm, Context con, int userId, String userName, List<Long> listPager) {
        super(fm);
        context = con;
        this.listPager = listPager;

        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Gives the weekday name, the day of the month and the month name in the default locale.
        // The UTC zone shows the stored day unchanged.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, d MMMM");
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(listPager.get(position) * 1000L);
        Date da = c.getTime();
        return mDateFormat.format(da);
    }

    @Override
    public int getCount() {
        return listPager.size();
    }

    public void setCount(int count) {
        // Only counts from 1 to 10 are accepted, and only then are observers notified; other
        // values are ignored.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the page whose date, read in UTC as stored, equals today in the device's zone. Returns 0 when no page
     * matches.
     */
    public int getActualElement() {
        Calendar c = Calendar.getInstance();
        for (int i=0; i<listPager.size(); i++) {
            Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // page timestamps are in seconds
            ca.setTimeInMillis(listPager.get(i) * 1000L);

            if (ca.get(Calendar.YEAR) == c.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == c.get(Calendar.MONTH) && ca.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Scrolls a page's list to the row its ScheduleExpandableListAdapter reports as current. With
     * start true, the jump is posted to the list's queue so it runs after the list has been laid
     * out. Otherwise it scrolls right away, and does nothing when the list has no groups.
     */
    public void setActualListElement(final int act, boolean start) {
        if (start) {
            final int ac = act;
            lists.get(act).post(new Runnable() {
                @Override
                public void run() {
                    lists.get(act).setSelectionFromTop(
                            ((ScheduleExpandableListAdapter)lists.get(ac).getExpandableListAdapter()).getActualListElement(), 0);
                }
            });
        } else {
            // smoothScrollToPositionFromTop exists from Honeycomb on; older versions jump straight
            // to the row instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (lists.get(act).getExpandableListAdapter().getGroupCount() > 0)
                    lists.get(act).smoothScrollToPositionFromTop(
                            ((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);
            } else {
                if (lists.get(act).getExpandableListAdapter().getGroupCount() > 0)
                    lists.get(act).setSelectionFromTop(
                            ((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);
            }
        }
    }

    public void refreshFav(int act) {
        ((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).notifyDataSetChanged();
    }

    public int getSelectedOnList(int act) {
        // Requires the page's list to use a ScheduleExpandableListAdapter.
        return ((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).selectedId;
    }

    /**
     * Records how far a page's list is scrolled; a page with no registered list is skipped.
     */
    public void saveListPosition(int listPos) {
        ExpandableListView listView = lists.get(listPos);
        if (listView != null) {
            int position = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            // fix for case where the top of the first element is off-screen
            if(top < 0 && listView.getChildAt(1) != null) {
                position++;
                top = listView.getChildAt(1).getTop();
            }

            // ArrayList.set needs an entry already present at listPos, or it throws.
            mStoredPositions.set(listPos, position);
            mStoredTops.set(listPos, top);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setData(List<Long> items) {
        // Replaces the list reference without notifying, so the caller must call
        // notifyDataSetChanged for the pager to show the new days.
        this.listPager = items;
    }

    @Override
    public Fragment getItem(int position) {

        // Each page gets the adapter's current userId and userName and its own day timestamp.
        CalendarDayFragment fragment = new CalendarDayFragment(userId, userName, listPager.get(position));
        return fragment;
    }

}
