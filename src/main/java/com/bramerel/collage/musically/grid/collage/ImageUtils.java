/*
 * Loads bitmaps at sizes that fit the heap and turns them upright. Each loader decodes bounds
 * only, passes them to calculateInSampleSize for a power-of-two sample, and then decodes the
 * pixels. It rotates through rotateBitmap, either by explicit degrees or by an EXIF code via
 * rotateByExif, and can swap in a mutable ARGB_8888 copy, recycling each bitmap it replaces.
 * getFreeMemory estimates the headroom that getMaxImageSize and getThumbnailSize turn into side
 * lengths, and smaller helpers cover a touch angle, file URIs, a font and StickerView selection.
 */
package com.bramerel.collage.musically.grid.collage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUtils {
    private static final String TAG = "i";

    /**
     * Bytes left: the heap limit minus the Java heap in use (total minus free) minus the native
     * heap allocated. Example: 256 MB max, 100 MB total, 20 MB free and 50 MB native leave 126 MB.
     * It can go negative, which makes max come out 0 in the size methods below.
     */
    public static double getFreeMemory() {
        return Double.valueOf(Runtime.getRuntime().maxMemory()) - (Double.valueOf(Runtime.getRuntime().totalMemory()) - Double.valueOf(Runtime.getRuntime().freeMemory())) - Double.valueOf(Debug.getNativeHeapAllocatedSize());
    }

    /**
     * Degrees of the vector from (x2, y2) to (x1, y1), measured from +x toward +y and folded into
     * (-180, 180]. Each branch takes one quadrant and an atan of a non-negative ratio, so (0,1)
     * from the origin gives 90 and (-1,0) gives 180. Equal points match no branch and return 0.
     */
    public static float calculateAngle(float x1, float y1, float x2, float y2) {
        float angle = 0;
        if (x1 >= x2 && y1 < y2) {//First Corner
            angle = (float) (270 + Math.toDegrees(Math.atan((double) (x1 - x2) / (y2 - y1))));
        } else if (x1 > x2 && y1 >= y2) {//Second Corner
            angle = (float) Math.toDegrees(Math.atan((double) (y1 - y2) / (x1 - x2)));
        } else if (x1 <= x2 && y1 > y2) {//Third Corner
            angle = (float) (90 + Math.toDegrees(Math.atan((double) (x2 - x1) / (y1 - y2))));
        } else if (x1 < x2 && y1 <= y2) {//Fourth Corner
            angle = (float) Math.toDegrees(Math.atan((double) (y2 - y1) / (x2 - x1))) + 180;
        }

        if (angle < -180) {
            angle += 360;
        }
        // The first and fourth branches yield 180 to 360, so larger values shift down: (0,-1) from
        // the origin gives 270, returned as -90.
        if (angle > 180) {
            angle -= 360;
        }
        return angle;
    }


    /**
     * Shrinks a side so the area falls by memoryDivider: 1200 with divider 4 gives 1200 / 2 = 600.
     */
    private static int sampleScale(int memoryDivider, float maxSize) {
        return (int) (maxSize / Math.sqrt(memoryDivider));
    }

    /**
     * Side length in pixels that free memory allows, capped by maxSize. Example: 30,000,000 free /
     * 30 = 1,000,000, sqrt 1000, so maxSize 1500 yields 1000. With no headroom, maxSize is
     * returned uncapped.
     */
    public static int getMaxImageSize(Context context, float maxSize) {
        float sizeIn1Mb = Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB ? 160 : 30;
        int max = (int) Math.sqrt(ImageUtils.getFreeMemory() / sizeIn1Mb);
        return max > 0 ? (int) Math.min(max, maxSize) : (int) maxSize;
    }

    /**
     * Like getMaxImageSize but divided by memoryDivider as well. Example: 30,000,000 / (30 * 4) =
     * 250,000, sqrt 500, and sampleScale(4, 1200) = 600, so the result is 500.
     */
    public static int getThumbnailSize(Context context, int memoryDivider, float maxSize) {
        float sizeIn1Mb = Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB ? 160 : 30;

        double imageSize = (ImageUtils.getFreeMemory() / (sizeIn1Mb * memoryDivider));
        int max = (int) Math.sqrt(imageSize);

        if (max > 0) {
            return Math.min(max, sampleScale(memoryDivider, maxSize));
        }
        // With no headroom, only the divider-scaled maxSize is returned, e.g. 600 for 1200 and 4.
        return Math.min(sampleScale(memoryDivider, maxSize), sampleScale(memoryDivider, maxSize));
    }

    /**
     * Power-of-two factor for inSampleSize, computed from the outWidth/outHeight of a bounds-only
     * decode, and 1 when the image already fits. It doubles until both half-dimensions divided by
     * it are at or below the request. Example: 4000x3000 against 1000x1000 gives halves 2000x1500.
     * Factor 1 leaves 1500 > 1000, while factor 2 gives 1000 and 750, so 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;


        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static int getExifOrientation(String filepath) throws IOException {
        ExifInterface exif;

        // Opened on every API level, so a missing file throws here before either branch; it is
        // closed once the EXIF data is read.
        try (FileInputStream fileIn = new FileInputStream(filepath)) {
            // The InputStream constructor of android.media.ExifInterface exists from API 24, which
            // SDK_INT > M selects; older levels read by path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                exif = new ExifInterface(fileIn);
            } else {
                exif = new ExifInterface(filepath);
            }
        }

        // The EXIF orientation code (1, normal, when missing) as clockwise degrees
        return rotationDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
    }

    /**
     * Decodes the MediaStore image with this id, sampled toward maxWidth on each side. orientation
     * is taken directly as degrees (0, 90, 180, 270), not as an EXIF code. Returns null when the
     * entry cannot be opened or decoded.
     */
    @SuppressLint("NewApi")
    public static Bitmap loadMediaBitmap(Context context, long imageId, int orientation, int maxWidth, boolean isMutable) {
        Bitmap result = null;

        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileDescriptor == null) {
            return null;
        }
        // The bounds pass fills outWidth/outHeight without allocating pixels.
        BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = ImageUtils.calculateInSampleSize(bounds, maxWidth,
                maxWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isMutable) {
            opts.inMutable = true;
        }

        Bitmap tmpBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, opts);
        try {
            // The descriptor is closed only after the pixel decode that reads from it.
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (tmpBitmap == null) {
            return null;
        }
        Bitmap tmpResult = rotateBitmap(tmpBitmap, orientation);
        // rotateBitmap returns the same object for 0 degrees, so the source is recycled only when
        // a rotated copy replaced it.
        if (tmpResult != null && tmpBitmap != tmpResult) {
            tmpBitmap.recycle();
        }
        result = tmpResult;

        // The decoded or rotated bitmap may be immutable even with inMutable set, so a mutable
        // ARGB_8888 copy takes its place and the old one is recycled.
        if (!result.isMutable() && isMutable) {
            tmpResult = result.copy(Bitmap.Config.ARGB_8888, true);
            if (tmpResult != result) {
                result.recycle();
                result = tmpResult;
            }
        }
        return result;
    }

    /**
     * Only 0 returns the input itself. 90, 180 and 270 rotate clockwise into a new filtered
     * bitmap, and any other value yields a new copy left unrotated because the matrix stays
     * identity.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        if (degrees == 90) {
            matrix.postRotate(90);
        } else if (degrees == 180) {
            matrix.postRotate(180);
        } else if (degrees == 270) {
            matrix.postRotate(270);
        }
        if (degrees == 0) {
            rotatedBitmap = bitmap;
        } else {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return rotatedBitmap;
    }

    /**
     * Decodes a file sampled toward maxSizeDim and rotated by its EXIF orientation. Whatever
     * isMutable says, an immutable result is swapped for a mutable ARGB_8888 copy, except on the
     * tag-read failure path. Returns null if the file cannot be opened or read.
     */
    @SuppressLint("NewApi")
    public static Bitmap loadRotatedBitmap(String path, int maxSizeDim, boolean isMutable) {
        Bitmap sampled = null;
        try {
            File file = new File(path);
            // Read the image bounds first to compute the sample size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isMutable) {
                decodeOptions.inMutable = true;
            }
            decodeOptions.inSampleSize = calculateInSampleSize(options, maxSizeDim,
                    maxSizeDim);

            // A fresh stream is needed because the bounds pass consumed the first one.
            try (FileInputStream in = new FileInputStream(file)) {
                sampled = BitmapFactory.decodeStream(in, null, decodeOptions);
            }

            // Stays 1 if the ExifInterface constructor fails. A missing tag reads as 0, which also
            // maps to no rotation.
            int orientation = 1;
            try {
                ExifInterface exif = new ExifInterface(path);
                try {
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bitmap tmp = rotateByExif(sampled, 1);
                    if (tmp == null) {
                        tmp = sampled;
                    }
                    return tmp;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap tmpResult = rotateByExif(sampled, orientation);
            if (tmpResult != null && tmpResult != sampled) {
                sampled.recycle();
                sampled = tmpResult;
            }
            if (sampled != null && !sampled.isMutable()) {
                tmpResult = sampled.copy(Bitmap.Config.ARGB_8888, true);
                if (tmpResult != sampled) {
                    sampled.recycle();
                }
                return tmpResult;
            }

        } catch (IOException e) {
            return null;
        }
        return sampled;
    }

    public static Uri getFileUri(Context context, File file, boolean useFileUri) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !useFileUri) {
            fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    public static void logMemory(Context context) {
        double freeMemory = getFreeMemory();
        // Logged in megabytes (bytes / 1,048,576).
        double divider = 1024 * 1024;
        Log.e(TAG, "memory = " + freeMemory / divider);
    }

    public static void applyFont(Context context, TextView tv) {
        // Builds a new Typeface from the asset on every call.
        Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/GreatVibes-Regular.ttf");
        tv.setTypeface(type);
    }



    /**
     * Null or already recycled bitmaps are skipped, so repeat calls are harmless.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Deselects every StickerView child, then selects selectedView, which must not be null; a null
     * or empty container just selects it.
     */
    public static void setSelectedView(StickerView selectedView, ViewGroup mContainerLayout) {
        if (mContainerLayout != null && mContainerLayout.getChildCount() > 0) {
            for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
                View child = mContainerLayout.getChildAt(i);
                if (child != null && child instanceof StickerView) {
                    ((StickerView) child).setViewSelected(false);
                }
            }
        }
        selectedView.setViewSelected(true);
    }

    /**
     * Scales to 1500 px wide, keeping the aspect ratio, without filtering. 3000x2000 becomes
     * 1500x1000, and a 1000-wide image is enlarged. The source is left for the caller to recycle.
     */
    public static Bitmap scaleDownLarge(Bitmap realImage) {
        float ratio = Math.min(
                (float) 1500 / realImage.getWidth(),
                (float) 1500 / realImage.getWidth());
        int width = (int) (ratio * realImage.getWidth());
        int height = (int) (ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, false);
        return newBitmap;
    }

    /**
     * Same as scaleDownLarge at 500 px wide: 2000x1000 becomes 500x250.
     */
    public static Bitmap scaleDownSmall(Bitmap realImage) {
        float ratio = Math.min(
                (float) 500 / realImage.getWidth(),
                (float) 500 / realImage.getWidth());
        int width = (int) (ratio * realImage.getWidth());
        int height = (int) (ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, false);
        return newBitmap;
    }

    public static Bitmap rotateByExif(Bitmap bitmap, int orientation) {
        return ImageUtils.rotateBitmap(bitmap, rotationDegrees(orientation));
    }

    /**
     * Only the three pure rotation codes give degrees; normal, mirrored, transposed, undefined and
     * unknown codes all give 0.
     */
    private static int rotationDegrees(int orientation) {
        int degrees = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        return degrees;
    }
}
