/*
 * Shows FloorplanImageFragment in MainActivity, waits for the server's plan to load as a bitmap,
 * and checks its 1200 by 800 size and the bar title. It then switches to ImageFragment, which plan
 * also accepts as a FloorplanImageFragment, and checks that it shows the same plan under the same
 * title.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalvito.view.TouchImageView;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The floor plan section and the image section: the plan the conference server serves, zoomable. */
@RunWith(ServerTestRunner.class)
public class FloorplanImageFragmentTest {

	private static Bitmap plan(FloorplanImageFragment section) {
		// The view is checked for null before the lookup; the wait ends once the drawable is a
		// BitmapDrawable, that is, once the plan's bitmap has been set.
		Backend.waitUntil("the floor plan", () -> section.getView() != null && image(section) instanceof BitmapDrawable);
		return ((BitmapDrawable) image(section)).getBitmap();
	}

	private static Drawable image(FloorplanImageFragment section) {
		return ((TouchImageView) section.getView().findViewById(R.id.touchimageview)).getDrawable();
	}

	@Test
	public void theFloorPlanAndTheImageSectionShowTheServersPlan() {
		FloorplanImageFragment floorplan = new FloorplanImageFragment();
		// Passing 0 skips the button wait, since this section has no info buttons.
		MainActivity main = EventInfoFragmentTest.open(floorplan, 0);
		assertEquals("Floor plan", main.getSupportActionBar().getTitle().toString());
		Bitmap bitmap = plan(floorplan);
		assertEquals(1200, bitmap.getWidth());
		assertEquals(800, bitmap.getHeight());

		ImageFragment image = new ImageFragment();
		main.switchContent(image);
		assertEquals("Floor plan", main.getSupportActionBar().getTitle().toString());
		assertEquals(1200, plan(image).getWidth());
	}
}
