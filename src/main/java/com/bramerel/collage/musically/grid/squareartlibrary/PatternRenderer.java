package com.bramerel.collage.musically.grid.squareartlibrary;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds the blurred backdrop behind the photo.
 */
public class PatternRenderer {

    private int radius;
    private Bitmap rendered;

    /**
     * Returns a blurred copy of src: two box blurs of the given radius (0-25) in each direction.
     * Radius 0 gives a plain copy.
     */
    public Bitmap render(Context context, Bitmap src, int radius) {
        this.radius = radius;
        int w = src.getWidth();
        int h = src.getHeight();
        // Holds w * h ints, twice over while blurring.
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] turned = new int[w * h];
            // Each pass blurs rows into columns and back, so pixels is upright again afterwards;
            // two box passes approximate a tent-shaped blur.
            for (int pass = 0; pass < 2; pass++) {
                blurRows(pixels, turned, w, h, radius);
                // With w and h swapped, the rows of turned are the original columns.
                blurRows(turned, pixels, h, w, radius);
            }
        }
        // A bitmap made from an int array is immutable.
        this.rendered = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return this.rendered;
    }

    /**
     * Averages each pixel with radius neighbours on each side of its row (edges repeat) and writes
     * the rows out as columns, so a second call blurs the other direction.
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        // Example: radius 3 averages 7 pixels.
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            // Per-row sums of alpha, red, green and blue; at radius 25 each stays under 51 * 255.
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                // Builds the window for x = 0; indexes outside the row clamp to its ends.
                add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
            }
            for (int x = 0; x < w; x++) {
                // Integer division truncates; writing at x * h + y stores this row as a column.
                out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                // Slides the window one pixel: adds the one entering at the right, drops the one
                // leaving at the left, both clamped like the first window.
                add(sum, in[row + Math.min(x + radius + 1, w - 1)], 1);
                add(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        // Unsigned shift, so an opaque alpha counts as 255 and not -1.
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    /**
     * The radius of the last render.
     */
    public int getRadius() {
        return this.radius;
    }

    public void release() {
        // Recycles the last render; a caller still holding it must not draw it after this.
        if (this.rendered != null) {
            this.rendered.recycle();
            this.rendered = null;
        }
    }

    public static Bitmap cropBitmapCompat(Bitmap source, int x, int y, int width, int height, boolean filter) {
        // The crop must lie inside source; with a null matrix, filter has no effect.
        return Bitmap.createBitmap(source, x, y, width, height, null, filter);
    }
}
