/*
 * Follows the app's start-up under Robolectric, from the launcher intent through each activity the
 * current screen starts, until one starts nothing within three seconds. It then prints that
 * screen's class and visible texts and saves a 480x800 PNG of it. Native graphics mode lets the
 * drawn bitmap hold rendered pixels.
 */
package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.conference.support.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test: `mvn -q test-compile surefire:test@start`). Starts the
 * backend stand-in, launches the manifest's launcher activity under Robolectric as Android would,
 * follows the screens it opens, then prints the screen that stays (activity and visible texts) and
 * writes target/start.png.
 */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		while (intent != null) {
			// The started intent names its target class, which is built with that intent attached
			// and driven through its start-up lifecycle.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Polls for up to 3 s: it runs the main looper's queued tasks, then sleeps, so work
			// that finishes later can still post to the looper and start a screen.
			long end = System.currentTimeMillis() + 3000;
			do {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
				intent = shadowOf(activity).getNextStartedActivity();
			} while (intent == null && System.currentTimeMillis() < end);
		}
		System.out.println("Screen: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The decor view is measured and laid out at 480x800 before drawing, so the layout matches
		// the bitmap's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The output folder comes from the screenshot.dir system property and is target by
		// default.
		File png = new File(System.getProperty("screenshot.dir", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private static void printTexts(View view) {
		// Hidden views and their whole subtrees are skipped, and empty texts are not printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
