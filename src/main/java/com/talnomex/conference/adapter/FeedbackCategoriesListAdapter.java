package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class FeedbackCategoriesListAdapter.
 */
public class FeedbackCategoriesListAdapter extends BaseAdapter {
	/**
	 * The Items.
	 */
	List<ColorCategory> items = new ArrayList<ColorCategory>();

	/**
	 * The Selected.
	 */
	int selected = 0;
	/**
	 * The Selected id.
	 */
	int selectedId = -1;

	/**
	 * The X large.
	 */
	public boolean xlarge = false;

	/**
	 * The M inflater.
	 */
	LayoutInflater mInflater;
	/**
	 * The Context.
	 */
	Context context;

	/**
	 * Instantiates a new Feedback categories list adapter.
	 * 
	 * @param ctx
	 *            the ctx
	 */
	public FeedbackCategoriesListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		selected = 0;
	}

	/**
	 * Gets count.
	 * 
	 * @return the count
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Gets item.
	 * 
	 * @param pos
	 *            the pos
	 * @return the item
	 */
	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Check and set id.
	 * 
	 * @param id
	 *            the id
	 */
	public void checkAndSetId(int id) {
		// Setting the id redraws every row so the highlight moves to the matching category.
		Log.d("checkandsetid", "" + id);
		selectedId = id;
		notifyDataSetChanged();
	}

	/**
	 * Gets item id.
	 * 
	 * @param pos
	 *            the pos
	 * @return the item id
	 */
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup container) {
		ColorCategory item = items.get(pos);

		// The row is always freshly inflated with tag false, so the tag check below only binds the
		// same data again through setItem.
		view = inflateAndSetItem(view, item);

		if (view.getTag() != null) {
			if ((Boolean) view.getTag()) {
				view = inflateAndSetItem(view, item);
			} else {
				setItem(view, item);
			}
		}

		// The highlight follows the category id, not the position. Only xlarge layouts show the
		// selection colour; every other case uses selector_white. With selectedId at -1, no row
		// matches unless a category id is -1.
		if (item.getId() == selectedId) {
			if (xlarge) {
				view.setBackgroundColor(ActionBarUtil.getSelectionColor());
			} else {
				view.setBackgroundResource(R.drawable.selector_white);
			}

		} else {
			view.setBackgroundResource(R.drawable.selector_white);
		}

		return view;
	}

	private View inflateAndSetItem(View view, ColorCategory item) {
		view = mInflater.inflate(R.layout.element_category_row, null);
		view.setTag(false);

		setItem(view, item);
		return view;
	}

	private void setItem(View view, ColorCategory item) {
		TextView element_category_row_title = (TextView) view.findViewById(R.id.element_category_row_title);
		TextView element_category_row_date = (TextView) view.findViewById(R.id.element_category_row_date);
		ImageView element_category_row_color = (ImageView) view.findViewById(R.id.element_category_row_color);

		element_category_row_color.setBackgroundColor(item.getColor());
		element_category_row_title.setText(Html.fromHtml(item.getName()));
		// Shown as "from - to" using the string form of both dates.
		element_category_row_date.setText(item.getDateFrom() + " - " + item.getDateTo());
	}

	/**
	 * Sets items.
	 * 
	 * @param items
	 *            the items
	 */
	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
