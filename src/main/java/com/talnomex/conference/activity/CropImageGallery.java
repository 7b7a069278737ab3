/*
 * Decodes the picture at the image-path extra, optionally crops it to its centre square and scales
 * it down, then shows it. A picture that can't be read closes the screen at once. The upload
 * button JPEG-encodes the bitmap held in picture, Base64-encodes it and POSTs it to
 * GALLERY_SERVICE. A valid reply finishes the screen. An invalid reply or a network error opens a
 * retry dialog, which uploads the same bitmap again.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A new gallery photo (MainActivity's camera result, GalleryFragment's gallery pick): the picture
 * at the extra image-path, cropped to its centre square (crop "true") and scaled down to at most
 * MAX_SIDE pixels a side (scale), is shown, and the button uploads it to the gallery
 * (POST GALLERY_SERVICE, field image: the JPEG in Base64). The screen closes once it is there.
 */
public class CropImageGallery extends BackAppCompatActivity {

	/**
	 * Upper bound in pixels for the longer side when the scale extra is true.
	 */
	static final int MAX_SIDE = 1024;

	Bitmap picture;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_gallery);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		getSupportActionBar().setTitle(R.string.add_photo);
		ActionBarUtil.initActionBar(getSupportActionBar());

		// An IOException is only printed; picture then stays null and the check below closes the
		// screen.
		try {
			FileInputStream in = new FileInputStream(getIntent().getStringExtra("image-path"));
			picture = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the file can't be opened or decoded; return keeps the code below from touching
		// the bitmap.
		if (picture == null) {
			finish();
			return;
		}
		if ("true".equals(getIntent().getStringExtra("crop"))) {
			// The side is the shorter dimension and the offsets centre it: a 1200x800 picture
			// gives side 800, x offset 200 and y offset 0, so an 800x800 square.
			int side = Math.min(picture.getWidth(), picture.getHeight());
			picture = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
		}
		// Measured after cropping, so a cropped square is scaled by its own side.
		int longest = Math.max(picture.getWidth(), picture.getHeight());
		if (getIntent().getBooleanExtra("scale", false) && longest > MAX_SIDE) {
			// Multiplies before dividing to keep integer precision: 3000x2000 with longest 3000
			// gives 3000*1024/3000 = 1024 by 2000*1024/3000 = 682.
			picture = Bitmap.createScaledBitmap(picture, picture.getWidth() * MAX_SIDE / longest,
					picture.getHeight() * MAX_SIDE / longest, true);
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(picture);

		// Created once and shown again on each upload or retry.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.sending_data_));
		findViewById(R.id.crop_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
	}

	private void upload() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 90; NO_WRAP keeps line breaks out of the Base64 parameter.
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Map<String, String> params = new HashMap<String, String>();
		params.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
		progressDialog.show();
		WebServiceClient.doPost(NetworkUtils.GALLERY_SERVICE, params, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				progressDialog.dismiss();
				if (new JSonParser().isValid(response)) {
					finish();
				} else {
					// A reply the parser rejects is handled like a network error, so it also
					// offers a retry.
					onError(new Exception());
				}
			}

			@Override
			public void onError(Exception exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(CropImageGallery.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Compresses and sends the same bitmap again; the picture is not read from
						// the file a second time.
						upload();
					}
				});
			}
		});
	}
}
