/*
 * Shows the event floor plan as a zoomable image that Glide loads from a URL built from
 * Customization settings. onCreate shows a progress dialog. The Glide target set up in
 * onCreateView puts the bitmap into the TouchImageView and dismisses the dialog on either success
 * or failure. onDestroy dismisses the dialog if it is still showing.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.view.TouchImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talnomex.iotglobal.R;

public class FloorplanImageFragment extends Fragment {


    TouchImageView imgView;
    View main;
    /**
     * These are set by initNoData and stay null until onCreateView has run, so showNoData and
     * hideNoData must not be called before that.
     */
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    private ProgressDialog progressDialog;

    private void initNoData(View view) {
        noDataLL = (LinearLayout) view.findViewById(R.id.no_data_ll);
        noDataImg = (View) view.findViewById(R.id.no_data_img);
        noDataText = (TextView) view.findViewById(R.id.no_data_text);
    }

    public void showNoData(String text, boolean showImg) {


        noDataLL.setVisibility(View.VISIBLE);
        // Hiding with GONE means the image takes no space, so the text moves up.
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);

    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    boolean loading = false;

    public FloorplanImageFragment() {


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Closes a dialog that is still showing when the fragment is destroyed before Glide
        // answers.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_image, container, false);
        initNoData(main);


        imgView = (TouchImageView) main.findViewById(R.id.touchimageview);
        // Caps zoom at 5 and resets it, so a new view starts unzoomed.
        imgView.setMaxZoom(5f);
        imgView.resetZoom();
        Log.d("IMGFRAG", "onCreateView");


            // The path is client id, then event id. For example, ids 12 and 34 give
            // .../floorplan/12/34/original.jpg.
            // The conference server's address is the one setting (Customization.SERVER), not a fixed host.
            String currDayUrl = Customization.SERVER + "/floorplan/"+Customization.CLIENT_ID+"/"+Customization.EVENT_ID+"/original.jpg";

            LogUtil.logE("FLOORPLAN: "+currDayUrl);

            getResources().getDrawable(R.drawable.empty_placeholder);
            // The bitmap arrives in onResourceReady; the progress dialog is dismissed there or in onLoadFailed.
            Glide.with(imgView.getContext())
                    .load(currDayUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                                    GlideAnimation glideAnimation) {
                            imgView.setImageBitmap(bitmap);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure only the dialog is dismissed, and the view keeps whatever
                            // it showed before.
                            progressDialog.dismiss();
                        }
                    });

        return main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();

        super.onCreate(savedInstanceState);
        // The dialog is created before the view so it is showing for the whole download.
        // getActivity() is non-null here because the fragment is already attached.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
        progressDialog.show();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network (getActiveNetworkInfo returns null), and
        // true while a network is connected or connecting.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


}
