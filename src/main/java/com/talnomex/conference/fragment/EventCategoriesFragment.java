/*
 * Lists the stored colour categories that match this fragment's type. It rebuilds them from
 * preferences using COLOR_CAT_COUNT, then COLOR_CAT_ID_i by index, then the name and colour keyed
 * by id. For example, count 2 with ids 4 and 9 reads COLOR_CAT_NAME_4, COLOR_CAT_COLOR_4, and the
 * same keys for 9. When MainActivity has a details pane, a tap replaces that pane with an
 * EventInfoCategoryFragment and the first category opens automatically. Otherwise a tap starts
 * EventInfoCategoryActivity with a "categoryId" extra.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.EventInfoCategoryActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventCategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class EventCategoriesFragment extends Fragment
{
	EventCategoriesListAdapter adapter;
	/**
	 * Defaults to 1; setType only has an effect if called before onCreateView, where the filtering
	 * happens.
	 */
	private int type = 1;
	public void setType(int type){
		this.type = type;
	}
	public int getType(){
		return type;
	}
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Runs at the end of onCreateView, so showNoData and hideNoData can only be used after the
	 * view is created.
	 */
	private void initNoData(View v){
		noDataLL = (LinearLayout)v.findViewById(R.id.no_data_ll);
		noDataImg = (View) v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE: View.GONE);
		noDataText.setText(text);
	}
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v=inflater.inflate(R.layout.schedule_new, container, false);
		v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
		((TextView)v.findViewById(R.id.legend)).setVisibility(View.GONE);
		final MainActivity main = ((MainActivity)getActivity());
		adapter = new EventCategoriesListAdapter(getActivity());		 
		// A non-null contentDetails marks the two-pane layout, and the adapter is told to draw
		// itself for it.
		if (main.contentDetails!=null){
			adapter.xlarge=true;
		}
		final ListView listView=(ListView)v.findViewById(R.id.schedule_list);
		  
		listView.setAdapter(adapter);
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
		final int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i=0;i<count;i++){
			final int id = PreferencesUtil.getInt("COLOR_CAT_ID_"+i);
			final ColorCategory cc = new ColorCategory(id,
					PreferencesUtil.getString("COLOR_CAT_NAME_"+id),
					PreferencesUtil.getInt("COLOR_CAT_COLOR_"+id));
			// Only categories whose getType equals this fragment's type are kept, so the list can
			// be empty.
			if (cc.getType()==type)
				categories.add(cc);
		}
		adapter.setItems(categories);
		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped id is passed to the adapter before navigating, so the row is marked
				// in both layouts.
				adapter.checkAndSetId(((ColorCategory)adapter.getItem(position)).getId());
				final MainActivity main = ((MainActivity)getActivity());				 
				if (main.contentDetails!=null){					 
					final EventInfoCategoryFragment fragment = 
							new EventInfoCategoryFragment();
					fragment.setCategoryId(((ColorCategory)adapter.getItem(position)).getId());
					main.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_main_details, fragment).commit();
				} else {
					Intent in = new Intent(getActivity(), EventInfoCategoryActivity.class);
					in.putExtra("categoryId",((ColorCategory)adapter.getItem(position)).getId()); 
					getActivity().startActivity(in);
				}
			}
		});
		// In two-pane mode the first category is opened and marked at once, so the details pane is
		// not blank; with no categories nothing is opened.
		if (main.contentDetails!=null&&adapter.getCount()>0){
			final EventInfoCategoryFragment fragment = 
					new EventInfoCategoryFragment();
			fragment.setCategoryId(((ColorCategory)adapter.getItem(0)).getId());
			main.getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_main_details, fragment).commit();
			adapter.checkAndSetId(((ColorCategory)adapter.getItem(0)).getId());
		}
		initNoData(v);
		return(v);	
	}
	@Override
	public void onResume() {    
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
