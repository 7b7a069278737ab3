/*
 * Binds conversations to rows and routes taps to open, which either swaps a
 * PrivateConversationFragment into MainActivity's details pane or starts
 * PrivateConversationActivity. selectedId is shared: getView reads it to highlight a row on
 * tablets, while checkAndSetId, open and setItems change it. Only setItems also picks and opens a
 * conversation in the pane; setItemsNoSelect and addItems just change the rows. Two panes are
 * detected as a MainActivity whose contentDetails is not null.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The user's conversations: the other person's photo and name, the last message and its age. A tap
 * opens the conversation, in the details pane on a tablet or as PrivateConversationActivity.
 */
public class ConversationsListAdapter extends BaseAdapter {

	List<Conversation> items = new ArrayList<Conversation>();
	/**
	 * The person whose conversation is open in the details pane; -1 none yet, -2 none (a new
	 * message is being written).
	 */
	int selectedId = -1;
	/**
	 * Set by the owner; the selected row is highlighted only while this is true.
	 */
	public boolean xlarge = false;
	LayoutInflater mInflater;
	Context context;
	/**
	 * Decoded and rounded once in the constructor, then shared by every row while its photo loads.
	 */
	private Bitmap placeholder;

	public ConversationsListAdapter(Context activity) {
		this.context = activity;
		this.mInflater = LayoutInflater.from(activity);
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.user_picture_placeholder));
	}

	/**
	 * Marks a person and redraws without opening anything; the next setItems opens that person's
	 * conversation if it is in the list, and -2 stops setItems from opening any.
	 */
	public void checkAndSetId(int id) {
		selectedId = id;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup container) {
		final Conversation item = items.get(pos);
		final Person with = item.getWith();
		if (view == null) {
			view = mInflater.inflate(R.layout.element_conversation_row, null);
		}
		ImageView avatar = (ImageView) view.findViewById(R.id.element_conversation_avatar);
		TextView name = (TextView) view.findViewById(R.id.element_conversation_name);
		TextView time = (TextView) view.findViewById(R.id.element_conversation_time);
		TextView message = (TextView) view.findViewById(R.id.element_conversation_message);

		// 50 dp in pixels on this screen, e.g. 100 at a density of 2.0; the photo is requested at
		// exactly that size, as STATIC_USER + id + "/100x100.jpg".
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		String url = Customization.STATIC_USER + with.getId() + "/" + px + "x" + px + ".jpg";
		// The image timestamp is the cache signature, so a changed photo gets a new cache key and
		// is fetched again while an unchanged one comes from Glide's cache.
		Glide.with(context).load(url).placeholder(new BitmapDrawable(placeholder))
				.signature(new StringSignature("" + with.getImageTimestamp()))
				.bitmapTransform(new CropCircleTransformation(context)).crossFade(600).into(avatar);

		name.setText(with.getFirstName() + " " + with.getLastName());
		message.setText(Html.fromHtml(item.getMessage()));
		// The age is the whole seconds between now and the message time, e.g. a message 90500 ms
		// old gives 90; a missing time leaves the field empty.
		time.setText(item.getWhen() == null ? "" : Calculation.changeSecondsToDate(
				(int) ((System.currentTimeMillis() - item.getWhen().getTime()) / 1000), context));

		// A new listener on every bind, because a recycled view would otherwise open the previous
		// row's person.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(with);
			}
		});

		// Each bind sets a background, so a recycled view never keeps an old highlight.
		if (xlarge && with.getId() == selectedId) {
			view.setBackgroundColor(ActionBarUtil.getSelectionColor());
		} else {
			view.setBackgroundResource(R.drawable.selector_white);
		}
		return view;
	}

	/**
	 * The conversation with this person: in the details pane when MainActivity shows two panes,
	 * else in PrivateConversationActivity.
	 */
	private void open(Person with) {
		// First and last name joined by a space; the same text titles the fragment or activity and
		// goes to MainActivity as the message user name.
		String name = with.getFirstName() + " " + with.getLastName();
		if (context instanceof MainActivity && ((MainActivity) context).contentDetails != null) {
			MainActivity main = (MainActivity) context;
			// Recording the person before the swap lets getView highlight the row at once and lets
			// a later setItems reopen the same conversation.
			selectedId = with.getId();
			notifyDataSetChanged();
			// Takes the same values that the phone path below puts in its extras.
			PrivateConversationFragment fragment = new PrivateConversationFragment(name, with.getId(), true,
					with.getImageTimestamp(), -1, with.isPrivateMsgPublic());
			main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
			main.setMessageUserName(name);
		} else {
			Intent intent = new Intent(context, PrivateConversationActivity.class);
			intent.putExtra("id", with.getId());
			intent.putExtra("name", name);
			intent.putExtra("from_list", true);
			intent.putExtra("enabled", with.isPrivateMsgPublic());
			intent.putExtra("image_timestamp", with.getImageTimestamp());
			context.startActivity(intent);
		}
	}

	/**
	 * New rows; on a tablet the conversation chosen by checkAndSetId (e.g. from a notification),
	 * else the first, opens in the details pane, or NextFragment when there is none. While a new
	 * message is being written (-2) the pane keeps the recipient picker.
	 */
	public void setItems(List<Conversation> conversations) {
		setItemsNoSelect(conversations);
		// Skipped while a new message is written (-2) and on a phone, where setItems only
		// refreshes the rows.
		if (selectedId != -2 && context instanceof MainActivity && ((MainActivity) context).contentDetails != null) {
			// The first row is the fallback and the loop replaces it with the selected person's
			// row, e.g. selectedId 7 with rows for 3, 7 and 9 opens 7, while selectedId -1 opens
			// 3; a person listed twice resolves to the later row.
			Conversation open = items.isEmpty() ? null : items.get(0);
			for (Conversation c : items) {
				if (c.getWith().getId() == selectedId) {
					open = c;
				}
			}
			if (open != null) {
				open(open.getWith());
			} else {
				// An empty list leaves open null, so the pane shows NextFragment instead of a
				// conversation that is no longer listed.
				Fragment next = new NextFragment();
				((MainActivity) context).getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_main_details, next).commit();
			}
		}
	}

	/**
	 * Replaces the rows without touching the details pane or selectedId.
	 */
	public void setItemsNoSelect(List<Conversation> conversations) {
		items.clear();
		items.addAll(conversations);
		notifyDataSetChanged();
	}

	/**
	 * Appends after the current rows; nothing is opened or selected.
	 */
	public void addItems(List<Conversation> conversations) {
		items.addAll(conversations);
		notifyDataSetChanged();
	}
}
