/*
 * Keeps the photo fragments in a list that addItem appends to and getItem and getCount read, so
 * page n is the nth fragment added. As a FragmentStatePagerAdapter, it lets pages away from the
 * current one be destroyed with their state saved.
 */
package com.talnomex.conference.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talnomex.conference.fragment.ImageGalleryFragment;

import java.util.ArrayList;
import java.util.List;

/** The pages of GallerySlideActivity: one ImageGalleryFragment a photo, in the order added. */
public class GallerySlideAdapter extends FragmentStatePagerAdapter {

	private List<ImageGalleryFragment> items = new ArrayList<ImageGalleryFragment>();

	public GallerySlideAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Notifies at once, so the pager's page count grows with each addition.
	 */
	public void addItem(ImageGalleryFragment igf) {
		items.add(igf);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
