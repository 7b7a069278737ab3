/*
 * Lets the user pick skill tags from a checkable list that merges EditProfileActivity's default
 * tags with the user's current ones, plus a text field for adding new tags. Each toggle or
 * addition writes the checked names back through saveData and EditProfileActivity.setMyTags, so
 * changes are kept even when the screen is left by back or home. On large screens
 * (Util.isIfXlarge) it shows as a dialog with its own exit button. Otherwise it gets a toolbar and
 * listens for DISPLAY_MESSAGE broadcasts, which pop up a tappable banner that a
 * NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.TagsListAdapter;
import com.talnomex.conference.model.Tag;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class EditTagsActivity extends BackAppCompatActivity {
    /**
     * Most recently created banner handler; each new handler cancels this one's pending hide, so
     * only the latest banner timer runs.
     */
    private NotificationHandler lastNotificationHandler;

    public class NotificationHandler extends Handler {
        View v;

        /**
         * Cancels the previous handler's queued hide before taking its place. Example: banners at
         * 0 s and 3 s both disappear at 8 s, because the first one's 5 s hide is removed.
         */
        public NotificationHandler(View v) {
            this.v = v;
            if (lastNotificationHandler != null) {
                lastNotificationHandler.removeCallbacksAndMessages(null);
            }
            lastNotificationHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    private ListView listView;
    /**
     * Rows as edited on this screen. Click positions index into it, and saveData reads the checked
     * state from it.
     */
    List<Tag> myList;
    private TagsListAdapter adapter;
    private EditText tagEdit;
    private Button sendBtn;
    private ProgressDialog progressDialog;
    int sessionId;

    /**
     * Reacts to DISPLAY_MESSAGE broadcasts: type 1 shows a chat-message banner, type 3 a news
     * banner, and any other type is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt(
                        "image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // On large screens a tap goes to MainActivity with the sender id, clearing
                        // activities above it. Elsewhere it opens the private conversation
                        // directly and hides the banner first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        } else {
                            Intent notificationIntent = new Intent(context,
                                    PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", personId);
                            notificationIntent.putExtra("name", personName);
                            notificationIntent.putExtra("image_timestamp",
                                    imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(notificationIntent);
                        }
                    }
                });

                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);

                notificationBtn.setVisibility(View.VISIBLE);

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.notification);
                notificationBtn.startAnimation(myFadeInAnimation);

                // Schedules the hide 5000 ms later; constructing the handler first cancels any
                // earlier pending hide.
                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);

            } else if (type == 3) {
                String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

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

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.notification);
                notificationBtn.startAnimation(myFadeInAnimation);

                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Theme, window feature and orientation have to be set before super.onCreate and
        // setContentView to take effect. Large screens get a titleless dialog theme and free
        // rotation; other screens are locked to portrait.
        if (Util.isIfXlarge()) {
            setTheme(R.style.CustomHoloDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setTheme(ActionBarUtil.THEME);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tags);
        if (!Util.isIfXlarge()) {
            ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
            getSupportActionBar().setTitle(R.string.skills);
            // The receiver is registered only on this branch, which is why onDestroy tolerates an
            // unregister failure.
            registerReceiver(mHandleMessageReceiver, new IntentFilter(
                    "com.talnomex.conference.DISPLAY_MESSAGE"));
            ActionBarUtil.initActionBar(getSupportActionBar());

        } else {
            ImageButton exit = (ImageButton) findViewById(R.id.exit);
            exit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
                    finish();
                }
            });

            Button send = (Button) findViewById(R.id.send_question_send_btn);
            send.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveData(true);
                }
            });
            // The dialog's send button is wired to save and close but is hidden, so the dialog is
            // closed through the exit button.
            send.setVisibility(View.GONE);

        }
        // Set to -1 when the launching intent carries no id.
        sessionId = getIntent().getIntExtra("id", -1);
        initGui();

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Send question view");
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
     * Builds the rows from every default tag, each checked when any of the user's tags matches it
     * ignoring case, followed by the user tags that match no default, all checked. Example:
     * defaults [Java, IoT] and user tags [iot, Cloud] give Java unchecked, IoT checked, Cloud
     * checked.
     */
    private List<Tag> initTags() {
        List<Tag> list = new ArrayList<Tag>();
        List<Tag> myEdit = new ArrayList<Tag>();

        List<String> myTempTag = EditProfileActivity.getMyTags();

        List<String> defaultTag = EditProfileActivity.getDefaultTags();
        for (String defTag : defaultTag) {
            boolean isCheck = false;
            for (String myTag : myTempTag) {
                if (defTag.equalsIgnoreCase(myTag)) {
                    isCheck = true;
                }
            }
            Tag tag = new Tag(defTag, isCheck);
            list.add(tag);
        }

        // user tags that are not among the default ones are appended as checked
        for (String myTag : myTempTag) {
            boolean isAdded = false;
            // Comparing against the growing list also collapses user tags that repeat each other
            // ignoring case: [cloud, Cloud] appends only cloud.
            for (Tag tag : list) {
                if (tag.getTag().equalsIgnoreCase(myTag)) {
                    isAdded = true;
                }
            }
            if (!isAdded) {
                Tag tag = new Tag(myTag, true);
                list.add(tag);
            }
        }
        return list;
    }

    private void initGui() {
        listView = (ListView) findViewById(R.id.listview);

        myList = initTags();

        // The adapter starts with a second, separately built list holding the same rows. The first
        // add or toggle replaces it with myList.
        adapter = new TagsListAdapter(this, initTags());

        listView.setAdapter(adapter);

        tagEdit = (EditText) findViewById(R.id.element_add_tag_edit_text);

        sendBtn = (Button) findViewById(R.id.element_add_tag_save_btn);

        ActionBarUtil.setWidgetBackgroundTintColor(
            ActionBarUtil.getActionBarColor(), tagEdit);



        // The keyboard is requested 200 ms after focus, so the field is laid out and focused when
        // showSoftInput runs.
        tagEdit.requestFocus();
        tagEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(tagEdit, 0);
            }
        }, 200);

        sendBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String newTag = tagEdit.getText().toString();
                // Empty input does nothing. A name already in the adapter's list, ignoring case,
                // returns without clearing the field.
                if (!newTag.equalsIgnoreCase("")) {

                    List<Tag> list = adapter.getListAdapter();

                    for (Tag tag : list) {
                        if (tag.getTag().equalsIgnoreCase(newTag)) {
                            return;
                        }
                    }

                    // New tags start checked, so saveData(false) stores them right away while the
                    // screen stays open.
                    Tag tagToAdd = new Tag(newTag, true);
                    myList.add(tagToAdd);
                    adapter.setListAdapter(myList);
                    adapter.notifyDataSetChanged();
                    tagEdit.setText("");
                    saveData(false);
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                // The click position indexes myList, which holds the rows in adapter order. The
                // flipped state is saved immediately.
                Tag temp = myList.get(arg2);

                temp.setChecked(!temp.isChecked());

                adapter.setListAdapter(myList);
                adapter.notifyDataSetChanged();
                saveData(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home hides the keyboard and closes without saving again, since each edit was already
        // stored. Save stores the tags and closes. Both cases return false.
        switch (item.getItemId()) {
        case android.R.id.home:
            InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
            finish();
            break;
        case R.id.save:
            saveData(true);
            break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes without calling saveData; each change was already written when it was made.
        finish();
        super.onBackPressed();
    }

    /**
     * Collects the checked tag names in row order and replaces EditProfileActivity's tag list with
     * them. With finish true it also hides the keyboard from tagEdit and closes the screen.
     */
    private void saveData(boolean finish){
        List<String> newMyTag = new ArrayList<String>();
        for (Tag tag : myList) {
            if (tag.isChecked()) {
                newMyTag.add(tag.getTag());
            }
        }
        EditProfileActivity.setMyTags(newMyTag);
        if (finish) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // On large screens the receiver was never registered and unregisterReceiver throws; the
        // empty catch lets onDestroy go on to super.onDestroy.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
