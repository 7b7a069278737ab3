/*
 * Shows a three-row feedback menu for overall questions, panel and session rates, and additional
 * questions. The rows stay disabled until feedback data is loaded. onCreateView wires the rows,
 * shows a progress dialog and calls loadData, which sends a GET through WebServiceClient.
 * WebServiceCallback parses the reply with JSonParser and enables the rows when it parses, or
 * routes the failure to onError. onError tries readOfflineState on a cached feedback.json before
 * showing a dialog whose reload button repeats the request. When MainActivity has a details pane,
 * the rows open fragments there and highlight the chosen row; otherwise they start separate
 * activities.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.HomeAppCompatActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackFragment extends Fragment {

    /**
     * These are the three menu rows. The click handlers and both load paths set their backgrounds
     * and padding as a group.
     */
    TextView overall;
    TextView additional;

    TextView ratepanels;


    /**
     * True while a request is in flight, so the reload button can ignore taps until onError clears
     * it.
     */
    private boolean loading = false;

    /**
     * Created in onCreateView and shared with the callback. It is dismissed by whichever path ends
     * the load: a parsed reply, a parsed offline file, or the error branch before the warning
     * dialog.
     */
    private ProgressDialog progressDialog;

    public FeedbackFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The fragment adds no menu items, and while this stays false the framework does not call
        // onCreateOptionsMenu or onOptionsItemSelected for it.
        this.setHasOptionsMenu(false);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;


        root = inflater.inflate(R.layout.feedback, container, false);

        overall = (TextView) root.findViewById(R.id.feedback_overall);
        ratepanels = (TextView) root.findViewById(R.id.feedback_rate);
        // The label text comes from StringManager by key rather than from a layout string
        // resource.
        ratepanels.setText(StringManager.getString(getActivity(), "rate_panels_sessions"));
        additional = (TextView) root.findViewById(R.id.feedback_additional);


        // In a two-pane layout (contentDetails not null), the overall row shows
        // QuestionsListFragment with type 1 in the details pane. Otherwise it opens
        // QuestionsActivity with the extra "type" set to 1.
        overall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();

                    if (main.contentDetails != null) {
                        QuestionsListFragment fragment = new QuestionsListFragment(1);
                        // addToBackStack lets Back return to the detail fragment shown before this
                        // one.
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("Overall").commit();
                        ActionBarUtil.initToolbar((HomeAppCompatActivity) getActivity(), ((HomeAppCompatActivity) getActivity()).getActionBarHomeIconType());


                        // The selected row gets the selection color, and the other two get their
                        // top, middle or bottom cell selector.
                        overall.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
                        ratepanels.setBackgroundResource(R.drawable.selector_btn_cell_middle);
                        additional.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
                        // Setting a background drawable can replace a view's padding with the
                        // drawable's own, so the 10 dp horizontal padding is applied again to all
                        // three rows after each background change.
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    } else {
                        Intent intent = new Intent(getActivity(), com.talnomex.conference.activity.QuestionsActivity.class);
                        intent.putExtra("type", 1);
                        getActivity().startActivity(intent);
                    }
                }


            }
        });

        // The rates row puts RatesFragment in the details pane, or starts RatesActivity with no
        // extras on a single-pane layout.
        ratepanels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();

                    if (main.contentDetails != null) {
                        RatesFragment fragment = new RatesFragment();
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("RatePanels").commit();
                        ActionBarUtil.initToolbar((HomeAppCompatActivity) getActivity(), ((HomeAppCompatActivity) getActivity()).getActionBarHomeIconType());
                        overall.setBackgroundResource(R.drawable.selector_btn_cell_top);
                        ratepanels.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
                        additional.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    } else {
                        Intent intent = new Intent(getActivity(), RatesActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });

        // The additional row works like the overall row but uses type 2.
        additional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();

                    if (main.contentDetails != null) {
                        QuestionsListFragment fragment = new QuestionsListFragment(2);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("Additional").commit();
                        ActionBarUtil.initToolbar((HomeAppCompatActivity) getActivity(), ((HomeAppCompatActivity) getActivity()).getActionBarHomeIconType());
                        overall.setBackgroundResource(R.drawable.selector_btn_cell_top);
                        ratepanels.setBackgroundResource(R.drawable.selector_btn_cell_middle);
                        additional.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);

                    } else {
                        Intent intent = new Intent(getActivity(), QuestionsActivity.class);
                        intent.putExtra("type", 2);
                        getActivity().startActivity(intent);
                    }
                }


            }
        });


        // setOnClickListener makes a view clickable, so the rows are disabled after the listeners
        // are set. They are re-enabled only when feedback parses, either from the network or from
        // the offline file.
        overall.setClickable(false);
        additional.setClickable(false);
        ratepanels.setClickable(false);

        // The dialog is shown before loadData so that it covers the whole request.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        progressDialog.setMessage("Getting data...");
        loadData();

        return root;
    }


    @Override
    public void onResume() {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.survey));
        // The title and toolbar are set again on each resume, which restores them when this
        // fragment comes back from the back stack or from another activity. The casts require the
        // host to be both an AppCompatActivity and a HomeAppCompatActivity.
        ActionBarUtil.initToolbar((HomeAppCompatActivity) getActivity(), ((HomeAppCompatActivity) getActivity()).getActionBarHomeIconType());

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {


        super.onSaveInstanceState(outState);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.schedule_menu, menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {

            // schedule_now is consumed by returning true with no other action. Other items fall
            // through to the default handling.
            case R.id.schedule_now:

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void loadData() {
        String url = NetworkUtils.FEEDBACK_SERVICE;
        // Set before the request so the reload button stays inert until onError clears the flag.
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }


    /**
     * Keeps the URL so the reload button in onError can repeat the same request with a fresh
     * callback.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;

        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] result) {

            JSonParser parser = new JSonParser();
            Feedback feedback = parser.getFeedback(result);

            // A null parse result is handled as a failure.
            if (feedback != null) {
                overall.setClickable(true);
                additional.setClickable(true);
                ratepanels.setClickable(true);

                // In the two-pane layout, a successful load opens the overall questions (type 1)
                // in the details pane and highlights the overall row. Unlike the row clicks, this
                // commit adds no back stack entry.
                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();
                    if (main.contentDetails != null) {
                        QuestionsListFragment fragment = new QuestionsListFragment(1);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

                        overall.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    }

                }
                progressDialog.dismiss();


            } else {
                // An unparsable reply takes the same path as a network error, including the
                // offline fallback.
                onError(new Exception());
            }
        }

        @Override
        public void onError(Exception e) {
            // Cleared first so the reload button created below can start a new request.
            FeedbackFragment.this.loading = false;

            // Falls back to the cached feedback.json. The error dialog appears only when that file
            // is missing, cannot be opened or does not parse.
            boolean loaded = readOfflineState();
            //if no offline copy could be loaded
            if (!loaded && e instanceof Exception) {
                // When the offline copy loads, readOfflineState dismisses the progress dialog
                // itself; here it is dismissed before the warning dialog opens.
                progressDialog.dismiss();
                // show error

                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag stops repeated taps from starting several requests. The dialog
                        // closes only when a request is actually started.
                        if (!loading) {
                            loading = true;
                            progressDialog.show();
                            // Each attempt gets a new callback with the same URL.
                            WebServiceClient.doGet(url, new WebServiceCallback(url));
                            dialog.dismiss();
                        }

                    }
                });
            }

        }
    }

    /**
     * Returns true only when the file exists, can be opened and its content parses.
     */
    private boolean readOfflineState() {
        // The cached copy lives in the content directory given by SDCardUtil; this method only
        // reads it.
        String filePath = (SDCardUtil.getContentDir(App.getContext())) + "/feedback.json";
        File file = new File(filePath);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Copies the file in 1024-byte chunks. For example, a 2500-byte file usually takes
                // reads of 1024, 1024 and 452 bytes, after which read returns -1 and the loop
                // ends.
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                }
                try {
                    fis.close();
                } catch (IOException ex) {
                }
                byte[] bytes = bos.toByteArray();

                JSonParser parser = new JSonParser();
                Feedback feedback = parser.getFeedback(bytes);
                // Applies the same enabling and two-pane auto-selection as onResponseReceived, but
                // to the cached data.
                if (feedback != null) {
                    overall.setClickable(true);
                    additional.setClickable(true);
                    ratepanels.setClickable(true);
                    if (getActivity() instanceof MainActivity) {
                        MainActivity main = (MainActivity) getActivity();
                        if (main.contentDetails != null) {
                            QuestionsListFragment fragment = new QuestionsListFragment(1);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

                            overall.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
                            overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                            ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                            additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        }

                    }
                    progressDialog.dismiss();
                    return true;
                }

            } catch (FileNotFoundException e) {
                // A file that is present for exists() but cannot be opened ends up here, and the
                // method returns false.
                e.printStackTrace();
            }
        }
        return false;
    }

}
