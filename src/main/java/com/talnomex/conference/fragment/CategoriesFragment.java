/*
 * Lists the colour categories stored in preferences. onCreateView inflates the list and creates
 * the adapter, switching it to xlarge mode when the MainActivity host has contentDetails. onResume
 * rebuilds the category list from preferences and pushes it into that adapter, so it relies on
 * onCreateView having run first. Ids are read by position, while names and colours are keyed by
 * id.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories view
 * 
 * 
 */
public class CategoriesFragment extends Fragment {

	CategoriesListAdapter adapter;

	/**
	 * Set in onCreate only when the host is a MainActivity, otherwise null.
	 */
	MainActivity mainAct;

	/**
	 * Turns off the action bar's custom view before pausing; the host must be an
	 * AppCompatActivity.
	 */
	@Override
	public void onPause() {
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayShowCustomEnabled(false);

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: {

			return super.onOptionsItemSelected(item);

		}

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onResume() {
		List<ColorCategory> items = new ArrayList<ColorCategory>();
		// Example: COLOR_CAT_COUNT 2, COLOR_CAT_ID_0 = 5 and COLOR_CAT_ID_1 = 9 yield two
		// categories, read from COLOR_CAT_NAME_5/COLOR_CAT_COLOR_5 and
		// COLOR_CAT_NAME_9/COLOR_CAT_COLOR_9. A count of 0 gives an empty list.
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");

		for (int i = 0; i < count; i++) {
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			items.add(new ColorCategory(id, PreferencesUtil
					.getString("COLOR_CAT_NAME_" + id), PreferencesUtil
					.getInt("COLOR_CAT_COLOR_" + id)));
		}

		adapter.setItems(items);
		adapter.notifyDataSetChanged();
		super.onResume();

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, though onCreateView still makes a new adapter for
		// each view.
		setRetainInstance(true);
		if (getActivity() instanceof MainActivity) {
			mainAct = (MainActivity) getActivity();
		}
		setHasOptionsMenu(true);

	}

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private void initNoData(final View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(final String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);

		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);

		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_new, container, false);

		initNoData(v);

		ListView listView = (ListView) v.findViewById(R.id.schedule_list);

		// Rebuilt with each view and filled by onResume; the cast below requires a MainActivity
		// host.
		adapter = new CategoriesListAdapter(getActivity());

		// somehow it's on xlarge
		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}

		listView.setAdapter(adapter);

		return v;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

	}

}
