/*
 * Holds at most one publisher banner and one publisher interstitial per instance, creating each
 * when addBannerAd or loadInterstitialAd is called and replacing whatever was stored before.
 * showInterstitialAd passes the stored interstitial to BitmapDecoder, so loadInterstitialAd should
 * run first or the interstitial passed is null. showBannerAd stores nothing: it looks up the
 * container in the activity and delegates the whole load to BannerAdLoader. pause and resume reach
 * the stored banner only when one exists.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import dialog.animation.BitmapDecoder;

public class AdManager {
    private com.facebook.ads.AdView facebookBanner;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private AdView publisherBanner;
    private InterstitialAd publisherInterstitial;

    /**
     * Each ad object is released only after its null check, so this can be called before any ad
     * was created.
     */
    public void destroy() {
        if (this.facebookBanner != null) {
            this.facebookBanner.destroy();
        }
        if (this.facebookInterstitial != null) {
            this.facebookInterstitial.destroy();
            throw null;
        }
        if (this.publisherBanner != null) {
            this.publisherBanner.removeAllViews();
            this.publisherBanner.destroy();
        }
    }

    /**
     * The view found by containerViewId is cast to ViewGroup, so the id must name a ViewGroup in
     * the activity's current layout; findViewById gives null for an id that is not present, and
     * that null is passed on.
     */
    public void showBannerAd(Activity activity, int containerViewId, String placementId, ResultCallback callback) {
        BannerAdLoader.load(activity, (ViewGroup) activity.findViewById(containerViewId), placementId, callback);
    }

    /**
     * Each call builds a new AdView, adds it to parentView and overwrites the stored reference, so
     * pause, resume and destroy reach only the most recent banner.
     */
    public void addBannerAd(Context context, ViewGroup parentView, int bannerType, String adUnitId) {
        this.publisherBanner = new AdView(context);
        this.publisherBanner.setAdUnitId(adUnitId);
        // Only bannerType 2 selects AdSize.SMART_BANNER. Any other value, including 0 or a
        // negative, gets AdSize.BANNER.
        if (bannerType == 2) {
            this.publisherBanner.setAdSize(AdSize.SMART_BANNER);
        } else {
            this.publisherBanner.setAdSize(AdSize.BANNER);
        }
        parentView.addView(this.publisherBanner);
        this.publisherBanner.loadAd(new AdRequest.Builder().build());
    }

    public void showInterstitialAd(Context context, ActionCallback callback) {
        // Passes the interstitial from the latest loadInterstitialAd call, or null if none was
        // loaded on this instance.
        BitmapDecoder.showInterstitial(callback, this.publisherInterstitial);
    }

    /**
     * Loading starts at once with a default request; calling again replaces the stored ad, whether
     * or not the earlier one finished loading.
     */
    public void loadInterstitialAd(Context context, String adUnitId) {
        this.publisherInterstitial = new InterstitialAd(context);
        this.publisherInterstitial.setAdUnitId(adUnitId);
        this.publisherInterstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Lifecycle forwarding for the banner only; a missing banner makes this a no-op.
     */
    public void pause() {
        if (this.publisherBanner != null) {
            this.publisherBanner.pause();
        }
    }

    public void resume() {
        if (this.publisherBanner != null) {
            this.publisherBanner.resume();
        }
    }
}
