/*
 * Gates four actions for MainCollageActivity behind the WRITE_EXTERNAL_STORAGE permission: taking
 * a photo, picking from the gallery, showing the collage gallery and opening saved collections.
 * Each request method runs its action at once when the permission is held. Otherwise it stores a
 * GrantableRequest in that action's static slot and either shows the activity's rationale dialog,
 * whose positive button calls proceed, or asks the system directly. System requests use codes 2 to
 * 5, one per action; onPermissionResult maps the code back to its slot, runs grant when the
 * results pass, and then clears the slot. Callbacks hold the activity weakly, so once it is gone,
 * proceed and grant do nothing.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    /**
     * One pending action per kind. A second request before the result replaces the first, and
     * cancel leaves the slot set until the next result.
     */
    private static GrantableRequest pendingCollageCallback;
    private static GrantableRequest pendingFragmentCallback;
    private static GrantableRequest pendingGalleryCallback;
    private static GrantableRequest pendingCameraCallback;
    private static final String[] galleryPermissions;
    private static final String[] cameraPermissions;
    private static final String[] collagePermissions;
    private static final String[] fragmentPermissions;

    static {
        // Every action asks for the same single permission.
        cameraPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        fragmentPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        collagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        galleryPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    /**
     * Code 2 is the camera, 3 the collage gallery, 4 the collections and 5 the gallery; these must
     * match the codes in the request methods and in each callback's proceed. Other codes are
     * ignored.
     */
    static void onPermissionResult(final MainCollageActivity activity, final int requestCode, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Grant runs only when verifyPermissions accepts the results and a callback is
                // pending. The slot is cleared either way, so a later result for the same code
                // does nothing.
                if (PermissionUtils.verifyPermissions(grantResults) && PermissionHelper.pendingCameraCallback != null) {
                    PermissionHelper.pendingCameraCallback.grant();
                }
                PermissionHelper.pendingCameraCallback = null;
                break;
            }
            case 3: {
                if (PermissionUtils.verifyPermissions(grantResults) && PermissionHelper.pendingFragmentCallback != null) {
                    PermissionHelper.pendingFragmentCallback.grant();
                }
                PermissionHelper.pendingFragmentCallback = null;
                break;
            }
            case 4: {
                if (PermissionUtils.verifyPermissions(grantResults) && PermissionHelper.pendingCollageCallback != null) {
                    PermissionHelper.pendingCollageCallback.grant();
                }
                PermissionHelper.pendingCollageCallback = null;
                break;
            }
            case 5: {
                if (PermissionUtils.verifyPermissions(grantResults) && PermissionHelper.pendingGalleryCallback != null) {
                    PermissionHelper.pendingGalleryCallback.grant();
                }
                PermissionHelper.pendingGalleryCallback = null;
                break;
            }
        }
    }

    /**
     * requestCode is the activity-result code for the camera intent (54 from the activity),
     * separate from the permission code 2 used below.
     */
    static void requestCamera(final MainCollageActivity activity, final int requestCode) {
        if (PermissionUtils.hasSelfPermissions(activity, PermissionHelper.cameraPermissions)) {
            activity.takePhoto(requestCode);
        }
        else {
            // Stored before asking so that onPermissionResult, or the rationale's proceed, can
            // find it.
            PermissionHelper.pendingCameraCallback = new CameraCallback(activity, requestCode);
            // After an earlier denial, the rationale dialog explains first, and its proceed makes
            // the system request.
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PermissionHelper.cameraPermissions)) {
                activity.showRationale(PermissionHelper.pendingCameraCallback);
            }
            else {
                ActivityCompat.requestPermissions(activity, PermissionHelper.cameraPermissions, 2);
            }
        }
    }

    /**
     * The three flags pass through unchanged to showCollageFragment, either now or after the
     * grant.
     */
    static void requestCollageFragment(final MainCollageActivity activity, final boolean singlePhoto, final boolean scrapBook, final boolean shape) {
        if (PermissionUtils.hasSelfPermissions(activity, PermissionHelper.fragmentPermissions)) {
            activity.showCollageFragment(singlePhoto, scrapBook, shape);
        }
        else {
            PermissionHelper.pendingFragmentCallback = new CollageFragmentCallback(activity, singlePhoto, scrapBook, shape);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PermissionHelper.fragmentPermissions)) {
                activity.showRationale(PermissionHelper.pendingFragmentCallback);
            }
            else {
                ActivityCompat.requestPermissions(activity, PermissionHelper.fragmentPermissions, 3);
            }
        }
    }

    /**
     * Both flags pass through unchanged to openCollageFragment, either now or after the grant.
     */
    static void requestCollages(final MainCollageActivity activity, final boolean applySticker, final boolean openFullEditor) {
        if (PermissionUtils.hasSelfPermissions(activity, PermissionHelper.collagePermissions)) {
            activity.openCollageFragment(applySticker, openFullEditor);
        }
        else {
            PermissionHelper.pendingCollageCallback = new CollageCallback(activity, applySticker, openFullEditor);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PermissionHelper.collagePermissions)) {
                activity.showRationale(PermissionHelper.pendingCollageCallback);
            }
            else {
                ActivityCompat.requestPermissions(activity, PermissionHelper.collagePermissions, 4);
            }
        }
    }

    /**
     * requestCode is the activity-result code (102 from the activity) that pickFromGallery will
     * use, not the permission code 5.
     */
    static void requestGallery(final MainCollageActivity activity, final int requestCode) {
        if (PermissionUtils.hasSelfPermissions(activity, PermissionHelper.galleryPermissions)) {
            activity.pickFromGallery(requestCode);
        }
        else {
            PermissionHelper.pendingGalleryCallback = new GalleryCallback(activity, requestCode);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PermissionHelper.galleryPermissions)) {
                activity.showRationale(PermissionHelper.pendingGalleryCallback);
            }
            else {
                ActivityCompat.requestPermissions(activity, PermissionHelper.galleryPermissions, 5);
            }
        }
    }

    /**
     * Gallery action waiting on the permission.
     */
    private static final class GalleryCallback implements GrantableRequest
    {
        /**
         * Weak, so the static slot does not keep a finished activity in memory.
         */
        private final WeakReference<MainCollageActivity> activityRef;
        private final int requestCode;

        private GalleryCallback(final MainCollageActivity activity, final int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Same code 5 as the direct request, so the result reaches the gallery slot.
            ActivityCompat.requestPermissions(activity, PermissionHelper.galleryPermissions, 5);
        }

        @Override
        public void grant() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Runs with the activity-result code stored at request time.
            activity.pickFromGallery(this.requestCode);
        }

        /**
         * Does nothing; the slot keeps this object until a result arrives or another request
         * replaces it.
         */
        @Override
        public void cancel() {
        }
    }

    /**
     * Holds the three gallery flags until the permission is granted; proceed asks with code 3.
     */
    private static final class CollageFragmentCallback implements GrantableRequest
    {
        private final WeakReference<MainCollageActivity> activityRef;
        private final boolean singlePhoto;
        private final boolean scrapBook;
        private final boolean shape;

        private CollageFragmentCallback(final MainCollageActivity activity, final boolean singlePhoto, final boolean scrapBook, final boolean shape) {
            this.activityRef = new WeakReference<>(activity);
            this.singlePhoto = singlePhoto;
            this.scrapBook = scrapBook;
            this.shape = shape;
        }

        @Override
        public void proceed() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, PermissionHelper.fragmentPermissions, 3);
        }

        @Override
        public void grant() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showCollageFragment(this.singlePhoto, this.scrapBook, this.shape);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Holds the collection flags until the permission is granted; proceed asks with code 4.
     */
    private static final class CollageCallback implements GrantableRequest
    {
        private final WeakReference<MainCollageActivity> activityRef;
        private final boolean applySticker;
        private final boolean openFullEditor;

        private CollageCallback(final MainCollageActivity activity, final boolean applySticker, final boolean openFullEditor) {
            this.activityRef = new WeakReference<>(activity);
            this.applySticker = applySticker;
            this.openFullEditor = openFullEditor;
        }

        @Override
        public void proceed() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, PermissionHelper.collagePermissions, 4);
        }

        @Override
        public void grant() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.openCollageFragment(this.applySticker, this.openFullEditor);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Camera action waiting on the permission; grant opens the camera with the stored
     * activity-result code, and proceed asks with code 2.
     */
    private static final class CameraCallback implements GrantableRequest
    {
        private final WeakReference<MainCollageActivity> activityRef;
        private final int requestCode;

        private CameraCallback(final MainCollageActivity activity, final int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, PermissionHelper.cameraPermissions, 2);
        }

        @Override
        public void grant() {
            final MainCollageActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.takePhoto(this.requestCode);
        }

        @Override
        public void cancel() {
        }
    }
}
