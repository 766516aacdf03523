// Stand-in for GPUImage's GPUImageFilter: the base of the filters, applied on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Abstract here, unlike GPUImage's GPUImageFilter, which is a usable pass-through filter.
 */
public abstract class GPUImageFilter {
    /**
     * Returns a new bitmap holding the filtered image.
     */
    abstract Bitmap apply(Bitmap image);
}
