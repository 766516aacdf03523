// Stand-in for GPUImage: applies the set filter to the set image on the CPU instead of with OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private GPUImageFilter filter;
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * A new bitmap: the image with the filter applied.
     */
    public Bitmap getBitmapWithFilterApplied() {
        // Throws if no filter was set; GPUImage starts with a pass-through filter.
        return this.filter.apply(this.image);
    }
}
