/*
 * Callback of ObservableScrollView with its new and old scroll offsets.
 */
package com.talnomex.util;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
