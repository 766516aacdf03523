package collagelib.crop;

import android.graphics.Bitmap;

import com.bramerel.collage.musically.grid.collage.ImageUtils;

import java.io.File;

public class CropHelper {
    /**
     * The image of the file sampled down to about maxSize and turned upright; null when it does not
     * decode.
     */
    public static Bitmap prepare(File file, int maxSize) {
        // Only the file's path reaches the loader, and the flag is always false.
        return ImageUtils.loadRotatedBitmap(file.getPath(), maxSize, false);
    }
}
