/*
 * Inflates the no_data layout, makes it visible and writes the text given to setText into its
 * message view. Without a text, the layout's own message stays.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.iotglobal.R;

/**
 * Shows a message where there is nothing to list (e.g. no places).
 */
public class NoDataFragment extends Fragment {

	private String text;

	/**
	 * Must be called before the view is created. A later call does not change a view already
	 * shown.
	 */
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.no_data, container, false);
		view.setVisibility(View.VISIBLE);
		if (text != null) {
			((TextView) view.findViewById(R.id.no_data_text)).setText(text);
		}
		return view;
	}
}
