/*
 * Fills its bounds with one colour whose own alpha setAlpha scales rather than replaces;
 * getOpacity reports from the paint's resulting alpha.
 */
package com.jalvito.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that fills its bounds with one colour.
 */
public class IcsColorDrawable extends Drawable {

	private final Paint paint = new Paint();
	private int color;

	public IcsColorDrawable(int color) {
		this.color = color;
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		// The colour's own alpha is scaled by the requested one: a colour with alpha 128 and
		// setAlpha(128) gives 128 * 128 / 255 = 64.
		paint.setAlpha(alpha * (color >>> 24) / 255);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Until setAlpha runs, this is the colour's own alpha, set by paint.setColor.
		int alpha = paint.getAlpha();
		if (alpha == 255)
			return PixelFormat.OPAQUE;
		return alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
	}
}
