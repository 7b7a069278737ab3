/*
 * Backs a list of tags in which each row shows a tag's text with a checked or unchecked box icon
 * on the right, chosen from the tag's isChecked flag. The list is held by reference and can be
 * swapped through setListAdapter. getCount and getView read the list through the synchronized
 * getter, so rows show whatever list was set last once observers are notified.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnomex.conference.App;
import com.talnomex.conference.model.Tag;
import com.talnomex.iotglobal.R;

import java.util.List;

public class TagsListAdapter extends BaseAdapter
{

	private LayoutInflater mInflater;
	private List<Tag> listAdapter;
	private Resources res;
	private int listType;
	private Context context;

	private BaseAdapter ownAdapter;

	/**
	 * Null observers stop here instead of reaching the base class, whose observable throws on a
	 * null observer, so unregistering null does nothing.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if (observer != null)
		{
			super.unregisterDataSetObserver(observer);
		}
	}

	public TagsListAdapter(Context c, List<Tag> list)
	{
		mInflater = LayoutInflater.from(c);
		res = c.getResources();
		context = c;
		ownAdapter = this;

		// The caller's list is stored by reference, so later changes to it appear in the rows
		// after notifyDataSetChanged.
		listAdapter = list;
		listType = this.listType;

	}

	@Override
	public int getCount()
	{
		return getListAdapter().size();
	}

	@Override
	public Tag getItem(int position)
	{
		return listAdapter.get(position);
	}

	/**
	 * Ids are positions, so an id names a slot rather than a tag and changes when the list is
	 * reordered.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View output;
		ViewHolder holder;

		final Tag temp = getListAdapter().get(position);

		if (getListAdapter().size() == 0)
		{
			output = new TextView(mInflater.getContext());
		}
		else
		{
			// A new row is inflated on every call and convertView is not reused, so the holder,
			// icon and text color are all set fresh each time.
			convertView = mInflater.inflate(R.layout.element_tags, null);

			holder = new ViewHolder();
			holder.tag = (TextView) convertView.findViewById(R.id.element_tags_title);
			convertView.setTag(holder);

			holder.tag.setText(temp.getTag());

			if (temp.isChecked())
			{
				holder.tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
			}
			else
			{
				holder.tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_unchecked, 0);
			}

			holder.tag.setTextColor(App.getContext().getResources().getColor(R.color.black));

			output = convertView;
		}

		return output;
	}

	/**
	 * Only swaps the reference. Attached views refresh only when notifyDataSetChanged is called.
	 */
	public synchronized void setListAdapter(List<Tag> listAdapter)
	{
		this.listAdapter = listAdapter;
	}

	public synchronized List<Tag> getListAdapter()
	{
		return listAdapter;
	}

	static class ViewHolderNew
	{
		public EditText tagEdit;
		public Button sendBtn;
	}

	static class ViewHolder
	{
		public TextView tag;
	}

}
