/*
 * Builds the rows of a people list that either groups speakers under section headers or shows
 * attendees flat, and opens a person's profile when a row is tapped. setItems splits the given
 * people by type, puts header entries before featured speakers and speakers unless the event type
 * is 2, and picks the first highlighted row and the profile shown in the details pane. getView
 * then renders each entry as a header or a person row. When MainActivity has contentDetails set,
 * clicks and setItems replace the fragment in content_main_details; otherwise a click starts
 * ProfileActivityMeeting.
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
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragmentMeeting;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class PersonWithSectionListAdapterMeeting extends BaseAdapter {
	
	/**
	 * Headers and people in display order; adapter positions index this list directly, and
	 * getItemId returns the position itself.
	 */
	List<Person> items = new ArrayList<>();
	LayoutInflater mInflater;
	boolean isFavourite = false;
	boolean isSpeakers = false;
    /**
     * Position of the row highlighted on large screens; set on click and reset by setItems to the
     * first non-header entry.
     */
    int selected = 0;
	/**
	 * Set from outside; only when true does the selected row get the selection color.
	 */
	public boolean xlarge = false;
	Context context;
	private Bitmap placeholder;

	public PersonWithSectionListAdapterMeeting(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		// The placeholder is decoded and rounded once per adapter and reused for every row.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_picture_placeholder));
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
		final Object item = items.get(pos);
		View view;
		// Each call inflates a fresh layout and ignores convertView, so no row content carries
		// over from one position to another.
		if (((Person) item).isCategory()) {
			view = inflateAndSetCategory(convertView, (Person) item);
		} else {
			view = inflateAndSetItem(convertView, (Person) item);
		}

        if (!((Person) item).isCategory()) {
            // Header rows get no click listener, so tapping a header does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recording the position lets the redraw from notifyDataSetChanged in the
                    // details-pane branch highlight the tapped row.
                    selected = pos;

                    Intent intent = new Intent(context, ProfileActivityMeeting.class);
                    if (!isSpeakers) {
                        // attendees are handed over through a static field, marked by the id -5
                        intent.putExtra("ID", -5);
                        ProfileActivityMeeting.attendee = (Person) item;
                    } else {
                        intent.putExtra("ID", ((Person) item).getId());
                    }

                    // When the context is not a MainActivity, a click only updates selected; the
                    // prepared intent is not started.
                    if (context instanceof MainActivity) {
                        MainActivity main = ((MainActivity) context);
                        // With contentDetails set, the profile replaces the fragment in
                        // content_main_details instead of opening a new screen.
                        if (main.contentDetails != null) {
                            if (!isSpeakers) {
                                ProfileFragmentMeeting.attendee = (Person) item;
                                ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(-5);
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

                            } else {

                                ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(((Person) item).getId());
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                            }
                            notifyDataSetChanged();

                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }

        // Person rows take the selection color only when they are selected and xlarge is true, and
        // the white selector otherwise; header rows keep their layout's background.
        if (!((Person) item).isCategory() && pos == selected && xlarge) {
            view.setBackgroundColor(ActionBarUtil.getSelectionColor());
        } else if (!((Person) item).isCategory()) {
            view.setBackgroundResource(R.drawable.selector_white);
        }

		return view;
	}

	private View inflateAndSetCategory(View convertView, Person listText) {

		View view = mInflater.inflate(R.layout.element_schedule_row_day, null);
		// The tag marks the view as a header (true) or a person row (false).
		view.setTag(true);
		setCategory(view, listText);
		return view;
	}

	private View inflateAndSetItem(View convertView, Person item) {

		View view = mInflater.inflate(R.layout.element_user_section_row, null);
		view.setTag(false);
		setItem(view, item);
		return view;
	}

	private void setItem(View convertView, final Person item) {
		ImageView pictureImg;
		TextView nickTxt;
        TextView descTxt;
		TextView companyTxt;

		pictureImg = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);
        nickTxt = (TextView) convertView.findViewById(R.id.element_user_nick_text);
        descTxt = (TextView) convertView.findViewById(R.id.element_user_desc_text);
        companyTxt = (TextView) convertView.findViewById(R.id.element_user_company_text);

		int sizeInDp = 60;
		// Converts 60 dp to pixels for the screen density, e.g. 60 × 2.0 = 120, which gives an
		// image URL ending in 120x120.jpg.
		int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources().getDisplayMetrics());
		String str = Customization.STATIC_USER + item.getId() + "/" + dimensionInDp + "x" + dimensionInDp + ".jpg";

		Glide.with(context)
				.load(str)
				.placeholder(new BitmapDrawable((ImageUtil.getRoundedSquareBitmap(placeholder))))
				.signature(new StringSignature(""+ item.getImageTimestamp()))
				.bitmapTransform(new CropCircleTransformation(context))
				.crossFade(600)
				.into(pictureImg);

		nickTxt.setText(item.getFirstName() + " " + item.getLastName());
		// Html.fromHtml renders any markup in the position and company strings instead of showing
		// the tags as text.
		descTxt.setText(Html.fromHtml(item.getPosition()));
		companyTxt.setText(Html.fromHtml(item.getCompany()));
	}

	private void setCategory(View convertView, Person listText) {

		TextView category;
		category = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
        // Featured speakers and speakers get their own titles. Headers of any other type keep the
        // layout's default text.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
        	category.setText("Featured speakers");
        }

        if (listText.getType() == Person.PersonTypeSpeaker) {
        	category.setText(context.getResources().getString(R.string.speakers));
        }
		
	}

	/**
	 * Replaces the whole list. People whose type is neither featured speaker nor speaker count as
	 * attendees; speaker mode drops them, and attendee mode drops all speakers. isSpeakers also
	 * decides how clicks open profiles.
	 */
	public void setItems(List<Person> itemss, boolean isSpeakers) {

        this.isSpeakers = isSpeakers;
		items.clear();

        List<Person> speakersFeatured = new ArrayList<Person>();
        List<Person> speakers = new ArrayList<Person>();
        List<Person> attendees = new ArrayList<Person>();

        for (Person person : itemss) {
            if (person.getType() == Person.PersonTypeSpeakerFeatured) {
                speakersFeatured.add(person);
            }
            else if (person.getType() == Person.PersonTypeSpeaker) {
                speakers.add(person);
            }
            else {
                attendees.add(person);
            }
        }

        // Example: with 2 featured speakers, 3 speakers and an event type other than 2, items
        // become header, 2 people, header, 3 people (7 entries); with event type 2 they are just
        // the 5 people, featured first. An empty group gets no header.
        if (isSpeakers) {
            if (speakersFeatured.size() > 0) {
                if (Customization.getEVENT_TYPE() != 2) {
                    // A header is a Person created with the category flag true and the group's
                    // type, which setCategory uses to choose its title.
                    items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));
                }
                items.addAll(speakersFeatured);
            }

            if (speakers.size() > 0) {
                if (Customization.getEVENT_TYPE() != 2) {
                    items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));
                }
                items.addAll(speakers);
            }
        } else {
            items.addAll(attendees);
        }

        // The context is cast without a check, so setItems requires a MainActivity context, unlike
        // the click handler, which tests instanceof.
        MainActivity main = ((MainActivity) context);
        if (main.contentDetails != null) {
            if (!isSpeakers) {
                // In the details pane the first non-header person is shown at once; if the list
                // holds no people, the pane is left unchanged.
                boolean found = false;
                for (Person p : items) {
                    if (!p.isCategory()) {
                        ProfileFragmentMeeting.attendee = (Person) p;
                        found = true;
                        break;
                    }
                }

                if (found) {
                    ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(-5);
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                }

            } else {

                int speakerId = -1;
                for (Person p : items) {
                    if (!p.isCategory()) {
                        speakerId = p.getId();
                        break;
                    }
                }

                // speakerId stays -1 when the list has no non-header entry, so no fragment is
                // created for an empty list.
                if (speakerId >= 0) {
                    ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(speakerId);
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                }
            }

        }

        // Counting leading headers puts the highlight on the first real speaker, the same one
        // shown in the pane: with a featured speakers header first, selected becomes 1; with event
        // type 2 there are no headers and it stays 0.
        if (isSpeakers) {
            int i = 0;
            for (Person p : items) {
                if (p.isCategory()) {
                    i++;
                } else {
                    break;
                }
            }

            selected = i;

        } else {
            // Attendee lists have no headers, so position 0 is the first person, the one shown in
            // the pane.
            selected = 0;
        }

		notifyDataSetChanged();
	}

}
