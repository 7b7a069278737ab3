package com.talnomex.conference.fragment;

import com.talnomex.conference.model.Page;

/**
 * A content page of the event (a menu section titled with the page's name; EventInfo.getPages()),
 * shown from its address on the conference server.
 */
public class PageFragment extends WebViewFragment {

	public PageFragment() {
	}

	public PageFragment(Page page) {
		super(page.getUrl());
		getArguments().putSerializable("page", page);
	}

	public Page getPage() {
		return (Page) getArguments().getSerializable("page");
	}
}
