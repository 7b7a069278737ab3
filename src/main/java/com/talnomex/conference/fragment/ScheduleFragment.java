/*
 * Shows only the favourited sessions from a given list in a ListView, with an empty-state panel
 * when there are none. onCreateView inflates the layout, builds the adapter and preselects the
 * first favourite. onResume filters again, restores the scroll position saved in onPause and, when
 * MainActivity has a detail pane, opens the first favourite there. refreshFavs repeats the
 * filtering on demand, and it relies on onCreateView having set the adapter and views.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ScheduleListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.iotglobal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScheduleFragment extends Fragment {
	private ListView listView;
	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;
	ScheduleListAdapter adapter;

	/**
	 * Scroll position (row and pixel offset) saved in onPause and restored in onResume through
	 * setSelectionFromTop; both start at 0, so the first resume shows the top of the list.
	 */
	private int index;

	private int top;

	boolean isFavourite = true;

	/**
	 * The no-argument constructor leaves this empty, so no favourites can appear then.
	 */
	List<Session> list = new ArrayList<Session>();

	public ScheduleFragment(List<Session> list) {
		this.list = list;
	}
	
	public ScheduleFragment() {
		new SimpleDateFormat("ss:mm:dd:MM:yyyy");
	}

	TabHost mTabHost;

	MainActivity mainAct;

	@Override
	public void onPause() {
		super.onPause();
		// If the first visible row is partly scrolled off, the next row is recorded instead; for
		// example, row 4 at top -30 with row 5 at top 70 saves index 5 and top 70, so restoring
		// lands on a fully visible row.
		if (listView != null) {
			index = listView.getFirstVisiblePosition();
			View v = (View) listView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			if (top < 0 && listView.getChildAt(1) != null) {
				index++;
				top = listView.getChildAt(1).getTop();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// mainAct stays null under any other activity, and is dereferenced below.
		if (getActivity() instanceof MainActivity)
			mainAct = (MainActivity) getActivity();
		// Filtering runs on every resume, so favourites changed in other screens show up on
		// return.
		List<Session> favoritedList = new ArrayList<Session>();
		for (Session session : list) {

			if (SessionFactory.isSessionFavourite(session)) {
				favoritedList.add(session);
			}

		}
		
		adapter.setItems(favoritedList);
		
		adapter.notifyDataSetChanged();
		
		// A non-null contentDetails marks the two-pane layout; the first favourite replaces
		// whatever fragment is in content_main_details, which matches the item preselected in
		// onCreateView.
		if (mainAct.contentDetails != null) {
			adapter.notifyDataSetChanged();
			if (favoritedList.size() > 0) {
				SessionFragment fragment = new SessionFragment(
						favoritedList.get(0).getId());

				FragmentManager fragmentManager = mainAct
						.getSupportFragmentManager();
				fragmentManager
						.beginTransaction()
						.replace(R.id.content_main_details, fragment)
						.commit();
			} else {
				showNoData(getActivity().getString(R.string.no_favorites), true);
			}
		}
		if (favoritedList.size() == 0) {

			showNoData(getActivity().getString(R.string.no_favorites), true);
		} else {
			hideNoData();
		}
		
		super.onResume();
		// listView is only set by onCreateView, so this check skips the restore when no view
		// exists.
		if (listView != null) {
			((ListView) listView).setSelectionFromTop(index, top);
		}
		Log.d("CUSTOM", "ScheduleFragment");
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps list, index and top across configuration changes, while
		// onCreateView still rebuilds the views and adapter each time.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	/**
	 * Must run before showNoData or hideNoData, which dereference these three views without
	 * checks.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	// Always shows the "no favorites" message regardless of the given text.
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		// With showImg false only the text stays visible; the image takes no space.
		noDataImg.setVisibility(!showImg ? View.GONE : View.VISIBLE);
		noDataText.setText(R.string.no_favorites);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		// attachToRoot is false because the FragmentManager attaches the returned view to the
		// container.
		View v = inflater.inflate(R.layout.schedule_new, container, false);
		
		
		initNoData(v);
		
		listView = (ListView) v.findViewById(R.id.schedule_list);
		adapter = new ScheduleListAdapter(getActivity(), isFavourite);
		// This cast throws ClassCastException unless the host is a MainActivity, unlike the
		// instanceof check in onResume.
		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		listView.setAdapter(adapter);
		
		List<Session> sortedList = new ArrayList<Session>();
	
		SimpleDateFormat format = new SimpleDateFormat("hh:mm:dd:MM:yyyy");
		List<Session> favoritedList = new ArrayList<Session>();
		for (Session session : list) {

			if (SessionFactory.isSessionFavourite(session)) {
				favoritedList.add(session);
			}

		}
		// An empty favourites list leaves no item preselected.
		if (favoritedList.size() > 0) {
			adapter.setSelectedItemId(favoritedList.get(0).getId());
		}
		adapter.setItems(favoritedList);
		
		
		final View legendDivider = v.findViewById(R.id.legend_divider);
		final TextView legend = (TextView) v.findViewById(R.id.legend);
		// Tapping the legend opens LegendActivity in the host activity.
		legend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(getActivity(), LegendActivity.class));
			}
		});
		if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
		} else {
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Unlike onResume, this updates only the list and the empty state and never replaces the
	 * detail-pane fragment.
	 */
	public void refreshFavs() {
		List<Session> favoritedList = new ArrayList<Session>();
		for (Session session : list) {

			if (SessionFactory.isSessionFavourite(session)) {
				favoritedList.add(session);
			}

		}
		adapter.setItems(favoritedList);
		if(favoritedList.size()>0) {
			hideNoData();
		} else {
			showNoData(getActivity().getString(R.string.no_favorites), true);
		}

	}

}
