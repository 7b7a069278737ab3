package com.talnomex.conference.fragment;

import android.content.Context;

/**
 * The map fragments' maker of pin bitmaps. They draw their pins with ActionBarUtil.getMapPin(),
 * so it only keeps the context it was built with.
 */
public class PinFactory {

	private final Context context;

	public PinFactory(Context context) {
		this.context = context;
	}
}
