/*
 * Shows one person's profile screen. onCreate reads the "ID" and "timestamp" extras and takes the
 * person either from the static attendee (ID -5) or from App's person map. It then picks the
 * artist or regular layout and, when a person was found, fills the views through initGui and
 * initProfileGui. Tags are first added as buttons to one measuring row; once the window gains
 * focus and widths are known, onWindowFocusChanged passes them to initTags, which regroups the
 * buttons into rows. A broadcast receiver shows a notification banner for several message types,
 * and NotificationHandler hides it after five seconds.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ProfileActivity extends BackAppCompatActivity {
	/**
	 * Stays null when there is no "ID" extra, when ID is -5 and attendee is unset, or when the map
	 * has no entry; in all these cases initGui is skipped and the layout keeps its default
	 * content.
	 */
	private Person person;
	private Fragment mContent;
	public static Person attendee; // shown when the profile is opened with ID -5

	protected ListFragment mFrag;

	private int userId;
	private LinearLayout emailBtn, phoneBtn, llTags;

	private TextView nick, desc, position, age, company;
	private LinearLayout meetingBtn;
	private TextView addContactBtn;
	private TextView emailTxt, phoneTxt;
	private LinearLayout msgContactBtns;

	private TextView privateMsgBtn;
	/**
	 * Set to false in onCreate so that the first focus gain lays out the tags; initTags sets it
	 * back to true so later focus changes do not regroup them again.
	 */
	private boolean tagsisset = true;
	/**
	 * True only for a regular ID (not -5) while the event type is 2; it selects the artist layout,
	 * the artist title and the avatar load that waits for layout.
	 */
	private boolean isArtist = false;

	LinearLayout llRowTest;
	Button btnTestSize;
	private TextView skillHeader;

	/**
	 * Read once when the activity is constructed; its language code is appended to the URL built
	 * in initGui.
	 */
	Locale l = App.getContext().getResources().getConfiguration().locale;
	String lang = l.getLanguage();

	private Bitmap placeholder;
	private ImageView avatarImgBtn;
	/**
	 * Used as the Glide cache signature, so a changed timestamp makes Glide load the image again
	 * instead of reusing the cached copy.
	 */
	private int userImageTimestamp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared first so a tag picked on an earlier profile is not carried over; only a tag
		// button sets it again, right before finish.
		tagsisset = false;
		PeopleFragment.tagClick = "";
		// Extra-large screens may rotate freely; all other screens are locked to portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The theme has to be applied before super.onCreate and setContentView so the inflated
		// views pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		// -1 means the extra is missing and leaves person null; -5 selects the static attendee
		// instead of a map lookup.
		userId = getIntent().getIntExtra("ID", -1);
		userImageTimestamp = getIntent().getIntExtra("timestamp", 0);

		if(userId != -1) {
			// For example, ID -5 with attendee set: the attendee's own image timestamp replaces
			// the extra's value. With attendee null, the extra's timestamp stays and no profile
			// data is shown.
			if (userId == -5) {
				person = attendee;
				if (person != null)
					userImageTimestamp = person.getImageTimestamp();
			} else {
				person = (Person) App.getPersonMap().get(userId);

				if (Customization.getEVENT_TYPE() == 2){
					isArtist = true;
				}
			}
		}

		if(!isArtist)
			setContentView(R.layout.user_profile);
		else
			setContentView(R.layout.user_profile_artist);

		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());

		getSupportActionBar().setTitle(R.string.profile_title);
		// The artist title replaces the profile title set on the line before.
		if(isArtist)
			getSupportActionBar().setTitle(R.string.artist_title);
		ActionBarUtil.initActionBar(getSupportActionBar());

		// Registered here and unregistered in onDestroy, so banners can appear for as long as the
		// activity exists.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		// Decoded once and reused as the placeholder by both avatar loading paths.
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);

		if (person != null)
			initGui();

		// This tint sits outside the person check, so it is applied even when no profile was
		// loaded.
		findViewById(R.id.user_profile_alpha_color).setBackgroundColor(ActionBarUtil.getActionBarColor());
		findViewById(R.id.user_profile_alpha_color).setAlpha(0.7f);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Profile view");
        }

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Branches on the "type" extra: 1 is a private message, 3 news, 4 an appointment, and 5 or 6
	 * go to MainActivity; any other type is ignored. Each branch rewires the same banner's click
	 * listener, sets its texts, animates it in and schedules the hide.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A missing "type" extra reads as 0 and matches no branch.
			final int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens MainActivity is asked to show the conversation by
						// id, and CLEAR_TOP reuses an existing instance; elsewhere the
						// conversation opens directly and the banner is hidden first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation notificationAnim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(notificationAnim);
				// Creating a new handler cancels the previous handler's pending hide, so the
				// banner stays for the full 5000 ms after the latest notification instead of
				// vanishing early on an older timer.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation notificationAnim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(notificationAnim);
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// Reads "invId" from the broadcast intent captured by the closure, at the
						// time of the click.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation notificationAnim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(notificationAnim);
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}else if(type == 5 || type == 6){
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, MainActivity.class);
						// The type is forwarded so MainActivity can tell 5 from 6.
						intent.putExtra("type_notification", type);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation notificationAnim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(notificationAnim);
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; false is returned in every case, so other handlers still receive
		// the item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	/**
	 * Needs a non-null person and the content view already set; it binds the views, builds the tag
	 * buttons and sets private-message visibility, then hands over to initProfileGui.
	 */
	private void initGui() {

		nick = (TextView) findViewById(R.id.user_profile_nick_text);
		desc = (TextView) findViewById(R.id.user_profile_desc_text);
		position = (TextView) findViewById(R.id.user_profile_position_text);
		age = (TextView) findViewById(R.id.user_profile_age);
		company = (TextView) findViewById(R.id.user_profile_company_text);
		emailBtn = (LinearLayout) findViewById(R.id.user_profile_email_btn);
		phoneBtn = (LinearLayout) findViewById(R.id.user_profile_phone_btn);
		meetingBtn = (LinearLayout) findViewById(R.id.user_profile_set_meeting);

		emailTxt = (TextView) findViewById(R.id.user_profile_email_txt);
		phoneTxt = (TextView) findViewById(R.id.user_profile_phone_txt);

		// These three views take the action bar colour.
		TextView[] icons = new TextView[] { (TextView) findViewById(R.id.user_profile_email_txt_color), (TextView) findViewById(R.id.user_profile_phone_txt_color),
				(TextView) findViewById(R.id.user_profile_header_skills) };
		ActionBarUtil.setTextActionBarColor(icons);

		addContactBtn = (TextView) findViewById(R.id.user_profile_add_contact_btn);
		privateMsgBtn = (TextView) findViewById(R.id.user_profile_private_msg_btn);
		msgContactBtns = (LinearLayout) findViewById(R.id.profile_msg_contact_btns);
		avatarImgBtn = (ImageView) findViewById(R.id.user_profile_avatar_img_btn);

		llTags = (LinearLayout) findViewById(R.id.user_profile_ll_tags);
		llRowTest = (LinearLayout) findViewById(R.id.user_profile_ll_tags_row);
		skillHeader = (TextView) findViewById(R.id.user_profile_header_skills);

		String urlTemp = "https://www.conference-host.example/calendar/#/otherCalendar//?uid=" + person.getId() + "&eventToken=" + Customization.getEventToken() + "&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&clientID=" + Customization.CLIENT_ID + "&lang=" + lang;

		// Must run after llRowTest and skillHeader are found, since the buttons are added to that
		// row to be measured.
		initTestTags();

		System.err.println("person isprivatemsgpublic: "+person.isPrivateMsgPublic());

		// Follows the person's flag; the speaker check in initProfileGui may hide the button
		// again.
		if (person.isPrivateMsgPublic() == false) {
			privateMsgBtn.setVisibility(View.GONE);
		} else {
			privateMsgBtn.setVisibility(View.VISIBLE);
		}

		initProfileGui();
	}

	/**
	 * Keeps the buttons in tag order so initTags can re-add them after they are taken out of the
	 * measuring row.
	 */
	ArrayList<Button> tagsList = new ArrayList<>();

	/**
	 * Each tag becomes an outlined button, 32dp high with 5dp margins, in llRowTest; the skills
	 * header is made visible only when at least one tag exists.
	 */
	private void initTestTags() {
		for (String s : person.getTags()) {
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(this);
			btn.setText(s);
			btn.setTextSize(14);
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(Calculation.convertDpToPixel(6, this));
			shape.setStroke((int) Calculation.convertDpToPixel(1, this), Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources().getColor(R.color.black));
			int pad = (int) Calculation.convertDpToPixel(4, this);
			btn.setPadding(pad, pad, pad, pad);
			btn.setBackground(shape);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped tag's text is handed to PeopleFragment, and finish returns to the
					// previous screen.
					PeopleFragment.tagClick = btn.getText().toString();
					finish();
				}
			});
			tagsList.add(btn);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation.convertDpToPixel(32, this));
			int marg = (int) Calculation.convertDpToPixel(5, this);
			lp.setMargins(marg, marg, marg, marg);
			llRowTest.addView(btn, lp);
		}
	}

	/**
	 * maxSize is the width of llTags and sumSize the width of the measuring row; both stay 0 until
	 * the window first gains focus.
	 */
	int maxSize = 0, sumSize = 0;

	// Moves the measured tag buttons into rows that fit the width of llTags
	private void initTags() {
		// 20dp in pixels, added to each measured button width as an allowance. Example at density
		// 2: marg 40, row 600, buttons 150, 200 and 180. 150+40 fits (sum 190), 200+40+190=430
		// fits, 180+40+430=650 does not, so 180 starts a second row.
		int marg = (int) (2 * Calculation.convertDpToPixel(10, getApplication()));
		// If either width is 0 nothing is moved and the buttons stay in the measuring row, but the
		// flag is still set.
		if (maxSize > 0 && sumSize > 0) {
			// The buttons must leave the measuring row first, because a view cannot be added to a
			// second parent while it still has one.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			int curSum = 0;
			boolean notYet = true;
			LinearLayout _tempLinearLayout = new LinearLayout(this);
			_tempLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			for (Button b : tagsList) {
				// The comparison is strict, so a button that would exactly reach maxSize starts a
				// new row; a button wider than the whole row still gets a row to itself.
				if (b.getWidth() + marg + curSum < maxSize) {
					_tempLinearLayout.addView(b);
					curSum += b.getWidth() + marg;
					notYet = true;
				} else {
					llTags.addView(_tempLinearLayout);
					curSum = 0;
					_tempLinearLayout = new LinearLayout(this);
					_tempLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					_tempLinearLayout.addView(b);
					curSum += b.getWidth() + marg;
					notYet = true;
				}
			}
			// The row being filled is still detached after the loop, so attaching it here places
			// the last tags.
			if (notYet) {
				llTags.addView(_tempLinearLayout);
			}
		}
		tagsisset = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!tagsisset) {
			if (llTags != null) {
				maxSize = llTags.getWidth();
				sumSize = llRowTest.getWidth();
				initTags();
			}
		}
	}

	/**
	 * Fills the texts and wires the buttons. Position and company go through Html.fromHtml so
	 * markup is rendered; empty values hide their views. Age is set only when positive, otherwise
	 * the layout's text stays.
	 */
	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());

		if (person.getPosition().length() > 0) {
			System.err.println("asd position show");
			position.setText(Html.fromHtml(person.getPosition()));
		}
		else {
			position.setVisibility(View.GONE);
			System.err.println("asd position hide");
		}
		if(person.getAge() > 0){
			age.setText(String.valueOf(person.getAge()) + " " + getString(R.string.age_postfix));
		}


		if (person.getCompany().length() > 0) {
			System.err.println("asd company show");
			company.setText(Html.fromHtml(person.getCompany()));
		}
		else {
			System.err.println("asd company hide");
			company.setVisibility(View.GONE);
		}
		// An empty email hides the button; otherwise a tap sends ACTION_SEND addressed to it, and
		// failures such as no matching app are logged.
		if (person.getEmail().length() > 0) {

			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
						intent.setType("text/plain");
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else {
			emailBtn.setVisibility(View.GONE);
		}
		if (person.getPhone().length() > 0) {
			// When only the phone is shown, it gets the background variant for a button standing
			// alone.
			if (person.getEmail().length() == 0) {
				phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
			}
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						String phone = "";
						// Keeps digits, and a plus only while nothing has been kept yet: "+1 (555)
						// 010-2030" becomes "+15550102030", and in "00+44" the plus is dropped,
						// giving "0044".
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && phone.length() == 0))
								phone += person.getPhone().charAt(i);
						}

						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						callIntent.setData(Uri.parse("tel:" + phone.trim()));
						startActivity(callIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}

				}
			});
		} else {
			phoneBtn.setVisibility(View.GONE);
		}

		meetingBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(ProfileActivity.this, CalendarViewPagerActivity.class);
				// The calendar screen receives the person's id and full name.
				i.putExtra("user_id", person.getId());
				i.putExtra("user_name", person.getFirstName() + " " + person.getLastName());
				startActivity(i);
				
			}
		});

		addContactBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Uses the same filtering as the dial button, so the saved contact gets the same
				// digits.
				String phone = "";
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && phone.length() == 0))
						phone += person.getPhone().charAt(i);
				}
				// Opens the contacts insert screen pre-filled; company and job title are passed as
				// parsed HTML text, matching what the profile shows.
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
				intent.putExtra("email", person.getEmail());
				intent.putExtra("phone", phone);
				intent.putExtra("company", Html.fromHtml(person.getCompany()));
				intent.putExtra("job_title", Html.fromHtml(person.getPosition()));

				startActivity(intent);
			}
		});

		// Runs after the email and phone setup, so for speakers it overrides those choices and
		// hides every contact and messaging control.
		if (person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		if(isArtist){
			// The rounded placeholder is shown until the layout-triggered load replaces it.
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));

			// the image URL needs the measured size of the avatar view
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							// For example, a 180x180 avatar view gives STATIC_USER + id +
							// "/180x180.jpg".
							String path = Customization.STATIC_USER + person.getId() + "/" + avatarImgBtn.getWidth() + "x" + avatarImgBtn.getHeight() + ".jpg";

							Glide.with(ProfileActivity.this).load(path)
									.placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
									.signature(new StringSignature("" + userImageTimestamp))
									.bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
									.crossFade(600)
									.into(avatarImgBtn);

							// Removed after the first pass so the load runs once and not on every
							// layout.
							avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});

		}
		else {
			// 75dp converted to pixels: at density 2 this is 150, giving ".../150x150.jpg".
			int sizeProfile = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
			String path = Customization.STATIC_USER + person.getId() + "/" + sizeProfile + "x" + sizeProfile + ".jpg";

			Glide.with(this).load(path)
				.placeholder(new BitmapDrawable(placeholder))
				.signature(new StringSignature("" + userImageTimestamp))
				.bitmapTransform(new CropCircleTransformation(this))
				.crossFade(600)
				.into(avatarImgBtn);
		}

		// Opens the conversation with this person's id, full name and image timestamp.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this, PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
				startActivity(intent);
			}

		});
	}

	@Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered; the exception is
        // ignored so super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

	/**
	 * The most recently created handler, shared across all notifications; only it can still have a
	 * pending hide.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Hides its view on any message; the constructor cancels the previous handler's pending
	 * messages and records itself as the latest.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (lastNotificationHandler != null) {
				// A null token removes every pending message and callback of the old handler, so
				// its hide never fires.
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// The message content is ignored; any message hides the banner.
			v.setVisibility(View.GONE);
		}
	}
}
