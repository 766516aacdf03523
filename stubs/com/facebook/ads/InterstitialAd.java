// Stand-in for Facebook Audience Network's InterstitialAd; no ad is ever served.
package com.facebook.ads;

public class InterstitialAd {
    public void destroy() {
    }
}
