/*
 * Shows a saved image whose path arrives in the intent extras and offers ways to share it, go
 * back, or go home. Each share path builds an ACTION_SEND intent with the image as a stream,
 * optionally aimed at one app package, and logs an analytics event only if starting the activity
 * did not throw; failures show a centred toast. Several buttons first pass their action to the ad
 * manager's interstitial call, and the ad manager loaded in onCreate is paused, resumed and
 * destroyed with the activity. A single-item list built from the same path feeds the fullscreen
 * fragment opened by the freestyle button, and back closes that fragment first when it is visible.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bramerel.collage.musically.grid.gallery.FullscreenFragment;
import com.bramerel.collage.musically.grid.gallery.MediaItem;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;

import java.io.File;
import java.util.ArrayList;

import app.ads.AdUnitIds;
import app.ads.ActionCallback;
import app.ads.AdManager;
import app.analytics.EventLogger;
import dialog.animation.BitmapDecoder;
import light.crown.editor.R;

public class SaveActivity extends AppCompatActivity {
    /**
     * Path of the saved image from the "imagePath" extra; null when the activity was started
     * without extras.
     */
    String imagePath;
    private AdManager shareManager = new AdManager();
    String twitterMessage;
    /**
     * Request code for the share started with startActivityForResult; onActivityResult compares
     * against it to show an interstitial on return.
     */
    int instagramRequestCode = 335;
    /**
     * Built only when extras are present, so without them the freestyle button does nothing.
     */
    private ArrayList<MediaItem> galleryImages;

    /**
     * Resolves the application label through its string resource id.
     */
    public static String getAppName(Context ctx) {
        return ctx.getString(ctx.getApplicationInfo().labelRes);
    }

    /**
     * Targets one fixed app package; if it is absent, startActivity throws, the toast is shown and
     * shared stays false, so the event is logged only after a successful start.
     */
    private void shareToWhatsApp(final String message) {
        boolean shared = false;
        try {
            Intent share = new Intent();
            File image = new File(imagePath);
            share.setType("image/*");
            share.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Grants the receiving app read access to the stream URI on Android N and above.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(this, image, false));
            share.putExtra(Intent.EXTRA_TEXT, message);
            share.setPackage("com.whatsapp");
            startActivity(share);
            shared = true;
        } catch (Exception e) {
            final Toast toast = Toast.makeText(this, getString(R.string.no_whatsapp_app), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        if (shared) {
            EventLogger.logEvent(this, "ShareMethod", "Whatsapp");
        }
    }

    public static boolean isPackageInstalled(String packageName, Activity activity) {
        try {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showFreestyleFragment() {
        if (galleryImages != null) {
            FragmentHelper.showFullscreenFragment(this, R.id.fml_save_fullscreen, galleryImages, 0);
        }
    }

    /**
     * Same pattern as shareToWhatsApp, but with no text extra and a different package.
     */
    private void shareToFacebook() {
        boolean shared = false;
        try {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/*");
            File image = new File(imagePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(this, image, false));
            share.setPackage("com.facebook.katana");
            startActivity(share);
            shared = true;
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(R.string.no_face_app), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        if (shared) {
            EventLogger.logEvent(this, "ShareMethod", "Facebook");
        }
    }

    /**
     * Checks for the app before delegating, so BitmapDecoder.shareImage runs only when the package
     * named by R.string.twitter_package is installed; its boolean result decides whether the event
     * is logged.
     */
    private void shareToTwitter() {
        if (isPackageInstalled(getString(R.string.twitter_package), this)) {
            boolean b = BitmapDecoder.shareImage(this, twitterMessage, imagePath);
            if (b) {
                EventLogger.logEvent(this, "ShareMethod", "Twitter");
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.save_image_no_twitter_app), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
    }

    public void myClickHandler(View view) {
        // Built on every click but used only by the whatsapp branch.
        String shareText = "\n\n" + getString(R.string.save_image_created) +
                " " + getAppName(this) + ".\n\n https://play.google.com/store/apps/details?id=" + getPackageName();
        switch (view.getId()) {
            case R.id.share_image_facebook:
                // The share is handed to the ad manager as the action of its interstitial call
                // rather than started directly.
                shareManager.showInterstitialAd(this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        shareToFacebook();
                    }
                });
                break;

            case R.id.share_image_instagram:
                boolean instagramShared = false;
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("image/*");
                    File image = new File(imagePath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(this, image, false));
                    share.putExtra(Intent.EXTRA_TEXT, twitterMessage);
                    share.setPackage("com.instagram.android");
                    // Started for a result so that onActivityResult can show an interstitial once
                    // the user comes back.
                    startActivityForResult(share, instagramRequestCode); // request code is 335
                    instagramShared = true;
                } catch (Exception e) {
                    Toast toast = Toast.makeText(this, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
                if (instagramShared) {
                    EventLogger.logEvent(this, "ShareMethod", "Instagram");
                }
                break;
            case R.id.share_image_twitter:
                shareManager.showInterstitialAd(this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        shareToTwitter();
                    }
                });
                break;
            case R.id.share_image_more:
                boolean moreShared = false;
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.setType("image/jpeg");
                    // With a null path nothing is started, no toast appears and no event is
                    // logged.
                    if (imagePath != null) {
                        File image = new File(imagePath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(this, image, false));
                        startActivity(Intent.createChooser(share, "Share"));
                        moreShared = true;
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(this, getString(R.string.no_email_intent), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
                if (moreShared) {
                    EventLogger.logEvent(this, "ShareMethod", "More");
                }
                break;
            case R.id.menu_back:
                finish();
                break;
            case R.id.menu_home:
                shareManager.showInterstitialAd(this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        // Finishes this screen, then starts the main screen with CLEAR_TOP, so
                        // activities above an existing instance of it are cleared.
                        finish();
                        Intent gotoHome = new Intent(getApplicationContext(), MainCollageActivity.class);
                        gotoHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(gotoHome);
                    }
                });
                break;
            case R.id.share_image_whatsapp:
                shareManager.showInterstitialAd(SaveActivity.this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        shareToWhatsApp(shareText);
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == instagramRequestCode) {
            // Null callback: the ad is shown with no follow-up action.
            shareManager.showInterstitialAd(this, null);
        }
    }

    @Override
    public void onBackPressed() {
        FullscreenFragment fullscreenFragment = FragmentHelper.findFullscreenFragment(this);
        // Back first closes a visible fullscreen fragment; only when none is visible does the
        // activity handle back itself.
        if (fullscreenFragment != null && fullscreenFragment.isVisible()) {
            fullscreenFragment.closeFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        ImageView mainImage = (ImageView) findViewById(R.id.imvSaveImage);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imagePath = bundle.getString("imagePath");
            // A bundle without a path ends the activity here, and the return skips the ad and
            // button setup below.
            if (imagePath == null) {
                finish();
                return;
            }
            twitterMessage = bundle.getString("twitter_message");
            int orientations = bundle.getInt("orientationImage");
            File file = new File(imagePath);
            // The image is scanned and then decoded at about the screen's longer side, with the
            // stored orientation applied when shown. A missing file leaves the view empty but still
            // adds a gallery item.
            if (file.exists()) {
                ImageFileHelper.scanFile(this, file.getAbsolutePath());
                // The longer display side, e.g. 1920 on a 1080x1920 screen, is the target size
                // handed to the decoder.
                int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                mainImage.setImageBitmap(BitmapDecoder.decodeSampled(file.getAbsolutePath(), screen, orientations));
            }
            galleryImages = new ArrayList<>();
            MediaItem item = new MediaItem(this, orientations, imagePath);
            galleryImages.add(item);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 4 decodes the fallback launcher icon at a quarter of its width
            // and height, which is one sixteenth of the pixels.
            options.inSampleSize = 4;
            Bitmap bitmapImg = BitmapFactory.decodeResource(
                    getResources(), R.mipmap.ic_launcher, options);
            if (bitmapImg != null)
                mainImage.setImageBitmap(bitmapImg);
        }
        final LinearLayout llAds = (LinearLayout) findViewById(R.id.ll_save_sp);
        // Loaded here so that later clicks already have an interstitial ready to show.
        shareManager.addBannerAd(this, llAds, 2, AdUnitIds.getPrimaryAdUnitId(this));
        shareManager.loadInterstitialAd(this, AdUnitIds.getDefaultAdUnitId(this));

        findViewById(R.id.btn_freestyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFreestyleFragment();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Forwards the activity lifecycle to the ad manager; pause and destroy run before the
        // superclass call, and resume runs after it.
        if (shareManager != null) {
            shareManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (shareManager != null) {
            shareManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shareManager != null) {
            shareManager.resume();
        }
    }
}
