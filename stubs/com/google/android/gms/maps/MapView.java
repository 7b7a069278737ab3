/*
 * Part of the stand-in for Google Maps (play-services-maps), which is served only as AndroidX
 * builds whose SupportMapFragment cannot extend the support library Fragment this code uses.
 * A map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain placeholder in place of the map: a flat background with the word "Map", and the
 * info windows of the titled markers. getMapAsync hands its GoogleMap on the main thread.
 */
public class MapView extends FrameLayout {
	final LinearLayout infoWindows;
	private final GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE3, 0xEB, 0xD8));
		TextView label = new TextView(context);
		label.setText("Map");
		label.setTextColor(Color.DKGRAY);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindows = new LinearLayout(context);
		infoWindows.setOrientation(LinearLayout.VERTICAL);
		addView(infoWindows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		map = new GoogleMap(this);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
