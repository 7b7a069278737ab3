package com.talnomex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.iotglobal.R;

/**
 * A ListView that asks its OnLoadMoreListener for more items when its end is shown, once for each
 * item count: it asks again when items were added, or when the user scrolls after an offline
 * answer. It does not ask while a load runs (until onLoadMoreComplete) or once all is loaded.
 * A footer shows the loading and offline states; it is hidden otherwise.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private final View footerContent;
	private final View footerProgress;
	private final TextView footerText;
	private boolean loadingMore;
	private boolean allLoaded;
	/** The item count at the last ask, or -1 when the next end of list may ask. */
	private int askedAtCount = -1;

	public LoadMoreListView(Context context) {
		this(context, null);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		footerContent = footer.findViewById(R.id.load_more_content);
		footerProgress = footer.findViewById(R.id.load_more_progress);
		footerText = (TextView) footer.findViewById(R.id.load_more_text);
		// The layout is also the conversations' "loading" row, shown at once; here it starts hidden.
		footerContent.setVisibility(GONE);
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener lOnLoadMore) {
		onLoadMoreListener = lOnLoadMore;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onLoadMoreListener == null || loadingMore || allLoaded || totalItemCount == askedAtCount
				|| firstVisibleItem + visibleItemCount < totalItemCount) {
			return;
		}
		loadingMore = true;
		askedAtCount = totalItemCount;
		// Posted, because onScroll runs inside a layout pass, which would hold back the footer change.
		post(new Runnable() {
			@Override
			public void run() {
				// items came in meanwhile (e.g. the first page): the next layout decides again
				if (allLoaded || onLoadMoreListener == null || getCount() != askedAtCount) {
					askedAtCount = -1;
					loadingMore = false;
					requestLayout();
					return;
				}
				displayOnlineInfo();
				onLoadMoreListener.onLoadMore();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			askedAtCount = -1;
		}
	}

	/** The footer shows that more is being loaded. */
	public void displayOnlineInfo() {
		showFooter(true, R.string.load_more_loading);
	}

	/** The footer shows that nothing can be loaded offline; the next scroll to the end asks again. */
	public void DisplayOfflineInfo() {
		loadingMore = false;
		showFooter(false, R.string.load_more_offline);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		footerContent.setVisibility(GONE);
	}

	public void allLoaded() {
		setAllLoaded(true);
	}

	public void setAllLoaded(boolean b) {
		allLoaded = b;
		if (b) {
			footerContent.setVisibility(GONE);
		} else {
			askedAtCount = -1;
		}
	}

	private void showFooter(boolean progress, int text) {
		footerProgress.setVisibility(progress ? VISIBLE : GONE);
		footerText.setText(text);
		footerContent.setVisibility(VISIBLE);
	}
}
