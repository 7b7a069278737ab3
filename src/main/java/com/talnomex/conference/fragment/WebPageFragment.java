package com.talnomex.conference.fragment;

import android.os.Bundle;

/**
 * A web link of the event (a menu section titled with the link's name), and the page of
 * WebPageActivity: the page at url, whose history the back key walks first (canGoBack).
 */
public class WebPageFragment extends WebViewFragment {

	public WebPageFragment() {
	}

	public WebPageFragment(String title, String url) {
		super(url);
		getArguments().putString("title", title);
	}

	public String getTitle() {
		Bundle args = getArguments();
		return args == null ? "" : args.getString("title", "");
	}

	/** Steps the page back when it can (the back key); false when it shows its first page. */
	public boolean canGoBack() {
		return goBack(webView);
	}
}
