package com.jalvito.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image into the view and lets the user zoom it with two fingers (from
 * the fitted size up to the max zoom) and pan it with one. The image never leaves its edges
 * inside the view, and stays centred along a side where it is smaller than the view.
 */
public class TouchImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float maxZoom = 3f;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	/** Back to the fitted, centred image. */
	public void resetZoom() {
		Drawable d = getDrawable();
		int width = getWidth(), height = getHeight();
		zoom = 1f;
		if (d == null || width == 0 || height == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = Math.min((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - d.getIntrinsicWidth() * scale) / 2f, (height - d.getIntrinsicHeight() * scale) / 2f);
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called from the ImageView constructor too, before the fields exist.
		if (scaleDetector != null) {
			resetZoom();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Panning goes on with the finger that stays down.
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stays);
				lastY = event.getY(stays);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInside();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}

	/** A zoomed image pans before a parent such as a ViewPager may scroll. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = imageRect();
		return r != null && (direction < 0 ? r.left < 0 : r.right > getWidth());
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}

	private void keepInside() {
		RectF r = imageRect();
		if (r == null) {
			return;
		}
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
