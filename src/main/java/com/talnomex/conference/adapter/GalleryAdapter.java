/*
 * Shows gallery photos in a GridView as square cells, each with a round vote badge. The adapter
 * keeps its own list, mylist, which getCount and getItem read; setList swaps that list by
 * reference. getView inflates item_gallery only when no recycled view is given, and stores the
 * looked-up views in a ProductViewHolder kept as the view's tag. populate waits until the image
 * view has a measured width, then sizes the cell, the badge and the image request from that width.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talnomex.conference.App;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<GalleryItem> {
	private Activity activity;
	/**
	 * The Mylist.
	 */
	ArrayList<GalleryItem> mylist = new ArrayList<>();
	/**
	 * The Grid.
	 */
	GridView grid;

	/**
	 * The Placeholder.
	 */
	Bitmap placeholder;

	/**
	 * Instantiates a new Gallery adapter.
	 *
	 * @param grid     the grid
	 * @param activity the activity
	 * @param _mylist  the mylist
	 */
	public GalleryAdapter(GridView grid, Activity activity, ArrayList<GalleryItem> _mylist) {
		// The list handed to ArrayAdapter is the same object as mylist, so both start out pointing
		// at one ArrayList.
		super(activity, R.layout.item_gallery, _mylist);
		this.activity = activity;
		this.mylist = _mylist;
		this.grid = grid;
	}

	/**
	 * Instantiates a new Gallery adapter.
	 *
	 * @param grid     the grid
	 * @param activity the activity
	 */
	public GalleryAdapter(GridView grid, Activity activity) {
		// Here ArrayAdapter and mylist get two separate empty lists, and only mylist is read by
		// getCount and getItem.
		super(activity, R.layout.item_gallery, new ArrayList<GalleryItem>());
		this.activity = activity;
		this.mylist = new ArrayList<>();
		this.grid = grid;
	}

	/**
	 * Sets list.
	 *
	 * @param items the items
	 */
	public void setList(ArrayList<GalleryItem> items) {
		// Stores the caller's list itself, not a copy, so later changes to it appear on the next
		// redraw.
		this.mylist = items;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<GalleryItem> getList() {
		return mylist;
	}

	@Override
	public int getCount() {
		return mylist.size();
	}

	@Override
	public GalleryItem getItem(int position) {
		return mylist.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Goes through the getItem override, so items come from mylist.
		final GalleryItem product = getItem(position);

		ProductViewHolder holder;
		//If view cannot be used
		if (convertView == null) {

			// Create a new view
			LinearLayout group = new LinearLayout(getContext());
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false gives the row layout params from the grid without
			// attaching it yet.
			convertView = vi.inflate(R.layout.item_gallery, parent, false);
			holder = new ProductViewHolder();
			holder.main = convertView;
			holder.img = (ImageView) convertView.findViewById(com.facebook.R.id.image);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.votes = (TextView) convertView.findViewById(R.id.votes);
			holder.votesLayout = (LinearLayout) convertView.findViewById(R.id.votes_layout);

			// Keeping the holder in the tag lets recycled cells skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			// Recycle existing view
			holder = (ProductViewHolder) convertView.getTag();
		}

		// Populate the view
		holder.populate(product);

		// Return the view
		return convertView;
	}

	/**
	 * The type Product view holder.
	 */
	class ProductViewHolder {
		/**
		 * The Img.
		 */
		public ImageView img;
		public View main;
		public ProgressBar progress;
		public TextView votes;
		public LinearLayout votesLayout;

		/**
		 * Populate.
		 *
		 * @param p the p
		 */
		void populate(final GalleryItem p) {
			// The work is posted because the image view usually has no width yet while it is being
			// bound. By the time the runnable runs, it has been laid out.
			img.post(new Runnable() {
				@Override
				public void run() {
					// If the width is still 0, nothing is updated, and a recycled cell keeps
					// whatever it showed before.
					if (img.getWidth() != 0) {
						// Setting the height to the measured width makes every cell square.
						img.getLayoutParams().height = img.getWidth();
						progress.setVisibility(View.VISIBLE);
						img.requestLayout();

						// A black bitmap the size of the cell, created on each populate. It is
						// used as the background of both the cell and the image, and as the Glide
						// placeholder.
						final Bitmap placeholder = Bitmap.createBitmap(img.getWidth(), img.getWidth(), Bitmap.Config.RGB_565);
						final Canvas canvas = new Canvas(placeholder);
						canvas.drawColor(Color.BLACK);

						main.setBackground(new BitmapDrawable(placeholder));
						img.setBackground(new BitmapDrawable(placeholder));

						votes.setText("" + p.votes);

						ShapeDrawable circle = new ShapeDrawable(new OvalShape());
						// Badge tiers: more than 50 votes gets a 60dp badge, 21 to 50 gets 50dp,
						// and 20 or fewer gets 40dp in the action bar colour. For example, 35
						// votes gives a 50dp badge.
						if (p.votes > 50) {
							circle.getPaint().setColor(Color.parseColor("#20890B"));
							votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(60, App.getContext());
							votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(60, App.getContext());
						} else if (p.votes > 20) {
							circle.getPaint().setColor(Color.parseColor("#790A9A"));
							votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(50, App.getContext());
							votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(50, App.getContext());
						} else {
							circle.getPaint().setColor(Color.parseColor(Customization.getActionbarBackground()));
							votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(40, App.getContext());
							votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(40, App.getContext());
						}
						// A filled, anti-aliased oval draws a solid round badge behind the vote
						// count.
						circle.getPaint().setStyle(Paint.Style.FILL);
						circle.getPaint().setAntiAlias(true);
						votesLayout.setBackground(circle);

						// The cell's pixel width is appended to the image name, e.g. width 300
						// gives "<image>-300", so the server scales to fit.
						// The photo host is the conference server.
						String url = Customization.STATIC_GALLERY + p.image + "-" + img.getWidth();
						// asBitmap makes the listener receive a Bitmap. Both callbacks return
						// false, so Glide's normal success and failure handling still runs.
						Glide.with(getContext()).load(url).asBitmap().placeholder(new BitmapDrawable(placeholder)).listener(new RequestListener<String, Bitmap>() {
							@Override
							public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
								// On a failed load the spinner is hidden as well, so it never
								// stays visible.
								progress.setVisibility(View.GONE);
								return false;
							}

							@Override
							public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
								// The spinner is hidden once a bitmap arrives; returning
								// false still lets Glide set it on the view.
								progress.setVisibility(View.GONE);
								return false;
							}
						}).into(img);
					}
				}
			});
		}
	}
}
