package com.bramerel.collage.musically.grid.shapeimage.art;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Picks the photo for the cut screen once the storage permission is held, asking for it first
 * when needed (request code 6).
 */
final class ArtHelper {
    private static final String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Pick request waiting for the permission, -1 when none.
     */
    private static int pendingRequest = -1;

    /**
     * activity must be a SquareArtActivity; pickImage is reached through a cast.
     */
    static void launchCut(Activity activity, int requestCode) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            ((SquareArtActivity) activity).pickImage(requestCode);
        } else {
            // Only one pick can wait; a second request before the answer replaces the first.
            pendingRequest = requestCode;
            ActivityCompat.requestPermissions(activity, storagePermissions, 6);
        }
    }

    /**
     * A denial drops the waiting pick.
     */
    static void handlePermissions(Activity activity, int requestCode, int[] grantResults) {
        // Results for other request codes leave any waiting pick in place.
        if (requestCode == 6) {
            if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != -1) {
                ((SquareArtActivity) activity).pickImage(pendingRequest);
            }
            // Cleared after grant and denial alike, so a later result cannot repeat the pick.
            pendingRequest = -1;
        }
    }
}
