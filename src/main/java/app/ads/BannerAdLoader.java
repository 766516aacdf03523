package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdLoader {
    /**
     * Puts a banner into the container and tells the callback when no ad comes to show in it.
     */
    public static void load(Activity activity, ViewGroup container, String placementId, final ResultCallback callback) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(placementId);
        adView.setAdSize(AdSize.BANNER);
        // Only onAdFailedToLoad is overridden, so the callback hears false when a load fails and
        // hears nothing at all when the banner loads.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.onResult(false);
            }
        });
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
