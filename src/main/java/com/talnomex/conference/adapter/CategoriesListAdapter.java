/*
 * Holds its own copy of the categories, filled by setItems and read by getView, which inflates
 * element_category_row only when no recycled view is given and rebinds colour, name and date range
 * on each call. The rows take no taps, since isEnabled answers false for every position.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour legend of the schedule (LegendActivity, CategoriesFragment): each colour category with
 * its colour, its name and, for an event, its dates.
 */
public class CategoriesListAdapter extends BaseAdapter {

	public boolean xlarge = false;
	List<ColorCategory> items = new ArrayList<ColorCategory>();
	LayoutInflater mInflater;

	public CategoriesListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ColorCategory getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Every row is disabled, so the list draws no selection and delivers no clicks: the legend is
	 * read-only.
	 */
	@Override
	public boolean isEnabled(int pos) {
		return false;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ColorCategory item = items.get(pos);
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.element_category_row, parent, false);
		((ImageView) convertView.findViewById(R.id.element_category_row_color)).setBackgroundColor(item.getColor());
		((TextView) convertView.findViewById(R.id.element_category_row_title)).setText(Html.fromHtml(item.getName()));
		// The date text is set even when it will be hidden, so a recycled row never keeps another
		// category's dates.
		TextView date = (TextView) convertView.findViewById(R.id.element_category_row_date);
		date.setText(item.getDateFrom() + " - " + item.getDateTo());
		// Only the start date decides visibility: an empty dateFrom hides the line whatever dateTo
		// holds.
		date.setVisibility(item.getDateFrom().length() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Copies the entries rather than keeping the list, so later changes to the caller's list don't
	 * reach the adapter until setItems is called again.
	 */
	public void setItems(List<ColorCategory> list) {
		items.clear();
		items.addAll(list);
		notifyDataSetChanged();
	}
}
