/*
 * Lists places through PlacesCategoryAdapter, passing it the selection callback, and has a no-data
 * panel that callers can show or hide. setCommInterface must be called before onCreateView,
 * because the adapter receives mComm only when it is constructed. setData can come before or after
 * the view exists, since it pushes to the adapter once there is one, and onResume pushes the
 * current list again.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.adapter.PlacesCategoryAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;

public class PlacesCategoryListFragment extends Fragment {
    ListView list;
    PlacesCategoryAdapter adapter;

    private ArrayList<Place> places = new ArrayList<Place>();
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;
    /* NO DATA*/
    private LinearLayout noDataLL;
    private TextView noDataText;
    private View noDataImg;

    private void initNoData(View v) {
        this.noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        this.noDataImg = v.findViewById(R.id.no_data_img);
        this.noDataText = (TextView) v.findViewById(R.id.no_data_text);
    }

    /**
     * Valid only after onCreateView, because initNoData fills these fields; before that they are
     * null.
     */
    public void showNoData(String text, boolean showImage) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImage ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    public PlacesCategoryListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.placescategory, container, false);
        initNoData(v);
        list = (ListView) v.findViewById(R.id.listview);
        // mComm is captured here, so a setCommInterface call made after this point never reaches
        // the adapter.
        adapter = new PlacesCategoryAdapter(getActivity(), mComm);
        list.setAdapter(adapter);
        adapter.setItems(places);
        return v;
    }

    @Override
    public void onResume() {
        // Reapplies the list on every resume, so changes made to the shared list while paused show
        // up.
        if (places != null)
            adapter.setItems(places);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
    }

    public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm) {
        this.mComm = mPlacesMapComm;
    }

    public void setData(ArrayList<Place> places) {
        this.places = places;
        // Before onCreateView there is no adapter; the list is only stored, and onCreateView
        // applies it.
        if (adapter != null)
            adapter.setItems(places);
    }

}
