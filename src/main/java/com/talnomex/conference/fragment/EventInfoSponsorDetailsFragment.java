/*
 * Shows the details of one sponsor. findSponsor resolves sponsorId against the lead sponsor,
 * exhibitor, getShoppingc and getShoppingn lists of App.getEventInfo(), and initGui then fills the
 * inflated layout with the logo, the description and the contact rows. The id is written to the
 * saved state and resolved again in onCreate, so a recreated fragment finds its sponsor once event
 * info is loaded, and onCreateView builds the content only when a sponsor was found. Tapping the
 * website, e-mail or phone row starts a system intent. A broadcast receiver shows a tappable
 * banner for message and news broadcasts, and a NotificationHandler hides it five seconds later.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.iotglobal.R;

import java.util.List;

public class EventInfoSponsorDetailsFragment extends Fragment {

    /**
     * Resolved from sponsorId by findSponsor. It stays null when no list holds the id or event
     * info was not available, and then no content is built.
     */
    Sponsor sponsor;

    /**
     * Survives recreation through the "sponsorId" key, which onSaveInstanceState writes and
     * onCreate reads back.
     */
    int sponsorId;

    /**
     * Root view from onCreateView. The receiver and initSessionGui look up their child views
     * through it, so both need onCreateView to have run first.
     */
    View main;

    /**
     * Set in initGui from the activity and used to inflate the contact rows.
     */
    LayoutInflater inflater;

    /**
     * Holds the website, e-mail and phone rows and is cleared before they are added.
     */
    ViewGroup infoList;

    TextView text;

    /**
     * Decoded once in onCreate and wrapped in a new BitmapDrawable, which Glide shows while the
     * logo loads.
     */
    private Bitmap placeholder;
    private Resources res;

    /**
     * Drives the banner in button_notification_ll. The "type" extra picks its content and its
     * click target, and any type other than 1 or 3 is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int type = intent.getExtras().getInt("type");
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                // Copied into final locals so the click listener below can put them on the
                // conversation intent.
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                // The listener is replaced on each broadcast, so a tap always opens the
                // conversation of the latest message.
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, PrivateConversationActivity.class);
                        i.putExtra("id", personId);
                        i.putExtra("name", personName);
                        i.putExtra("image_timestamp", imageTimestamp);
                        // The banner is set to GONE before the activity starts, so it is no longer
                        // shown when the user comes back.
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(i);
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                // A new handler is made for each broadcast. Its empty message arrives after 5000
                // ms, and handleMessage hides the banner whatever the message holds.
                NotificationHandler handlerTimer = new NotificationHandler(notificationBtn);
                handlerTimer.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(i);
                    }
                });
                // For news broadcasts the title is the fixed news header, the body is the message
                // text, and a tap opens NewsActivity without extras.
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                NotificationHandler handlerTimer = new NotificationHandler(notificationBtn);
                handlerTimer.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * Created with no Looper, so it delivers on the looper of the thread that builds it.
     * handleMessage ignores the message and only hides the view given to the constructor.
     */
    public class NotificationHandler extends Handler {

        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }

        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }

    }

    /**
     * Used when the framework recreates the fragment. sponsor then stays null until onCreate
     * restores sponsorId from the saved state.
     */
    public EventInfoSponsorDetailsFragment() {
    }

    /**
     * Resolves the sponsor at once, so App.getEventInfo() must already be loaded when this
     * constructor runs.
     */
    public EventInfoSponsorDetailsFragment(int sid) {
        this.sponsorId = sid;
        findSponsor();
    }

    /**
     * Searches the lead sponsors first, and each later category only while nothing has matched.
     * Within one category the loops do not stop at a hit, so if an id occurs twice there, the last
     * occurrence is kept. For example, an id present both among the exhibitors and in getShoppingc
     * resolves to the exhibitor entry, because the getShoppingc search is skipped.
     */
    private void findSponsor() {
        for (List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors())
            for (Sponsor s : listSponsor)
                if (s.getId() == this.sponsorId)
                    this.sponsor = s;

        if (this.sponsor == null) {
            for (List<Sponsor> listSponsor : App.getEventInfo().getExhibitors())
                for (Sponsor s : listSponsor)
                    if (s.getId() == this.sponsorId)
                        this.sponsor = s;

            if (this.sponsor == null) {
                for (List<Sponsor> listSponsor : App.getEventInfo().getShoppingc())
                    for (Sponsor s : listSponsor)
                        if (s.getId() == this.sponsorId)
                            this.sponsor = s;

                if (this.sponsor == null) {
                    for (List<Sponsor> listSponsor : App.getEventInfo().getShoppingn())
                        for (Sponsor s : listSponsor)
                            if (s.getId() == this.sponsorId)
                                this.sponsor = s;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the framework adds the returned
        // view itself.
        main = inflater.inflate(R.layout.event_info_sponsor_details, container, false);
        // After a process restart the event's info is gone until the section loads it again.
        if (sponsor != null)
            initGui();
        return main;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        // Restores only when there is both a saved state and event info. Otherwise the fields keep
        // what the constructor set.
        if (savedInstanceState != null && App.getEventInfo() != null) {
            sponsorId = savedInstanceState.getInt("sponsorId");
            findSponsor();
        }
        res = getResources();
        placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
        // Records a page view and a named event with FlurryAgent each time the fragment is
        // created.
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info sponsor details view");
    }


    /**
     * Only the id is saved; the Sponsor object is looked up again from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sponsorId", sponsorId);
    }

    /**
     * infoList and inflater must be set before initSessionGui, which uses both.
     */
    private void initGui() {
        infoList = (ViewGroup) main.findViewById(R.id.event_info_sponsor_details_list);
        inflater = LayoutInflater.from(getActivity());

        initSessionGui();
    }

    private void initSessionGui() {
        DisplayMetrics  metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final ImageView avatar = (ImageView) main.findViewById(R.id.event_info_sponsor_details_avatar);
        final ViewTreeObserver vto = avatar.getViewTreeObserver();

        // The logo is loaded on a global layout pass of the avatar rather than at once. The
        // listener removes itself after the first run, so the logo loads once per view.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses a fixed size of 500: for id 42 the URL is STATIC_SPONSOR followed by
                // "42/500.jpg".
                String url = Customization.STATIC_SPONSOR+sponsor.getId()+ "/"+500+".jpg";
                // The sponsor timestamp becomes Glide's cache signature. A changed timestamp
                // therefore fetches the logo again instead of reusing the cached bitmap for the
                // same URL.
                Glide.with(getContext()).load(url).asBitmap().placeholder(new BitmapDrawable(placeholder)).signature(new StringSignature(sponsor.getTimestamp()+"")).into(avatar);

                // vto was taken before the view was attached, so it is no longer alive here and
                // the listener stayed, loading the logo again on every layout: remove it from the
                // view's current observer.
                avatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        TextView description = (TextView) main.findViewById(R.id.event_info_sponsor_details_info);
        Log.d("NULL", "(sponsor == null) " + (sponsor == null));
        Log.d("NULL", "(sponsor.desc == null) " + (sponsor.getDescription() == null));
        description.setText(sponsor.getDescription());

        // Clears the container so it holds only the rows added below.
        infoList.removeAllViews();

        // Rows come in the order website, e-mail, phone, and each is added only when its text is
        // non-empty. A sponsor with none of them shows only the description.
        if (sponsor.getUrl().length() > 0) {
            // Inflated with no parent, so the layout attributes on the row's root in XML are
            // ignored and addView gives it the container's default parameters.
            View view = inflater.inflate(R.layout.element_sponsor_details_row, null);

            TextView title = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
            title.setText("Website");

            Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
            text.setText(sponsor.getUrl());
            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A failure, such as no app handling the intent, is logged and the tap does
                    // nothing further.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(sponsor.getUrl()));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
            infoList.addView(view);
        }

        if (sponsor.getEmail().length() > 0) {
            View view = inflater.inflate(R.layout.element_sponsor_details_row, null);

            TextView title = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
            title.setText("E-mail");

            Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
            text.setText(sponsor.getEmail());
            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // ACTION_SEND carries the address in the EXTRA_EMAIL array with a
                        // text/plain type, and the system picks the app that handles it.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sponsor.getEmail()});
                        emailIntent.setType("text/plain");
                        startActivity(emailIntent);
                    } catch (Exception e) {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
            infoList.addView(view);
        }

        if (sponsor.getPhone().length() > 0) {
            View view = inflater.inflate(R.layout.element_sponsor_details_row, null);

            TextView title = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
            title.setText("Phone");

            Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
            text.setText(sponsor.getPhone());
            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Keeps digits and a leading plus, e.g. "+48 (12) 345-67" dials "+481234567".
                        String number = "";
                        // A '+' is kept only while nothing has been kept yet. Spaces before it
                        // therefore do not matter, but a later '+' is dropped: " +1 2+3" becomes
                        // "+123".
                        for (int i = 0; i < sponsor.getPhone().length(); i++)
                            if (Character.isDigit(sponsor.getPhone().charAt(i)) || (sponsor.getPhone().charAt(i) == '+' && number.length() == 0))
                                number += sponsor.getPhone().charAt(i);

                        System.err.println(number);

                        // ACTION_DIAL only fills the number into the dialer, and the user still
                        // places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + number.trim()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("com.talnomex.conference", "Error", e);
                    }
                }
            });
            infoList.addView(view);
        }

    }

}
