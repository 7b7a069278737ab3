/*
 * setItems fills one flat list in which favourite day headers are Session objects flagged as
 * categories; getItemViewType, isEnabled and getView branch on that flag, so headers get their own
 * layout, take no taps and show only their title. Taps go to open, which on a two-pane
 * MainActivity records the session through setSelectedItemId before swapping a SessionFragment
 * into the details pane.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.iotglobal.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The sessions of one list: a day of the schedule (a page of ScheduleViewPagerAdapter) or, with
 * isFavourite, the favourites of all days, where a header row starts each day. A row shows the
 * time, title, subtitle, place, the colour of its category and the favourite star. A tap opens the
 * session in the details pane (two-pane MainActivity) or in SessionActivity.
 */
public class ScheduleListAdapter extends BaseAdapter {

	/**
	 * Set by the owner; the selected row is highlighted only while this is true.
	 */
	public boolean xlarge = false;
	// the id of the session shown in the details pane, -1 for none
	int selectedId = -1;
	Context context;
	LayoutInflater mInflater;
	List<Session> items = new ArrayList<Session>();
	/**
	 * Fixed at construction; decides whether setItems builds day headers.
	 */
	boolean isFavourite;

	public ScheduleListAdapter(Context activity, boolean isFavourite) {
		context = activity;
		mInflater = LayoutInflater.from(activity);
		this.isFavourite = isFavourite;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Session getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getViewTypeCount() {
		// Two row kinds, session (0) and header (1), so getView only gets recycled views of the
		// row's own kind.
		return 2;
	}

	@Override
	public int getItemViewType(int pos) {
		return items.get(pos).isCategory() ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int pos) {
		// Headers can't be tapped or selected.
		return !items.get(pos).isCategory();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final Session item = items.get(pos);
		// A header only needs its title, which setItems filled with the formatted day.
		if (item.isCategory()) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.element_schedule_row_day, parent, false);
			((TextView) convertView.findViewById(R.id.element_schedule_row_day_title)).setText(item.getTitle());
			return convertView;
		}
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.element_schedule_row, parent, false);

		ImageView color = (ImageView) convertView.findViewById(R.id.element_schedule_row_color);
		TextView hour = (TextView) convertView.findViewById(R.id.element_schedule_row_hour);
		TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);
		TextView place = (TextView) convertView.findViewById(R.id.element_schedule_row_place);
		ImageView icon = (ImageView) convertView.findViewById(R.id.element_schedule_row_icon);
		// The questions marker never shows in this list; hiding it on every bind also clears
		// recycled views.
		convertView.findViewById(R.id.element_schedule_row_questions).setVisibility(View.GONE);

		// A category id below 0 means none; colour 0 is fully transparent, so the strip vanishes.
		if (item.getCategoryId() > -1)
			color.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		else
			color.setBackgroundColor(0);

		// The device's time style; the end is optional, e.g. a session with no end date shows only
		// its start.
		DateFormat time = android.text.format.DateFormat.getTimeFormat(context);
		hour.setText(time.format(item.getStartDate())
				+ (item.getEndDate() != null ? " - " + time.format(item.getEndDate()) : ""));
		title.setText(item.getTitle());
		subtitle.setText(Html.fromHtml(item.getSubtitle()));
		// An empty subtitle or address hides its line, so rows without one keep no blank gap.
		subtitle.setVisibility(item.getSubtitle().length() > 0 ? View.VISIBLE : View.GONE);
		place.setText(item.getAddress());
		place.setVisibility(item.getAddress().length() > 0 ? View.VISIBLE : View.GONE);
		// The star follows SessionFactory's favourite check rather than a flag on the row's
		// session.
		icon.setImageResource(SessionFactory.isSessionFavourite(item) ? R.drawable.favorite_session
				: R.drawable.favorite_session_empty);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(item);
			}
		});
		// Both branches set the background, so a recycled row never keeps an old highlight.
		if (xlarge && item.getId() == selectedId)
			convertView.setBackgroundColor(ActionBarUtil.getSelectionColor());
		else
			convertView.setBackgroundResource(R.drawable.selector_white);
		return convertView;
	}

	private void open(Session item) {
		// Two panes exist when the context is MainActivity and its contentDetails is set.
		if (context instanceof MainActivity && ((MainActivity) context).contentDetails != null) {
			// Highlights the row before the pane content changes.
			setSelectedItemId(item.getId());
			((MainActivity) context).getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_main_details, new SessionFragment(item.getId())).commit();
		} else {
			Intent intent = new Intent(context, SessionActivity.class);
			intent.putExtra("ID", item.getId());
			context.startActivity(intent);
		}
	}

	/**
	 * Redraws all rows so the old selection loses its highlight and the new one gains it.
	 */
	public void setSelectedItemId(int id) {
		selectedId = id;
		notifyDataSetChanged();
	}

	/** The sessions as given; the favourites sorted by start, under a header row for each day. */
	public void setItems(List<Session> sessions) {
		items.clear();
		if (isFavourite) {
			// Full weekday name, day number and full month name, in the default locale.
			SimpleDateFormat day = new SimpleDateFormat("EEEE, d MMMM");
			for (List<Session> sessionsOfDay : SessionFactory.getSortSession(sessions)) {
				// A bare Session flagged as category serves as the header, dated by its day's
				// first session; e.g. two days with 2 and 3 favourites give 7 rows, headers at 0
				// and 3.
				Session header = new Session();
				header.setCategory(true);
				header.setTitle(day.format(sessionsOfDay.get(0).getStartDate()));
				items.add(header);
				items.addAll(sessionsOfDay);
			}
		} else {
			// Other lists keep the caller's order and get no headers.
			items.addAll(sessions);
		}
		notifyDataSetChanged();
	}
}
