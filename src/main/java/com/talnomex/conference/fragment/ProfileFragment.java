/*
 * Shows one person's profile: name, description, position, company, age, contact buttons, skill
 * tags and avatar. The constructor's id picks the person in onCreateView: -5 takes the static
 * attendee, other values besides -1 look up App's person map. When a person is found, initGui
 * binds the views, lays out the tag buttons in one row and calls initProfileGui to fill the text
 * and wire the click handlers. After the first layout pass, a one-shot listener measures widths
 * and regroups the tags into rows that fit. A tag click passes the tag to PeopleFragment's static
 * fields.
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
import com.jalvito.util.PreferencesUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ProfileFragment extends Fragment {
	private Person person;
	private Fragment mContent;
	/**
	 * Guards setTagsViews so the tag rows are rebuilt once per created view; onCreateView resets
	 * it to false and initTags sets it back to true.
	 */
	private boolean tagsisset = true;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cleared for each new view so the layout listener regroups the tags of this view.
		tagsisset = false;
		// With -1 from the no-arg constructor, person keeps its current value, which is null on
		// first creation, so initGui is skipped.
		if(userId != -1) {
			// -5 shows the statically set attendee
			if(userId == -5){
				person = attendee;
				// The attendee's own timestamp replaces the constructor value; it later keys the
				// avatar's Glide signature.
				userImageTimestamp = person.getImageTimestamp();
			}else{
				person = App.getPersonMap().get(userId);
				// Only this line sets isArtist to true, and nothing shown sets it back, so a
				// retained instance keeps the artist layout.
				if(Customization.getEVENT_TYPE() == 2){
					isArtist = true;
				}
			}
		}


		// The layout chosen here also decides which avatar loading branch initProfileGui runs.
		if(!isArtist){
			main = inflater.inflate(R.layout.user_profile, container, false);
		}else {
			main = inflater.inflate(R.layout.user_profile_artist, container, false);
		}
		// Bitmap shown by Glide until the avatar arrives; in the artist branch it is rounded
		// first.
		placeholder = BitmapFactory.decodeResource(getResources(),R.drawable.empty_placeholder);
		if (person != null) {
			initGui();
		}

		// Runs even when person is null, so both layouts must contain this view; it shows the
		// action bar color at 70% opacity.
		main.findViewById(R.id.user_profile_alpha_color).setBackgroundColor(ActionBarUtil.getActionBarColor());
		main.findViewById(R.id.user_profile_alpha_color).setAlpha(.7f);

		return main;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Retained fields such as person, isArtist and userId survive configuration changes, while
		// onCreateView inflates fresh views each time.
		setRetainInstance(true);

	}

	/**
	 * Every lookup reads from main, so the view must be inflated before this runs.
	 */
	private void initGui() {

		nick = (TextView) main.findViewById(R.id.user_profile_nick_text);
		desc = (TextView) main.findViewById(R.id.user_profile_desc_text);
		age = (TextView) main.findViewById(R.id.user_profile_age);
		position = (TextView) main.findViewById(R.id.user_profile_position_text);
		company = (TextView) main.findViewById(R.id.user_profile_company_text);
		emailBtn = (LinearLayout) main.findViewById(R.id.user_profile_email_btn);
		phoneBtn = (LinearLayout) main.findViewById(R.id.user_profile_phone_btn);
		meetingBtn = (LinearLayout) main.findViewById(R.id.user_profile_set_meeting);
		emailTxt = (TextView) main.findViewById(R.id.user_profile_email_txt);
		phoneTxt = (TextView) main.findViewById(R.id.user_profile_phone_txt);

		// Applies the action bar text color to the email and phone labels and the skills header.
		ActionBarUtil.setTextActionBarColor((TextView) main.findViewById(R.id.user_profile_email_txt_color), (TextView) main
				.findViewById(R.id.user_profile_phone_txt_color), (TextView) main
				.findViewById(R.id.user_profile_header_skills));
		addContactBtn = (TextView) main.findViewById(R.id.user_profile_add_contact_btn);
		msgContactBtns = (LinearLayout) main.findViewById(R.id.profile_msg_contact_btns);
		privateMsgBtn = (TextView) main.findViewById(R.id.user_profile_private_msg_btn);

		avatarImgBtn = (ImageView) main.findViewById(R.id.user_profile_avatar_img_btn);
		llTags = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags);
		llRowTest = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags_row);
		skillHeader = (TextView) main.findViewById(R.id.user_profile_header_skills);
		// Tags are added before the first layout so the listener can read their measured widths.
		initTestTags();
		if(!person.isPrivateMsgPublic()){
			privateMsgBtn.setVisibility(View.GONE);
		}

		initProfileGui();


	}
	private boolean isArtist=false;
	/**
	 * Builds one outlined Button per tag inside llRowTest, clearing tagsList first so an earlier
	 * view's buttons are dropped. The skills header becomes visible only if at least one tag
	 * exists.
	 */
	private void initTestTags() {
			tagsList.clear();
			for(final String tag:person.getTags()){
				skillHeader.setVisibility(View.VISIBLE);
				final Button btn = new Button(getActivity());
				btn.setText(tag);
				btn.setTextSize(14);
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
				drawable.setStroke( (int)Calculation.convertDpToPixel(1, getActivity()), Color.parseColor("#d3d3d3"));
				btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
				int padding = (int)Calculation.convertDpToPixel(4, getActivity());
				btn.setPadding(padding, padding, padding, padding);
				btn.setBackground(drawable);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is handed over through a static field, and searchTag runs only
						// when a PeopleFragment instance is registered.
						PeopleFragment.tagClick = btn.getText().toString();
						if (PeopleFragment.staticPeople != null)
							PeopleFragment.staticPeople.searchTag();
					}
				});
				tagsList.add(btn);

				// Each tag gets a fixed 32 dp height and a 5 dp margin on every side.
				LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)Calculation.convertDpToPixel(32, getActivity()));
				int margin = (int)Calculation.convertDpToPixel(5, getActivity());
				lp.setMargins(margin, margin, margin, margin);
				llRowTest.addView(btn, lp);
			}



		// The listener removes itself after its first call, so regrouping happens once, after the
		// buttons have real widths.
		ViewTreeObserver vto = llRowTest.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				setTagsViews();
				ViewTreeObserver obs = llRowTest.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}
	ArrayList<Button> tagsList = new ArrayList<Button>();
	/**
	 * maxSize is llTags' width and sumSize is llRowTest's width, both read in setTagsViews.
	 */
	int maxSize = 0;
	int sumSize = 0;
	// Moves the measured tag buttons into rows that fit the available width
	private void initTags(){
		// A zero width, for example when llRowTest holds no tags, skips the regrouping but still
		// marks the tags as set.
		if(maxSize > 0 && sumSize > 0){
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			int size = 0;
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);

			boolean isAdded = false;
			for (Button b : tagsList) {
				// Greedy fill: with maxSize 300 and widths 120, 120, 100, the first two fit (240 <
				// 300) and the third starts a new row (340 ≥ 300). getWidth excludes the 5 dp
				// margins, and a first button at least maxSize wide adds an empty row before its
				// own.
				if((b.getWidth() + size) < maxSize){
					ll.addView(b);
					size += b.getWidth();
					isAdded = false;
				}else {
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(getActivity());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size += b.getWidth();
					isAdded = false;
				}
			}
			// isAdded is false at this point, so the last row is always appended.
			if(!isAdded){
				llTags.addView(ll);
			}
		}

		tagsisset = true;
	}

	/**
	 * Reads the widths only after layout, when they are known.
	 */
	private void setTagsViews(){
		if(!tagsisset) {
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();
			int i = 0;
			i++;
		}
	}

	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());
		// Position and company may contain HTML and are rendered with Html.fromHtml; an empty
		// value hides the view.
		if(person.getPosition().length() > 0){
			position.setText(Html.fromHtml(person.getPosition()));
		}else{
			position.setVisibility(View.GONE);
		}
		if(person.getCompany().length() > 0){
			company.setText(Html.fromHtml(person.getCompany()));
		}else{
			company.setVisibility(View.GONE);
		}
		// With age 0 or less, the age view keeps its layout text.
		if(person.getAge() > 0){
			age.setText(person.getAge() + " " + getString(R.string.age_postfix));
		}
		// Email is shown only when it is non-empty and the person made it public.
		if(person.getEmail().length() > 0 && person.isEmailPublic()){
			emailTxt.setText(person.getEmail());

			emailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try{
						// EXTRA_EMAIL takes an array of recipients; if no app can be started, the
						// error is only logged.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{person.getEmail()});
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					}catch(Exception e){
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else{
			emailBtn.setVisibility(View.GONE);
		}

		if(person.getPhone().length() > 0){
			// When the email button is hidden, the phone button takes the other selector
			// background.
			if(!(person.getEmail().length() > 0) || !person.isEmailPublic()){
				phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
			}

			phoneTxt.setText(person.getPhone());

			phoneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						String number = "";
						// Keeps digits and a leading plus sign. "+48 123-456" dials "+48123456".
						for(int i=0; i<person.getPhone().length(); i++){
							if(Character.isDigit(person.getPhone().charAt(i))
									|| (person.getPhone().charAt(i) == '+' && number.length() == 0)){
								number += person.getPhone().charAt(i);
							}
						}

						// ACTION_DIAL fills in the dialer without placing the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()) );
						startActivity( intent );
					}catch(Exception e){
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		}else{
			phoneBtn.setVisibility(View.GONE);

		}
		meetingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebPageActivity.class);
				// Only the language taken from the locale when the fragment was created goes into
				// the URL.
				intent.putExtra("title", getString(R.string.set_meeting));

				// the calendar page lies on the conference server (Customization.SERVER), not on a fixed host
				intent.putExtra("url", Customization.SERVER + "/calendar/#/otherCalendar//" + "?uid=" + person.getId() + "&eventToken=" + Customization.getEventToken() + "&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&clientID=" + Customization.CLIENT_ID + "&lang=" + lang);
				startActivity(intent);
			}
		});

		addContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same filtering as the dial button; an empty phone gives an empty number.
				String number = "";
				for(int i=0; i<person.getPhone().length(); i++){
					if(Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && number.length() == 0)){
						number += person.getPhone().charAt(i);
					}
				}

				// Opens the system contact editor prefilled with this person
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName() + " " + person.getLastName());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				// Company and position go to the contact editor as rendered text, not raw HTML.
				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
				startActivity(addContactIntent);
			}
		});
		// Speakers and featured speakers get no contact, message, phone or email controls.
		if(person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured){
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		if(isArtist){
			// The avatar URL uses the laid out view size, e.g. a 200x200 view requests STATIC_USER
			// + id + "/200x200.jpg".
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
			// The image size depends on the laid out avatar view
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							String url = Customization.STATIC_USER + person.getId() + "/" + avatarImgBtn.getWidth() + "x" + avatarImgBtn.getHeight() + ".jpg";
							Glide.with(ProfileFragment.this.getContext())
									.load(url).placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
									.signature(new StringSignature("" + userImageTimestamp))
									.bitmapTransform(new CropCircleTransformation(getContext()))
									.crossFade(600).into(avatarImgBtn);
							avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
		}else{

			// 50 dp in pixels; at density 2 this gives 100, requesting ".../100x100.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + person.getId() + "/" + px + "x" + px + ".jpg";
			if(avatarImgBtn == null){
				System.err.println("asd avatarimgbtn null");
			}
			if(url == null){
				System.err.println("asd url null");
			}
			if(placeholder == null){
				System.err.println("asd placeholder null");
			}
			// The timestamp signature gives each image version its own cache key, so a new
			// timestamp makes Glide fetch the avatar again.
			Glide.with(getContext()).load(url)
					.placeholder(new BitmapDrawable(placeholder)).signature(new StringSignature(""+userImageTimestamp))
					.bitmapTransform(new CropCircleTransformation(getContext()))
					.crossFade(600).into(avatarImgBtn);
		}

		// Opens the conversation with the person's id, full name and image timestamp, which that
		// screen can use for the avatar.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());

				startActivity(intent);
			}
		});



	}

	private TextView nick, desc, position, company, emailTxt, phoneTxt, age;
	private LinearLayout emailBtn, phoneBtn, meetingBtn, llTags;
	private TextView addContactBtn,privateMsgBtn;
	private TextView skillHeader;
	private LinearLayout msgContactBtns;
	private ImageView avatarImgBtn;
	private LinearLayout llRowTest;
	protected ListFragment mFrag;
	public PeopleFragment peopleFragment;

	private Bitmap placeholder;

	/**
	 * userId -1 means no person and -5 the static attendee; userImageTimestamp feeds the avatar
	 * cache signature.
	 */
	private int userId, userImageTimestamp = 0;
    /**
     * Must be set before a fragment with id -5 creates its view, since onCreateView reads it
     * directly.
     */
    public static Person attendee;

	public ProfileFragment() {
		this.userId = -1;
	}

	public ProfileFragment(int pidRef) {
		this.userId = pidRef;
	}	
	public ProfileFragment(int pidRef,int timestamp) {
		this.userId = pidRef;
		this.userImageTimestamp = timestamp;
	}

	/**
	 * Read once when the instance is created; lang goes into the meeting URL.
	 */
	Locale locale = App.getContext().getResources().getConfiguration().locale;
	String lang = locale.getLanguage();

	View main;

	Button btnTestSize;


	/**
	 * Hides the view it was constructed with on any message it receives.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v) {
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
