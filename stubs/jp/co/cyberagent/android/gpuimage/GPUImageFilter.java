// Stand-in for GPUImage's GPUImageFilter: the base filter, which leaves the image as it is.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {
    /**
     * Returns a new bitmap holding the filtered image.
     */
    Bitmap apply(Bitmap image) {
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
