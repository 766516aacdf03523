// Stand-in for GPUImage's GPUImageTwoInputFilter: blends the image with a second bitmap on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public abstract class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;

    /**
     * The second input is read when the filter is applied, not here.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    Bitmap apply(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The second input is stretched over the image, as its texture is on the GPU.
        Bitmap second = Bitmap.createScaledBitmap(this.bitmap, width, height, true);
        int[] pixels = new int[width * height];
        int[] secondPixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        second.getPixels(secondPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = blend(pixels[i], secondPixels[i]);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One output pixel from a pixel of the image and the pixel of the second input at the same
     * place, both ARGB.
     */
    abstract int blend(int base, int overlay);
}
