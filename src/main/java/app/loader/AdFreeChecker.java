/*
 * isAdFree returns false for any context, including null.
 */
package app.loader;

import android.content.Context;

public class AdFreeChecker {
    public static boolean isAdFree(Context context) {
        return false;
    }
}
