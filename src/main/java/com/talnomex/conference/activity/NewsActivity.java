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
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsActivity extends BackAppCompatActivity {

    ViewGroup newsViews;

    List<News> news = new ArrayList<News>();

    EditText search;

    ImageButton cancel;

    LayoutInflater inflater;

    boolean loading = false;

    int fromNotification;

    private ProgressDialog progressDialog;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = (View) findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(getString(R.string.no_news));
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.fromNotification = extras.getInt("NOTIFICATION", -1);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_menu, menu);

        menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());

        RelativeLayout myLayout = (RelativeLayout) menu
                .findItem(R.id.news_search).getActionView();

        search = (EditText) myLayout.findViewById(R.id.search_edit_text);
        cancel = (ImageButton) myLayout.findViewById(R.id.search_clear_button);

        ActionBarUtil.setEditTextTheme(search, 1);
        cancel.setImageResource(ActionBarUtil.getXIcon());

        cancel.setVisibility(View.GONE);

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                filterNews(arg0.toString());
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (search != null) {
                    search.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        MenuItem menuItem = menu.findItem(R.id.news_search);
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (search != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                search.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        this.fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
        setContentView(R.layout.news);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        getSupportActionBar().setTitle(R.string.news_title);
        ActionBarUtil.initActionBar(getSupportActionBar());

        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"));

        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.getting_data));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        loadData();
        initNoData();
        initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("News view");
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

    private void initGui() {
        newsViews = (ViewGroup) findViewById(R.id.news_list);
        inflater = LayoutInflater.from(this);
        initSessionGui();
    }

    private void filterNews(String text) {
        if (text.length() > 0 && !text.equals("")) {
            cancel.setVisibility(View.VISIBLE);

            newsViews.removeAllViews();
            for (News n : news) {
                if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
                    View view = inflater.inflate(R.layout.news_row, null);
                    TextView content = (TextView) view.findViewById(R.id.news_row_text);
                    TextView time = (TextView) view.findViewById(R.id.news_row_time);
                    content.setText(n.getContent());
                    time.setText(n.getDate());
                    newsViews.addView(view);
                }
            }

        } else {
            cancel.setVisibility(View.GONE);

            initSessionGui();
        }
    }

    private void initSessionGui() {
        newsViews.removeAllViews();
        for (News n : news) {
            View view = inflater.inflate(R.layout.news_row, null);
            TextView content = (TextView) view.findViewById(R.id.news_row_text);
            TextView time = (TextView) view.findViewById(R.id.news_row_time);
            ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
            if(n.getTimestamp() > 0) {
                Glide.with(this)
                        .load(n.getImgUrl())
                        .asBitmap()
                        .signature(new StringSignature("" + n.getTimestamp()))
                        .into(imgView);
            } else {
                imgView.setVisibility(View.GONE);
            }

            content.setText(n.getContent());
            time.setText(n.getDate());
            newsViews.addView(view);
        }
        if(news.size() > 0) {
            hideNoData();
        } else {
            showNoData(getString(R.string.no_news), false);
        }
    }

    private void runHomeOrFinish() {
        if (fromNotification == 1) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
        finish();
    }

    @Override
    public void onBackPressed() {

        runHomeOrFinish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                runHomeOrFinish();
                break;

            default:
                break;
        }
        return false;
    }

    private void loadData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(Calendar.getInstance().getTime());
        date = "2012-10-10%2004:56:16";
        String url = NetworkUtils.NEWS_SERVICE
                + "?date=" + date;
        url = url.replace(" ", "%20");
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            List<News> newsList = parser.getNews(response);
            if(newsList != null && newsList.size() > 0) {
                App.setNews(newsList);
                news = newsList;
                initSessionGui();
            }
            progressDialog.dismiss();
        }

        @Override
        public void onError(Exception exception) {
            loading = false;
            if (!readOfflineState()) {
                showNoData("No News", false);
                if (exception instanceof Exception) {
                    progressDialog.dismiss();
                    final WarningDialog dialog = new WarningDialog(
                            NewsActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!loading) {
                                loading = true;
                                progressDialog.show();
                                WebServiceClient.doGet(url, new WebServiceCallback(url));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    private boolean readOfflineState() {
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
        File file = new File(filename);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                }
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                List<News> newsList = parser.getNews(bytes);
                if (newsList != null && newsList.size() > 0) {
                    App.setNews(newsList);
                    news = newsList;
                    initSessionGui();
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public class NotificationHandler extends Handler {

        View v;

        public NotificationHandler(View v) {
            super();
            this.v = v;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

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
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification",personId);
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

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 3){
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

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 4) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        intentAppointment.putExtra("appointment_id",intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            } else if (type == 5 || type == 6) {
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                notificationBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type_notification", type);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                notificationBtn.startAnimation(anim);

                NotificationHandler handler = new NotificationHandler(notificationBtn);

                handler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };

}
