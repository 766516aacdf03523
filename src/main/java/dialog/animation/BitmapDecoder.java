package dialog.animation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import app.ads.ActionCallback;
import light.crown.editor.R;

/**
 * Sampled bitmap decoding, the Twitter share and the interstitial call.
 */
public class BitmapDecoder {

    /**
     * Decodes at about maxSize on the longer side (-1 = full size), then rotates by degrees.
     */
    public static Bitmap decodeSampled(String path, int maxSize, int degrees) {
        Bitmap bitmap = decodeFile(path, maxSize);
        // A failed decode returns null without rotating.
        return bitmap == null ? null : ImageUtils.rotateBitmap(bitmap, degrees);
    }

    /** Null when the file cannot be decoded; maxSize -1 = no limit. */
    public static Bitmap decodeFile(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            // Bounds-only pass: reads the size without allocating pixels, for the sample size
            // below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, maxSize, maxSize);
            // Must be reset, or the second decode would also return no bitmap.
            options.inJustDecodeBounds = false;
        }
        // With maxSize of 0 or less the options are defaults and the image is decoded at full
        // size.
        return BitmapFactory.decodeFile(path, options);
    }

    /** Null when the resource cannot be decoded; maxSize -1 = no limit. */
    public static Bitmap decodeResource(Resources resources, int resId, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            // Same two-pass decode as decodeFile.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Shares the image with the message to the Twitter app; false when it cannot be started.
     */
    public static boolean shareImage(Activity activity, String message, String imagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // Lets the receiving app read the stream Uri.
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(activity, new File(imagePath), false));
        share.putExtra(Intent.EXTRA_TEXT, message);
        // Limited to one package; if none handles it, startActivity throws and false is returned.
        share.setPackage(activity.getString(R.string.twitter_package));
        try {
            activity.startActivity(share);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the interstitial when one is loaded; the callback runs either way.
     */
    public static void showInterstitial(ActionCallback callback, InterstitialAd interstitial) {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
        // Runs right after show() returns, not after the ad is closed.
        if (callback != null) {
            callback.onAction();
        }
    }
}
