// Stand-in for Google Mobile Ads' AdListener: the banner's failed-load callback (no ad is ever served, so none loads).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
