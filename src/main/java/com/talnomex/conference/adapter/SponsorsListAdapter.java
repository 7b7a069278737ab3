/*
 * Lists sponsors grouped under header rows and opens a sponsor's details when its image is tapped.
 * setItems flattens a list of sponsor groups into one list, putting a generated header before each
 * non-empty group, and getView builds a header or sponsor row for each entry. A tap either
 * replaces the main activity's details pane or starts a details activity, as chosen by the
 * isFragment flag given at construction. The fragment path needs setMainActivity to have been
 * called first.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.EventInfoSponsorDetailsFragment;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    Context context;
    List<Sponsor> items = new ArrayList<Sponsor>();
    boolean isFavourite = false;
    public int selectedItem = -1;
    public boolean xlarge = false;
    FrameLayout fLayout;
    /**
     * Decoded once in the constructor and reused as the loading placeholder for every sponsor
     * image.
     */
    private Bitmap placeholder;
    DisplayMetrics metrics;
    /**
     * Used only on the fragment path of a tap, and null until setMainActivity is called.
     */
    MainActivity act;
    /**
     * isFragment picks the in-pane fragment over a new activity when a sponsor is tapped; homeAsUp
     * also switches the toolbar to a back icon before the fragment is shown.
     */
    boolean isFragment, homeAsUp;

    public SponsorsListAdapter(Context ctx, boolean isFavourite,
                               DisplayMetrics metrics, boolean isFragment, boolean homeAsUp) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        this.isFavourite = isFavourite;
        this.metrics = metrics;
        this.isFragment = isFragment;
        this.homeAsUp = homeAsUp;
        placeholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.schedule_star_empty);
    }

    public void setMainActivity(MainActivity a) {
        act = a;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    public Sponsor getFirst() {
        // Returns the first sponsor that is not a generated header, or null when there is none.
        for (Sponsor sponsor : items) {
            if (!sponsor.isCategory())
                return sponsor;
        }

        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        Sponsor item = items.get(pos);

        // convertView is never reused; every call inflates a new header or sponsor row.
        convertView = item.isCategory() ? inflateAndSetCategory(convertView, item) : inflateAndSetItem(convertView, item);

        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Sponsor listText) {
        View view = mInflater
                .inflate(R.layout.sponsors_header, null);
        view.setTag(true);
        setCategory(view, listText);
        return view;
    }

    private View inflateAndSetItem(View convertView, Sponsor item) {
        View view = mInflater.inflate(R.layout.element_sponsors_row, null);
        view.setTag(false);
        setItem(view, item);
        return view;
    }

    private void setItem(View convertView, final Sponsor sponsor) {

        ImageView avatar = (ImageView) convertView
                .findViewById(R.id.element_sponsors_row_image);

        ImageView avatarc = (ImageView) convertView
                .findViewById(R.id.element_sponsors_row_image_clickable);

        FrameLayout fLayout = (FrameLayout) convertView
                .findViewById(R.id.element_sponsors_row_image_layout);
        // The logo URL is the sponsor id followed by a fixed 500.jpg file name; the timestamp
        // signature makes Glide fetch again once the sponsor's timestamp changes.
        String url = Customization.STATIC_SPONSOR + sponsor.getId()
                + "/500.jpg";


        Glide.with(context)
                .load(url)
                .placeholder(new BitmapDrawable(placeholder))
                .signature(new StringSignature("" + sponsor.getTimestamp()))
                .crossFade(600)
                .into(avatar);

        // The image frame and the clickable image overlay open the same details; their two
        // handlers differ only in logging.
        fLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isFragment) {
                    Log.e("SRUTU", "TUTU2");
                    EventInfoSponsorDetailsFragment fragment = new EventInfoSponsorDetailsFragment(
                            sponsor.getId());
                    if (homeAsUp) {
                        ActionBarUtil.initToolbar(act,
                                ActionBarUtil.IconType.BACK);
                    }
                    // Added to the back stack under SponsorDetails, so Back returns from the
                    // details to the list.
                    act.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_main_details, fragment)

                            .addToBackStack("SponsorDetails").commit();

                } else {
                    Log.e("SRUTU", "TUTU");
                    Intent intent = new Intent(context,
                            EventInfoSponsorDetailsActivity.class);
                    intent.putExtra("sponsor_id", sponsor.getId());
                    context.startActivity(intent);
                }

            }
        });

        avatarc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isFragment) {
                    EventInfoSponsorDetailsFragment fragment = new EventInfoSponsorDetailsFragment(
                            sponsor.getId());
                    if (homeAsUp) {
                        ActionBarUtil.initToolbar(act,
                                ActionBarUtil.IconType.BACK);
                    }
                    act.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_main_details, fragment)

                            .addToBackStack("SponsorDetails").commit();

                } else {
                    Intent intent = new Intent(context,
                            EventInfoSponsorDetailsActivity.class);
                    intent.putExtra("sponsor_id", sponsor.getId());
                    context.startActivity(intent);
                }

            }
        });
    }

    /**
     * Header rows show the group name copied from the first sponsor of their group.
     */
    private void setCategory(View convertView, Sponsor listText) {
        TextView sponsorHeaderTv = (TextView) convertView
                .findViewById(R.id.sponsors_header_title);

        sponsorHeaderTv.setText(listText.getGroupName());
    }

    public void setItems(List<List<Sponsor>> items) {
        // Replaces all previous rows.
        this.items.clear();
        new ArrayList<Sponsor>();

        for (List<Sponsor> listItems : items) {
            // First the header
            if (listItems.size() > 0) {
                // The header is a new Sponsor flagged as a category, which getView and getFirst
                // use to tell it apart; for example, groups [[A, B], [], [C]] give header, A, B,
                // header, C.
                Sponsor sHeader = new Sponsor();
                sHeader.setCategory(true);
                sHeader.setGroupName(listItems.get(0).getGroupName());
                this.items.add(sHeader);
            }

            for (Sponsor spon : listItems) {
                this.items.add(spon);
            }
        }

        notifyDataSetChanged();

    }

}
