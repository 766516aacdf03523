/*
 * Single-method callback that receives one boolean; AdManager.showBannerAd forwards it to
 * BannerAdLoader.load.
 */
package app.ads;

public interface ResultCallback {
    void onResult(boolean didShowAd);
}
