/*
 * Reloads the gallery with a GET on GALLERY_SERVICE on every resume, guarded by loading so
 * overlapping resumes start one request. A reply fills GalleryAdapter and shows the empty text
 * when the list is empty; a reply that does not parse takes the same path as a network error,
 * which offers a reload. Adding a photo checks sign-in, then lets AddPictureDialog choose camera
 * or gallery. The camera is started from the activity, so its result goes to MainActivity, while
 * the gallery pick is started from this fragment, so its result returns to onActivityResult here.
 * Both paths use the same file from photoPath.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CropImageGallery;
import com.talnomex.conference.activity.GallerySlideActivity;
import com.talnomex.conference.adapter.GalleryAdapter;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.AddPictureDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The menu's gallery section (full width): the event's photos with their likes in a grid; a tap
 * opens them in GallerySlideActivity at that photo. Adding a photo (signed in) goes through
 * AddPictureDialog: the camera writes photo.jpg in the content folder and MainActivity's
 * REQUEST_TAKE_PICTURE result hands it to CropImageGallery; a picture from the gallery is copied
 * there and handed to CropImageGallery here. The grid is loaded again on each resume, so an
 * uploaded photo shows when the crop screen closes.
 */
public class GalleryFragment extends Fragment {

	/** MainActivity's request code for the camera. */
	public static final int REQUEST_TAKE_PICTURE = 8254;
	/**
	 * Read only by this fragment's onActivityResult, since the pick is started through the
	 * fragment.
	 */
	static final int REQUEST_PICK_PICTURE = 8255;

	GridView grid;
	GalleryAdapter adapter;
	/**
	 * True from the start of a request until either callback runs; loadData starts nothing while
	 * it is set.
	 */
	boolean loading = false;
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery, container, false);
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		((TextView) v.findViewById(R.id.no_data_text)).setText(R.string.no_photos);
		grid = (GridView) v.findViewById(R.id.gallery_grid);
		// The adapter takes the grid as well as the activity.
		adapter = new GalleryAdapter(grid, getActivity());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), GallerySlideActivity.class);
				// The slide screen gets the whole current list and the tapped index, so it opens
				// at that photo and can page through the rest.
				intent.putExtra("list", adapter.getList());
				intent.putExtra("actual", position);
				startActivity(intent);
			}
		});
		// Built once per view with its message already set; loadData only shows it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.getting_data_));
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads, including the return from the slide screen or the crop screen.
		loadData();
	}

	private void loadData() {
		if (!loading) {
			loading = true;
			progressDialog.show();
			WebServiceClient.doGet(NetworkUtils.GALLERY_SERVICE, new WebServiceCallback());
		}
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			ArrayList<GalleryItem> items = new JSonParser().getGalleryItems(response);
			if (items == null) {
				// An unparsable reply goes through onError, which clears loading, dismisses the
				// dialog and offers a reload.
				onError(new Exception());
				return;
			}
			loading = false;
			progressDialog.dismiss();
			// The grid's contents are replaced by the new list.
			adapter.setList(items);
			noDataLL.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onError(Exception exception) {
			// Cleared before the isAdded check, so a later resume can load again even after the
			// fragment was detached.
			loading = false;
			progressDialog.dismiss();
			if (!isAdded()) {
				return;
			}
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// loading is already false here, so the reload starts a new request.
					loadData();
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gallery_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.gallery_add) {
			addPicture();
			return true;
		}
		return false;
	}

	private void addPicture() {
		// Signed out, the login dialog is offered instead of the picture choice.
		if (!Util.isLogged()) {
			WarningDialog.initLoginDialog(getActivity());
			return;
		}
		final AddPictureDialog dialog = new AddPictureDialog(getActivity());
		dialog.show();
		dialog.setCameraOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The camera writes into this file, replacing any earlier picture there.
				File photo = new File(photoPath());
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", photo));
				// Lets the camera app write through the content URI.
				camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// Started from the activity, so the result arrives in MainActivity under
				// REQUEST_TAKE_PICTURE, not in this fragment.
				getActivity().startActivityForResult(camera, REQUEST_TAKE_PICTURE);
			}
		});
		dialog.setGalleryOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Started from the fragment, so the result comes back to onActivityResult below.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						REQUEST_PICK_PICTURE);
			}
		});
	}

	/** The picture file MainActivity's camera result reads, in the content folder. */
	private static String photoPath() {
		// The camera and the gallery pick share this one file, so each new picture replaces the
		// previous one.
		return SDCardUtil.getContentDir(App.getContext()) + "/photo.jpg";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with a URI is handled; a cancel or any other request goes
		// straight to super.
		if (requestCode == REQUEST_PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			String filename = photoPath();
			// The picked image is copied from its content URI into the shared file in 8 KB chunks;
			// any failure is logged and the crop screen does not open.
			try {
				InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(filename);
				byte[] buf = new byte[8192];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
				in.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// The crop screen gets the copied file's path, the "scale" flag as a boolean and the
			// "crop" flag as the string "true".
			Intent intentCrop = new Intent(getActivity(), CropImageGallery.class);
			intentCrop.putExtra("image-path", filename);
			intentCrop.putExtra("scale", true);
			intentCrop.putExtra("crop", "true");
			startActivity(intentCrop);
		}
		// Reached for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
