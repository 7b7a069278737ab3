/*
 * Shows sessions that have slide decks as a list under generated "now", "recently ended" and
 * "soon" header rows, and opens a session's decks when its row is tapped. setItems sorts the
 * incoming sessions into those groups by comparing each session's start and end with the current
 * time. setHashMap supplies the per-session deck lists, which both the row's file count and the
 * tap action read. getView reuses row views by a Boolean tag that records whether a view is a
 * header. A static selected index, shared by every instance, marks the highlighted row on large
 * screens.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionSlideDecsActivity;
import com.talnomex.conference.fragment.SessionSlideDecsFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.iotglobal.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * 
 * <h3>SlideDecsSessionsListAdapter</h3>
 * <p>
 * Adapter for the list of session slide decs.
 *
 */
public class SlideDecsSessionsListAdapter extends BaseAdapter {
    /**
     * Static, so the index carries over between instances; setItems clamps it and the row click
     * handler overwrites it with the tapped position.
     */
    public static int selected = 0;
    public Fragment fragment;
    Context context;
    LayoutInflater mInflater;
    public List<Session> items = new ArrayList<Session>();
    boolean isFavourite = false;
    /**
     * Deck lists keyed by session id; setItem and the click handler look up every non-header row's
     * id here, so each such session needs an entry before rows are bound.
     */
    private LinkedHashMap<Integer, ArrayList<SlideDeck>> slideDecks;
    /**
     * Only when true is the row at selected painted with the selection colour instead of the white
     * selector.
     */
    public boolean xlarge = false;

    public SlideDecsSessionsListAdapter(Context ctx, boolean isFavourite) {
	mInflater = LayoutInflater.from(ctx);
	context = ctx;
	this.isFavourite = isFavourite;
    }

    @Override
    public int getCount() {
	return items.size();
    }

    @Override
    public Object getItem(int pos) {
	return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
	return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
	final Session item = items.get(pos);

	// A freshly inflated view already carries a tag, so the tag check below also runs for it and
	// binds the same row again.
	if (convertView == null) {
	    if (item.isCategory()) {
		convertView = inflateAndSetCategory(convertView, item);
	    } else {
		convertView = inflateAndSetItem(convertView, item);
	    }
	}

	// The tag is true for a header layout and false for a session layout; when a recycled view's
	// kind does not match the row, a new view of the right kind is inflated instead.
	if (convertView.getTag() != null) {
	    boolean type = (Boolean) convertView.getTag();

	    if (type) {
		if (item.isCategory()) {
		    setCategory(convertView, item);
		} else {
		    convertView = inflateAndSetItem(convertView, item);
		}
	    } else {
		if (item.isCategory()) {
		    convertView = inflateAndSetCategory(convertView, item);
		} else {
		    setItem(convertView, item);
		}
	    }
	}

	if (!item.isCategory()) {

	    convertView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		    // A tap does nothing unless the adapter was built with a MainActivity context.
		    if (context instanceof MainActivity) {
			MainActivity main = (MainActivity) context;
			// A non-null details pane means a two-pane layout: the decks open in a fragment beside
			// the list and the tapped row becomes selected; otherwise a separate activity gets the
			// id, title and deck list as extras.
			if (main.contentDetails != null) {
			    selected = pos;
			    fragment = new SessionSlideDecsFragment(item.getId(),
				    item.getTitle());
			    ((SessionSlideDecsFragment) fragment).setList(slideDecks
				    .get(item.getId()));
			    main.getSupportFragmentManager()
				    .beginTransaction()
				    .replace(R.id.content_main_details, fragment)
				    .commit();
			    notifyDataSetChanged();
			} else {
			    Intent intent = new Intent(context,
				    SessionSlideDecsActivity.class);
			    intent.putExtra("id", item.getId());
			    intent.putExtra("name", item.getTitle());
			    intent.putExtra("list",
				    (Serializable) slideDecks.get(item.getId()));
			    context.startActivity(intent);
			}
		    }
		}
	    });
	    // Views are recycled, so both branches set the background; otherwise a row could keep the
	    // highlight of an earlier position.
	    if (selected == pos && xlarge) {
		convertView.setBackgroundColor(ActionBarUtil.getSelectionColor());
	    } else {
		convertView.setBackgroundResource(R.drawable.selector_white);
	    }
	}

	return convertView;
    }

    private View inflateAndSetCategory(View convertView, Session listText) {
	View view = mInflater
		.inflate(R.layout.element_schedule_row_day, null);
	view.setTag(true);
	setCategory(view, listText);
	return view;
    }

    private View inflateAndSetItem(View convertView, Session item) {
	View view = mInflater.inflate(R.layout.element_schedule_row, null);
	view.setTag(false);
	setItem(view, item);
	return view;
    }

    private void setItem(View convertView, final Session item) {

	ImageView icon = (ImageView) convertView
		.findViewById(R.id.element_schedule_row_icon);
	TextView subtitle = (TextView) convertView
		.findViewById(R.id.element_schedule_row_subtitle);
	TextView place = (TextView) convertView
		.findViewById(R.id.element_schedule_row_place);
	TextView title = (TextView) convertView
		.findViewById(R.id.element_schedule_row_title);
	TextView hour = (TextView) convertView
		.findViewById(R.id.element_schedule_row_hour);
	TextView questions = (TextView) convertView
		.findViewById(R.id.element_schedule_row_questions);

	// A category id of -1 or below means no category, and the colour strip is left as it is.
	if (item.getCategoryId() > -1) {
	    ImageView colorCategoryView = (ImageView) convertView
		    .findViewById(R.id.element_schedule_row_color);

	    colorCategoryView.setBackgroundColor(ActionBarUtil
		    .getColorCategory(item.getCategoryId()).getColor());
	}

	// The start time appears only in favourite mode, formatted with the device's 12- or 24-hour
	// time setting.
	if (isFavourite) {
	    hour.setVisibility(View.VISIBLE);
	} else {
	    hour.setVisibility(View.GONE);
	}

	if (isFavourite) {
	    DateFormat dateFormat = android.text.format.DateFormat
		    .getTimeFormat(App.getContext());
	    hour.setText(dateFormat.format(item.getStartDate()));

	}

	title.setSingleLine(false);
	subtitle.setSingleLine(false);

	// Favourite sessions get a filled star when they have a category and a framed one when they do
	// not; other sessions get the empty icon.
	if (SessionFactory.isSessionFavourite(item)) {
	    if (item.getCategoryId() > -1) {
		icon.setImageResource(R.drawable.favorite_session);
	    } else {
		icon.setImageResource(R.drawable.favorite_session_frame);
	    }
	} else {
	    icon.setImageResource(R.drawable.favorite_session_empty);
	}

	title.setText(item.getTitle());

	// An empty subtitle or address hides its view rather than leaving a blank line.
	if (item.getSubtitle().equalsIgnoreCase("")) {
	    subtitle.setVisibility(View.GONE);
	} else {
	    subtitle.setVisibility(View.VISIBLE);
	    subtitle.setText(Html.fromHtml(item.getSubtitle()));
	}

	if (item.getAddress().equalsIgnoreCase("")) {
	    place.setVisibility(View.GONE);
	} else {
	    place.setVisibility(View.VISIBLE);
	    place.setText(item.getAddress());
	}

	item.getSubtitle();
	questions.setVisibility(View.VISIBLE);
	// Picks the wording by count: 1 uses file_count_one, 2 to 4 use file_count_two, and 0 or 5 and
	// above use file_count_more; for example, 3 decks show a bold 3 followed by the file_count_two
	// string.
	int files = slideDecks.get(item.getId()).size();
	if (files == 1) {
	    questions.setText(Html.fromHtml("<b>" + files
		    + "</b> "
		    + context.getResources().getString(R.string.file_count_one)));
	} else if (files > 1 && files < 5) {
	    questions.setText(Html.fromHtml("<b>" + files
		    + "</b> "
		    + context.getResources().getString(R.string.file_count_two)));
	} else {
	    questions.setText(Html.fromHtml("<b>" + files
		    + "</b> "
		    + context.getResources().getString(R.string.file_count_more)));
	}
    }

    private void setCategory(View convertView, Session listText) {
	TextView category = (TextView) convertView
		.findViewById(R.id.element_schedule_row_day_title);
	category.setText(listText.getTitle());
    }

    public Session getFirstSession() {
	// Returns the first row that is not a header, or null when the list is empty or holds only
	// headers.
	if (items != null && items.size() > 0) {
	    for (Session session : items) {
		if (!session.isCategory())
		    return session;
	    }
	}
	return null;
    }

    /**
     * Returns the row at selected, which can be a header; setItems keeps selected below items.size().
     */
    public Session getSelectedSession() {
	if (items != null && items.size() > 0) {
	    return items.get(selected);
	}
	return null;
    }

    public void setHashMap(LinkedHashMap<Integer, ArrayList<SlideDeck>> map) {
	slideDecks = map;

    }

    /**
     * Appends to items without clearing it first, and returns true when the adapter then holds at
     * least one row.
     */
    public boolean setItems(List<Session> sessions) {
	boolean added = false;
	if (sessions.size() > 0) {

	    // A leading session with id 0 is placed ahead of the groups and removed from the caller's
	    // list, so the loop below never classifies it.
	    if (sessions.get(0).getId() == 0) {
		this.items.add(sessions.get(0));
		sessions.remove(0);
	    }

	    List<Session> now = new ArrayList<Session>();
	    List<Session> ended = new ArrayList<Session>();
	    List<Session> future = new ArrayList<Session>();

	    // Each group starts with a synthetic header flagged as a category, so a group holding only
	    // its header has size 1.
	    Session categoryNew = new Session();
	    categoryNew.setTitle(context.getString(R.string.now));
	    categoryNew.setCategory(true);
	    now.add(categoryNew);

	    Session categoryEnded = new Session();
	    categoryEnded.setTitle(context.getString(R.string.recently_ended));
	    categoryEnded.setCategory(true);
	    ended.add(categoryEnded);

	    Session categoryFuture = new Session();
	    categoryFuture.setTitle(context.getString(R.string.soon));
	    categoryFuture.setCategory(true);
	    future.add(categoryFuture);

	    // Checked again because removing the id-0 session can leave the list empty.
	    if (sessions != null && sessions.size() > 0) {
		Calendar cal = Calendar.getInstance(TimeZone
			.getTimeZone("GMT+1:00"));
		for (int i = 0; i < sessions.size(); i++) {
		    Calendar itemcalStart = Calendar.getInstance();
		    Calendar itemcalEnd = Calendar.getInstance();
		    itemcalStart.setTime(sessions.get(i).getStartDate());
		    // With no end date, a session is treated as lasting until 23:59 on its start day.
		    if (sessions.get(i).getEndDate() != null) {
			itemcalEnd.setTime(sessions.get(i).getEndDate());
		    } else {
			itemcalEnd.setTime(sessions.get(i).getStartDate());
			itemcalEnd.set(Calendar.HOUR_OF_DAY, 23);
			itemcalEnd.set(Calendar.MINUTE, 59);
		    }
		    // Now means started at or before the current time and not yet ended; ended means the
		    // current time is at or past the end; anything else starts later. For example, a
		    // session from 10:00 to 11:00 checked at 11:00 is ended, and checked at 10:00 it is
		    // now.
		    if (!itemcalStart.getTime().after(cal.getTime())
			    && cal.getTime().before(itemcalEnd.getTime())) {
			now.add(sessions.get(i));
		    } else if (!cal.getTime().before(itemcalEnd.getTime())) {
			ended.add(sessions.get(i));
		    } else {
			future.add(sessions.get(i));
		    }
		}

		// A group is added only when it holds a session besides its header, in the order now,
		// recently ended, soon.
		if (now.size() > 1) {
		    this.items.addAll(now);
		}
		if (ended.size() > 1) {
		    this.items.addAll(ended);
		}
		if (future.size() > 1) {
		    this.items.addAll(future);
		}
	    }

	    // selected is shared with earlier adapters; at or past the end of this list it starts again.
	    if (selected >= this.items.size()) {
		selected = 0;
	    }
	    // Moves selected past leading headers, so with items [Now header, A, B] it becomes 1 and
	    // points at A.
	    if (selected == 0) {
		for (Session session : this.items) {
		    if (!session.isCategory()) {
			break;
		    } else {
			selected++;
		    }
		}
	    }
	    notifyDataSetChanged();
	    added = this.items.size() > 0;
	}
	return added;
    }

}
