package com.jalvito.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounded copies of bitmaps (avatars, logos and their placeholders).
 */
public class ImageUtil {

	/** The bitmap with its corners rounded as far as they go: a square becomes a circle. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		return getRoundedBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
	}

	/** The bitmap with its corners rounded by the given radius in pixels. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		return output;
	}

	/** The centre square of the bitmap, cut to a circle. */
	public static Bitmap getRoundedSquareBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		return getRoundedBitmap(square);
	}
}
