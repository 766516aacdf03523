package dialog.animation;

import android.app.Activity;
import android.content.Intent;

import app.tools.UriPathUtils;

/**
 * Turns a picked image's Uri into a local file path and tells the callback.
 */
public class ImagePicker {
    private final Activity activity;
    private UploadCallback callback;
    public String imagePath;
    /** The same picked file, read by callers that use it as a background. */
    public String background;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setUploadCallback(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing without a Uri or when it cannot be read.
     */
    public void handleResult(Intent data) {
        // A cancelled pick or a result without a Uri changes nothing.
        if (data == null || data.getData() == null) {
            return;
        }
        // A null path leaves imagePath and background null and skips the callback.
        this.imagePath = UriPathUtils.getRealPath(this.activity, data.getData());
        this.background = this.imagePath;
        if (this.imagePath != null && this.callback != null) {
            this.callback.onImageReady();
        }
    }

    public interface UploadCallback {
        void onImageReady();
    }
}
