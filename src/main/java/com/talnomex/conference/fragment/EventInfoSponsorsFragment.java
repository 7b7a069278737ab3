/*
 * Lists the event's lead sponsors through a SponsorsListAdapter in a ListView without dividers,
 * grouped as in App.getEventInfo().getLeadSponsors(). initGui runs on every onCreateView and
 * copies each group. When a group id was set through setGroupId, it keeps only sponsors whose
 * group parameter matches it, and it drops any group that ends up empty. A broadcast receiver
 * shows message and news banners, and a NotificationHandler hides each banner again after five
 * seconds.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.bumptech.glide.Glide;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsFragment extends Fragment {

    /**
     * A negative value means no filter. Any value of zero or more keeps only sponsors whose
     * getGroupParam() equals it.
     */
    int groupId = -1;

    View main;

    LayoutInflater inflater;

    ViewGroup leadList, coList;

    TextView text;

    private Resources res;
    private Bitmap placeholder;

    /**
     * Type 1 broadcasts show the message title and body, and a tap opens the sender's
     * conversation. Type 3 broadcasts show the news header, and a tap opens NewsActivity. Other
     * types are ignored.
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
                String msgBody = intent.getExtras().getString("body");
                // main must have been set by onCreateView before a broadcast arrives, because the
                // banner views are looked up through it.
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, PrivateConversationActivity.class);
                        i.putExtra("id", personId);
                        i.putExtra("name", personName);
                        i.putExtra("image_timestamp", imageTimestamp);
                        // The banner is set to GONE before the conversation starts, so it is no
                        // longer shown when the user comes back.
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(i);
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                // Each broadcast schedules its own hide 5000 ms later through a new handler.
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
                // The title comes from the fixed news string resource, and the broadcast's message
                // text becomes the body.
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
     * Hides the view passed to its constructor when any message arrives, without reading the
     * message content.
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
     * Only initGui reads this value, so it must be set before the view is created. A later call
     * shows no change until the view is built again.
     */
    public void setGroupId(int gid) {
        this.groupId = gid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.event_info_sponsors, container, false);
        initGui();
        return main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        res = getResources();
        placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);
    }

    /**
     * Passes the screen metrics to a new adapter, hands it the hosting MainActivity, and then
     * gives it the filtered groups.
     */
    private void initGui() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ListView list = (ListView) main.findViewById(R.id.schedule_list);
        // Together these remove the separator between rows.
        list.setDivider(null);
        list.setDividerHeight(0);


        SponsorsListAdapter sponsorsListAdapter = new SponsorsListAdapter(getActivity(), false, metrics ,true,true);

        // The host must be a MainActivity, because the cast throws otherwise. A non-null
        // contentDetails on it sets the adapter's xlarge flag.
        MainActivity activity = (MainActivity)getActivity();
        if(activity.contentDetails!=null)
            sponsorsListAdapter.xlarge=true;

        sponsorsListAdapter.setMainActivity((MainActivity) getActivity());
        list.setAdapter(sponsorsListAdapter);

        // Holds one inner list per lead sponsor group, in source order.
        List<List<Sponsor>> sponsors = new ArrayList<>();

        // Keep only sponsors of the selected group, or all when no group is set
        for(int i=0; i< App.getEventInfo().getLeadSponsors().size(); i++){
            List<Sponsor> s =  new ArrayList<>();
            for(int j=0; j< App.getEventInfo().getLeadSponsors().get(i).size(); j++) {
                // Example: with groups [[A g2, B g3], [C g2]], groupId 2 gives [[A], [C]] and
                // groupId 3 gives [[B]], while -1 copies both groups whole.
                if(groupId>=0){
                    if(App.getEventInfo().getLeadSponsors().get(i).get(j).getGroupParam()==groupId) {
                        Log.d("SPONSOR", "" + groupId + " add " + App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
                        s.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
                    }
                }
                else {
                    s.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
                    Log.d("SPONSOR","" + groupId + " add " + App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
                }

            }

            // Empty groups are dropped, so setItems never receives an empty inner list.
            if(s.size()>0)
                sponsors.add(s);
        }

        sponsorsListAdapter.setItems(sponsors);

        inflater = LayoutInflater.from(getActivity());
    }

    private void initSessionGui() {


        DisplayMetrics  metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        leadList.removeAllViews();

        for (List<Sponsor> sponsorList : App.getEventInfo().getLeadSponsors()) {
            if(sponsorList.size()<0)
                break;


            View sposnorHeader = inflater.inflate(R.layout.sponsors_header, null);
            final TextView sponsorHeaderTv = (TextView) sposnorHeader.findViewById(R.id.sponsors_header_title);
            sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
            leadList.addView(sposnorHeader);

            for (final Sponsor sponsor : sponsorList) {
                View view = inflater.inflate(R.layout.element_sponsors_row, null);

                final ImageButton avatar = (ImageButton) view.findViewById(R.id.element_sponsors_row_image);
                final ViewTreeObserver vto = avatar.getViewTreeObserver();

                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {


                        String url = Customization.STATIC_SPONSOR+sponsor.getId()+ "/"+avatar.getWidth()+"x"+avatar.getHeight()+".jpg";
                        Glide.with(getContext()).load(url).asBitmap().placeholder(new BitmapDrawable(placeholder)).into(avatar);

                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
                leadList.addView(view);
            }

        }




    }


}
