/*
 * Shows one set of places two ways, as a list tab and a map tab in a ViewPager tied to a
 * TabLayout, with a NoDataFragment overlaid when the set is empty. setData must be called before
 * onActivityCreated, because that is where the list reference is handed to both child fragments.
 * onCreateView builds the tab views and colours the title strip; onActivityCreated then creates
 * the pager adapter and both pages. Choosing a place in either child opens PlaceActivity with that
 * place as an extra.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;

public class PlacesCategoryFragment extends Fragment {

    public static final int LIGHT_AB_BACKGROUND = 0;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View main;
    private PagerTitleStrip pagerTitleStrip;
    private FragmentPagesAdapter fragmentsAdapter;
    private ArrayList<Place> places = new ArrayList<Place>();

    public void setData(ArrayList<Place> places) {
        this.places = places;
    }

    public PlacesCategoryFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager nests both pages inside this fragment's own lifecycle.
        fragmentsAdapter = new FragmentPagesAdapter(getChildFragmentManager());

        // One callback is shared by both pages, so a pick from the list or from the map follows
        // the same path.
        EventPlacesMapFragment.PlacesMapCommunicationInterface comm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

            @Override
            public void onPlaceChosen(Place place) {
                Intent intent = new Intent(getContext(), PlaceActivity.class);
                intent.putExtra("place", place);
                startActivity(intent);
            }
        };

        PlacesCategoryListFragment fr = new PlacesCategoryListFragment();
        fr.setData(places);
        fr.setCommInterface(comm);

        PlacesCategoryMapFragment mapFr = new PlacesCategoryMapFragment();
        mapFr.setData(places);
        mapFr.setCommInterface(comm);

        // Page order is list first, then map; the tab titles come from string resources.
        fragmentsAdapter.addFragment(fr, getString(R.string.list));
        fragmentsAdapter.addFragment(mapFr, getString(R.string.map));

        viewPager.setAdapter(fragmentsAdapter);

        // A null or empty list puts the no-data overlay in the container; otherwise the container
        // is hidden.
        if (places == null || places.size() == 0) {
            showNoData();
        } else {
            main.findViewById(R.id.places_info_container).setVisibility(View.GONE);
        }
    }

    private void showNoData() {
        Fragment noDataFragment = new NoDataFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace leaves at most one fragment in the container, even if this runs more than once.
        ft.replace(R.id.places_info_container, noDataFragment);
        ft.commit();
        main.findViewById(R.id.places_info_container).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.event_info_container_fragment, container, false);
        tabLayout = (TabLayout) main.findViewById(R.id.tablayout);
        View v = main.findViewById(R.id.indicatorLayout);
        tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
        ActionBarUtil.initTabLayout(tabLayout, v);
        viewPager = (ViewPager) main.findViewById(R.id.viewpager);
        pagerTitleStrip = (PagerTitleStrip) main
                .findViewById(R.id.pager_title_strip);
        // Normalises the colour by removing '#' and keeping the last six hex digits, which drops
        // any alpha prefix: "#80FF0000" becomes "FF0000" and then "#FF0000", an opaque red.
        String tColor = Customization.getActionbarBackground().replaceAll("#", "");
        if (tColor.length() > 6) {
            tColor = tColor.substring(tColor.length() - 6);
        }
        tColor = "#" + tColor;
        Log.d("COLOR", tColor);
        pagerTitleStrip.setBackgroundColor(Color.parseColor(tColor));
        tabLayout.setupWithViewPager(viewPager);
        return main;
    }


}
