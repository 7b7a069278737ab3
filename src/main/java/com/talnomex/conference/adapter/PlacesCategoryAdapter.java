/*
 * Lists places as rows with a name, an address and a circular picture, and reports the tapped
 * place to the PlacesMapCommunicationInterface given at construction. setItems replaces the list
 * and resets the highlight to the first row. getView builds a new row for each position and sends
 * its click to onPlaceChosen. Pictures are fetched only for places with a positive timestamp;
 * other rows keep the rounded placeholder.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class PlacesCategoryAdapter extends BaseAdapter {
	
	List<Place> items = new ArrayList<Place>();
	LayoutInflater mInflater;
	boolean isFavourite = false;
    int selected = 0;
	public boolean xlarge = false;
	Context context;
    private Bitmap placeholder;
    /**
     * Receives every row click; onClick calls it directly, so it must not be null.
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;


    public PlacesCategoryAdapter(Context ctx, EventPlacesMapFragment.PlacesMapCommunicationInterface mComm) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
        this.mComm = mComm;

        // The place placeholder is decoded and rounded once per adapter and reused for every row.
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.place_picture_placeholder));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final Place item = items.get(pos);
		// Each call inflates a fresh row and ignores convertView.
		View view = inflateAndSetItem(convertView, item);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Only the field changes here; no notifyDataSetChanged follows, so the highlight
                // moves the next time the list calls getView.
                selected = pos;
                mComm.onPlaceChosen(item);
			}
		});

        // The selection color applies only to the selected row and only when xlarge is true; all
        // other rows get the white selector.
        if (pos == selected && xlarge) {
            view.setBackgroundColor(ActionBarUtil.getSelectionColor());
        } else {
            view.setBackgroundResource(R.drawable.selector_white);
        }

		return view;
	}

	private View inflateAndSetItem(View convertView, Place item) {

		View view = mInflater.inflate(R.layout.element_user_section_row, null);
		view.setTag(false);
		setItem(view, item);
		return view;
	}

	private void setItem(View convertView, final Place item) {
		ImageView pictureImg;
		TextView nickTxt;
        TextView descTxt;
		TextView companyTxt;
        final LinearLayout avatarLayout;

		pictureImg = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);
        nickTxt = (TextView) convertView.findViewById(R.id.element_user_nick_text);
        descTxt = (TextView) convertView.findViewById(R.id.element_user_desc_text);
        companyTxt = (TextView) convertView.findViewById(R.id.element_user_company_text);
        avatarLayout = (LinearLayout) convertView.findViewById(R.id.ll_img_left);

        // Setting the placeholder before any load means places with a timestamp of 0 or below
        // still show a picture.
        pictureImg.setImageBitmap(placeholder);


		if (item.getTimestamp() > 0) {
            int sizeInDp = 60;
            // Converts 60 dp to pixels, e.g. 60 × 3.0 = 180 on a density-3 screen, giving a URL of
            // STATIC_PLACE + id + "/180x180.jpg".
            int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources().getDisplayMetrics());
            String str = Customization.STATIC_PLACE + item.getId() + "/" + dimensionInDp + "x" + dimensionInDp + ".jpg";

            Glide.with(context)
                    .load(str)
                    .placeholder(new BitmapDrawable((placeholder)))
                    .signature(new StringSignature("" + item.getTimestamp()))
                    .bitmapTransform(new CropCircleTransformation(context))
                    .crossFade(600)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            avatarLayout.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            avatarLayout.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(pictureImg);
        }

		nickTxt.setText(item.getName());
        // The row reuses the person layout: the name goes in the nick field, the address in the
        // company field, and the middle line is hidden.
        descTxt.setVisibility(View.GONE);
		companyTxt.setText(item.getAddress());
	}

	public void setItems(List<Place> itemss) {

		items.clear();
		items.addAll(itemss);

        // Resetting selected to 0 highlights the first place after each reload on large screens.
        selected = 0;
		notifyDataSetChanged();
	}

}
