/*
 * Keeps two parallel lists, so page n of the pager shows fragments.get(n) under the tab text
 * titles.get(n). addFragment appends to both and tells the pager its count changed.
 */
package com.talnomex.conference.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ViewPager: fragments added in order, each with the title its tab shows.
 */
public class FragmentPagesAdapter extends FragmentPagerAdapter {

	/**
	 * Always as long as titles, since only addFragment writes either list.
	 */
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<String> titles = new ArrayList<String>();

	public FragmentPagesAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the stored instance; FragmentPagerAdapter calls this only for a position it
		// holds no fragment for yet.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
