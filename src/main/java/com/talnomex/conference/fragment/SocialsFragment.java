/*
 * Builds the socials list from three parallel tables (preference key, page type, title) and keeps
 * only the pages whose preference holds a non-empty address. The tap handler and the empty-list
 * check both read the list of kept types that onCreateView fills. A tap starts
 * SocialWebViewActivity with the chosen page type in the "social_type" extra.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu's socials section: the event's social pages that its data names (the preferences
 * FACEBOOK_URL, STARPIN_URL and TWITTER_URL); a tap opens the page in SocialWebViewActivity.
 */
public class SocialsFragment extends Fragment {

	/**
	 * URL_KEYS, TYPES and TITLES are parallel: index i of each describes the same page, so they
	 * must keep the same length and order.
	 */
	private static final String[] URL_KEYS = { "FACEBOOK_URL", "STARPIN_URL", "TWITTER_URL" };
	private static final int[] TYPES = { SocialWebViewActivity.socialWebFacebook,
			SocialWebViewActivity.socialWebStarpin, SocialWebViewActivity.socialWebTwitter };
	private static final int[] TITLES = { R.string.facebook_title, R.string.starpin_title, R.string.twitter_title };

	ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.socials, container, false);
		// Filled alongside titles, so a row's position in the list is also its index here; for
		// example, with only STARPIN_URL and TWITTER_URL set, position 0 is the Starpin page.
		final List<Integer> types = new ArrayList<Integer>();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < URL_KEYS.length; i++) {
			// A key whose value has zero length hides that page from the list.
			if (PreferencesUtil.getString(URL_KEYS[i]).length() > 0) {
				types.add(TYPES[i]);
				titles.add(getString(TITLES[i]));
			}
		}
		list = (ListView) v.findViewById(R.id.socials_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), SocialWebViewActivity.class);
				// Looks up the page type by the tapped row's position.
				intent.putExtra("social_type", types.get(position));
				startActivity(intent);
			}
		});
		// With no page kept, the list is empty and the no-data message shows instead.
		if (types.isEmpty()) {
			v.findViewById(R.id.no_data_ll).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.no_data_text)).setText(R.string.no_socials);
		}
		return v;
	}
}
