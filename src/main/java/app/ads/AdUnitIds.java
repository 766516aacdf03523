/*
 * Supplies ad unit ids by passing fixed encoded strings, together with the caller's context, to
 * the decrypt method of the SignatureVerifier singleton. The primary, backup, default and fallback
 * getters all end up decrypting the same encoded string. The native and reward getters each pass a
 * string of their own.
 */
package app.ads;

import android.content.Context;

import app.security.SignatureVerifier;

public class AdUnitIds {
    /**
     * Delegates to getDefaultAdUnitId, so changing that method changes this id as well.
     */
    public static String getPrimaryAdUnitId(Context context) {
        return getDefaultAdUnitId(context);
    }

    public static String getBackupAdUnitId(Context context) {
        return getDefaultAdUnitId(context);
    }

    public static String getDefaultAdUnitId(Context context) {
        return SignatureVerifier.getInstance().decrypt(context, "JskP3SISCbKw9EjAil1fwOBHw9jz2u0J9ZHVhJzs7Gva1tm9R+e3p/LYtzFUlPx8");
    }

    public static String getFallbackAdUnitId(Context context) {
        return SignatureVerifier.getInstance().decrypt(context, "JskP3SISCbKw9EjAil1fwOBHw9jz2u0J9ZHVhJzs7Gva1tm9R+e3p/LYtzFUlPx8");
    }

    public static String getNativeAdUnitId(Context context) {
        return SignatureVerifier.getInstance().decrypt(context, "JskP3SISCbKw9EjAil1fwHpcD1VPQlSagrdrrqiOqzoFiY3TwjbR02cZZMkBDjd9");
    }

    public static String getRewardAdUnitId(Context context) {
        return SignatureVerifier.getInstance().decrypt(context, "JskP3SISCbKw9EjAil1fwCiTnIcviKKegRqXk+X7deeuOqtV1HDxVyiq1k6NiOSZ");
    }
}
