/*
 * Binds speaker records to RecyclerView rows that show the full name, company and position, plus a
 * circular avatar loaded over the network. onCreateViewHolder inflates a row and caches its views
 * in a ViewHolder. onBindViewHolder then fills those views from the list entry at the given
 * position.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SpeakersListAdapter extends RecyclerView.Adapter<SpeakersListAdapter.ViewHolder> {


    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public TextView tvSpeakerName;
        public TextView tvSpeakerCompany;
        public TextView tvSpeakerPosition;
        public ImageView ivSpeakerAvatar;

        /**
         * Looks up the row's views once so that binding does not search the layout again; the
         * context is kept for Glide and the circle crop.
         */
        public ViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            tvSpeakerName = (TextView) v.findViewById(R.id.element_user_nick_text);
            tvSpeakerCompany = (TextView) v.findViewById(R.id.element_user_company_text);
            tvSpeakerPosition = (TextView) v.findViewById(R.id.element_user_desc_text);
            ivSpeakerAvatar = (ImageView) v.findViewById(R.id.element_user_avatar_img_btn);

        }
    }


    /**
     * The caller's list is stored as passed and positions index straight into it, so any change to
     * it needs a matching notify call on the adapter.
     */
    private List<Person> mDataset;

    public SpeakersListAdapter(List<Person> myDataset) {
        mDataset = myDataset;
    }


    @Override
    public SpeakersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_user_section_row, parent, false);

        ViewHolder vh = new ViewHolder(v, parent.getContext());
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.tvSpeakerName.setText(mDataset.get(position).getFirstName() + " " + mDataset.get(position).getLastName());
        holder.tvSpeakerCompany.setText(mDataset.get(position).getCompany());
        holder.tvSpeakerPosition.setText(mDataset.get(position).getPosition());

        // The placeholder bitmap is decoded from resources again on every bind.
        Bitmap placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.user_picture_placeholder));

        // The avatar is requested at 60dp converted to pixels for this screen, so at density 2.0
        // px is 120 and the URL ends in the id followed by /120x120.jpg.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, App.getContext().getResources().getDisplayMetrics());
        String url = Customization.STATIC_USER + mDataset.get(position).getId() + "/" + px
                + "x" + px + ".jpg";
        LogUtil.logE("URL: " + mDataset.get(position).getPosition());
        LogUtil.logE("URL: " + mDataset.get(position).getCompany());
        LogUtil.logE("URL: " + url);
        // The image timestamp is Glide's cache signature, so a changed timestamp forces a new
        // download instead of using the cached avatar; the image is cropped to a circle and fades
        // in over 600 ms.
        Glide.with(holder.context)
                .load(url)
                .placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
                .signature(new StringSignature("" + mDataset.get(position).getImageTimestamp()))
                .bitmapTransform(new CropCircleTransformation(holder.context))
                .crossFade(600)
                .into(holder.ivSpeakerAvatar);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
