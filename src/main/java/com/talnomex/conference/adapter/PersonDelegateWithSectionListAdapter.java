/*
 * Turns Person records into ListView rows and opens the tapped person's profile, either as a flat
 * list of non-speakers or as speakers grouped under optional section headers. setItems partitions
 * and orders the input, stores the mode flag, preloads the details pane with the first person row
 * and picks the initially selected index. getView then renders rows from that list, highlights the
 * selected row on large layouts and wires each person row to show a profile. With a MainActivity
 * context, the profile replaces the fragment in its details pane when that pane exists; otherwise
 * a ProfileActivityMeeting is started. Non-speakers reach the profile screens through a static
 * attendee field with ID -5, and speakers are passed by their own ID.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragmentMeeting;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class PersonDelegateWithSectionListAdapter extends BaseAdapter {


    List<Person> items = new ArrayList<Person>();
    boolean isFavourite= false;
    boolean isSpeakers= false;

    LayoutInflater mInflater;
    Context context;
    /**
     * Position of the highlighted row: setItems points it at the first non-header row, and a click
     * moves it to the tapped row.
     */
    int selected = 0;

    /**
     * Set by the owner; only when true does getView paint the selected row with the selection
     * colour.
     */
    public boolean xlarge = false;

    public PersonDelegateWithSectionListAdapter(Context ctx) {
        super();
        this.mInflater = LayoutInflater.from(ctx);
        context = ctx;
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

        // Every call inflates a fresh row instead of reusing convertView, so each row's layout
        // always matches its item kind.
        final Person item = items.get(pos);

        if (item.isCategory())
        {
            convertView = inflateAndSetCategory(convertView, item);
        }
        else
        {
            convertView = inflateAndSetItem(convertView, item);
        }

        if (!item.isCategory())
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Recorded before the pane is replaced so that the notifyDataSetChanged below
                    // repaints the highlight on the tapped row.
                    selected = pos;

                    Intent iProfile = new Intent(context, ProfileActivityMeeting.class);

                    // Non-speakers are handed over through the static attendee field together with
                    // ID -5; speakers are identified by their own ID alone.
                    if (!isSpeakers) {
                        iProfile.putExtra("ID", -5);
                        ProfileActivityMeeting.attendee = item;
                    } else {
                        iProfile.putExtra("ID", item.getId());
                    }

                    // Nothing is opened unless the context is a MainActivity: with a details pane
                    // the profile fragment replaces the pane content, without one the activity
                    // intent is started.
                    if (context instanceof MainActivity) {
                        MainActivity main = ((MainActivity) context);

                        if (main.contentDetails != null) {
                            if (!isSpeakers) {
                                ProfileFragmentMeeting.attendee = item;
                                ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(-5);
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            } else {
                                ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(item.getId());
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            }

                            notifyDataSetChanged();
                        } else {
                            context.startActivity(iProfile);
                        }
                    }
                }
            });

        // Header rows keep the background from their layout; person rows get the selection colour
        // only when large, selected and at this position, otherwise the white selector.
        if (!item.isCategory() && pos == selected && xlarge)
            convertView.setBackgroundColor(ActionBarUtil.getSelectionColor());
        else if (!item.isCategory())
            convertView.setBackgroundResource(R.drawable.selector_white);

        return convertView;
    }

    private View inflateAndSetCategory(View convertView, Person listText) {

        // Inflated with a null parent and tagged true, so a row's kind can be read back from its
        // view.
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

        context.getResources();

        // Person rows here always show the app icon; no avatar is loaded.
        iconImg.setImageResource(R.drawable.app_icon);

        userNameTxt.setText(item.getFirstName()+" "+item.getLastName());

        // Position and company may contain HTML markup, which fromHtml turns into styled text.
        userDescTxt.setText(Html.fromHtml(item.getPosition()));
        userCompanyTxt.setText(Html.fromHtml(item.getCompany()));
    }

    private void setCategory(View convertView, Person listText) {
        TextView categoryTitle = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);

        // Featured headers get a literal title and speaker headers a string resource; a header of
        // any other type keeps the layout's default title.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured)
            categoryTitle.setText("Featured speakers");
        if (listText.getType() == Person.PersonTypeSpeaker)
            categoryTitle.setText(context.getResources().getString(R.string.speakers));
    }


    /**
     * isSpeakers picks the mode and is kept for click handling. Example: input [speaker S1,
     * featured F1, attendee A1] with isSpeakers true gives [Featured header, F1, Speakers header,
     * S1]; with false it gives [A1], and no headers are ever added.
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

                // With event type 2 no header rows are inserted, so featured speakers are followed
                // directly by the other speakers.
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

        // On a layout with a details pane the first person row is shown straight away, so the pane
        // already has content before any tap.
        if (context instanceof MainActivity) {
            MainActivity main = ((MainActivity) context);

            if (main.contentDetails != null) {
                if(!isSpeakers) {
                    boolean gotOne = false;

                    for (Person p : this.items) {
                        if (!p.isCategory()) {
                            gotOne = true;
                            ProfileFragmentMeeting.attendee = p;
                            break;
                        }
                    }
                    if (gotOne) {
                        ProfileFragmentMeeting firstOfAll = new ProfileFragmentMeeting(-5);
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

                    // gotId stays -1 when the list has no person rows, and then the pane is left
                    // unchanged.
                    if (gotId >= 0) {
                        ProfileFragmentMeeting firstOfAll = new ProfileFragmentMeeting(gotId);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, firstOfAll).commit();
                    }
                }
            }
        }

        // selected ends at the first person row: 1 when a header leads, 0 when headers are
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
