/*
 * Shows a list of Person entries in which some entries are section headers (isCategory) and the
 * rest are people, each kind with its own row layout. A view's tag records its kind, true for a
 * header and false for a person row. getView uses the tag to rebind a recycled view in place when
 * the kinds match, or to inflate a new one when they differ. Tapping a person ends the hosting
 * activity with that person's id and full name as its result, so the context must be an Activity.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Adapter for picking a person from a list. Implements sections.
 */
public class CalendarInviteListAdapter extends BaseAdapter {

    Context context;
    List<Person> items = new ArrayList<Person>();
    LayoutInflater mInflater;
    boolean isFavourite = false;
    boolean fromFragment = false;
    /**
     * Decoded and rounded once per adapter, then shared by every person row as the avatar
     * placeholder.
     */
    private Bitmap placeholder;

    public CalendarInviteListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;

        placeholder = ImageUtil.getRoundedSquareBitmap(
                BitmapFactory.decodeResource(
                        ctx.getResources(), R.drawable.user_picture_placeholder));
    }

    public CalendarInviteListAdapter(Context ctx, boolean fromF) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;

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
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Person item = items.get(pos);
        // With no recycled view, the layout matching the entry's kind is inflated and bound.
        if (convertView == null) {
            if (item.isCategory()) {
                convertView = inflateAndSetCategory(convertView, item);
            } else {
                convertView = inflateAndSetItem(convertView ,item);
            }
        }
        // A recycled view is rebound only when its tag matches the entry's kind; otherwise a fresh
        // view of the right kind replaces it.
        if (convertView.getTag() != null) {
            if ((Boolean) convertView.getTag()) {
                if (item.isCategory())
                    setCategory(convertView, item);
                else
                    convertView = inflateAndSetItem(convertView, item);
            } else {
                if (item.isCategory()) {
                    convertView = inflateAndSetCategory(convertView, item);
                } else {
                    setItem(convertView, item);
                }
            }
        }
        // Headers never get a listener, and a person row is never rebound as a header, so no
        // header carries a person's listener.
        if (!item.isCategory()) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", item.getId());
                    intent.putExtra("name", item.getFirstName() + " " + item.getLastName());
                    // The cast only works if the adapter was built with an Activity as its
                    // context.
                    Activity activity = (Activity) context;
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });
        }
        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Person item) {
        convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
        convertView.setTag(true);
        setCategory(convertView, item);
        return convertView;
    }

    private View inflateAndSetItem(View convertView, Person item) {
        convertView = mInflater.inflate(R.layout.element_user_section_row, null);
        convertView.setTag(false);
        setItem(convertView, item);
        return convertView;
    }

    private void setItem(View convertView, Person item) {
        final ImageView iv = ((ImageView)convertView.findViewById(R.id.element_user_avatar_img_btn));
        TextView name = ((TextView) convertView.findViewById(R.id.element_user_nick_text));
        TextView desc = ((TextView) convertView.findViewById(R.id.element_user_desc_text));
        TextView company = ((TextView) convertView.findViewById(R.id.element_user_company_text));

        // The avatar is requested at 60dp converted to pixels. At density 2.0 that is 120, giving
        // a URL that ends in the person's id followed by /120x120.jpg.
        int pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

        String url = Customization.STATIC_USER + item.getId() + "/" + pixelSize + "x" + pixelSize + ".jpg";
        // The image timestamp is the cache signature, so a new timestamp makes Glide fetch again
        // instead of reusing the cached picture. The picture is then cropped to a circle.
        Glide.with(context).load(url).placeholder(new BitmapDrawable(placeholder))
                .signature(new StringSignature(item.getImageTimestamp() + ""))
                .bitmapTransform(new CropCircleTransformation(context))
                .crossFade(600).into(iv);
        name.setText(item.getFirstName() + " " + item.getLastName());
        desc.setText(item.getDesc());
        // The company text is parsed as HTML, so markup in it is rendered rather than shown
        // literally.
        company.setText(Html.fromHtml(item.getCompany()));
    }

    private void setCategory(View convertView, Person item) {
        TextView title = ((TextView) convertView.findViewById(R.id.element_schedule_row_day_title));
        // Only the two speaker types set a title. Any other type leaves the text the header
        // already had, which for a recycled header is the previous section's title.
        if (item.getType() == Person.PersonTypeSpeakerFeatured) {
            title.setText("Featured speakers");
        }
        if (item.getType() == Person.PersonTypeSpeaker) {
            title.setText("Speakers");
        }
    }
 
    public void setItems(List<Person> items) {
        // Entries are copied into the adapter's own list, so later changes to the caller's list do
        // not show up here.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

}
