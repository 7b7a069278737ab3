/*
 * setItems sorts a copy of the sessions by start and cuts it into runs of equal start times,
 * filling the parallel lists times and groups; the group and child views render from those lists,
 * and getActualListElement walks them to find the slot in progress. Times use the device's time
 * style, in UTC. Each session's colour strip comes from its category through ActionBarUtil, and
 * its background marks selectedId.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.iotglobal.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Sessions grouped under their start time: one group per time, its children the sessions that
 * start then. A tap on a session opens SessionActivity. selectedId is the session marked as
 * selected (tablets).
 */
public class ScheduleExpandableListAdapter extends BaseExpandableListAdapter {

	Context context;
	LayoutInflater mInflater;
	/**
	 * Group i starts at times.get(i) and holds groups.get(i); setItems keeps both lists the same
	 * length.
	 */
	List<Date> times = new ArrayList<Date>();
	List<List<Session>> groups = new ArrayList<List<Session>>();
	/**
	 * Public and set from outside; -1 by default.
	 */
	public int selectedId = -1;

	public ScheduleExpandableListAdapter(Context ctx) {
		context = ctx;
		mInflater = LayoutInflater.from(ctx);
	}

	public void setItems(List<Session> sessions) {
		// Sorting a copy leaves the caller's list in its own order.
		List<Session> sorted = new ArrayList<Session>(sessions);
		// Sessions with equal starts become neighbours, which the grouping loop relies on;
		// Collections.sort is stable, so they keep their given order within a group.
		Collections.sort(sorted, new Comparator<Session>() {
			@Override
			public int compare(Session a, Session b) {
				return a.getStartDate().compareTo(b.getStartDate());
			}
		});
		times.clear();
		groups.clear();
		for (Session s : sorted) {
			// A new group opens only when the start differs from the last group's, e.g. starts
			// 9:00, 9:00, 10:30 give a group of two and a group of one.
			if (times.isEmpty() || !times.get(times.size() - 1).equals(s.getStartDate())) {
				times.add(s.getStartDate());
				groups.add(new ArrayList<Session>());
			}
			groups.get(groups.size() - 1).add(s);
		}
		notifyDataSetChanged();
	}

	/**
	 * The list position (groups expanded) of the time in progress: the last group that starts
	 * before now, or 0.
	 */
	public int getActualListElement() {
		Date now = new Date();
		int position = 0;
		int actual = 0;
		// position counts flat rows with every group expanded, a header plus its children; e.g.
		// groups at 9:00 (2 sessions), 10:00 (3) and 11:00 with now 10:15: 9:00 sets actual 0 and
		// position 3, 10:00 sets actual 3 and position 7, 11:00 is after now, so 3 is returned.
		for (int i = 0; i < times.size(); i++) {
			// Times are sorted, so the first future group ends the search; a group starting
			// exactly now counts as started.
			if (times.get(i).after(now)) {
				break;
			}
			actual = position;
			position += 1 + groups.get(i).size();
		}
		// Stays 0 when there are no groups or all of them lie in the future.
		return actual;
	}

	private String time(Date date) {
		// the schedule's times are shown in UTC, as the calendar's are
		DateFormat format = android.text.format.DateFormat.getTimeFormat(App.getContext());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int group) {
		return groups.get(group).size();
	}

	@Override
	public Object getGroup(int group) {
		return times.get(group);
	}

	@Override
	public Session getChild(int group, int child) {
		return groups.get(group).get(child);
	}

	@Override
	public long getGroupId(int group) {
		return group;
	}

	@Override
	public long getChildId(int group, int child) {
		// Child ids are session ids and group ids are positions; with hasStableIds false the list
		// doesn't rely on either across setItems calls.
		return getChild(group, child).getId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int group, int child) {
		return true;
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.element_schedule_row_day, parent, false);
		}
		((TextView) convertView.findViewById(R.id.element_schedule_row_day_title)).setText(time(times.get(group)));
		return convertView;
	}

	@Override
	public View getChildView(int group, int child, boolean isLast, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.element_schedule_row, parent, false);
		}
		final Session item = getChild(group, child);
		((TextView) convertView.findViewById(R.id.element_schedule_row_hour))
				.setText(time(item.getStartDate()) + " - " + time(item.getEndDate()));
		((TextView) convertView.findViewById(R.id.element_schedule_row_title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.element_schedule_row_subtitle)).setText(item.getSubtitle());
		((TextView) convertView.findViewById(R.id.element_schedule_row_place)).setText(item.getAddress());
		// The questions marker is hidden on every bind, recycled views included.
		convertView.findViewById(R.id.element_schedule_row_questions).setVisibility(View.GONE);
		((ImageView) convertView.findViewById(R.id.element_schedule_row_icon)).setImageResource(
				item.isFavourite() ? R.drawable.favorite_session : R.drawable.favorite_session_empty);
		convertView.findViewById(R.id.element_schedule_row_color).setBackgroundColor(
				ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		// Both branches set the background, so a recycled view loses an old highlight; here the
		// highlight doesn't depend on a tablet flag.
		if (item.getId() == selectedId) {
			convertView.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
		} else {
			convertView.setBackgroundResource(R.drawable.selector_white);
		}
		// Rebound every time so a recycled view opens its current session, passed as the ID extra.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SessionActivity.class);
				intent.putExtra("ID", item.getId());
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
