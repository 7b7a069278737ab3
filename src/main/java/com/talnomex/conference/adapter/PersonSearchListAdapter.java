/*
 * Shows a flat list of Person records and starts a private conversation with the tapped person.
 * setItems copies the given list unchanged and refreshes the view. getView reuses or reinflates
 * rows according to a Boolean tag marking header rows, binds the name, description and company
 * plus a circular avatar downloaded with Glide, and attaches the click handler. The fromFragment
 * flag chooses the target: either a PrivateConversationFragment in MainActivity's details pane, or
 * a PrivateConversationActivity started from the hosting PrivateMessageRecipientActivity, which is
 * then finished.
 */
package com.talnomex.conference.adapter;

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
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class PersonSearchListAdapter extends BaseAdapter {

    List<Person> items = new ArrayList<Person>();
    boolean isFavourite = false;
    /**
     * Chooses the click behaviour, and with it which activity type the context has to be.
     */
    boolean fromFragment = false;
    LayoutInflater mInflater;
    Context context;
    /**
     * Rounded placeholder decoded once per adapter and shown while each avatar downloads.
     */
    private Bitmap placeholder;

    public PersonSearchListAdapter(Context ctx) {
        super();
        this.mInflater = LayoutInflater.from(ctx);
        context = ctx;

        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.user_picture_placeholder));
    }

    /**
     * Same setup as the single-argument constructor, plus the fromFragment mode.
     */
    public PersonSearchListAdapter(Context ctx, boolean fromF) {
        super();
        this.mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.user_picture_placeholder));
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
    public View getView(int pos, View convertView, ViewGroup parent) {

        final Person item = items.get(pos);

        // Only a missing view is inflated here; recycled views are handled by the tag check below.
        if (convertView == null)
            if (item.isCategory()) {

                convertView = inflateAndSetCategory(convertView, item);

            } else {
                convertView = inflateAndSetItem(convertView, item);
            }

        // the tag tells whether the recycled view is a category row
        if (convertView.getTag() != null) {
            // A recycled header row is retitled for a header but replaced by a new person row for
            // a person, and the reverse holds for a recycled person row. A view freshly inflated
            // above also passes through here and is bound a second time.
            if (((Boolean) convertView.getTag())) {
                if (item.isCategory()) {
                    setCategory(convertView, item);
                } else {
                    convertView = inflateAndSetItem(convertView, item);
                }
            } else {
                if (item.isCategory()) {
                    convertView = inflateAndSetCategory(convertView, item);

                } else {
                    setItem(convertView, item);
                }
            }
        }

        if (!item.isCategory())
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The context is cast to MainActivity without a check, so fromFragment may
                    // only be true when the adapter was built with a MainActivity.
                    if (fromFragment) {
                        MainActivity main = ((MainActivity) context);

                        PrivateConversationFragment fragment =
                                new PrivateConversationFragment(item.getFirstName() + " " + item.getLastName(),
                                        item.getId(), true, item.getImageTimestamp(), -1, item.isPrivateMsgPublic());
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

                        // The chosen recipient's name and id are also stored on MainActivity.
                        main.setMessageUserName(item.getFirstName() + " " + item.getLastName());
                        main.setMessageUserId(item.getId());
                    } else {
                        // The extras give the conversation screen the id, display name, enabled
                        // flag and image timestamp.
                        Intent msg = new Intent(context, PrivateConversationActivity.class);
                        msg.putExtra("id", item.getId());
                        msg.putExtra("name", item.getFirstName() + " " + item.getLastName());
                        msg.putExtra("from_list", false);
                        msg.putExtra("enabled", item.isPrivateMsgPublic());
                        msg.putExtra("image_timestamp", item.getImageTimestamp());
                        context.startActivity(msg);

                        // In this mode the context must be a PrivateMessageRecipientActivity, or
                        // the cast throws; finishing it after starting the conversation removes
                        // the recipient list from the back stack.
                        PrivateMessageRecipientActivity activity = (PrivateMessageRecipientActivity) context;
                        activity.finish();
                    }

                }
            });
        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Person listText) {


        convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
        convertView.setTag(Boolean.valueOf(true));
        setCategory(convertView, listText);

        return convertView;
    }

    private View inflateAndSetItem(View convertView, Person item) {


        convertView = mInflater.inflate(R.layout.element_user_section_row, null);
        convertView.setTag(Boolean.valueOf(false));
        setItem(convertView, item);

        return convertView;
    }

    private void setItem(View convertView, Person item) {
        ImageView iconImg = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);

        TextView userNameTxt = (TextView) convertView.findViewById(R.id.element_user_nick_text);
        TextView userDescTxt = (TextView) convertView.findViewById(R.id.element_user_desc_text);
        TextView userCompanyTxt = (TextView) convertView.findViewById(R.id.element_user_company_text);

        // Avatar edge is 60 dp in pixels: at density 2.0 this is 120, giving a URL that ends in
        // <id>/120x120.jpg.
        int size = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

        String downloadUrl = Customization.STATIC_USER+item.getId()+"/"+size+"x"+size+".jpg";

        // The timestamp acts as Glide's cache signature, so a changed timestamp loads a fresh
        // image instead of the cached one.
        Glide.with(context)
                .load(downloadUrl)
                .placeholder(new BitmapDrawable(placeholder))
                .signature(new StringSignature(item.getImageTimestamp()+""))
                .bitmapTransform(new CropCircleTransformation(context))
                .crossFade(600)
                .into(iconImg);

        userNameTxt.setText(item.getFirstName() + " " + item.getLastName());

        // The description is shown as plain text, while the company is rendered from HTML.
        userDescTxt.setText(item.getDesc());
        userCompanyTxt.setText(Html.fromHtml(item.getCompany()));

    }

    private void setCategory(View convertView, Person listText) {
        TextView categoryTitle = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
        // Featured headers get a literal title and speaker headers the literal "Speakers"; any
        // other type keeps the layout default.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured)
            categoryTitle.setText("Featured speakers");
        if (listText.getType() == Person.PersonTypeSpeaker)
            categoryTitle.setText("Speakers");
    }


    /**
     * No sections are built here: header rows appear only if the caller includes category Persons
     * in the list.
     */
    public void setItems(List<Person> items) {

        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();

    }
}
