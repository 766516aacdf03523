package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.facebook.ads.i;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.h;

import dialog.animation.BitmapDecoder;

/**
 * Keeps at most one banner and one interstitial per ad network. Each add or load call replaces the
 * earlier reference.
 */
public class AdManager {
    private com.facebook.ads.e facebookBanner;
    private i facebookInterstitial;
    private com.google.android.gms.ads.e publisherBanner;
    private h publisherInterstitial;

    /**
     * Each field is null-checked because its add or load method may never have run.
     */
    public void destroy() {
        if (this.facebookBanner != null) {
            this.facebookBanner.a();
        }
        if (this.facebookInterstitial != null) {
            this.facebookInterstitial.a();
            throw null;
        }
        if (this.publisherBanner != null) {
            // Child views are detached before the banner's final teardown call.
            this.publisherBanner.removeAllViews();
            this.publisherBanner.a();
        }
    }

    public void showBannerAd(Activity activity, int containerViewId, String placementId, ResultCallback callback) {
        BannerAdLoader.load(activity, (ViewGroup) activity.findViewById(containerViewId), placementId, callback);
    }

    public void addBannerAd(Context context, ViewGroup parentView, int bannerType, String adUnitId) {
        this.publisherBanner = new com.google.android.gms.ads.e(context);
        this.publisherBanner.setAdUnitId(adUnitId);
        // Only bannerType 2 selects AdSize.h. Any other value, including 0 or a negative, gets
        // AdSize.j.
        if (bannerType == 2) {
            this.publisherBanner.setAdSize(AdSize.h);
        } else {
            this.publisherBanner.setAdSize(AdSize.j);
        }
        // The banner is attached to parentView before its request is issued.
        parentView.addView(this.publisherBanner);
        this.publisherBanner.a(new AdRequest.Builder().build());
    }

    public void showInterstitialAd(Context context, ActionCallback callback) {
        BitmapDecoder.showInterstitial(callback, this.publisherInterstitial);
    }

    public void loadInterstitialAd(Context context, String adUnitId) {
        this.publisherInterstitial = new h(context);
        this.publisherInterstitial.a(adUnitId);
        this.publisherInterstitial.a(new AdRequest.Builder().build());
    }

    /**
     * Only the publisher banner is paused. This does nothing before addBannerAd.
     */
    public void pause() {
        if (this.publisherBanner != null) {
            this.publisherBanner.b();
        }
    }

    public void resume() {
        if (this.publisherBanner != null) {
            this.publisherBanner.c();
        }
    }
}
