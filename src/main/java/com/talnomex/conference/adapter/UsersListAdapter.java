/*
 * Binds attendee rows: each row shows an avatar loaded by Glide, the full name, and optional
 * position and company lines, with a background picked from the row's place in the list. Rows are
 * recycled through a ViewHolder stored as the view's tag. Tapping a row opens that person's
 * profile, either as a fragment in MainActivity's details pane or as ProfileActivityMeeting, which
 * receives the person through its static attendee field. Lists given to the second constructor or
 * to setListAdapter are filtered of null entries.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragmentMeeting;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class UsersListAdapter extends BaseAdapter
{

	private LayoutInflater mInflater;
	private List<Person> listAdapter;
	private Resources res;
	private Bitmap placeholder;
	private int listType;
	private Context context;

	private BaseAdapter ownAdapter;

	/**
	 * Null observers are ignored rather than passed to the base class, which throws on null.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if (observer != null)
		{
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Starts with an empty list, so getCount is 0 until setListAdapter supplies people.
	 */
	public UsersListAdapter(Context c)
	{
		mInflater = LayoutInflater.from(c);
		listAdapter = new ArrayList<>();
		res = c.getResources();
		context = c;
		ownAdapter = this;

		// Decoded once per adapter and reused as the Glide placeholder for every row.
		placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		listType = this.listType;

	}

	/**
	 * setListAdapter iterates the argument, so list must not be null. The adapter keeps a new list
	 * holding only its non-null entries.
	 */
	public UsersListAdapter(Context c, List<Person> list)
	{
		res = c.getResources();
		setListAdapter(list);
		mInflater = LayoutInflater.from(c);
		context = c;
		ownAdapter = this;

		placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		listType = this.listType;

	}

	@Override
	public int getCount()
	{
		return getListAdapter().size();
	}

	@Override
	public Person getItem(int position)
	{
		return listAdapter.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private void changeBitmapColor(Bitmap sourceBitmap, ImageView image, int color)
	{
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
		Paint p = new Paint();
		ColorFilter filter = new LightingColorFilter(0xFFFFFFFF, 0x0000FF00);
		p.setColorFilter(filter);
		image.setImageBitmap(resultBitmap);

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(resultBitmap, 0, 0, p);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View output;
		ViewHolder holder;

		final Person temp = getListAdapter().get(position);

		if (getListAdapter().size() == 0)
		{
			output = new TextView(mInflater.getContext());
		}
		else
		{
			// Inflation, holder lookups and the arrow tint happen only for a fresh row. A recycled
			// convertView reuses its holder, and the arrow keeps the tint it got when the row was
			// first made.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.element_user_row_panelists, null);

				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);
				holder.nickname = (TextView) convertView.findViewById(R.id.element_user_nick_text);
				holder.desc = (TextView) convertView.findViewById(R.id.element_user_desc_text);
				holder.desc2 = (TextView) convertView.findViewById(R.id.element_user_desc_text_2);

				convertView.findViewById(R.id.arrow_bg);
				ImageView arrowImg = (ImageView) convertView.findViewById(R.id.arrow);

				ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), arrowImg);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// A null entry returns the row without rebinding, so a recycled row would still show
			// the previous person's data.
			if (temp == null)
			{
				output = convertView;
				return output;
			}

			// The avatar is requested at 60dp converted to pixels. At density 2.0, px is 120 and
			// the path ends in the id followed by /120x120.jpg.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + temp.getId() + "/" + px + "x" + px + ".jpg";

			// The image timestamp is the cache signature, so Glide treats a changed timestamp as a
			// new image and fetches it again instead of showing the cached avatar.
			Glide.with(context).load(url).asBitmap().placeholder(new BitmapDrawable(placeholder)).signature(new StringSignature("" + temp.getImageTimestamp())).into(holder.avatar);

			holder.nickname.setText(temp.getFirstName() + " " + temp.getLastName());

			// getPosition and getCompany must be non-null. An empty string hides the line with
			// GONE so the row collapses. Non-empty text is parsed as HTML.
			if (temp.getPosition().length() > 0)
			{
				holder.desc.setVisibility(View.VISIBLE);
				holder.desc.setText(Html.fromHtml(temp.getPosition()));
			}
			else
			{
				holder.desc.setVisibility(View.GONE);
			}

			if (temp.getCompany().length() > 0)
			{
				holder.desc2.setVisibility(View.VISIBLE);
				holder.desc2.setText(Html.fromHtml(temp.getCompany()));
			}
			else
			{
				holder.desc2.setVisibility(View.GONE);
			}

			View v = convertView.findViewById(R.id.element_user_panelists_bg);

			// The listener is attached again on every bind so that it captures this position's
			// person, not the person a recycled row was first built for.
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (context instanceof MainActivity)
					{
						MainActivity main = ((MainActivity) context);

						// A non-null contentDetails marks the two-pane layout. There, the profile
						// replaces the details pane and is pushed on the back stack as Profile.
						if (main.contentDetails != null)
						{
							ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(temp.getId());

							ActionBarUtil.initToolbar(main, ActionBarUtil.IconType.BACK);

							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("Profile").commit();
						}
						else
						{
							Intent i = new Intent(context, ProfileActivityMeeting.class);
							// The person is passed through the static attendee field rather than
							// the intent, and ID is set to -5. Category entries set the field but
							// start no activity.
							i.putExtra("ID", -5);
							ProfileActivityMeeting.attendee = temp;
							if (!temp.isCategory())
							{
								context.startActivity(i);
							}
						}

					}
					else
					{
						Intent i = new Intent(context, ProfileActivityMeeting.class);
						i.putExtra("ID", -5);
						ProfileActivityMeeting.attendee = temp;
						if (!temp.isCategory())
						{
							context.startActivity(i);
						}
					}
				}
			});

			// Every branch sets a background, so a recycled row never keeps an old one. With three
			// people, positions 0, 1 and 2 get top, middle and bottom. A single person gets
			// cell_single.
			if (getCount() == 1)
			{
				v.setBackgroundResource(R.drawable.cell_single);
			}
			else if (position == 0)
			{
				// top
				v.setBackgroundResource(R.drawable.cell_top);
			}
			else if (position == getCount() - 1)
			{
				// bottom
				v.setBackgroundResource(R.drawable.cell_bottom);
			}
			else
			{
				// middle
				v.setBackgroundResource(R.drawable.cell_middle);
			}

			output = convertView;
		}

		return output;
	}

	/**
	 * Copies the non-null entries into a new list, so later edits to the argument do not reach the
	 * adapter. Observers are not notified here.
	 */
	public void setListAdapter(List<Person> listAdapter)
	{
		List<Person> withoutNull = new ArrayList<>();

		for (Person p : listAdapter)
		{
			if (p!=null)
			{
				withoutNull.add(p);
			}
		}

		this.listAdapter = withoutNull;
	}

	/**
	 * Returns the internal filtered list itself, not a copy.
	 */
	public List<Person> getListAdapter()
	{
		return listAdapter;
	}

	static class ViewHolder
	{
		public ImageView avatar;
		public TextView nickname;
		public TextView desc;
		public TextView desc2;
	}

}
