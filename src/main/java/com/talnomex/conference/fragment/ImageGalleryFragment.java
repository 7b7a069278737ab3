/*
 * Shows one gallery photo in a zoomable view, with its vote count, a like toggle, and share and
 * save actions. The caller passes a GalleryItem to setItem before the view is built. onCreateView
 * then loads the photo with Glide, sizes and colors the round vote badge by count, and wires the
 * three buttons. A like tap posts to the gallery service, and WebServiceCallback applies the
 * server's answer to that same item, updating its votes, its voted flag and the badge. The
 * progress dialog field is shared by the tap handler, the callback and the retry button: it is
 * created once and then reused.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.TouchImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talnomex.conference.App;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ImageGalleryFragment extends Fragment {
    TouchImageView imgView;
    ProgressBar progress;
    TextView votes;
    TextView voteText;
    TextView title;
    LinearLayout votesLayout;
    LinearLayout saveLayout;
    LinearLayout shareLayout;
    View voteLayout;
    /**
     * Set by setItem and changed in place by the like callback, so the caller's GalleryItem object
     * carries the updated votes and voted flag.
     */
    GalleryItem item;
    /**
     * Created on the first like tap and kept for later taps and retries; null until then, which is
     * why every dismiss checks for null.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns true for every menu item, so the event is always consumed here; only the home button
     * has an effect, finishing the host activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().finish();
                break;
        }
        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        imgView = (TouchImageView) v.findViewById(R.id.touchimageview);
        // TouchImageView lets the user zoom the photo up to a factor of 5.
        imgView.setMaxZoom(5f);

        progress = (ProgressBar) v.findViewById(R.id.progress);

        Color.parseColor(Customization.getActionbarBackground());
        v.findViewById(R.id.bg).setBackgroundColor(Color.BLACK);

        // Stays visible until one of the Glide callbacks below hides it.
        progress.setVisibility(View.VISIBLE);

        // Decoded from resources and wrapped as a BitmapDrawable so the view shows it while the
        // download runs.
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);

        // item.image is read here, so a null item fails at view creation.
        // The photo host is the conference server.
        String url = (Customization.STATIC_GALLERY + (item.image));

        // Either outcome hides the progress bar. Both callbacks return false, so Glide
        // still applies the result to the view itself.
        Glide.with(getContext()).load(url).asBitmap().placeholder(new BitmapDrawable(myBitmap)).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                return false;
            }
        }).into(imgView);
        votes = (TextView) v.findViewById(R.id.votes);
        votesLayout = (LinearLayout) v.findViewById(R.id.votes_layout);
        voteText = (TextView) v.findViewById(R.id.vote_text);
        voteLayout = v.findViewById(R.id.vote_layout);
        shareLayout = (LinearLayout) v.findViewById(R.id.share_layout);
        saveLayout = (LinearLayout) v.findViewById(R.id.save_layout);

        // The count is turned into a String first, because setText with a bare int would treat it
        // as a string resource id.
        votes.setText(item.votes+"");
        // The badge has three size tiers: above 50 votes it is 60dp, above 20 it is 50dp, and
        // otherwise 40dp in the action bar color. For example, 51 votes gives 60dp, 50 gives 50dp
        // and 20 gives 40dp.
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        if(item.votes > 50){
            drawable.getPaint().setColor(Color.parseColor("#20890B"));
            votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(60f, App.getContext());
            votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(60f, App.getContext());
        }else if(item.votes > 20){
            drawable.getPaint().setColor(Color.parseColor("#790A9A"));
            votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(50f, App.getContext());
            votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(50f, App.getContext());
        }else {
            drawable.getPaint().setColor(Color.parseColor(Customization.getActionbarBackground()));
            votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(40f, App.getContext());
            votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(40f, App.getContext());
        }
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        // This ShapeDrawable stays the badge background, and WebServiceCallback casts it back to
        // recolor it.
        votesLayout.setBackground(drawable);

        // The label starts from the item's voted flag. After that it follows the server's reply.
        if(item.voted){
            voteText.setText(getString(R.string.liked));
        }else {
            voteText.setText(getString(R.string.like));
        }
        voteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built lazily so it can use the attached activity's context.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getActivity().getString(R.string.sending_data_));

                }
                // Guards against a second show when the user taps again while a request is still
                // pending; the new request is still sent.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // The same endpoint serves both like and unlike, with an empty form body. The
                // callback learns from the reply which state now holds.
                String urlLike = NetworkUtils.GALLERY_SERVICE+"/like/"+item.id;
                WebServiceClient.doPost(urlLike, new HashMap<String, String>(),new WebServiceCallback(urlLike));
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares whatever bitmap the view currently shows, which may still be the
                // placeholder if the download has not finished.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.setType("image/*");
                Drawable mDrawable = imgView.getDrawable();
                // The cast requires the view's current drawable to be a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
                // Inserts the bitmap into the shared image store, titled with the item id, and
                // gets back a content URI string that the receiving app can open.
                String pathofBmp = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap,item.id+"", null);
                Uri bmpUri = Uri.parse(pathofBmp);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                startActivity(shareIntent);
            }
        });
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is named <id>.jpg in the public Downloads folder, so saving the same
                // photo twice overwrites the earlier file.
                File savedImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),item.id+".jpg");
                Drawable mDrawable = imgView.getDrawable();
                Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
                try {
                    FileOutputStream out = new FileOutputStream(savedImage);
                    // Quality 100 is the highest JPEG quality.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    // Scanning the new file makes it appear in the media store, so gallery apps
                    // can list it.
                    MediaScannerConnection.scanFile(getActivity(), new String[] { savedImage.getPath() }, new String[] { "image/jpeg" }, null);
                    // Opens the device's image collection so the user can see the saved file.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_VIEW,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivity(mediaScanIntent);

                } catch (FileNotFoundException e) {
                    // Failures are only logged; the user sees no message.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return v;
    }

    /**
     * Must be called before onCreateView, which reads the item straight away.
     */
    public void setItem(GalleryItem item) {
        this.item = item;
    }

    /**
     * Receives the like request's result. Any failure, including an invalid reply or an encoding
     * error, goes to onError, which offers a retry.
     */
    class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        /**
         * Passed on to the callback that a retry creates.
         */
        String url;

        public WebServiceCallback(String url) {

            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // The dialog is dismissed first, so it closes whether the reply turns out valid or
            // not.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            JSonParser parser = new JSonParser();
            boolean isOk = parser.isValid(response);

            if (isOk) {
                try{
                    // The server states the new liked state, and the count moves by one to match
                    // it. For example, 50 votes plus a like becomes 51, which moves the badge into
                    // the 60dp tier below.
                    if(parser.getIsLikedPhoto(WebServiceClient.convertResponseToString(response))){
                        voteText.setText(getString(R.string.liked));
                        item.votes = item.votes +1;
                        item.voted =  true;
                    }else {
                        voteText.setText(getString(R.string.like));
                        item.votes = item.votes -1;
                        item.voted =  false;
                    }
                    // The tier rules match the ones in onCreateView, so a count that crosses 20 or
                    // 50 resizes and recolors the badge.
                    votes.setText(item.votes+"");
                    if(item.votes > 50){
                        ((ShapeDrawable) votesLayout.getBackground()).getPaint().setColor(Color.parseColor("#20890B"));
                        votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(60f, App.getContext());
                        votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(60f, App.getContext());
                    }else if(item.votes > 20){
                        ((ShapeDrawable) votesLayout.getBackground()).getPaint().setColor(Color.parseColor("#790A9A"));
                        votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(50f, App.getContext());
                        votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(50f, App.getContext());
                    }else {
                        ((ShapeDrawable) votesLayout.getBackground()).getPaint().setColor(Color.parseColor(Customization.getActionbarBackground()));
                        votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(40f, App.getContext());
                        votesLayout.getLayoutParams().height = (int) Calculation.convertDpToPixel(40f, App.getContext());
                    }
                    // Changing the paint color alone does not trigger a redraw; invalidating the
                    // drawable makes the new color appear.
                    votesLayout.getBackground().invalidateSelf();
                } catch (UnsupportedEncodingException exception) {
                    onError(exception);
                }
            } else {

                // A reply that fails isValid is reported as a plain Exception, so the user sees
                // the same connection error dialog.
                onError(new Exception());
            }
        }

        @Override
        public void onError(Exception exception) {
            // Closes the progress dialog before the warning dialog appears over the screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (exception instanceof Exception) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                final WarningDialog dialog = new WarningDialog(getActivity(),getString(R.string.error),true,true);

                dialog.show();
                dialog.setTitle(getString(R.string.error));

                dialog.setInfoText(getString(R.string.internet_connection_error));

                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                // Reload shows the progress dialog again and posts the same like URL. A failed
                // retry comes back to this method and offers another retry.
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getActivity().getString(R.string.sending_data_));

                        }
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        String urlLike = NetworkUtils.GALLERY_SERVICE+"/like/"+item.id;
                        // The new callback receives this callback's stored url rather than the
                        // freshly built urlLike.
                        WebServiceClient.doPost(urlLike, new HashMap<String, String>(), new  WebServiceCallback(url),true);
                        // The warning dialog closes once the retry has been sent, without waiting
                        // for its reply.
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
