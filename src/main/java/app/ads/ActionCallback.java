/*
 * Single-method callback with no arguments and no result; AdManager.showInterstitialAd hands it to
 * BitmapDecoder.showInterstitial.
 */
package app.ads;

public interface ActionCallback {
    void onAction();
}
