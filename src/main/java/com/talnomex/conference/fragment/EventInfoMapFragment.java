/*
 * Inflates a tab strip and a pager, then in onActivityCreated fills the pager with a list page and
 * a map page built on the child fragment manager. Both pages get the same place-chosen callback,
 * held in a field. onAttachFragment hands that callback to any list or map page attached as a
 * child, which covers pages the child fragment manager recreates from saved state as new instances
 * that lack it. A chosen place goes to the host, cast to MainActivity, so this fragment works only
 * inside that activity.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

/**
 * The event's places in MainActivity's details pane (tablets): a list tab and a map tab, as
 * EventInfoMapActivity shows them on phones. A chosen place opens in the details pane.
 */
public class EventInfoMapFragment extends Fragment {

    private ViewPager viewPager;

    /**
     * One instance shared by both pages; each choice is forwarded unchanged to MainActivity's
     * details pane.
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
        @Override
        public void onPlaceChosen(Place place) {
            ((MainActivity) getActivity()).setEventInfoPlaceDetailsFragment(place);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.event_info_container_fragment, container, false);
        // The shared layout's places details area stays hidden; only the tabs and the pager show
        // here.
        main.findViewById(R.id.places_info_container).setVisibility(View.GONE);
        TabLayout tabLayout = (TabLayout) main.findViewById(R.id.tablayout);
        tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
        ActionBarUtil.initTabLayout(tabLayout, main.findViewById(R.id.indicatorLayout));
        viewPager = (ViewPager) main.findViewById(R.id.viewpager);
        // Tabs are linked to the pager before it has an adapter; their titles are the ones given
        // to addFragment in onActivityCreated.
        tabLayout.setupWithViewPager(viewPager);
        return main;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Child fragment manager, so the pages live inside this fragment and are managed with it.
        FragmentPagesAdapter fragmentsAdapter = new FragmentPagesAdapter(getChildFragmentManager());

        EventPlacesListFragment listFragment = new EventPlacesListFragment();
        listFragment.setCommInterface(mPlacesMapComm);

        EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
        mapFragment.setCommInterface(mPlacesMapComm);

        // The order of addFragment sets the tab order: list first, then map.
        fragmentsAdapter.addFragment(listFragment, getString(R.string.list));
        fragmentsAdapter.addFragment(mapFragment, getString(R.string.map));
        viewPager.setAdapter(fragmentsAdapter);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Pages built in onActivityCreated already have the callback; setting it again here
        // replaces it with the same instance.
        if (childFragment instanceof EventPlacesListFragment) {
            ((EventPlacesListFragment) childFragment).setCommInterface(mPlacesMapComm);
        } else if (childFragment instanceof EventPlacesMapFragment) {
            ((EventPlacesMapFragment) childFragment).setCommInterface(mPlacesMapComm);
        }
    }
}
