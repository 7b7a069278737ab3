package com.jalvito.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of tabs, one for each page of the bound ViewPager, showing the page titles. The current
 * page's tab is bold and underlined, in black or white, whichever shows on the background.
 * Tapping a tab shows that page. The owner passes the pager's page changes in through
 * onPageSelected, which are handed on to the listener set here. Without a pager or an adapter
 * the strip is just empty.
 */
public class ExceptionFriendlyTabIndicator extends View {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selected;
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final float density;

	public ExceptionFriendlyTabIndicator(Context context) {
		this(context, null);
	}

	public ExceptionFriendlyTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setViewPager(ViewPager vp) {
		viewPager = vp;
		selected = vp.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
		listener = onPageChangeListener;
	}

	public void onPageSelected(int position) {
		selected = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	private int count() {
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (textPaint.getTextSize() + 24 * density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		if (count == 0) {
			return;
		}
		// Black text on a light background, white on a dark one.
		int bg = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE;
		int color = Color.red(bg) * 299 + Color.green(bg) * 587 + Color.blue(bg) * 114 > 128000 ? Color.BLACK : Color.WHITE;
		textPaint.setColor(color);
		linePaint.setColor(color);
		float tabWidth = (float) getWidth() / count;
		float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		for (int i = 0; i < count; i++) {
			CharSequence title = viewPager.getAdapter().getPageTitle(i);
			boolean current = i == selected;
			textPaint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			textPaint.setAlpha(current ? 255 : 160);
			CharSequence text = TextUtils.ellipsize(title == null ? "" : title, textPaint, tabWidth - 8 * density, TextUtils.TruncateAt.END);
			canvas.drawText(text.toString(), tabWidth * i + tabWidth / 2f, baseline, textPaint);
			if (current) {
				canvas.drawRect(tabWidth * i, getHeight() - 3 * density, tabWidth * (i + 1), getHeight(), linePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = count();
		if (count == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int tab = (int) (event.getX() * count / getWidth());
			viewPager.setCurrentItem(Math.max(0, Math.min(count - 1, tab)));
		}
		return true;
	}
}
