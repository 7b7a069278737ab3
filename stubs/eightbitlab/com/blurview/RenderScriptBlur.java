/*
 * Stand-in for BlurView's RenderScriptBlur (the library is not served). Blurring is rendering
 * and is not rebuilt: this algorithm blurs nothing.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {

	public RenderScriptBlur(Context context, boolean canModifyBitmap) {
	}
}
