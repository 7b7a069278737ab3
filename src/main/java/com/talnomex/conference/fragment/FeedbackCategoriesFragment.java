/*
 * Lists feedback categories rebuilt from preferences and opens feedback for a tapped one. The host
 * must be MainActivity, and a non-null contentDetails there selects a two-pane layout. In that
 * layout a FeedbackFragment replaces the details container and the first category is preselected;
 * without it, a tap starts FeedbackActivity with the category id and name. The no-data views are
 * found only at the end of onCreateView, so showNoData and hideNoData need the view to exist
 * first.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.FeedbackActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventCategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackCategoriesFragment extends Fragment {

    EventCategoriesListAdapter adapter;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);

    }

    /**
     * With showImg false, the image is removed from the layout with GONE, leaving only the text.
     */
    public void showNoData(String s, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(s);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the schedule layout with its legend and divider hidden.
        View v = inflater.inflate(R.layout.schedule_new, container, false);
        v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.legend)).setVisibility(View.GONE);

        MainActivity main = (MainActivity) getActivity();
        adapter = new EventCategoriesListAdapter(getActivity());
        // adapter.xlarge is set only in the two-pane layout.
        if (main.contentDetails != null) {
            adapter.xlarge = true;
        }
        ListView listView = (ListView) v.findViewById(R.id.schedule_list);
        listView.setAdapter(adapter);

        List<ColorCategory> categories = new ArrayList<ColorCategory>();
        // Categories are stored flat: COLOR_CAT_COUNT gives how many there are, COLOR_CAT_ID_i
        // gives the id at index i, and the name and colour are keyed by that id. With a count of 2
        // and COLOR_CAT_ID_0 = 7, the first entry reads COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7.
        int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
        for (int i = 0; i < count; i++) {
            int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
            ColorCategory cc = new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
                    PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
            categories.add(cc);
        }
        adapter.setItems(categories);

        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped category's id goes to checkAndSetId before either pane is opened.
                adapter.checkAndSetId(((ColorCategory) adapter.getItem(position)).getId());
                MainActivity main = (MainActivity) getActivity();
                if (main.contentDetails != null) {
                    // In two-pane mode a new FeedbackFragment is created without arguments, so no
                    // category id is passed to it here.
                    FeedbackFragment fragment = new FeedbackFragment();
                    FragmentManager fm = main.getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.content_main_details, fragment).commit();
                } else {
                    Intent in = new Intent(getActivity(), FeedbackActivity.class);
                    in.putExtra("categoryId", ((ColorCategory) adapter.getItem(position)).getId());
                    in.putExtra("name", ((ColorCategory) adapter.getItem(position)).getName());
                    getActivity().startActivity(in);
                }
            }
        });
        // With an empty list, no details fragment is added and nothing is preselected.
        if (main.contentDetails != null && adapter.getCount() > 0) {
            FeedbackFragment fragment = new FeedbackFragment();
            FragmentManager fm = main.getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.content_main_details, fragment).commit();
            adapter.checkAndSetId(((ColorCategory) adapter.getItem(0)).getId());
        }
        // Must stay before the return so that showNoData and hideNoData find their views.
        initNoData(v);
        return v;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stores nothing of its own; the list is read again from preferences in onCreateView.
        super.onSaveInstanceState(outState);
    }
}
