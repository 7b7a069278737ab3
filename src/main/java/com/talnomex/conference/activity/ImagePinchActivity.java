/*
 * Full-screen, title-less viewer that decodes the bundled venuefloorplan drawable into a
 * pinch-zoomable TouchImageView and records a Flurry page view plus an event named after the
 * activity class.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalvito.view.TouchImageView;
import com.flurry.android.FlurryAgent;
import com.talnomex.iotglobal.R;

public class ImagePinchActivity extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		con = this;

		 // Must come before setContentView, which fixes the window's features.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.image_pinch);
        
        initImage();
        FlurryAgent.onPageView(); 
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }
    
    private void initImage(){
    	TouchImageView imgView = (TouchImageView) findViewById(R.id.image);
    	imgView.setVisibility(View.VISIBLE);
        // Decoded at full resolution, with no sampling options.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.venuefloorplan);
        imgView.setImageBitmap(largeIcon);
    }

	private Context con;
	private String imageUrl;
}
