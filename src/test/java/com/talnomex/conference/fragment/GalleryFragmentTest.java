/*
 * Covers the gallery section: loading the photo grid, opening a photo in GallerySlideActivity,
 * liking and unliking it on the server, saving it, refusing a guest's like, a load that fails
 * after the section is left, and adding a picture through the camera or a pick, then cropping and
 * uploading it. `grid` waits for the adapter to reach a photo count. `slide` turns a tap intent
 * into the page fragment the pager shows. `photo` reads the stored record, so assertions can check
 * both the screen and the server side.
 */
package com.talnomex.conference.fragment;

import static com.talnomex.conference.fragment.RSSFragmentTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.CropImageGallery;
import com.talnomex.conference.activity.GallerySlideActivity;
import com.talnomex.conference.adapter.GallerySlideAdapter;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;
import com.talnomex.util.AddPictureDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The gallery section (GalleryFragment) and its photos (GallerySlideActivity, ImageGalleryFragment).
 * Seed photos, newest first: 3 "keynote" (20 likes), 2 "booths" (22), 1 "stage" (55, Anna's like).
 */
@RunWith(ServerTestRunner.class)
public class GalleryFragmentTest {

	/**
	 * Clicks and counts are only meaningful once the adapter holds the expected number of photos,
	 * so the wait comes before the grid is returned.
	 */
	private static GridView grid(GalleryFragment gallery, int photos) {
		Backend.waitUntil(photos + " photos", () -> gallery.grid.getAdapter().getCount() == photos);
		return gallery.grid;
	}

	/** GallerySlideActivity as the gallery's tap on a photo starts it, and the photo's page there. */
	private static ImageGalleryFragment slide(Intent tap) {
		// The activity is built from the tap intent, so the pager starts at the position carried
		// in it. The returned page is the adapter's item at that current position.
		GallerySlideActivity slides = Robolectric.buildActivity(GallerySlideActivity.class, tap).setup().get();
		ViewPager pager = (ViewPager) slides.findViewById(R.id.viewpager);
		return (ImageGalleryFragment) ((GallerySlideAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	private static String text(ImageGalleryFragment page, int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private static JSONObject photo(int id) {
		return Backend.store().find("gallery", id);
	}

	@Test
	public void aPhotoOpensFromTheGridAndItsLikeTogglesOnTheServer() throws Exception {
		Backend.signIn("anna@example.com", "anna123");
		GalleryFragment gallery = new GalleryFragment();
		AppCompatActivity host = host(gallery);
		// The photos are ordered newest first, so position 1 is photo 2, with 22 likes. That is
		// why the page shows "22" and why the store is read with id 2.
		grid(gallery, 3).performItemClick(null, 1, 0);
		Intent tap = shadowOf(host).getNextStartedActivity();
		assertEquals(GallerySlideActivity.class.getName(), tap.getComponent().getClassName());
		// The tap hands over the whole list of three photos, not just the one tapped.
		assertEquals(3, ((List<?>) tap.getSerializableExtra("list")).size());

		ImageGalleryFragment page = slide(tap);
		assertEquals("22", text(page, R.id.votes));
		assertEquals("Like", text(page, R.id.vote_text));
		// A like raises the count from 22 to 23 on screen and in the store. A second tap undoes
		// it, leaving 22 and an empty likes array.
		page.getView().findViewById(R.id.vote_layout).performClick();
		Backend.waitUntil("the like", () -> text(page, R.id.votes).equals("23"));
		assertEquals("Liked", text(page, R.id.vote_text));
		assertEquals(23, photo(2).getInt("votes"));
		page.getView().findViewById(R.id.vote_layout).performClick();
		Backend.waitUntil("the unlike", () -> text(page, R.id.votes).equals("22"));
		assertEquals("Like", text(page, R.id.vote_text));
		assertEquals(0, photo(2).getJSONArray("likes").length());

		// saved to Downloads, then the pictures app opens (sharing needs MediaStore, which the host lacks)
		page.getView().findViewById(R.id.save_layout).performClick();
		// The saved file is named after the photo id, so photo 2 becomes 2.jpg.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.jpg").length() > 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(page.getActivity()).getNextStartedActivity().getAction());
	}

	@Test
	public void aGuestsLikeIsRefusedWithTheReloadDialog() throws Exception {
		// No one signs in here. The intent is built by hand from the parsed gallery feed, with
		// "actual" 2, which in newest-first order is photo 1 with 55 likes.
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), GallerySlideActivity.class)
				.putExtra("list", (Serializable) new com.talnomex.conference.parser.JSonParser().getGalleryItems(Backend.get(NetworkUtils.GALLERY_SERVICE)))
				.putExtra("actual", 2);
		ImageGalleryFragment page = slide(tap);
		assertEquals("55", text(page, R.id.votes));
		page.getView().findViewById(R.id.vote_layout).performClick();
		// The refused like shows a WarningDialog, and the count stays at 55 both on the page and
		// in the store.
		Backend.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		assertEquals("55", text(page, R.id.votes));
		assertEquals(55, photo(1).getInt("votes"));
	}

	@Test
	public void aFailedLoadAfterTheSectionIsLeftOffersNoReload() {
		// Appending a string to the stored gallery makes the next load fail.
		Backend.store().list("gallery").put("not a photo");
		GalleryFragment gallery = new GalleryFragment();
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
		// The fragment is removed before its load can finish. The test then waits for loading to
		// end and expects no WarningDialog.
		host.getSupportFragmentManager().beginTransaction().remove(gallery).commitNow();
		Backend.waitUntil("the failed load", () -> !gallery.loading);
		assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureFromTheCameraOrTheGalleryIsCroppedUploadedAndShown() throws Exception {
		Backend.signIn("ben@example.com", "ben123");
		GalleryFragment gallery = new GalleryFragment();
		// The controller is kept so the host can be paused during cropping and resumed afterwards.
		ActivityController<AppCompatActivity> controller = RSSFragmentTest.hostController(gallery);
		AppCompatActivity host = controller.get();
		grid(gallery, 3);
		Toolbar toolbar = (Toolbar) host.findViewById(R.id.toolbar);

		// the camera writes photo.jpg in the content folder; MainActivity gets its result
		toolbar.getMenu().performIdentifierAction(R.id.gallery_add, 0);
		((AddPictureDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.add_picture_dialog_camera_btn).performClick();
		// The camera request must carry GalleryFragment's request code and an output location for
		// the picture.
		ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(GalleryFragment.REQUEST_TAKE_PICTURE, camera.requestCode);
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// a picture picked from the gallery: 300 x 200
		toolbar.getMenu().performIdentifierAction(R.id.gallery_add, 0);
		((AddPictureDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.add_picture_dialog_gallery_btn).performClick();
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked picture is written to the cache directory from a 300 x 200 JPEG served by the
		// backend. The pick result is then delivered back to the host.
		File picked = new File(host.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(Backend.get(Customization.STATIC_USER + "7/300x200.jpg"));
		out.close();
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(host).getNextStartedActivity();
		assertEquals(CropImageGallery.class.getName(), crop.getComponent().getClassName());
		// The crop screen is given photo.jpg in the content directory, not the picked file's path,
		// so both sources end up at the same file.
		assertEquals(SDCardUtil.getContentDir(host) + "/photo.jpg", crop.getStringExtra("image-path"));

		// The host is paused while the crop activity runs. Resuming it after the upload is what
		// lets the grid show four photos.
		controller.pause();
		CropImageGallery cropping = Robolectric.buildActivity(CropImageGallery.class, crop).setup().get();
		cropping.findViewById(R.id.crop_upload).performClick();
		Backend.waitUntil("the upload", cropping::isFinishing);
		// The upload is stored as photo 4 by author 6. Cropping the 300 x 200 source gives 200 x
		// 200, the size of its shorter side.
		JSONObject added = photo(4);
		assertEquals(6, added.getInt("author"));
		assertEquals(200, added.getInt("width"));
		assertEquals(200, added.getInt("height"));
		controller.resume();
		grid(gallery, 4);
		// The new photo comes first in the newest-first grid, and the empty-state layout stays
		// hidden.
		assertEquals("photo4", gallery.adapter.getItem(0).image);
		assertEquals(View.GONE, host.findViewById(R.id.no_data_ll).getVisibility());
	}
}
