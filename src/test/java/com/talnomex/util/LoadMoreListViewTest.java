/*
 * Checks when LoadMoreListView asks its OnLoadMoreListener for more items, counting the asks in
 * asked. Each test lays the list out at a fixed 480 by 800 size inside a Robolectric activity,
 * grows the adapter in pages of 40 items and moves the selection to the last item to bring the end
 * of the list into view.
 */
package com.talnomex.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreListViewTest {
	private LoadMoreListView list;
	private ArrayAdapter<String> adapter;
	private int asked;
	private boolean offline;

	@Before
	public void setUp() {
		// The list needs a real activity window so that its layout can report which items are on
		// screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new LoadMoreListView(activity, null);
		adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				asked++;
				// When offline is set, the listener answers each ask with the offline info instead
				// of new items, so no load is left running.
				if (offline) {
					list.DisplayOfflineInfo();
				}
			}
		});
		activity.setContentView(list);
		// Three items fill only part of the 800 pixel height, so the end of the list shows at the
		// first layout.
		adapter.addAll("a", "b", "c");
	}

	private void layout() {
		for (int i = 0; i < 3; i++) {
			layoutWithoutIdle();
			// Idling runs the main-looper work that a layout posted, and the three rounds let work
			// posted by one pass be laid out and run by the next.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void layoutWithoutIdle() {
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private void addPage() {
		adapter.addAll(Collections.nCopies(40, "x"));
		// Marks the running load as done, which lets the list ask again.
		list.onLoadMoreComplete();
		layout();
	}

	@Test
	public void asksAtTheEndOnlyWhenNotLoadingAndNotAllLoaded() {
		layout();
		assertEquals("the end is shown: ask once, not again while that load runs", 1, asked);
		addPage();
		assertEquals("the end is off screen", 1, asked);
		list.setSelection(adapter.getCount() - 1);
		layout();
		assertEquals("scrolled to the end", 2, asked);
		list.allLoaded();
		addPage();
		list.setSelection(adapter.getCount() - 1);
		layout();
		assertEquals("all loaded", 2, asked);
	}

	@Test
	public void anAskThatNewItemsOvertookIsLeftToTheNextLayout() {
		layoutWithoutIdle();
		// The items arrive after the layout but before its posted work runs, so the ask that
		// layout queued must find the end off screen and be dropped.
		adapter.addAll(Collections.nCopies(40, "x"));
		layout();
		assertEquals("the end of the new items is off screen", 0, asked);
		list.setSelection(adapter.getCount() - 1);
		layout();
		assertEquals("scrolled to the end", 1, asked);
	}

	@Test
	public void offlineAnswerAsksAgainOnlyAfterTheUserScrolls() {
		offline = true;
		layout();
		layout();
		assertEquals(1, asked);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		layout();
		assertEquals(2, asked);
	}
}
