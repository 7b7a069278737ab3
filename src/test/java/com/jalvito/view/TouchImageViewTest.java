/*
 * Drives a 400x400 TouchImageView that shows a 200x100 bitmap with built touch events, and reads
 * its image matrix to check fitting, the zoom limit, pan bounds and reset. The view starts at the
 * fit scale 400 / 200 = 2 and is centred with a top offset of (400 - 100 * 2) / 2 = 100.
 */
package com.jalvito.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {
	private final long down = SystemClock.uptimeMillis();
	private long time = down;

	/**
	 * Builds a finger event from x,y pairs, one pointer per pair with ids 0 to n-1. Each call
	 * moves the event time on by 20 ms from one shared down time, so all events of the test form
	 * one timeline.
	 */
	private MotionEvent event(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 20;
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private float[] values(TouchImageView view) {
		float[] v = new float[9];
		new Matrix(view.getImageMatrix()).getValues(v);
		return v;
	}

	@Test
	public void pinchStopsAtMaxZoomPanStaysInsideAndResetFits() {
		TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		view.setMaxZoom(3f);
		assertEquals("fitted to the width", 2f, values(view)[Matrix.MSCALE_X], 0.01f);
		assertEquals("centred vertically", 100f, values(view)[Matrix.MTRANS_Y], 0.01f);

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 200));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200));
		// Twenty moves widen the finger spread from 100 px to 1100 px, an 11x pinch that would
		// pass the limit.
		for (int i = 1; i <= 20; i++) {
			view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150 - 25 * i, 200, 250 + 25 * i, 200));
		}
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -350, 200, 750, 200));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, -350, 200));
		// Max zoom 3 counts from the fitted scale, so the absolute scale stops at 2 * 3 = 6.
		assertEquals("zoom stops at the max", 6f, values(view)[Matrix.MSCALE_X], 0.01f);

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// At scale 6 the image is 1200x600, larger than the view. A drag far to the lower right
		// would pull it past its top-left corner, so both offsets clamp to 0.
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2000, 2000));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 2000, 2000));
		assertEquals("left edge stays at the view's edge", 0f, values(view)[Matrix.MTRANS_X], 0.01f);
		assertEquals("top edge stays at the view's edge", 0f, values(view)[Matrix.MTRANS_Y], 0.01f);

		// Reset brings back the fitted scale and centring from the start.
		view.resetZoom();
		assertEquals(2f, values(view)[Matrix.MSCALE_X], 0.01f);
		assertEquals(100f, values(view)[Matrix.MTRANS_Y], 0.01f);
	}
}
