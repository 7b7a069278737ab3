package com.talnomex.conference.adapter;

import android.content.Context;

/**
 * The event categories list (colour, name, dates; the chosen one highlighted on tablets). The
 * rows are the feedback categories' rows, so the logic stays in FeedbackCategoriesListAdapter.
 */
public class EventCategoriesListAdapter extends FeedbackCategoriesListAdapter {

	public EventCategoriesListAdapter(Context ctx) {
		super(ctx);
	}
}
