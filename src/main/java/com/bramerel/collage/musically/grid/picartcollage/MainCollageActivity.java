/*
 * Home screen of the collage app. Most feature buttons show an interstitial through AdManager and,
 * in its callback, open a grid gallery, a shape gallery or the image source dialog. Galleries and
 * saved collections go through PermissionHelper, which calls showCollageFragment or
 * openCollageFragment back once storage permission is held. A gallery pick (result 102) or camera
 * shot (result 54) ends in onActivityResult. It reads the photo's EXIF orientation, then either
 * hands the data to ImagePicker, whose callback starts the editor, or prepares the camera file and
 * starts launchSquareArt directly. The static useSecondaryFlow flag, set by the button that opened
 * the dialog, decides which editor class is launched.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.ActionCallback;
import app.ads.AdUnitIds;
import app.ads.ResultCallback;
import app.ads.AdManager;
import collagelib.selection.SelectionState;
import collagelib.crop.CropHelper;
import dialog.animation.DialogAnimator;
import dialog.animation.ImagePicker;
import app.stickers.StickerCatalog;
import app.tools.UriPathUtils;

import com.bramerel.collage.musically.grid.collage.FragmentHelper;
import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.collage.musically.grid.gallery.CollectionFragment;
import com.bramerel.collage.musically.grid.gallery.GalleryFragment;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import java.io.File;
import java.io.IOException;

import light.crown.editor.R;
import permissions.dispatcher.PermissionRequest;

public class MainCollageActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it: false when the templates button opened the dialog, true
     * for the sticker placeholder; launchSquareArt reads it.
     */
    private static boolean useSecondaryFlow;
    /**
     * Holds the picked image path that launchSquareArt sends; created in onCreate, and again in
     * onActivityResult if null.
     */
    public ImagePicker imageSelector;
    /**
     * Assigned only in onBackPressed; while null, handleSelection looks up the container itself.
     */
    View selectImageView;
    /**
     * Created lazily on first use by handleSelection or onBackPressed.
     */
    DialogAnimator selectionHandler;
    private AdManager adsManager;
    /**
     * True for 2 seconds after a first back press; a second press in that window finishes the
     * activity.
     */
    boolean backPressedOnce;
    private Handler backHandler;
    private final Runnable resetBackPressTask;
    /**
     * EXIF orientation of the last picked image, 0 when reading fails; sent to the editor as
     * orientationImage.
     */
    private int imageOrientation;
    /**
     * Last gallery fragment shown, kept so its mode flags can be set after it appears.
     */
    private GalleryFragment galleryFragment;

    public MainCollageActivity() {
        super();
        this.backPressedOnce = false;
        this.resetBackPressTask = new BackPressResetTask();
        this.adsManager = new AdManager();
        this.imageOrientation = 0;
    }

    /**
     * Storage permission explanation: the positive button runs proceed, which makes the real
     * system request, and the negative one runs cancel. It is not cancelable, so the user must
     * choose.
     */
    private void showPermissionRationale(final PermissionRequest callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                callback.proceed();
            }
        });
        builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                callback.cancel();
            }
        });
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_education_message);
        builder.show();
    }

    /**
     * Hides the image source dialog for a click (hiddenState) or shows it (visibleState) over
     * anchorView; any other state does nothing.
     */
    void handleSelection(View anchorView, View clickedView, int clickedViewId, int state)
    {
        if (anchorView == null) {
            anchorView = findViewById(R.id.select_image_container);
        }
        if (this.selectionHandler == null) {
            initSelectionHandler();
        }
        if (this.selectionHandler != null) {
            if (state == DialogAnimator.hiddenState) {
                this.selectionHandler.hideForSelection(anchorView, clickedView, clickedViewId);
            }
            if (state == DialogAnimator.visibleState) {
                this.selectionHandler.showDialog(anchorView);
            }
        }
    }

    void initSelectionHandler()
    {
        this.selectionHandler = new DialogAnimator(this);
    }

    /**
     * Routes the image source dialog's buttons. Each first hides the dialog; then the gallery
     * button asks for storage with result code 102 and the camera button with 54, the codes
     * onActivityResult checks. A tap on the container only hides the dialog.
     */
    public void myClickHandler(View view)
    {
        int id = view.getId();
        if (id == R.id.select_dialog_button_gallery)
        {
            handleSelection(selectImageView, view, id, DialogAnimator.hiddenState);
            requestGalleryPermission(102);
            return;
        }
        if (id == R.id.select_dialog_button_camera)
        {
            handleSelection(selectImageView, view, id, DialogAnimator.hiddenState);
            requestCameraPermission(54);
            return;
        }
        if (id == R.id.select_image_container)
        {
            handleSelection(selectImageView, view, id, DialogAnimator.hiddenState);
        }
    }

    public void initImageSelector()
    {
        imageSelector = new ImagePicker(this);
        // ArtLaunchListener starts the editor when the picker reports the image ready.
        imageSelector.setUploadCallback(new ArtLaunchListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilt if missing so the branches below can use it.
        if (imageSelector == null) {
            initImageSelector();
        }
        // The camera result is excluded because it returns its image through the file passed as
        // output, not through data.
        if ((resultCode == RESULT_OK) && (requestCode != 54) && (data.getData() != null))
        {
            // Resolved to a file path for the orientation read; an IOException leaves the
            // orientation at 0.
            String realPath = UriPathUtils.getRealPath(this, data.getData());
            try
            {
                imageOrientation = ImageUtils.getExifOrientation(realPath);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                imageOrientation = 0;
            }
        }
        // Gallery result: the picker takes the data, and its callback does the launch; a result
        // other than OK, such as a cancel, just returns.
        if (requestCode == 102)
        {
            if (resultCode == RESULT_OK) {
                imageSelector.handleResult(data);
            }
            return;
        }
        // Any other code, including the editor's 45, gets no handling beyond the orientation read
        // above.
        if ((requestCode == 54) && (resultCode == RESULT_OK))
        {
            // The same file that takePhoto gave the camera as its output, so the photo is read
            // back from there.
            File photoFile = new File(Environment.getExternalStorageDirectory(), "pic.jpg");
            Uri uri = ImageUtils.getFileUri(this, photoFile, true);
            try
            {
                imageOrientation = ImageUtils.getExifOrientation(photoFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                imageOrientation = 0;
            }
            // Stored on the picker because launchSquareArt sends imageSelector.imagePath.
            this.imageSelector.imagePath = uri.getPath();
            String imagePath = this.imageSelector.imagePath;
            // Launches only if CropHelper.prepare returns non-null for the file at the size from
            // getThumbnailSize(this, 1, 1500).
            if ((imagePath != null) && (CropHelper.prepare(new File(imagePath), ImageUtils.getThumbnailSize(this, 1, 1500.0F)) != null)) {
               launchSquareArt();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Each screen gets the press in turn: the image dialog, then the gallery fragment, then
        // the collection fragment. Only when none of them is showing does the exit logic run.
        if (this.selectImageView == null) {
            this.selectImageView = this.findViewById(R.id.select_image_container);
        }
        if (this.selectionHandler == null) {
            this.initSelectionHandler();
        }
        // True means this press closed the dialog and nothing else should happen.
        if (this.selectionHandler.hideIfVisible(this.selectImageView)) {
            return;
        }
        GalleryFragment fragment = FragmentHelper.findGalleryFragment(this);
        if (fragment != null && fragment.isVisible()) {
            fragment.closeGallery();
            return;
        }
        CollectionFragment collectionFragment = FragmentHelper.findCollectionFragment(this);
        if (collectionFragment != null && collectionFragment.isVisible()) {
            collectionFragment.onBackPressed();
            return;
        }
        if (this.isExitConfirmEnabled()) {
            // A second press within the window exits.
            if (this.backPressedOnce) {
                this.finish();
                return;
            }
            // Opens a 2000 ms window: the toast asks for a second press, and a new Handler posts
            // resetBackPressTask to clear the flag afterwards.
            this.backPressedOnce = true;
            Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
            (this.backHandler = new Handler()).postDelayed(this.resetBackPressTask, 2000L);
        }
        else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_main);
        // The native ad container is hidden when the ad fails to load, so no empty space remains.
        this.adsManager.showBannerAd(this, R.id.rlt_home_ads_native, AdUnitIds.getNativeAdUnitId(this), new ResultCallback() {
            @Override
            public void onResult(final boolean success) {
                if (!success) {
                    MainCollageActivity.this.findViewById(R.id.rlt_home_ads_native).setVisibility(View.GONE);
                }
            }
        });
        // Loaded up front so the buttons below can show it; each button's real action runs in the
        // ad's ActionCallback.
        this.adsManager.loadInterstitialAd(this, AdUnitIds.getDefaultAdUnitId(this));
        // The store area stays invisible but keeps its layout space.
        this.findViewById(R.id.fmlHomeStore).setVisibility(View.INVISIBLE);
        final TextView titleText = (TextView)this.findViewById(R.id.txt_fragment_main_title);
        ImageUtils.applyFont(this, titleText);
        this.findViewById(R.id.btn_grids).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                adsManager.showInterstitialAd(MainCollageActivity.this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        // Plain grid gallery: no single photo, no scrap book, no shape.
                        requestCollageFragment(false, false, false);
                    }
                });
            }
        });
        this.findViewById(R.id.btn_templates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                adsManager.showInterstitialAd(MainCollageActivity.this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        handleSelection(selectImageView, clickedView, clickedView.getId(), DialogAnimator.visibleState);
                    }
                });
                // Set on the click itself rather than in the ad callback; launchSquareArt later
                // reads it to choose the plain editor.
                MainCollageActivity.useSecondaryFlow = false;
            }
        });
        this.findViewById(R.id.btn_shapes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                adsManager.showInterstitialAd(MainCollageActivity.this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        // Shape mode: the single-photo and shape flags are on.
                        MainCollageActivity.this.requestCollageFragment(true, false, true);
                    }
                });
            }
        });
        this.findViewById(R.id.btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MainCollageActivity.this.openStore();
            }
        });
        this.findViewById(R.id.btn_mycollages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Storage permission first, then the saved collections screen.
                MainCollageActivity.this.requestCollages(true, false);
            }
        });
        this.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                adsManager.showInterstitialAd(MainCollageActivity.this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        // Same gallery as the grids button.
                        requestCollageFragment(false, false, false);
                    }
                });
            }
        });
        // Optional button from StickerCatalog; when present, it opens the same dialog but selects
        // the sticker flow.
        final View placeholderButton = StickerCatalog.getPlaceholderView(this);
        if (placeholderButton != null) {
            placeholderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clickedView) {
                    adsManager.showInterstitialAd(MainCollageActivity.this, new ActionCallback() {
                        @Override
                        public void onAction() {
                            handleSelection(selectImageView, clickedView, clickedView.getId(), DialogAnimator.visibleState);
                        }
                    });
                    MainCollageActivity.useSecondaryFlow = true;
                }
            });
        }
        // Created last; onActivityResult rebuilds it if it is absent.
        this.initImageSelector();
    }

    @Override
    protected void onDestroy() {
        // Ads are destroyed, paused and resumed in step with the activity.
        if (this.adsManager != null) {
            this.adsManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.adsManager != null) {
            this.adsManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper matches the codes 2 to 5 it used when asking, then runs or drops the
        // pending action.
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adsManager != null) {
            this.adsManager.resume();
        }
    }

    void openStore() {
        try {
            // The store app comes first. If nothing handles market: links, the web page on the
            // Play site is tried, and a toast reports when both fail.
            final Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.getPackageName()));
            this.startActivity(marketIntent);
        }
        catch (ActivityNotFoundException e) {
            try {
                final Intent playStoreIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
                this.startActivity(playStoreIntent);
            }
            catch (Exception ex) {
                Toast.makeText(this, "Can't open browser to go to store", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openCollageFragment(final boolean applySticker, final boolean openFullEditor) {
        // The container is brought to the front so the fragment draws above the home buttons.
        findViewById(getGalleryContainerId()).bringToFront();
        FragmentHelper.showCollectionFragment(this, getGalleryContainerId(), this.adsManager);
    }

    /**
     * System chooser for any image; the result comes back to onActivityResult under requestCode.
     */
    public void pickFromGallery(final int requestCode) {
        final Intent getContentIntent = new Intent();
        getContentIntent.setType("image/*");
        getContentIntent.setAction("android.intent.action.GET_CONTENT");
        try {
            startActivityForResult(Intent.createChooser(getContentIntent, "Select Picture"), requestCode);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    public void requestCameraPermission(final int requestCode) {
        PermissionHelper.requestCamera(this, requestCode);
    }

    public void requestGalleryPermission(final int requestCode) {
        PermissionHelper.requestGallery(this, requestCode);
    }

    public void takePhoto(final int requestCode) {
        try {
            final Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Needed from API 24, where a content URI is passed instead of a file path.
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The camera writes its photo to pic.jpg in external storage, where onActivityResult
            // reads it for code 54. Any failure, such as having no camera app, shows a toast.
            final Uri outputUri = ImageUtils.getFileUri(this, new File(Environment.getExternalStorageDirectory(), "pic.jpg"), false);
            cameraIntent.putExtra("output", outputUri);
            this.startActivityForResult(cameraIntent, requestCode);
        }
        catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Container for both fragment flows; protected so a subclass can place them elsewhere.
     */
    protected int getGalleryContainerId() {
        return R.id.montagens_gallery_fragment_container;
    }

    /**
     * Goes through PermissionHelper, which calls openCollageFragment at once if storage permission
     * is held, or after the grant.
     */
    public void requestCollages(final boolean applySticker, final boolean openFullEditor) {
        PermissionHelper.requestCollages(this, applySticker, openFullEditor);
    }

    /**
     * Goes through PermissionHelper, which calls showCollageFragment at once if storage permission
     * is held, or after the grant.
     */
    public void requestCollageFragment(final boolean singlePhoto, final boolean scrapBook, final boolean shape) {
        PermissionHelper.requestCollageFragment(this, singlePhoto, scrapBook, shape);
    }

    public void showCollageFragment(final boolean singlePhoto, final boolean scrapBook, final boolean shape) {
        this.findViewById(this.getGalleryContainerId()).bringToFront();
        // The returned fragment gets its mode flags right after it is shown.
        this.galleryFragment = FragmentHelper.showGalleryFragment(this, this.getGalleryContainerId(), this.adsManager);
        this.galleryFragment.setSinglePhoto(singlePhoto);
        this.galleryFragment.setScrapBook(scrapBook);
        this.galleryFragment.setShape(shape);
        // Without the scrap-book flag the gallery opens in its default mode.
        if (!scrapBook) {
            this.galleryFragment.setMode(GalleryFragment.MODE_DEFAULT);
        }
    }

    public void showRationale(final PermissionRequest callback) {
        this.showPermissionRationale(callback);
    }

    /**
     * Always true here; a subclass returning false makes the first back press exit.
     */
    public boolean isExitConfirmEnabled() {
        return true;
    }

    protected void launchSquareArt() {
        // Size cap sent as MAX_SIZE, from the same 1500 bound the camera crop uses.
        final int maxSize = ImageUtils.getThumbnailSize(this, 1, 1500.0F);
        Intent intent;
        if (useSecondaryFlow) {
            // Sticker editor class from the catalog, or SquareArtActivity when the catalog gives
            // none; the chosen grid position goes along.
            Class<?> sticker = StickerCatalog.getStickerType();
            if (sticker == null) {
                sticker = SquareArtActivity.class;
            }
            intent = new Intent(this.getApplicationContext(), sticker);
            intent.putExtra("selected_position", SelectionState.selectedPosition);
        }
        else {
            intent = new Intent(this.getApplicationContext(), SquareArtActivity.class);
        }
        // Reset after reading in both flows so the next launch does not reuse a stale position.
        SelectionState.selectedPosition = -1;
        intent.putExtra("selectedImagePath", this.imageSelector.imagePath);
        intent.putExtra("isSession", false);
        intent.putExtra("MAX_SIZE", maxSize);
        intent.putExtra("orientationImage", this.imageOrientation);
        ImageUtils.logMemory(this);
        // The editor's result comes back under 45.
        this.startActivityForResult(intent, 45);
    }

    class ArtLaunchListener implements ImagePicker.UploadCallback {

        @Override
        public void onImageReady() {
            launchSquareArt();
        }
    }


    /**
     * Posted by onBackPressed to end the double-press window.
     */
    class BackPressResetTask implements Runnable {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    }
}
