/*
 * Shows one person's profile screen. onCreate picks the person from a static field or from the
 * app's person map, depending on the "ID" extra. initGui then binds the views and hands off to
 * initTestTags and initProfileGui, which fill in the text, contact actions, avatar and session
 * rows. Skill tags are first laid into a single row so Android measures them; onWindowFocusChanged
 * later reads the real widths and calls initTags to rewrap them. A broadcast receiver, registered
 * in onCreate and removed in onDestroy, shows a sliding banner for private messages or news, and a
 * NotificationHandler hides it after five seconds.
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
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import com.jalvito.util.LogUtil;
import com.jalvito.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.PeopleFragmentMeeting;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ProfileActivityMeeting extends BackAppCompatActivity {

    private Person person;
    private TextView nick;
    private TextView desc;
    private View descLayout;
    private TextView position;
    private TextView company;
    private TextView phoneTxt;
    private TextView emailTxt;
    private LinearLayout emailBtn;
    private LinearLayout phoneBtn;
    private TextView addContactBtn;
    private TextView age;
    private TextView addMeetingBtn;
    private TextView privateMsgBtn;
    private ImageView avatarImgBtn;
    private LinearLayout llTags;
    /**
     * Starts true, but onCreate sets it to false. onWindowFocusChanged rewraps the tags only while
     * it is false, and initTags sets it back, so the rewrap happens once.
     */
    private boolean tagsisset = true;
    private LinearLayout sessionsLayout;
    Button btnTestSize;
    LinearLayout llRowTest;
    private LinearLayout msgContactBtns;
    private TextView skillHeader;
    private View skillHeaderLayout;
    private int userId;
    private int userImageTimestamp;
    /**
     * Decoded once in onCreate and reused as the avatar placeholder, drawn rounded for artists.
     */
    private Bitmap placeholder;
    /**
     * Set only when the person came from the map and the event type is 2; it switches both the
     * title and the way the avatar is loaded.
     */
    private boolean isArtist = false;
    /**
     * Comes from the "close_activity" extra. When true, the private message button just finishes
     * this screen instead of opening a new conversation.
     */
    private boolean closeActivity = false;
    /**
     * Holds every tag button in creation order; initTags reads their measured widths from here.
     */
    ArrayList<Button> tagsList = new ArrayList<>();
    /**
     * Width of llTags, the space the wrapped rows must fit in. It stays 0 until window focus,
     * which keeps initTags from wrapping.
     */
    int maxSize = 0;
    /**
     * Width of the single measuring row. initTags only wraps when both this and maxSize are
     * positive.
     */
    int sumSize = 0;
    /**
     * Read by onCreate when the "ID" extra is -5, so the caller must set it before starting this
     * activity.
     */
    public static Person attendee;
    /**
     * Runs on the main thread, so it can touch views directly. Type 1 shows a private message
     * banner, type 3 shows a news banner, and any other type is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int type = intent.getExtras().getInt("type");
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                final String msgBody = intent.getExtras().getString("body");
                // The banner views are looked up on each broadcast and the click listener is
                // replaced, so a tap always acts on the newest message.
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On extra-large screens the conversation opens inside MainActivity, which
                        // CLEAR_TOP brings back to the top of the stack with the sender's id.
                        // Elsewhere a separate conversation screen gets the id, name and image
                        // timestamp, and the banner is hidden.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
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
                Animation a = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(a);
                // Creating the handler cancels the previous banner's pending hide. A banner that
                // arrives 3 s after another therefore still stays the full 5 s.
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
            } else if (type == 3) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                // The title is a fixed string here, and the broadcast message becomes the body.
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                Animation a = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(a);
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Forces the one-time tag rewrap in onWindowFocusChanged for this instance.
        tagsisset = false;
        // Cleared on entry; a tag button writes the clicked tag here just before finishing.
        PeopleFragmentMeeting.tagClick = "";
        // Only extra-large screens may rotate; all others are locked to portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        // -1 means no id was passed. The person then stays null, initGui is skipped, and only the
        // toolbar and tinted header are shown.
        userId = getIntent().getIntExtra("ID", -1);
        closeActivity = getIntent().getBooleanExtra("close_activity", false);
        userImageTimestamp = getIntent().getIntExtra("timestamp", 0);

        if (userId != -1) {
            // -5 marks an attendee passed through the static field
            if (userId == -5){
                person = attendee;
                if (userImageTimestamp == 0 && person != null) userImageTimestamp = person.getImageTimestamp();
            }else{
                person = (Person) App.getPersonMap().get(userId);
                if (Customization.getEVENT_TYPE() == 2) isArtist = true;
            }
        }
        LogUtil.logE("ID: " + userId);
        setContentView(R.layout.user_profile_meeting);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        getSupportActionBar().setTitle(R.string.profile_title);
        if (isArtist) getSupportActionBar().setTitle(R.string.artist_title);
        ActionBarUtil.initActionBar(getSupportActionBar());
        // Only broadcasts with this action reach the receiver, and it stays registered until
        // onDestroy.
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        this.placeholder = BitmapFactory.decodeResource(this.getResources(), R.drawable.empty_placeholder);
        if (person != null){
            initGui();
        }
        // The header overlay takes the action bar color at 70% opacity. This runs even when no
        // person was found.
        findViewById(R.id.user_profile_alpha_color).setBackgroundColor(ActionBarUtil.getActionBarColor());
        findViewById(R.id.user_profile_alpha_color).setAlpha(0.7F);

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Profile view");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics sessions follow the visible period: opened in onStart and closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home arrow closes the screen, like back.
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout. It binds
     * all the view fields before initProfileGui uses them.
     */
    private void initGui() {
        nick = (TextView)findViewById(R.id.user_profile_nick_text);
        desc = (TextView)findViewById(R.id.user_profile_desc_text);
        descLayout = findViewById(R.id.user_profile_desc_layout);
        position = (TextView)findViewById(R.id.user_profile_position_text);
        age = (TextView)findViewById(R.id.user_profile_age);
        company = (TextView)findViewById(R.id.user_profile_company_text);
        emailBtn = (LinearLayout)findViewById(R.id.user_profile_email_btn);
        phoneBtn = (LinearLayout)findViewById(R.id.user_profile_phone_btn);
        emailTxt = (TextView)findViewById(R.id.user_profile_email_txt);
        phoneTxt = (TextView)findViewById(R.id.user_profile_phone_txt);
        ActionBarUtil.setTextActionBarColor((TextView)findViewById(R.id.user_profile_desc_title),
                (TextView)findViewById(R.id.user_profile_email_txt_color), (TextView)findViewById(R.id.user_profile_phone_txt_color),
                (TextView)findViewById(R.id.user_profile_header_skills));
        ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView) findViewById(R.id.arrow_email), (ImageView) findViewById(R.id.arrow_phone));
        addContactBtn = (TextView)findViewById(R.id.user_profile_add_contact_btn);
        addMeetingBtn = (TextView)findViewById(R.id.user_profile_add_meeting_btn);
        privateMsgBtn = (TextView)findViewById(R.id.user_profile_private_msg_btn);
        msgContactBtns = (LinearLayout)findViewById(R.id.profile_msg_contact_btns);
        avatarImgBtn = (ImageView)findViewById(R.id.user_profile_avatar_img_btn);
        llTags = (LinearLayout)findViewById(R.id.user_profile_ll_tags);
        llRowTest = (LinearLayout)findViewById(R.id.user_profile_ll_tags_row);
        skillHeader = (TextView)findViewById(R.id.user_profile_header_skills);
        skillHeaderLayout = findViewById(R.id.user_profile_skills_layout);
        ActionBarUtil.setTextActionBarColor(skillHeader);
        sessionsLayout = (LinearLayout)findViewById(R.id.lv_sessions);
        // Builds the tag buttons before the first layout pass, so they sit in the measuring row
        // when it happens.
        initTestTags();

        System.err.println("person isprivatemsgpublic: "+person.isPrivateMsgPublic());

        // This choice can still be overridden, because initProfileGui hides the button for
        // speakers.
        if(person.isPrivateMsgPublic()) {
            privateMsgBtn.setVisibility(View.VISIBLE);
        } else {
            privateMsgBtn.setVisibility(View.GONE);
        }

        initProfileGui();
    }

    /**
     * Creates one bordered button per tag and puts them all in the single llRowTest row, where the
     * first layout measures them. initTags later moves them into wrapped rows. With no tags, the
     * skills section is hidden and the loop does nothing.
     */
    private void initTestTags(){
        if(person.getTags().size() == 0){
            skillHeaderLayout.setVisibility(View.GONE);
        }
        for(final String tag : person.getTags()){
            skillHeader.setVisibility(View.VISIBLE);
            final Button btn = new Button(this);
            btn.setText(tag);
            btn.setTextSize(14);
            // Uses 6 dp corners, a 1 dp light grey border and 4 dp padding, each converted to
            // pixels for this screen's density.
            float radius = Calculation.convertDpToPixel(6, this);
            int testint = (int)Calculation.convertDpToPixel(1, this);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(radius);
            shape.setStroke(testint, Color.parseColor("#d3d3d3"));
            btn.setTextColor(App.getContext().getResources().getColor(R.color.black));
            int padding = (int)Calculation.convertDpToPixel(4, this);
            btn.setPadding(padding, padding, padding, padding);
            btn.setBackground(shape);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a tag stores it in the people fragment's static field and closes the
                    // profile.
                    PeopleFragmentMeeting.tagClick = btn.getText().toString();
                    finish();
                }
            });
            tagsList.add(btn);
            // Each button has a fixed 32 dp height and 5 dp margins on all sides, with its width
            // wrapping the text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)Calculation.convertDpToPixel(32, this));
            int margin = (int)Calculation.convertDpToPixel(5, this);
            lp.setMargins(margin, margin, margin, margin);
            llRowTest.addView(btn, lp);
        }
    }

    // Wraps the measured tag buttons into rows that fit the available width
    private void initTags(){
        int sameSize = 2;
        int margin = (int)(sameSize * Calculation.convertDpToPixel(10, getApplication()));
        // Both widths are 0 until a layout has run, and in that case no buttons are moved.
        if(maxSize > 0 && sumSize > 0 ){
            // A view can have only one parent, so the buttons are removed from the measuring row
            // before being added to new rows. llTags is emptied too, so rows are not stacked
            // twice.
            llRowTest.removeAllViews();
            llTags.removeAllViews();
            int size = 0;
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            boolean isAdded = false;
            for(Button b : tagsList){
                // Each button is charged its width plus the margin of twice 10 dp. Example with a
                // margin of 20 px, maxSize 300 and widths 100, 120, 90: 120 < 300 keeps the first,
                // and 260 < 300 keeps the second. 370 is not below 300, so the row is closed, and
                // the 90 px button starts a new row with size 110.
                if(b.getWidth() + margin + size < maxSize){
                    ll.addView(b);
                    size  += b.getWidth() + margin;
                    isAdded = false;
                }else{
                    llTags.addView(ll);
                    size = 0;
                    ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.addView(b);
                    size  += b.getWidth() + margin;
                    isAdded = false;
                }
            }
            // The last row is never added inside the loop, so it is added here.
            if(!isAdded){
                llTags.addView(ll);
            }
        }
        tagsisset = true;
    }

    /**
     * Focus arrives after the first layout pass, which is the earliest point where getWidth
     * returns real values for the tag rows.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!tagsisset) {
            // llTags is null when no person was found, because initGui never ran.
            if(llTags!=null){
                maxSize = llTags.getWidth();
                sumSize = llRowTest.getWidth();
               initTags();
                int i = 0;
                i++;
            }
        }
    }

    /**
     * Fills the text fields, wires the contact, meeting and message buttons, loads the avatar and
     * lists the sessions this user speaks in. Empty fields hide their views rather than showing
     * blanks.
     */
    private void initProfileGui() {
        nick.setText(person.getFirstName()+" "+person.getLastName());
        desc.setText(person.getDesc());
        // Only an exactly empty description hides the section; a description of only whitespace
        // still shows it.
        if (person.getDesc().equalsIgnoreCase("")){
            descLayout.setVisibility(View.GONE);
        }
        if(person.getPosition().length() > 0) {
            System.err.println("asd position show");
            // Position and company are stored as HTML and rendered with Html.fromHtml.
            position.setText(Html.fromHtml(person.getPosition()));
        }else{
            position.setVisibility(View.GONE);
            System.err.println("asd position hide");
        }
        // An age of 0 or below leaves the age view untouched.
        if(person.getAge() > 0) {
            age.setText(String.valueOf(person.getAge()) + " " + getString(R.string.age_postfix));
        }
        if(person.getCompany().length() > 0) {
            System.err.println("asd company show");
            company.setText(Html.fromHtml(person.getCompany()));
        }else{
            System.err.println("asd company hide");
            company.setVisibility(View.GONE);
        }
        if(person.getEmail().length() > 0) {
            emailTxt.setText(person.getEmail());
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // ACTION_SEND with plain text lets the user pick any app. A failure, such
                        // as no app handling the intent, is logged instead of crashing.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{person.getEmail()});
                        emailIntent.setType("text/plain");
                        startActivity(emailIntent);
                    }
                    catch(Exception e){
                        Log.e("com.talnomex.conference" , "Error", e);
                    }
                }
            });
        }else{
            emailBtn.setVisibility(View.GONE);
        }
        if(person.getPhone().length() > 0) {
            phoneTxt.setText(person.getPhone());
            phoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String number = "";
                        // Keeps only digits, plus a '+' if nothing has been kept yet. For "(+1)
                        // 555-12" this gives "+155512": the bracket, space and dash are dropped,
                        // and any later '+' would be dropped too.
                        for(int i=0;i<person.getPhone().length();i++){
                            if(Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && number.length() == 0)){
                                number+=person.getPhone().charAt(i);
                            }
                        }
                        // ACTION_DIAL only fills in the dialer; the user still has to place the
                        // call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + number.trim()));
                        startActivity(intent);
                    }
                    catch(Exception e){
                        Log.e("com.talnomex.conference" , "Error", e);
                    }
                }
            });
        }else{
            phoneBtn.setVisibility(View.GONE);
        }
        addContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same phone filtering as the dial button, so the saved number matches
                // what would be dialled. This runs even when the phone is empty, giving an empty
                // number.
                String number = "";
                for(int i=0;i<person.getPhone().length();i++){
                    if(Character.isDigit(person.getPhone().charAt(i)) || (person.getPhone().charAt(i) == '+' && number.length() == 0)){
                        number+=person.getPhone().charAt(i);
                    }
                }
                // Opens the system's new-contact form prefilled with the name, email, phone, and
                // the company and job title converted from HTML.
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME , person.getFirstName()+" "+person.getLastName());
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
                addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));

                startActivity(addContactIntent);
            }
        });
        addMeetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The meeting planner receives the person's id and full name.
                Intent intent = new Intent(ProfileActivityMeeting.this, CalendarViewPagerActivity.class);
                intent.putExtra("user_id",person.getId());
                intent.putExtra("user_name",person.getFirstName() + " " + person.getLastName());
                startActivity(intent);
            }
        });
        // Speakers get no contact or messaging actions. This runs after initGui set the message
        // button's visibility, so it takes precedence.
        if(person.getType() == Person.PersonTypeSpeaker
                || person.getType() == Person.PersonTypeSpeakerFeatured) {
            addContactBtn.setVisibility(View.GONE);
            msgContactBtns.setVisibility(View.GONE);
            phoneBtn.setVisibility(View.GONE);
            emailBtn.setVisibility(View.GONE);
            privateMsgBtn.setVisibility(View.GONE);
        }
        if (isArtist) {
            avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
            // The artist avatar URL includes the view's own pixel size, which is only known after
            // layout, so the load waits for the first global layout.
            avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new
                  ViewTreeObserver.OnGlobalLayoutListener() {
                      @Override
                      public void onGlobalLayout() {
                          // For example, a 200 × 200 px view for person 42 requests STATIC_USER +
                          // "42/200x200.jpg".
                          String path =  Customization.STATIC_USER + person.getId() + "/" + avatarImgBtn.getWidth() + "x" + avatarImgBtn.getHeight() + ".jpg";
                          Glide.with(ProfileActivityMeeting.this)
                                  .load(path)
                                  .placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
                                  .signature(new StringSignature("" + userImageTimestamp))
                                  .bitmapTransform(new CropCircleTransformation(ProfileActivityMeeting.this))
                                  .crossFade(600)
                                  .into(avatarImgBtn);
                          // The listener is removed after the first callback so that later layout
                          // passes do not start a new load each time.
                          avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                      }
                  }
            );
        } else {
            // 75 dp in pixels: at density 2 this is 150, so the URL ends in "/150x150.jpg".
            int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            String path =  Customization.STATIC_USER + person.getId() + "/" + value + "x" + value + ".jpg";
            Glide.with(this)
                    .load(path)
                    .placeholder(new BitmapDrawable(placeholder))
                    .signature(new StringSignature("" + userImageTimestamp))
                    .bitmapTransform(new CropCircleTransformation(this))
                    .crossFade(600)
                    .into(avatarImgBtn);
        }
        privateMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When closeActivity is set, finishing returns to the previous screen rather than
                // stacking another conversation.
                if(closeActivity) {
                    finish();
                } else {
                    Intent intent = new Intent(ProfileActivityMeeting.this, PrivateConversationActivity.class);
                    intent.putExtra("id", person.getId());
                    intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
                    intent.putExtra("image_timestamp", person.getImageTimestamp());
                    startActivity(intent);
                }
            }
        });
        List<Session> sessions = new ArrayList<>();
        // A session is listed when its speaker ids contain the userId extra, not the id of the
        // resolved person.
        for (Session session : App.getSessionList()) {
            if(session.getSpeakersIds().contains(userId)) {
                sessions.add(session);
            }
        }
        if (sessions.isEmpty()) {
            sessionsLayout.setVisibility(View.GONE);
        } else {
            LayoutInflater mInflater = (LayoutInflater) LayoutInflater.from(ProfileActivityMeeting.this);
            for (final Session session : sessions) {

                // Each row is inflated without a parent, so it is added to sessionsLayout below
                // with that layout's default params.
                final View view = mInflater.inflate(R.layout.element_speaker_session, null);
                TextView tvSessionTitle = (TextView) view.findViewById(R.id.tv_session_title);
                TextView tvSessionSubtitle = (TextView) view.findViewById(R.id.tv_session_subtitle);

                tvSessionTitle.setText(session.getTitle());
                tvSessionSubtitle.setText(session.getSubtitle());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProfileActivityMeeting.this, SessionActivity.class);
                        intent.putExtra("ID" , session.getId());
                        startActivity(intent);
                        // The profile closes after opening the session, so back goes past it.
                        finish();
                    }
                });

                sessionsLayout.addView(view);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A failed unregister is swallowed so that super.onDestroy always runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * The handler created most recently. Each new handler cancels this one's pending messages
     * before taking its place.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * Hides one banner view when its delayed message arrives. It is created on the main thread
     * with the no-argument constructor, so it runs on the main looper.
     */
    public class NotificationHandler extends Handler {

        View v;

        public NotificationHandler(View v) {
            super();
            this.v = v;
            if (lastNotificationHandler != null) {
                // removeCallbacksAndMessages(null) drops every pending message of the old handler,
                // so an older timer cannot hide a newer banner early.
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }

    }

}
