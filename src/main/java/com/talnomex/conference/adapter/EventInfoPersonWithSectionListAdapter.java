/*
 * Builds a sectioned list of people for a ListView and opens a profile when a person row is
 * tapped. setItems sorts the input by Person type into featured speakers, standard speakers and
 * everyone else, then shows either the speakers behind synthetic header rows or only the remaining
 * people. getView picks a header layout or a person layout by isCategory and adds a click handler
 * to person rows only. That handler uses the isSpeakers flag stored by setItems to choose between
 * the person's id and the -5 attendee marker. It opens the profile in MainActivity's details
 * container when one exists, or else starts ProfileActivity.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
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
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class EventInfoPersonWithSectionListAdapter extends BaseAdapter {
    /**
     * The Items.
     */
    List<Person> items = new ArrayList<Person>();

    boolean isFavourite = false;
    /**
     * Set by setItems. Row clicks read it to choose between the id-based profile path and the
     * attendee path.
     */
    boolean isSpeakers = false;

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
     * Avatar placeholder, decoded and rounded once in the constructor. Each avatar load wraps it
     * in a new BitmapDrawable.
     */
    private Bitmap placeholder;
    /**
     * Instantiates a new Event info person with section list adapter.
     *
     * @param ctx the ctx
     */
    public EventInfoPersonWithSectionListAdapter (Context ctx) {
        this.mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_picture_placeholder));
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
        // The position doubles as the id, so ids move whenever setItems rebuilds the list with or
        // without headers.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup container) {

        // items holds header rows as well as people, so pos indexes the combined list.
        final Person item = items.get(pos);
        View view;
        if (item.isCategory()) {
            // Both helpers inflate a new view on every call and overwrite convertView, so rows are
            // never reused here.
            view = inflateAndSetCategory(convertView, item);
        } else {
            view = inflateAndSetItem(convertView, item);
        }

        // Header rows get no listener, so tapping a section title does nothing.
        if (!item.isCategory()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);

                    //Meeting
                    if (!isSpeakers) {
                        // Attendees are opened with the -5 ID marker, and the Person itself goes
                        // through the static ProfileActivity.attendee field (the one ProfileActivity
                        // reads) instead of an id lookup.
                        intent.putExtra("ID", -5);
                        ProfileActivity.attendee = item;
                    }
                    else {
                        // Speakers are passed by their own id, and no static field is set.
                        intent.putExtra("ID", item.getId());
                    }

                    // If two panes and a right place create appropriate fragment
                    if (context instanceof MainActivity) {
                        MainActivity main = (MainActivity) context;
                        // With a details container, the profile goes into it as a fragment and the
                        // Intent built above is not used.
                        if (main.contentDetails != null) {

                            //Meeting
                            if (!isSpeakers) {

                                // The static field is assigned before the fragment is built with
                                // -5, matching the attendee handling of the Intent path.
                                ProfileFragment.attendee = item;
                                ProfileFragment ppf = new ProfileFragment(-5);

                                FragmentManager fragmentManager = main.getSupportFragmentManager();
                                // Replaces the details container and pushes the change on the back
                                // stack under "CategorySpeaker", so Back restores the previous
                                // details content.
                                fragmentManager.beginTransaction().replace(R.id.content_main_details, ppf).addToBackStack("CategorySpeaker").commit();
                            } else {
                                ProfileFragment ppf = new ProfileFragment(item.getId());

                                FragmentManager fragmentManager = main.getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.content_main_details, ppf).addToBackStack("CategorySpeaker").commit();
                            }

                            // Redraws the list after the details container has been swapped.
                            notifyDataSetChanged();
                        } else {
                            context.startActivity(intent);
                        }
                    } else {
                        // A context other than MainActivity always gets the separate
                        // ProfileActivity.
                        context.startActivity(intent);
                    }
                }
            });
        }

        return view;
    }



    private View inflateAndSetCategory(View view, Person listText) {
        view = mInflater.inflate(R.layout.element_schedule_row_day, null);
        // The tag marks header rows as true and person rows as false. Nothing in this adapter
        // reads it back.
        view.setTag(true);

        setCategory(view, listText);
        return view;
    }

    private View inflateAndSetItem(View view, Person item) {
        view = mInflater.inflate(R.layout.element_user_section_row, null);
        view.setTag(false);

        setItem(view, item);
        return view;
    }

    private void setItem(View view, Person item) {
        ImageView element_user_avatar_img_btn = (ImageView) view.findViewById(R.id.element_user_avatar_img_btn);
        TextView nickView = (TextView) view.findViewById(R.id.element_user_nick_text);
        TextView descText = (TextView) view.findViewById(R.id.element_user_desc_text);
        TextView element_user_company_text = (TextView) view.findViewById(R.id.element_user_company_text);

        // Converts 60dp to pixels for the requested image size. At density 3.0 this gives 180, so
        // the URL ends in "<id>/180x180.jpg".
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        String url = Customization.STATIC_USER + item.getId() + "/" + px + "x" + px + ".jpg";
        // The image timestamp is the cache signature, so a new timestamp forces Glide to fetch the
        // picture again instead of showing the cached one. The result is cropped to a circle and
        // faded in over 600 ms.
        Glide.with(context).load(url).placeholder(new BitmapDrawable(placeholder)).signature(new StringSignature("" + item.getImageTimestamp())).bitmapTransform(new CropCircleTransformation(context)).crossFade(600).into(element_user_avatar_img_btn);

        nickView.setText(item.getFirstName() + " " + item.getLastName());
        // Position and company go through Html.fromHtml, so markup and entities in them render as
        // text.
        descText.setText(Html.fromHtml(item.getPosition()));
        element_user_company_text.setText(Html.fromHtml(item.getCompany()));
    }

    private void setCategory(View view, Person listText) {
        TextView rowTitle = (TextView) view.findViewById(R.id.element_schedule_row_day_title);
        // The title depends only on the header type: featured speakers show "Featured speakers"
        // and standard speakers show R.string.speakers_name.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
            rowTitle.setText("Featured speakers");
        }
        // The title comes from the header's type, not its name. A header of any other type keeps
        // the title from the layout.
        if (listText.getType() == Person.PersonTypeSpeaker) {
            rowTitle.setText(context.getResources().getString(R.string.speakers_name));
        }
    }

    /**
     * Sets items.
     *
     * @param items the items
     * @param isSpeakers whether speakers or attendees are shown
     */
    public void setItems(List<Person> items, boolean isSpeakers) {
        this.isSpeakers = isSpeakers;
        // Only the adapter's own list is cleared; the caller's list is just read. Order within
        // each group follows the input order.
        this.items.clear();

        List<Person> featured = new ArrayList<Person>();
        List<Person> standard = new ArrayList<Person>();
        List<Person> attendees = new ArrayList<Person>();
        for (Person p : items) {
            // Any type other than the two speaker types falls into the attendee group.
            if (p.getType() == Person.PersonTypeSpeakerFeatured) {
                featured.add(p);
            } else if (p.getType() == Person.PersonTypeSpeaker) {
                standard.add(p);
            } else {
                attendees.add(p);
            }
        }

        //If speakers
        if (isSpeakers) {
            if (featured.size() > 0) {
                // Event type 2 shows no section headers
                if (Customization.getEVENT_TYPE() != 2) {
                    // Header rows are placeholder Persons with id 1 and the category flag set.
                    // getView uses that flag to pick the header layout. For example, input
                    // [speaker A, featured B, attendee C] with isSpeakers true gives [featured
                    // header, B, speakers header, A].
                    this.items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));  //Section header
                }
                // A group with no members gets no header at all.
                this.items.addAll(featured);
            }
            if (standard.size() > 0) {
                if (Customization.getEVENT_TYPE() != 2) {
                    this.items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));  //Section header
                }
                this.items.addAll(standard);
            }
        }
        //Attendees
        else {
            // In attendee mode, speakers of both kinds are dropped and no headers are added. The
            // example above gives just [C].
            this.items.addAll(attendees);
        }
        // Triggers a full redraw, so every row is inflated again.
        notifyDataSetChanged();
    }
}
