// Stand-in for Google Mobile Ads' AdView: an empty banner frame, as no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad is served, so the frame stays empty and the listener hears of a failed load (3, no fill).
     */
    public void loadAd(AdRequest adRequest) {
        // Fails at once, inside loadAd; Google's AdView reports the outcome later.
        if (this.adListener != null) {
            this.adListener.onAdFailedToLoad(3);
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
