/*
 * Shows the event's places as a list of rows, each with a place name, an address button and, when
 * the place has a timestamp, a remote photo. Tapping the address passes the place to the
 * PlacesMapCommunicationInterface set through setCommInterface. onCreateView inflates the layout,
 * builds a rounded placeholder bitmap and then fills the list, so the placeholder exists before
 * any row asks Glide for an image. A broadcast receiver field turns incoming broadcasts of type 1
 * or 3 into a banner at the top of this view. The banner opens a private conversation or the news
 * screen and hides itself after five seconds.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.iotglobal.R;

public class EventPlacesListFragment extends Fragment {

    private TextView text;
    ViewGroup placeList;
    View main;
    LayoutInflater inflater;
    /**
     * Receives place taps; it must be set before the user taps an address, since the click handler
     * calls it without a null check.
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;
    /**
     * Rounded copy of the user placeholder drawable, rebuilt in each onCreateView and shown in
     * every row until that row's photo loads.
     */
    private Bitmap placeholder;
    private Resources res;


    /**
     * Reads the broadcast's integer "type" extra: 1 fills the banner from a private message, 3
     * from a news item, and any other type changes nothing. Both branches look up views in main,
     * so a broadcast must only arrive while the view exists.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                // The listener captures the sender's id, name and image timestamp and forwards
                // them to PrivateConversationActivity, hiding the banner before the activity
                // starts.
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                        notificationIntent.putExtra("id", personId);
                        notificationIntent.putExtra("name", personName);
                        notificationIntent.putExtra("image_timestamp", imageTimestamp);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });
                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                // Hides the banner 5000 ms later through a new handler; each broadcast starts its
                // own timer, and a tap can hide the banner sooner.
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
            } else if (type == 3) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(intent);
                    }
                });
                // News broadcasts carry no title extra, so the title comes from a string resource
                // and the message becomes the body.
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
            }
        }
    };

    /**
     * Hides the view given to its constructor when any message reaches it; the message's contents
     * are ignored. The handler is bound to the looper of the thread that constructs it.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.event_info_list, container, false);
        res = getResources();
        // Decoded and rounded once per view creation, before initGui, because each row's Glide
        // request uses it as its placeholder.
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
        initGui();
        return main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
    }

    private void initGui() {
        text = (TextView) main.findViewById(R.id.event_info_directions_text);
        placeList = (ViewGroup) main.findViewById(R.id.places_list_container);
        // Inflater from the host activity, kept for inflating one row per place in initSessionGui.
        inflater = LayoutInflater.from(getActivity());

        initSessionGui();
    }

    private void initSessionGui() {
        // Clears earlier rows so that a rebuild does not append duplicates.
        placeList.removeAllViews();
        for (final Place place : App.getEventInfo().getPlaces()) {
            // Rows are inflated without a parent and added to placeList at the end of each loop
            // pass.
            View view = inflater.inflate(R.layout.element_directions_row, null);
            view.findViewById(R.id.element_contacts_row_avatar_layout).setVisibility(View.GONE);
            ImageView iv = (ImageView) view.findViewById(R.id.photo_container);
            // Places with a timestamp of zero or less get no photo request, so their ImageView
            // keeps whatever the row layout sets.
            if (place.getTimestamp() > 0) {
                // Requests a square image sized to 60dp in pixels. On a screen of density 2.0, px
                // is 120 and the URL ends in the place id followed by "/120x120.jpg".
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
                String url = Customization.STATIC_PLACE + place.getId() + "/" + px + "x" + px + ".jpg";
                // The timestamp is the cache signature, so a new timestamp for the same URL makes
                // Glide fetch the image again instead of reusing the cached bitmap.
                Glide.with(getContext()).load(url).asBitmap().placeholder(new BitmapDrawable(placeholder)).signature(new StringSignature(place.getTimestamp() + "")).into(iv);
            }
            Button btn = (Button) view.findViewById(R.id.element_directions_row_btn);
            TextView txt = (TextView) view.findViewById(R.id.element_directions_row_title);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mComm.onPlaceChosen(place);
                }
            });
            txt.setText(place.getName());
            // The address is shown on the button that sends this place to mComm.
            btn.setText(place.getAddress());
            placeList.addView(view);
        }
    }

    /**
     * Logs whether a listener was given; a null listener is stored as given.
     */
    public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm) {
        Log.d("COMM", "setCommInterface " + (mPlacesMapComm != null));
        mComm = mPlacesMapComm;
    }

}
