/*
 * Shows a full-width dialog with a camera button and a gallery button; the caller supplies both
 * click handlers, and the dialog does no picture work itself.
 */
package com.talnomex.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.talnomex.iotglobal.R;

public class AddPictureDialog extends Dialog{
	Context context;
	Button camera, gallery;
	public AddPictureDialog(Context context){
		super(context, R.style.CustomDialogTheme);
		this.context = context;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_picture_dialog_layout);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	
		camera = (Button)findViewById(R.id.add_picture_dialog_camera_btn);
		gallery = (Button)findViewById(R.id.add_picture_dialog_gallery_btn);
	}

	/**
	 * The buttons are looked up in onCreate, so both setters work only after the dialog has been
	 * created, for example after show(). Before that, the button fields are still null.
	 */
	public void setCameraOnClickListener(View.OnClickListener camera){
		this.camera.setOnClickListener(camera);
	}

	public void setGalleryOnClickListener(View.OnClickListener gallery){
		this.gallery.setOnClickListener(gallery);
	}

}
