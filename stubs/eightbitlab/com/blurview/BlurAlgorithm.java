/*
 * Stand-in for BlurView's BlurAlgorithm (the library is not served). Blurring is rendering and
 * is not rebuilt: this type only lets a chosen algorithm be handed to BlurView.
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
