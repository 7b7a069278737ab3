package com.talnomex.conference.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One page per day of the schedule (SessionFactory.getSortSession), each a list of that day's
 * sessions (ScheduleListAdapter), titled with the day. A page's list adapter is kept while the
 * pager rebuilds its pages, so the session selected in the details pane stays marked.
 */
public class ScheduleViewPagerAdapter extends PagerAdapter {

	Context context;
	List<List<Session>> list;
	HashMap<Integer, ListView> lists = new HashMap<Integer, ListView>();
	HashMap<Integer, ScheduleListAdapter> adapters = new HashMap<Integer, ScheduleListAdapter>();

	public ScheduleViewPagerAdapter(Context context) {
		this(context, new ArrayList<List<Session>>());
	}

	public ScheduleViewPagerAdapter(Context context, List<List<Session>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return new SimpleDateFormat("EEEE, d MMMM").format(list.get(position).get(0).getStartDate());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ScheduleListAdapter adapter = adapters.get(position);
		if (adapter == null) {
			adapter = new ScheduleListAdapter(context, false);
			adapter.xlarge = context instanceof MainActivity && ((MainActivity) context).contentDetails != null;
			adapters.put(position, adapter);
		}
		adapter.setItems(list.get(position));
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		container.addView(listView);
		lists.put(position, listView);
		return listView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (lists.get(position) == object)
			lists.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// every page is built again on notifyDataSetChanged, with the data of setData
		return POSITION_NONE;
	}

	public void setData(List<List<Session>> list) {
		this.list = list;
	}

	/** The page of the first day that is not over yet, or the last page when all are. */
	public int getActualElement() {
		Date now = new Date();
		for (int i = 0; i < list.size(); i++) {
			if (getActualRow(list.get(i), now) >= 0)
				return i;
		}
		return Math.max(list.size() - 1, 0);
	}

	/** Scrolls the page's list to its first session that is not over yet (the last one if all are). */
	public void setActualListElement(int act, boolean start) {
		final ListView listView = lists.get(act);
		if (listView == null)
			return;
		int row = getActualRow(list.get(act), new Date());
		final int position = row >= 0 ? row : list.get(act).size() - 1;
		if (start) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(position, 0);
				}
			});
		} else {
			listView.setSelectionFromTop(position, 0);
		}
	}

	private static int getActualRow(List<Session> sessions, Date now) {
		for (int i = 0; i < sessions.size(); i++) {
			Session s = sessions.get(i);
			Date end = s.getEndDate() != null ? s.getEndDate() : s.getStartDate();
			if (!s.isCategory() && end.after(now))
				return i;
		}
		return -1;
	}

	/** The id of the session selected on the page's list, -1 for none. */
	public int getSelectedOnList(int act) {
		ScheduleListAdapter adapter = adapters.get(act);
		return adapter == null ? -1 : adapter.selectedId;
	}

	/** Redraws the pages' favourite stars. */
	public void refreshFav(int act) {
		for (ScheduleListAdapter adapter : adapters.values())
			adapter.notifyDataSetChanged();
	}
}
