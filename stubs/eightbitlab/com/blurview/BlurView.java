/*
 * Stand-in for BlurView (the library is not served). Blurring what lies behind is rendering and
 * is not rebuilt: a plain FrameLayout that shows its children and accepts the setupWith(...) chain.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

	public BlurView(Context context) {
		super(context);
	}

	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ControllerSettings setupWith(ViewGroup rootView) {
		return new ControllerSettings();
	}

	public static class ControllerSettings {

		public ControllerSettings blurRadius(float radius) {
			return this;
		}

		public ControllerSettings blurAlgorithm(BlurAlgorithm algorithm) {
			return this;
		}

		public ControllerSettings windowBackground(Drawable background) {
			return this;
		}
	}
}
