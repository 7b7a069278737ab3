/*
 * Shows a list of Place entries with a name, an address line and, for places that have one, a
 * round photo loaded with Glide. Tapping a row marks its position as checked in the ListView
 * passed to the constructor, so that ListView's choice mode decides what a selection means. The
 * photo area is hidden at every bind and shown again only by the Glide listener once a picture has
 * loaded. Places without a photo therefore show no empty photo frame.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Adapter for handling the list of places.
 */
public class CalendarPlaceListAdapter extends BaseAdapter {

    Context context;
    List<Place> items = new ArrayList<Place>();
    LayoutInflater mInflater;
    boolean isFavourite = false;
    boolean fromFragment = false;
    private Bitmap placeholder;
    /**
     * setItemChecked is called on this list with the tapped position.
     */
    ListView list;

    public CalendarPlaceListAdapter(Context ctx, ListView list) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        this.list = list;

        placeholder = ImageUtil.getRoundedSquareBitmap(
                BitmapFactory.decodeResource(
                        ctx.getResources(), R.drawable.user_picture_placeholder));
    }

    public CalendarPlaceListAdapter(Context ctx, ListView list, boolean fromF) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        this.list = list;

        placeholder = ImageUtil.getRoundedSquareBitmap(
                BitmapFactory.decodeResource(
                        ctx.getResources(), R.drawable.user_picture_placeholder));
        fromFragment = fromF;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Place getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Place item = items.get(pos);
        if (convertView == null) {
            convertView = inflateAndSetItem(pos, convertView, item);
        } else {
            setItem(pos, convertView, item);
        }

        // A new listener is set on each bind and captures this bind's position, so a recycled row
        // never checks the position it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLICKED", pos+"");
                // setItemChecked only has a visible effect when the ListView has a choice mode
                // set.
                list.setItemChecked(pos, true);
            }
        });

        return convertView;
    }

    private View inflateAndSetItem(int pos, View convertView, Place item) {
        convertView = mInflater.inflate(R.layout.element_calendar_place, null);
        convertView.setTag(false);
        setItem(pos, convertView, item);
        return convertView;
    }

    private void setItem(int pos, final View convertView, final Place item) {

        View top = convertView.findViewById(R.id.element_contacts_row_avatar_layout);
        // Hidden first so a recycled row does not keep the photo area of the place it showed
        // before.
        top.setVisibility(View.GONE);

        final ImageView iv = (ImageView)convertView.findViewById(R.id.photo_container);
        // Cancels any load still running for this view, so a picture or listener from the row's
        // previous place cannot land here.
        Glide.clear(iv);

        if (!item.isCustomPlace()) {
            // Custom places and places with a timestamp of zero or less get no photo request, and
            // their photo area stays hidden.
            if (item.getTimestamp() > 0) {
                int pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

                // 60dp in pixels sets the size in the URL; at density 3.0 the URL ends in the
                // place's id followed by /180x180.jpg. The timestamp is the cache signature, so a
                // changed timestamp loads the picture again.
                String url = Customization.STATIC_PLACE + item.getId() + "/" + pixelSize + "x" + pixelSize + ".jpg";
                Glide.with(context).load(url).placeholder(
                    new BitmapDrawable(ImageUtil.getRoundedBitmap(placeholder)))
                    .signature(new StringSignature(item.getTimestamp() + ""))
                    .bitmapTransform(new CropCircleTransformation(context))
                    .crossFade(600)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false leaves a failure to Glide; the photo area stays
                            // hidden.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Reveals the photo area only after a picture has arrived. Returning
                            // false still lets Glide put the picture into iv itself.
                            View top = convertView.findViewById(R.id.element_contacts_row_avatar_layout);
                            top.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(iv);
            }
        }

        TextView title = ((TextView) convertView.findViewById(R.id.element_directions_row_title));
        TextView subtitle = ((TextView) convertView.findViewById(R.id.element_directions_row_subtitle));

        title.setText(item.getName());
        // No address line is shown for custom places, nor for places whose address is null or
        // empty.
        if (item.isCustomPlace() || TextUtils.isEmpty(item.getAddress())) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(item.getAddress());
        }
    }

    public void setItems(List<Place> items) {
        // Copies the entries into the adapter's own list.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

}
