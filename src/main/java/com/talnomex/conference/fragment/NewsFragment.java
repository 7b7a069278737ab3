/*
 * Shows the event's news as rows inflated into a plain view group, with an action-bar search box
 * that narrows them by text. onCreateView starts a GET to the news service and builds the rows
 * from the news list held at that moment. The reply callback replaces that list, stores it in App
 * and rebuilds the rows. If the request fails, a copy saved as news.json in the content directory
 * is read instead. Only when that file is absent do the no-data panel and a reload dialog appear.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * The event's news (the menu's news section, full width; NewsActivity shows it from a news
 * banner): the list with pictures, filtered by a word from the action bar's search.
 */
public class NewsFragment extends Fragment {

    /**
     * Parent of the news rows. initSessionGui and filterNews both clear it before adding rows.
     */
    ViewGroup newsViews;

    /**
     * Starts empty, so the first build shows the no-data panel until a reply or the offline file
     * fills the list.
     */
    List<News> news = new ArrayList<News>();

    EditText search;

    ImageButton cancel;

    LayoutInflater inflater;

    /**
     * Set when a request is sent. The reload button checks it so that a second tap sends no extra
     * request.
     */
    boolean loading = false;

    private ProgressDialog progressDialog;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    private View mView;

    private void initNoData() {
        noDataLL = (LinearLayout) mView.findViewById(R.id.no_data_ll);
        noDataImg = (View) mView.findViewById(R.id.no_data_img);
        noDataText = (TextView) mView.findViewById(R.id.no_data_text);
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
    public void onResume(){
        super.onResume();
        // Opening the news resets the counter the side menu uses for the news badge, so the badge
        // hides on the menu's next redraw.
        PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.news_menu, menu);

        menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());

        RelativeLayout myLayout = (RelativeLayout) menu
                .findItem(R.id.news_search).getActionView();

        search = (EditText) myLayout.findViewById(R.id.search_edit_text);
        cancel = (ImageButton) myLayout.findViewById(R.id.search_clear_button);

        ActionBarUtil.setEditTextTheme(search, 1);
        cancel.setImageResource(ActionBarUtil.getXIcon());

        // The clear button stays hidden until the search box holds text; filterNews shows and
        // hides it.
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
                // Filters on every change, including a change to empty text, which restores the
                // full list.
                filterNews(arg0.toString());
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (search != null) {
                    // Clearing the text fires afterTextChanged with an empty string, which brings
                    // back all rows.
                    search.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        MenuItem menuItem = menu.findItem(R.id.news_search);
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (search != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Focuses the box and forces the keyboard open as soon as the search expands.
                search.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        mView = layoutInflater.inflate(R.layout.news, container, false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.getting_data));
        // loadData only starts the request. The rows that initGui builds below come from whatever
        // news holds now.
        loadData();
        initNoData();
        initGui();
        // Records a page view and a "News view" event with Flurry analytics.
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("News view");
        // Without this, onCreateOptionsMenu is not called and the search box does not appear.
        setHasOptionsMenu(true);
        return mView;
    }

    private void initGui() {
        newsViews = (ViewGroup) mView.findViewById(R.id.news_list);
        inflater = LayoutInflater.from(getActivity());
        initSessionGui();
    }

    private void filterNews(String text) {
        // Matches case-insensitively anywhere in the content; e.g. "key" keeps an item reading
        // "Keynote at 9". Empty text falls back to the full list.
        if (text.length() > 0 && !text.equals("")) {
            cancel.setVisibility(View.VISIBLE);

            newsViews.removeAllViews();
            for (News n : news) {
                if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
                    // Filtered rows get only the text and time. Pictures are loaded only in
                    // initSessionGui.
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
            // A positive timestamp marks an item with a picture. Using that timestamp as Glide's
            // signature fetches the picture again when it changes instead of using the cached one.
            // Items without a picture have the image view hidden.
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
        // The no-data panel follows the whole list, not a filter result.
        if(news.size() > 0) {
            hideNoData();
        } else {
            showNoData(getString(R.string.no_news), false);
        }
    }

    private void loadData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(Calendar.getInstance().getTime());
        date = "2012-10-10%2004:56:16";
        String url = NetworkUtils.NEWS_SERVICE
                + "?date=" + date;
        // Spaces in the query are escaped as %20 before sending.
        url = url.replace(" ", "%20");
        loading = true;
        // The callback keeps the URL so that a reload can repeat the same request.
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
            // A reply that arrives after the fragment has left its activity is dropped, since
            // getString and the views need the fragment attached.
            if (!isAdded()) {
                return;
            }
            JSonParser parser = new JSonParser();
            List<News> newsList = parser.getNews(response);
            // A null or empty list keeps the news already shown. Only a non-empty list replaces
            // it, and that list is also stored in App.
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
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();
            // The saved news file is tried first. The error dialog appears only when that file
            // does not exist or cannot be opened.
            if (!readOfflineState()) {
                showNoData("No News", false);
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(
                            getActivity(), "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignored while a request is outstanding. Otherwise the same URL is
                            // requested again with a fresh callback, and the dialog closes.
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

    /**
     * Reads news.json from the content directory in 1024-byte chunks. A read error stops the
     * reading, and whatever was already read is parsed. Returns true whenever the file exists and
     * opens, even if parsing gives no news; in that case the current list stays. Returns false
     * when there is no file or it cannot be opened.
     */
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
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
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
}
