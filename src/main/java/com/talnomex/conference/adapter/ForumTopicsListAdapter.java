/*
 * Lists forum topics and keeps MainActivity's details container in step with the list. setItems
 * loads topics and, when the activity has that container, at once opens the first topic in a
 * ForumTopicFragment, or a NextFragment if the list is empty. A row click replaces the container's
 * content or, without the container, starts ForumTopicActivity with the topic's id and title.
 * Highlighting uses two shared fields: selected, a position used while selectedId is negative, and
 * selectedId, a topic id set by checkAndSetId, where -2 turns highlighting off. When a row whose
 * topic matches selectedId is drawn on an xlarge MainActivity with the container, getView opens
 * that topic and switches back to position-based selection.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The Class ForumTopicsListAdapter.
 */
public class ForumTopicsListAdapter extends BaseAdapter {
	/**
	 * The Items.
	 */
	List<ForumTopic> items = new ArrayList<ForumTopic>();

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
	 * The Fragment.
	 */
	public ForumTopicFragment fragment;

	/**
	 * Cached Resources, used for the dp conversion in setItem and for decoding the placeholder.
	 */
	private Resources res;
	private Bitmap placeholder;

	/**
	 * Instantiates a new Forum topics list adapter.
	 *
	 * @param ctx the ctx
	 */
	public ForumTopicsListAdapter(Context ctx) {
		this.mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		selected = 0;
		res = context.getResources();
		// Decoded and rounded once, so each row reuses this bitmap instead of decoding the
		// resource again.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
	}

	/**
	 * Check and set id.
	 *
	 * @param id the id
	 */
	public void checkAndSetId(int id) {
		Log.d("checkandsetid", "" + id);
		// A non-negative id makes getView highlight by topic id instead of by position. On xlarge
		// screens with a details container, it also opens that topic when its row is next drawn.
		selectedId = id;
		notifyDataSetChanged();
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
	 * @param pos the pos
	 * @return the item
	 */
	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Gets item id.
	 *
	 * @param pos the pos
	 * @return the item id
	 */
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup container) {

		final ForumTopic item = items.get(pos);

		// A new view goes through setItem twice: once inside inflateAndSetItem, and again below
		// because its tag is false.
		if (view == null) {
			view = inflateAndSetItem(view, item);
		}

		if (view.getTag() != null) {
			// Rows are only ever tagged false here, so recycled views take the setItem branch and
			// are refilled in place.
			if ((Boolean) view.getTag()) {
				view = inflateAndSetItem(view, item);
			} else {
				setItem(view, item);
			}
		}

		// The listener is replaced on every bind, so it captures the current item and pos of a
		// recycled view.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside MainActivity a click does nothing.
				if (context instanceof MainActivity) {
					MainActivity main = (MainActivity) context;
					if (main.contentDetails != null) {
						// Clearing selectedId switches highlighting back to position mode, and
						// storing pos moves the highlight to the tapped row.
						selectedId = -1;
						selected = pos;
						notifyDataSetChanged();
						fragment = new ForumTopicFragment(item.getTitle(), item.getId(), true, 0, -1, true);

						FragmentManager fragmentManager = main.getSupportFragmentManager();
						// Unlike a profile opened from the people list, this replace is not added
						// to the back stack.
						fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
						main.setForumTitle(item.getTitle());
					} else {
						Intent intent = new Intent(context, ForumTopicActivity.class);
						intent.putExtra("id", item.getId());
						intent.putExtra("name", item.getTitle());
						intent.putExtra("from_list", true);
						intent.putExtra("enabled", true);
						// The extras mirror the fragment arguments: list origin, enabled, and a
						// timestamp of 0.
						intent.putExtra("image_timestamp", 0);
						context.startActivity(intent);
					}
				}
			}
		});

		Log.d("selectedId", "" + selectedId);
		// Example: with selectedId -1 and selected 2, only row 2 gets the selection colour on
		// xlarge screens. With selectedId 7, only the row whose topic id is 7 gets it.
		if (selectedId < 0) {
			if (selectedId == -2) {
				view.setBackgroundResource(R.drawable.selector_white);
			} else if (selected == pos) {
				if (xlarge) {
					view.setBackgroundColor(ActionBarUtil.getSelectionColor());
				} else {
					view.setBackgroundResource(R.drawable.selector_white);
				}
			} else {
				view.setBackgroundResource(R.drawable.selector_white);
			}
		} else {
			if (selectedId == item.getId()) {
				if (xlarge) {
					view.setBackgroundColor(ActionBarUtil.getSelectionColor());
					if (context instanceof MainActivity) {
						MainActivity main = (MainActivity) context;
						if (main.contentDetails != null) {
							// selectedId is reset before the redraw, so this row is found by
							// position next time and the fragment is not opened again on every
							// redraw.
							selectedId = -1;
							selected = pos;
							notifyDataSetChanged();
							fragment = new ForumTopicFragment(item.getTitle(), item.getId(), true, 0, -1, true);

							FragmentManager fragmentManager = main.getSupportFragmentManager();
							fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
							main.setForumTitle(item.getTitle());
						}
					}
				} else {
					view.setBackgroundResource(R.drawable.selector_white);
				}
			} else {
				view.setBackgroundResource(R.drawable.selector_white);
			}
		}

		return view;
	}

	private View inflateAndSetItem(View view, ForumTopic item) {
		view = mInflater.inflate(R.layout.element_forum_topic_row, null);
		view.setTag(false);

		setItem(view, item);
		return view;
	}

	private void setItem(View view, ForumTopic item) {
		ImageView element_forum_topic_avatar = (ImageView) view.findViewById(R.id.element_forum_topic_avatar);
		TextView element_forum_topic_author = (TextView) view.findViewById(R.id.element_forum_topic_author);
		TextView element_forum_topic_time = (TextView) view.findViewById(R.id.element_forum_topic_time);
		TextView element_forum_topic_replies = (TextView) view.findViewById(R.id.element_forum_topic_replies);
		TextView element_forum_topic_users = (TextView) view.findViewById(R.id.element_forum_topic_users);
		TextView element_forum_topic_title = (TextView) view.findViewById(R.id.element_forum_topic_title);

		// 50dp in pixels for the avatar request. At density 2.0 this gives 100, so the URL ends in
		// "<authorId>/100x100.jpg".
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
		String url = Customization.STATIC_USER + item.getAuthor().getId() + "/" + px + "x" + px + ".jpg";
		// The author's image timestamp is the cache signature, so a changed photo is fetched again
		// instead of served from cache.
		Glide.with(context).load(url).placeholder(new BitmapDrawable(placeholder)).signature(new StringSignature("" + item.getAuthor().getImageTimestamp())).bitmapTransform(new CropCircleTransformation(context)).crossFade(600).into(element_forum_topic_avatar);

		element_forum_topic_author.setText(item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName());
		// The age in seconds is cast to int before Calculation.changeSecondsToDate formats it.
		element_forum_topic_time.setText(Calculation.changeSecondsToDate((int) item.getSecondsAgo(), context));

		element_forum_topic_title.setText(Html.fromHtml(item.getTitle()));

		// Concatenating with "" makes a String. TextView.setText(int) would treat the count as a
		// string resource id.
		element_forum_topic_replies.setText("" + item.getReplies());
		element_forum_topic_users.setText("" + item.getUsers());
	}

	/**
	 * Sets items.
	 *
	 * @param items the items
	 */
	public void setItems(List<ForumTopic> items) {
		this.items.clear();
		this.items.addAll(items);
		// Selection resets to row 0, which matches the first topic opened automatically below.
		selected = 0;
		if (context instanceof MainActivity) {
			MainActivity main = (MainActivity) context;
			if (this.items.size() > 0) {
				if (main.contentDetails != null) {
					// A non-empty list opens its first topic in the details container straight
					// away, without any click.
					fragment = new ForumTopicFragment(this.items.get(0).getTitle(), this.items.get(0).getId(), true, 0, -1, true);

					FragmentManager fragmentManager = main.getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
					main.setForumTitle(this.items.get(0).getTitle());
				}
			} else if (main.contentDetails != null) {
				// An empty list puts a NextFragment into the details container, so no stale topic
				// stays visible there.
				Fragment ppf = new NextFragment();
				FragmentManager fragmentManager = main.getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_main_details, ppf).commit();
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Sets items without select.
	 *
	 * @param items the items
	 */
	public void setItemsNoSelect(List<ForumTopic> items) {
		// Replaces the topics but leaves selected, selectedId and the details container as they
		// are.
		this.items.clear();
		this.items.addAll(items);

		notifyDataSetChanged();
	}

	/**
	 * Add items.
	 *
	 * @param items the items
	 */
	public void addItems(List<ForumTopic> items) {
		// Appends to the current list, keeping its order and the current selection.
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
