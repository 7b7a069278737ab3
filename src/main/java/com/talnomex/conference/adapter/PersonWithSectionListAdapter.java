/*
 * Turns Person records into ListView rows with circular avatars and opens the tapped person's
 * ProfileActivity or ProfileFragment. There are two modes: a flat list of non-speakers, or
 * speakers grouped under optional headers. setItems partitions and orders the input, stores the
 * mode, preloads the details pane with the first person row and sets the selected index. getView
 * renders rows from that list, loads each avatar through Glide, highlights the selected row on
 * large layouts and attaches the click handler. Non-speakers are passed to the profile screens
 * through static attendee fields with ID -5, while speakers are passed by their own ID.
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

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class PersonWithSectionListAdapter extends BaseAdapter {

    List<Person> items = new ArrayList<Person>();
    boolean isFavourite = false;
    boolean isSpeakers = false;

    LayoutInflater mInflater;
    Context context;
    /**
     * Position of the highlighted row: setItems sets it to the first non-header row, and a click
     * moves it to the tapped row.
     */
    int selected = 0;

    /**
     * Set by the owner; only when true is the selected row painted with the selection colour.
     */
    public boolean xlarge = false;

    /**
     * Rounded placeholder decoded once in the constructor and shown while each avatar downloads.
     */
    private Bitmap placeholder;

    public PersonWithSectionListAdapter(Context ctx) {
        super();
        this.mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.user_picture_placeholder));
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

        // Every call inflates a fresh row and ignores convertView, so the layout always matches
        // the item kind.
        if (item.isCategory()) {
            convertView = inflateAndSetCategory(convertView, item);
        } else {
            convertView = inflateAndSetItem(convertView, item);
        }

        if (!item.isCategory())
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Recorded before the pane is replaced so the notifyDataSetChanged below moves
                    // the highlight to this row.
                    selected = pos;

                    Intent iProfile = new Intent(context, ProfileActivity.class);

                    // Non-speakers are handed over through the static field with ID -5, and
                    // speakers by their own ID.
                    if (!isSpeakers) {
                        iProfile.putExtra("ID", -5);
                        // ProfileActivity reads its own attendee field
                        ProfileActivity.attendee = item;
                    } else {
                        iProfile.putExtra("ID", item.getId());
                    }

                    // Nothing is opened unless the context is a MainActivity: with a details pane
                    // the fragment replaces the pane content, without one ProfileActivity is
                    // started.
                    if (context instanceof MainActivity) {
                        MainActivity main = ((MainActivity) context);

                        if (main.contentDetails != null) {

                            if (!isSpeakers) {
                                ProfileFragment.attendee = item;
                                ProfileFragment fragment = new ProfileFragment(-5);
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            } else {
                                ProfileFragment fragment = new ProfileFragment(item.getId());
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            }

                            notifyDataSetChanged();
                        } else {
                            context.startActivity(iProfile);
                        }
                    }
                }
            });

        // Person rows get the selection colour only on large layouts at the selected position,
        // otherwise the white selector; header rows keep their layout background.
        if (!item.isCategory() && pos == selected && xlarge)
            convertView.setBackgroundColor(ActionBarUtil.getSelectionColor());
        else if (!item.isCategory())
            convertView.setBackgroundResource(R.drawable.selector_white);

        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Person listText) {

        convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
        // Tagged true for headers and false for person rows, so the row kind can be read back from
        // the view.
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

        // Avatar edge is 60 dp in pixels: at density 3.0 this is 180, so the URL ends in
        // <id>/180x180.jpg.
        int size = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

        String downloadUrl = Customization.STATIC_USER+item.getId()+"/"+size+"x"+size+".jpg";

        Glide.with(context)
                .load(downloadUrl)
                .placeholder(new BitmapDrawable(placeholder))
                .signature(new StringSignature(item.getImageTimestamp()+""))
                .bitmapTransform(new CropCircleTransformation(context))
                .crossFade(600)
                .into(iconImg);

        userNameTxt.setText(item.getFirstName() + " " + item.getLastName());

        // Position and company may contain HTML markup, which fromHtml turns into styled text.
        userDescTxt.setText(Html.fromHtml(item.getPosition()));
        userCompanyTxt.setText(Html.fromHtml(item.getCompany()));

    }

    private void setCategory(View convertView, Person listText) {
        TextView categoryTitle = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
        // Both header types take their title from the speakers string resource, not from the
        // header Person's name; any other type keeps the layout default.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured)
            categoryTitle.setText(context.getResources().getString(R.string.speakers));
        if (listText.getType() == Person.PersonTypeSpeaker)
            categoryTitle.setText(context.getResources().getString(R.string.speakers));
    }


    /**
     * isSpeakers picks the mode and is kept for the click handler. Example: input [featured F1,
     * speaker S1, attendee A1] with isSpeakers true gives [Featured header, F1, Speakers header,
     * S1]; with false it gives only [A1], without headers.
     */
    public void setItems(List<Person> items, boolean isSpeakers) {

        this.isSpeakers = isSpeakers;
        this.items.clear();

        List<Person> featuredList = new ArrayList<Person>();
        List<Person> speakerList = new ArrayList<Person>();
        List<Person> otherList = new ArrayList<Person>();


        for (Person p : items) {
            if (p.getType() == Person.PersonTypeSpeakerFeatured)
                featuredList.add(p);
            else if (p.getType() == Person.PersonTypeSpeaker)
                speakerList.add(p);
            else
                otherList.add(p);
        }

        if (!isSpeakers) {
            this.items.addAll(otherList);
        }
        else {
            if (featuredList.size() > 0) {
                // With event type 2 no headers are inserted, so featured speakers run straight
                // into the other speakers.
                if (Customization.getEVENT_TYPE() != 2)
                    this.items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));
                this.items.addAll(featuredList);
            }
            if (speakerList.size() > 0) {
                if (Customization.getEVENT_TYPE() != 2)
                    this.items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));
                this.items.addAll(speakerList);
            }
        }

        // The details pane is only handled when the adapter was built with a MainActivity.
        MainActivity main = context instanceof MainActivity ? (MainActivity) context : null;

        if (main != null && main.contentDetails != null) {
            // The first person row is shown in the pane at once, so the pane has content before
            // any tap; without person rows the pane is left unchanged.
            if(!isSpeakers) {
                boolean gotOne = false;

                for (Person p : this.items) {
                    if (!p.isCategory()) {
                        gotOne = true;
                        ProfileFragment.attendee = p;
                        break;
                    }
                }
                if (gotOne) {
                    ProfileFragment firstOfAll = new ProfileFragment(-5);
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, firstOfAll).commit();
                }
            } else {
                int gotId = -1;

                for (Person p : this.items) {
                    if (!p.isCategory()) {
                        gotId = p.getId();
                        break;
                    }
                }

                // gotId stays -1 when no person row exists, and a person whose ID is negative is
                // not shown here either.
                if (gotId >= 0) {
                    ProfileFragment firstOfAll = new ProfileFragment(gotId);
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, firstOfAll).commit();
                }
            }
        }

        // selected ends at the first person row: 1 after a leading header, 0 when headers are
        // skipped, the list is flat or the list is empty.
        if(isSpeakers) {
            selected = 0;
            for (Person p : this.items) {

                if (!p.isCategory()) {
                    break;
                } else selected++;
            }
        }
        else selected = 0;

        notifyDataSetChanged();

    }
}
