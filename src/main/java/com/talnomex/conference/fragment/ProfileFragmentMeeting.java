/*
 * Shows one conference participant's profile in a fragment. It picks a Person, either from the
 * app-wide person map or from the static attendee field, then inflates the layout. It fills the
 * text fields and hides those that are empty. It wires buttons for email, dialing, adding a
 * contact, scheduling a meeting and private messaging, and loads the avatar with Glide. Tags
 * become bordered buttons in one measuring row; after the first layout pass their measured widths
 * are used to rewrap them into rows inside llTags. Clicking a tag hands its text to the static
 * People fragments for searching.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ProfileFragmentMeeting extends Fragment{
	/**
	 * Stays -1 when no id was given; onCreateView then leaves person null, skips initGui and shows
	 * only the tinted header.
	 */
	private int userId = -1;
	/**
	 * Used as the Glide signature, so a new timestamp makes Glide fetch the avatar again instead
	 * of reusing its cache for the same URL.
	 */
	private int userImageTimestamp = 0;
	private Person person; 
	private ImageView avatarImgBtn;	
	private TextView nick, desc,position, company, emailTxt, phoneTxt;
	private LinearLayout emailBtn,phoneBtn,llTags;
	private LinearLayout msgContactBtns;
	private TextView age, privateMsgBtn, skillHeader;
	private View descLayout, skillHeaderLayout;
	private TextView addMeetingBtn,addContactBtn;
	private LinearLayout llRowTest;
	private Bitmap placeholder;
	/**
	 * Cleared in onCreateView and set by initTags, so setTagsViews rewraps the tags only once per
	 * created view.
	 */
	private boolean tagsisset = true;
	/**
	 * True for non-attendee profiles when the event type is 2; it selects the avatar URL sized to
	 * the measured image view instead of a fixed 50dp square.
	 */
	private boolean isArtist = false;
	/**
	 * Read only when userId is -5; it must be set first, since its image timestamp is read at once
	 * and a null value throws a NullPointerException.
	 */
	public static Person attendee;
	Button btnTestSize;
	
	/**
	 * Keeps the tag buttons in creation order so initTags can move them from the measuring row
	 * into the wrapped rows.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();
	
	private Fragment mContent;
	protected ListFragment mFrag;
    public PeopleFragmentMeeting peopleFragment;
	
	
	/**
	 * With this constructor nothing is looked up; the fragment is retained in onCreate, so ids set
	 * through the other constructors survive configuration changes.
	 */
	public ProfileFragmentMeeting() {
		userId = -1;
	}
	
	public ProfileFragmentMeeting(int user_id) {
		userId = user_id;
	}
	
	/**
	 * The timestamp is replaced by the attendee's own value when user_id is -5.
	 */
	public ProfileFragmentMeeting(int user_id, int timestamp) {
		userId = user_id;
		userImageTimestamp = timestamp;		
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset so the layout listener added for this new view wraps its tags again.
		tagsisset = false;
		if (userId != -1) {
			// -5 marks the profile of the current attendee
			if (userId == -5){
				person = attendee;
				userImageTimestamp = person.getImageTimestamp();
			}
			else{
				// An id missing from the map leaves person null, and the profile widgets are then
				// left unfilled.
				person = (Person) App.getPersonMap().get(userId);
				if (Customization.getEVENT_TYPE() == 2)
					isArtist = true;
				
			}
		}
			
		if (!isArtist)
			main = inflater.inflate(R.layout.user_profile_meeting, container, false);
		else
			main = inflater.inflate(R.layout.user_profile_meeting, container, false);
		// Decoded once per view and reused as the Glide placeholder, rounded for the artist
		// layout.
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);
		
		
		if (person != null) {
			initGui();
		}
		
		// Tints the overlay with the action bar color at 70% opacity; this runs even without a
		// person, so the header is always themed.
		main.findViewById(R.id.user_profile_alpha_color).setBackgroundColor(ActionBarUtil.getActionBarColor());
		main.findViewById(R.id.user_profile_alpha_color).setAlpha(0.7f);
		
		return main;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the fragment's views pick it up.
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	/**
	 * Caches views from main, so it must run after inflation; initTestTags needs llRowTest and the
	 * skills header, and initProfileGui runs last.
	 */
	private void initGui(){
		
        nick = (TextView) main.findViewById(R.id.user_profile_nick_text);
		desc = (TextView) main.findViewById(R.id.user_profile_desc_text);
		descLayout = (View) main.findViewById(R.id.user_profile_desc_layout);
		age = (TextView) main.findViewById(R.id.user_profile_age);
        position = (TextView) main.findViewById(R.id.user_profile_position_text);
        company = (TextView) main.findViewById(R.id.user_profile_company_text);
        emailBtn = (LinearLayout) main.findViewById(R.id.user_profile_email_btn);
        phoneBtn = (LinearLayout) main.findViewById(R.id.user_profile_phone_btn);
        addMeetingBtn= (TextView) main.findViewById(R.id.user_profile_add_meeting_btn);
        emailTxt = (TextView) main.findViewById(R.id.user_profile_email_txt);
        phoneTxt = (TextView) main.findViewById(R.id.user_profile_phone_txt);
        
        ActionBarUtil.setTextActionBarColor((TextView)main.findViewById(R.id.user_profile_desc_title), (TextView)main.findViewById(R.id.user_profile_email_txt_color), (TextView)main.findViewById(R.id.user_profile_phone_txt_color),(TextView) main.findViewById(R.id.user_profile_header_skills));
        ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView)main.findViewById(R.id.arrow_email), (ImageView)main.findViewById(R.id.arrow_phone));
        
        addContactBtn = (TextView) main.findViewById(R.id.user_profile_add_contact_btn);
        msgContactBtns = (LinearLayout) main.findViewById(R.id.profile_msg_contact_btns);
        privateMsgBtn = (TextView) main.findViewById(R.id.user_profile_private_msg_btn);
        avatarImgBtn = (ImageView) main.findViewById(R.id.user_profile_avatar_img_btn);
        llTags = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags);
        llRowTest = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags_row);
        skillHeader = (TextView) main.findViewById(R.id.user_profile_header_skills);
        skillHeaderLayout = (View) main.findViewById(R.id.user_profile_skills_layout);
       
        ActionBarUtil.setTextActionBarColor(skillHeader);
        
        initTestTags(); 
		
		// Speakers also lose this button later in initProfileGui.
		if (!person.isPrivateMsgPublic()) {
			privateMsgBtn.setVisibility(View.GONE);
		}
		
		initProfileGui();
		
	}
	
	/**
	 * Builds one button per tag and adds it to llRowTest, 32dp tall with 5dp margins, so Android
	 * measures its width; with no tags the skills block is hidden.
	 */
	private void initTestTags(){
		
		tagsList.clear();
		if (person.getTags().size() ==0)
			skillHeaderLayout.setVisibility(View.GONE);
		for (final String tag:person.getTags()){
			skillHeader.setVisibility(View.VISIBLE);
			
			final Button btn = new Button(getActivity());
			btn.setText(tag);
			btn.setTextSize(14);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
			// Gives each tag a 1dp light grey border with 6dp rounded corners.
			drawable.setStroke((int)Calculation.convertDpToPixel(1, getActivity()),Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
			int padding = (int)Calculation.convertDpToPixel(4, getActivity());
			btn.setPadding(padding, padding, padding, padding);
			btn.setBackground(drawable);
			
			btn.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The tag text goes through a static field, so the search uses whatever tag
					// was clicked last.
					PeopleFragmentMeeting.tagClick = btn.getText().toString();
					// the People list that is shown takes it: PeopleFragment's or PeopleDelegatesFragment's
					if (PeopleFragmentMeeting.staticPeople != null)
						PeopleFragmentMeeting.staticPeople.searchTag();
					if (PeopleDelegatesFragment.staticPeople != null)
						PeopleDelegatesFragment.staticPeople.searchTag();
				}
			});
			
			tagsList.add(btn);
			LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)Calculation.convertDpToPixel(32, getActivity()));
			int margin = (int)Calculation.convertDpToPixel(5, getActivity());
			lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn,lp);
		}
		// tags are wrapped into rows once their widths are known
		ViewTreeObserver vto = llRowTest.getViewTreeObserver(); 
		// Layout listeners fire on every layout pass, so the listener removes itself after the
		// first pass to wrap only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		    	setTagsViews();
		        ViewTreeObserver obs = llRowTest.getViewTreeObserver(); 
		        obs.removeGlobalOnLayoutListener(this); 
		    } 
		      }); 
		
	}
	
	/**
	 * maxSize is the width of the llTags container and sumSize that of the measuring row; a zero
	 * means layout had not yet happened, and initTags then skips wrapping.
	 */
	int maxSize = 0;
	int sumSize = 0;
	/**
	 * Greedy wrap: with maxSize 300 and buttons 120, 100, 90 wide, the first two fit (size 220)
	 * and 310 is not below 300, so the third starts a new row. Margins are not counted in size.
	 */
	private void initTags(){
		
		if(maxSize >0 && sumSize>0){
			
			// Both containers are emptied first because a view can have only one parent; re-adding
			// a button still attached to llRowTest would throw IllegalStateException.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
           
           int size = 0;
           LinearLayout ll = new LinearLayout(getActivity());
           ll.setOrientation(LinearLayout.HORIZONTAL);
           
           boolean isAdded =false;
           for (Button b: tagsList){
               if ((b.getWidth()+size) <maxSize){
                   ll.addView(b);
                   size +=b.getWidth();
                   isAdded = false;
               } else {
            	   llTags.addView(ll);
                   size = 0;
                   ll = new LinearLayout(getActivity());
                   ll.setOrientation(LinearLayout.HORIZONTAL);
                   ll.addView(b);
                   size +=b.getWidth();
                   isAdded = false;
               }
           }
           // isAdded is never set true, so the last row under construction is always appended.
           if (!isAdded)
               llTags.addView(ll);
		}
		
		// Set even when the widths were zero, so wrapping is not retried on later passes.
		tagsisset = true;
	}
	
	private void setTagsViews(){
		
		if (!tagsisset){
		    maxSize = llTags.getWidth();
		    sumSize = llRowTest.getWidth() ;

           initTags();
           int i = 0;
		}
	}
	
	
	/**
	 * Fills the profile fields and hides rows whose data is empty; every click handler reads
	 * person when clicked, not when wired.
	 */
	private void initProfileGui(){
		
        nick.setText(person.getFirstName()+" "+person.getLastName());
        desc.setText(person.getDesc());
        // An empty description hides its whole block, title included.
        if(person.getDesc().equalsIgnoreCase("")){
        	descLayout.setVisibility(View.GONE);
        }
        // Position and company may carry HTML markup, so they are rendered through Html.fromHtml.
        if (person.getPosition().length()>0)
        	position.setText(Html.fromHtml(person.getPosition()));
        else
        	position.setVisibility(View.GONE);
        if (person.getCompany().length()>0)
        	company.setText(Html.fromHtml(person.getCompany()));
        else
        	company.setVisibility(View.GONE);
        // A non-positive age leaves the age view with its layout text.
        if (person.getAge() > 0)
        	age.setText(person.getAge()+" "+getString(R.string.age_postfix));
        if (person.getEmail().length()>0) {
            emailTxt.setText(person.getEmail());
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	try{
	                    // ACTION_SEND with an EXTRA_EMAIL array lets the user pick a mail app;
	                    // failures such as no matching activity are logged rather than crashing.
	                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
	                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
	                    emailIntent.setType("text/plain"); 
	                    startActivity(emailIntent);
                	} catch (Exception e) {
                		Log.e("com.talnomex.conference", "Error", e);
                	}
                }
            });	    		
        } else { 
        	emailBtn.setVisibility(View.GONE);
        }

        if (person.getPhone().length()>0) {
        	phoneTxt.setText(person.getPhone());
        	phoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
	                try {
	                	String number = "";
	                	// Keeps digits and a leading plus, so "+48 (12) 345" dials "+4812345".
	                	for (int i = 0; i < person.getPhone().length();i++)
	                	if (Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && number.length() == 0))
	                		number += person.getPhone().charAt(i);
	                	
	                	// ACTION_DIAL only opens the dialer with the number filled in and does not
	                	// place the call.
	                	Intent intent = new Intent(Intent.ACTION_DIAL);
	                	intent.setData(Uri.parse("tel:" + number.trim()));
	                	startActivity(intent);
	                } catch (Exception e) {
                		Log.e("com.talnomex.conference", "Error", e);
	                }
                }
	        });
		} else { 
			phoneBtn.setVisibility(View.GONE);
		}
		
		addMeetingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Passes the person's id and full name to the calendar screen used to book a
				// meeting.
				Intent intent = new Intent(getActivity(), CalendarViewPagerActivity.class);
				intent.putExtra("user_id", person.getId());
				intent.putExtra("user_name", person.getFirstName()+" "+person.getLastName());
				startActivity(intent);
			}
		});
		
		
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// Same digit and leading-plus filtering as the dial button.
            	String number = "";
            	for (int i = 0; i < person.getPhone().length();i++)
            	if (Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && number.length() == 0))
            		number += person.getPhone().charAt(i);
				
				// Opens the system insert-contact screen with fields filled in; unlike the email
				// and dial handlers, any failure here is not caught.
				Intent addContactIntent = new Intent(
						android.content.Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
					
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName()+" "+person.getLastName());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				// Html.fromHtml strips markup, so the contact gets plain text rather than tags.
				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));

				startActivity(addContactIntent);
				
			}
		});
		
		// Speakers never show contact, phone, email or messaging buttons, whatever was set up
		// above.
		if (person.getType()== Person.PersonTypeSpeaker || person.getType()== Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}
		
		
		if (isArtist){
			// The artist URL needs the real view size, so the rounded placeholder is shown until
			// layout; a 240x240 view then requests STATIC_USER + id + "/240x240.jpg".
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					
					String url = Customization.STATIC_USER + person.getId() + "/" + avatarImgBtn.getWidth() + "x" + avatarImgBtn.getHeight() + ".jpg"; 
			        
				    Glide
				    .with(getContext())
				    .load(url)
				    .placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
				    .signature(new StringSignature(userImageTimestamp + ""))
				    .bitmapTransform(new CropCircleTransformation(getContext()))
				    .crossFade(600)
				    .into(avatarImgBtn);
				    
				    // Removed after the first pass so only one image request is made.
				    avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			
		} else {
			int sizeInDp = 50;
			// Converts 50dp to pixels; at density 2.0 this gives 100, so the URL ends in
			// "/100x100.jpg".
			int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, getResources().getDisplayMetrics());
	        String url = Customization.STATIC_USER + person.getId() + "/" + pixels + "x" + pixels + ".jpg"; 
	        if (this.avatarImgBtn == null) System.err.println("asd avatarimgbtn null");
	        if (url == null) System.err.println("asd url null");
	        if (this.placeholder == null) System.err.println("asd placeholder null");
			Glide
		    .with(getContext())
		    .load(url)
		    .placeholder(new BitmapDrawable(placeholder))
		    .signature(new StringSignature(userImageTimestamp + ""))
		    .crossFade(600)
		    .into(avatarImgBtn);		
		}
		// Passes id, full name and image timestamp so the conversation screen can show the same
		// avatar version.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName()+" "+person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Hides the view passed in when it gets any message, on the thread of the Looper the handler
	 * was created on.
	 */
	public  class NotificationHandler extends Handler {
		View v;
        public NotificationHandler(View v) {
        	this.v = v;
        }

        @Override
        public void handleMessage(Message msg) {
        	v.setVisibility(View.GONE); 
        }
    }

    
    /**
     * Root view inflated in onCreateView; every findViewById in this fragment goes through it.
     */
    View main;
}
