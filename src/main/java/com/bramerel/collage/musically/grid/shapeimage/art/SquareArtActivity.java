/*
 * Edits one photo inside a square or original-ratio frame whose background is a solid or tiled
 * fill, a pattern built from a bitmap, or that pattern plus inset cascade copies, with stickers
 * and text layered above. onCreate decodes the photo from intent extras into sourceBitmap, builds
 * the CollageView that draws it, and wires the ViewFlipper footer, the shared seek bar listener,
 * the effect fragment and the sticker and text controllers. Button clicks arrive at myClickHandler
 * and onEditStickerBtnClick, which turn them into switchFooterPage page numbers, CollageView
 * transform modes, fragment launches or sticker sub-panels. The crop, blur and effect fragments
 * hand bitmaps back through callbacks that replace sourceBitmap or set extraBitmap. SaveTask
 * renders the frame with exportImage to a JPEG and then finishes the activity, sends the file to a
 * fixed app, or opens SaveActivity, depending on the request code it was started with.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.FontCatalog;
import com.bramerel.collage.musically.grid.canvas.Sticker;
import com.bramerel.collage.musically.grid.canvas.StickerMatrix;
import com.bramerel.collage.musically.grid.canvas.TextItem;
import com.bramerel.collage.musically.grid.canvas.TextStickerView;
import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.collage.musically.grid.collage.RotationDetector;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.bramerel.collage.musically.grid.squareartlibrary.PatternRenderer;
import com.bramerel.collage.musically.grid.squareartlibrary.SquareLibraryFragment;
import com.bramerel.collage.musically.grid.stickerlibrary.ParcelableSticker;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerController;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerData;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.collage.musically.grid.stickerlibrary.eraser.EraserSettingsDialog;
import com.bramerel.collage.musically.grid.stickerlibrary.eraser.EraserStickerView;

import editor.base.app.shared.common.adapter.HairColorAdapter;
import editor.base.app.shared.common.adapter.PatternAdapter;
import app.ads.ActionCallback;
import app.ads.AdUnitIds;
import app.ads.AdManager;
import app.fensazo.FensaZoFragment;
import app.drarotra.DraroTraFragment;
import app.storage.ColorPalette;
import app.storage.StoragePaths;
import dialog.animation.BitmapDecoder;
import dialog.animation.ImagePicker;
import app.pattern.picker.PatternSelector;
import app.tools.EditorPrefs;
import app.loader.AdFreeChecker;
import app.loader.LegacyAsyncTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import light.crown.editor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * sourceBitmap is the photo that CollageView draws and that the effect, crop and blur fragments
 * receive. currentSticker is non-null only between a sticker's onEnterEditMode and onExitEditMode,
 * and every sticker sub-panel handler reads it.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SquareArtActivity extends FragmentActivity {
    // icons shown on a footer button that is not selected
    private static final int[] pinkIcons = new int[]{R.drawable.square_tools_pink,
            R.drawable.background_icon_pink,
            R.drawable.collage_blur_pink,
            R.drawable.lib_frame_pink,
            R.drawable.collage_blur_pink,
            R.drawable.collage_adjustment_pink,
            R.drawable.collage_cascade_pink,
            R.drawable.ic_background_pink};

    // icons shown on the selected footer button
    private static final int[] normalIcons = new int[]{R.drawable.square_tools,
            R.drawable.background_icon,
            R.drawable.collage_blur,
            R.drawable.lib_frame,
            R.drawable.collage_blur,
            R.drawable.collage_adjustment,
            R.drawable.collage_cascade,
            R.drawable.ic_background};

    static {
        // The photofilters Filter in applyFilter depends on this native library, so it is loaded
        // once when the class is initialized, before any instance runs.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Created or found by tag in showEffectFragment during onCreate. switchFooterPage pages 3 and
     * 7, returnToFooter, cropTo and setImage use it without a null check, so it has to exist
     * before any of them run.
     */
    SquareLibraryFragment effectFragment;
    private ImageView backFrame;
    private ScaleGestureDetector scaleDetector;
    private PatternAdapter patternAdapter;
    /**
     * Built in onCreate only after sourceBitmap decoded, because its constructor reads the
     * bitmap's size.
     */
    CollageView collageView;
    private ImagePicker imageSelector;
    RelativeLayout mainLayout;
    /**
     * Folder names under the "cut" asset folder, filled by findFirstCutImage or
     * loadCutStickerList. onPatternSelected reads it with position - 1, because slot 0 of the
     * cover list is the add-photo item.
     */
    private String[] cutAssetNames;
    Button screenModeButton;
    private RecyclerView patternRecycler;
    PatternSelector colorPanel;
    private int orientation;
    RecyclerView colorRecycler;
    SeekBar blurSeekBar;
    SeekBar cascadeBlurSeekBar;
    private FensaZoFragment blurFragment;
    SeekBar cascadeNumberSeekBar;
    View overlayView;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    /**
     * Replaced by cropTo, setImage and setSourceBitmap, and recycled in onDestroy. Every draw path
     * in CollageView reads it.
     */
    Bitmap sourceBitmap;
    StickerController stickerController;
    Button[] footerButtons;
    FrameLayout stickerContainer;
    FontCatalog textController;
    /**
     * Pixel heights set in onCreate from 92 dp and 140 dp. CollageView subtracts footerHeight from
     * the view height and shifts the frame down by headerHeight.
     */
    float headerHeight;
    float footerHeight;
    ViewFlipper viewFlipper;
    private AlertDialog dialog;
    private LinearLayout bottomBar;
    private LinearLayout hairColorLayout;
    private HairColorAdapter hairColorAdapter;
    private Bitmap filterBitmap;
    private FrameLayout stickerEditLayout;
    private FrameLayout eraserLayout;
    private LinearLayout stickerOptionLayout;
    private LinearLayout eraserOptionLayout;
    private LinearLayout transparentLayout;
    private RelativeLayout motionBlurLayout;
    private LinearLayout stickerBlurLayout;
    private RelativeLayout focalZoomLayout;
    private SeekBar opacitySeekBar;
    TextView blurValueText;
    private SeekBar motionDistanceSeekBar;
    LinearLayout colorContainer;
    private SeekBar motionAngleSeekBar;
    /**
     * Both colors are passed to PatternSelector in setupColorPicker.
     */
    int flipperBackgroundColor;
    private SeekBar stickerBlurSeekBar;
    int accentColor;
    private EraserStickerView eraserView;
    private StickerView currentSticker;
    DraroTraFragment cropFragment;
    private SeekBar focalHorizontalSeekBar;
    private SeekBar focalVerticalSeekBar;
    private GPUImage gpuImage;
    /**
     * SaveTask branches on these three codes: saveRequest saves and finishes the activity,
     * instagramRequest sends the file to a fixed package, and shareRequest opens SaveActivity.
     */
    int saveRequest = 4;
    int instagramRequest = 5;
    int shareRequest = 3;
    /**
     * Three typed references to this same activity, used where an API wants an Activity, a
     * FragmentActivity or a Context.
     */
    Activity activity = this;
    FragmentActivity fragmentActivity = this;
    Context context = this;
    /**
     * Removes the crop fragment on both outcomes. On onCrop, the photo is first replaced by the
     * cropped region.
     */
    DraroTraFragment.CropCallback cropCallback = new DraroTraFragment.CropCallback() {
        @Override
        public void onCancel() {
            FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
            supportFragmentTransaction.remove(cropFragment);
            supportFragmentTransaction.commit();
        }

        @Override
        public void onCrop(int x, int y, int right, int bottom) {
            // right and bottom are edge coordinates in image pixels, not sizes. cropTo clamps them
            // to the image and subtracts x and y to get the crop size.
            collageView.cropTo(x, y, right, bottom);
            // cropTo may recycle the previous photo, which this fragment was given in
            // showCropFragment, so the fragment's reference is cleared before it is removed.
            cropFragment.setBitmap(null);

            FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
            supportFragmentTransaction.remove(cropFragment);
            supportFragmentTransaction.commit();
        }
    };
    /**
     * Set by selectFooterButton. returnToFooter reads it to tell whether the adjustment tab (5) or
     * the frame tab (3) is active.
     */
    int currentTab = 0;
    /**
     * One listener serves every seek bar in the activity and branches on the bar's view id.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new BlurSeekBarListener();
    boolean overlayVisible = false;
    /**
     * Both fields hold the same container id. stickerFragmentId is passed to showStickerFragment
     * and stickerLayerId to the text controller.
     */
    int stickerFragmentId = R.id.sticker_grid_fragment_container;
    int stickerLayerId = R.id.sticker_grid_fragment_container;
    /**
     * -1 means no footer button is highlighted. selectFooterButton uses the old value to give the
     * previous button its unselected look back.
     */
    private int selectedTab = -1;
    private AdManager adManager = new AdManager();
    /**
     * Used only for the cut flow (request 2407). imageSelector is a separate picker created on
     * each add-photo tap in onPatternSelected.
     */
    private ImagePicker imagePicker = new ImagePicker(this);
    /**
     * True while the pattern list shows one cover per cut folder. It turns false once a folder is
     * opened, and the back frame click sets it true again.
     */
    private boolean firstLoad = true;
    /**
     * Enables and disables the eraser undo and redo buttons as the eraser view reports its stacks.
     * startEraser disables both before any edit happens.
     */
    private EraserStickerView.UndoRedoListener eraserStageListener = new EraserStickerView.UndoRedoListener() {
        @Override
        public void onUndoEmpty() {
            findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }

        @Override
        public void onRedoAvailable() {
            findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoCleared() {
            findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }

        @Override
        public void onUndoAvailable() {
            findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }
    };
    private StickerView.StickerEditModeListener stickerEditListenerImpl = new StickerView.StickerEditModeListener() {
        @Override
        public void onEnterEditMode(StickerView view) {
            // Page 6 is the empty footer page with no button highlighted, so the footer holds no
            // tool panel while the sticker panels are in use.
            switchFooterPage(6);
            hairColorLayout.setVisibility(View.GONE);
            currentSticker = view;
            stickerEditLayout.setVisibility(View.VISIBLE);
            stickerOptionLayout.setVisibility(View.VISIBLE);
            eraserOptionLayout.setVisibility(View.GONE);
            transparentLayout.setVisibility(View.GONE);
            motionBlurLayout.setVisibility(View.GONE);
            stickerBlurLayout.setVisibility(View.GONE);
            focalZoomLayout.setVisibility(View.GONE);
            // Points the hair color adapter at the index stored on the newly selected sticker, so
            // its list shows that sticker's tint rather than the previous one's.
            refreshHairColorIndex();
            // onCreate brings several footer and header views to the front, so the edit panel is
            // raised again to sit above them.
            stickerEditLayout.bringToFront();
        }

        @Override
        public void onExitEditMode(StickerView view) {
            // Clearing this is what the seek bar handlers check before touching a sticker.
            currentSticker = null;
            stickerEditLayout.setVisibility(View.GONE);
        }
    };
    /**
     * onSave swaps in the blurred result as the new photo through setImage, which also hands it to
     * the effect fragment and refits the photo in the frame.
     */
    FensaZoFragment.EraserCallback blurListener = new FensaZoFragment.EraserCallback() {
        @Override
        public void onCancel() {
            FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
            supportFragmentTransaction.remove(blurFragment);
            supportFragmentTransaction.commit();
        }

        @Override
        public void onSave(Bitmap bitmap) {
            collageView.setImage(bitmap);
            // Drops the fragment's hold on the source it was given before the fragment is removed.
            blurFragment.setSourceBitmap(null);

            FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
            supportFragmentTransaction.remove(blurFragment);
            supportFragmentTransaction.commit();
        }
    };

    /**
     * Opens the asset at path, decodes it, and closes the stream in the finally block. An
     * IOException while opening or decoding gives a null result, which callers must handle.
     */
    private Bitmap loadAssetBitmap(final String path) {
        AssetManager assets = this.context.getAssets();
        InputStream inputStream = null;
        Bitmap src = null;
        try {
            inputStream = assets.open(path);
            src = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            // unreadable asset: null is returned
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return src;
    }

    /**
     * Ignores all three parameters. It rebuilds the background pattern at the current blur radius
     * in non-cascade mode (mode 1), refits the frame and photo, redraws, and logs memory use.
     */
    private void refreshCanvas(int buttonId, Bitmap bitmap, Bitmap strengthBitmap) {
        if (this.collageView != null) {
            this.collageView.setPatternMode(this.collageView.blurRadius, false);
            this.collageView.recomputeLayout();
            this.collageView.invalidate();
        }
        ImageUtils.logMemory(this.context);
    }

    /**
     * Puts the same bitmap in sourceBitmap, extraBitmap and patternBitmap, and copies its size so
     * that the next recomputeLayout fits the new photo. Callers follow with refreshCanvas, whose
     * setPatternMode replaces patternBitmap with a freshly rendered pattern. The bitmap must be
     * non-null, because its width is read right away.
     */
    private void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        this.collageView.extraBitmap = bitmap;
        this.collageView.patternBitmap = bitmap;
        this.collageView.imageWidth = (float) this.sourceBitmap.getWidth();
        this.collageView.imageHeight = (float) this.sourceBitmap.getHeight();
    }

    /**
     * Builds a StickerView with the delete and scale handle images and registers both the
     * selection listener and the edit-mode listener. A null bitmap only shows a toast.
     */
    private void addStickerView(Bitmap bitmap, boolean firstLoad) {
        if (bitmap != null) {
            Bitmap deleteBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.remove_text);
            Bitmap scaleBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.scale_text);
            StickerView stickerView = new StickerView(this, bitmap, null, deleteBitmap, scaleBitmap, -1, null);
            stickerView.setTextAndStickerSelectedListener(StickerController.createStickerViewListener(this.stickerContainer));
            stickerView.setStickerViewEditModeListener(this.stickerEditListenerImpl);
            if (firstLoad) {
                // The CutActivity result passes true so the new sticker starts selected. onCreate
                // passes false for the sticker it restores from temp.png.
                ImageUtils.setSelectedView(stickerView, this.stickerContainer);
            }
            this.stickerContainer.addView(stickerView);

            return;
        }
        Toast.makeText(this, this.getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG).show();
    }

    /**
     * Works in two list states. While firstLoad is true, the list shows an add-photo item at 0
     * followed by one cover per cut folder. Position 0 picks a gallery image, and any other
     * position opens folder cutAssetNames[position - 1]: with covers [add, A, B], tapping 2 opens
     * B. Inside a folder, position maps straight to the file, and the tapped asset becomes the new
     * photo.
     */
    private void onPatternSelected(StickerData data, int position) {
        if (firstLoad) {
            if (position == 0) {
                imageSelector = new ImagePicker(this);
                imageSelector.setUploadCallback(new ImagePicker.UploadCallback() {
                    @Override
                    public void onImageReady() {
                        // The add-photo slot stays marked as the selection once its image has
                        // loaded.
                        patternAdapter.setSelectedPosition(0);
                        Bitmap bitmap = BitmapFactory.decodeFile(imageSelector.imagePath);
                        setSourceBitmap(bitmap);
                        refreshCanvas(-1, null, null);
                    }
                });
                // The result comes back in onActivityResult under 2607, which passes it to
                // imageSelector. The callback above then loads the chosen file as the photo.
                pickImage(2607);
            } else {
                firstLoad = false;
                // Folder contents get no add-photo item, so from here on positions index the data
                // directly.
                setupPatternList(loadCutStickers(cutAssetNames[position - 1]), false);
            }
        } else {
            // Replaces the photo with the tapped asset and refreshes the pattern and layout around
            // it.
            setSourceBitmap(this.loadAssetBitmap(data.getPath()));
            this.patternAdapter.setSelectedPosition(position);
            this.refreshCanvas(position, null, null);
        }
    }

    /**
     * Makes a new adapter on every call and attaches it to the same recycler. With addPhotoItem,
     * the add-photo entry is inserted at index 0 of the list passed in, which changes the caller's
     * list.
     */
    private void setupPatternList(List<StickerData> stickerDataList, boolean addPhotoItem) {
        if(addPhotoItem) {
            stickerDataList.add(0, new StickerData(R.drawable.add_photo));
        }

        patternAdapter = new PatternAdapter(stickerDataList, this, R.layout.item_overlay_pattern);
        patternAdapter.setShowSelection(false);
        patternAdapter.setSingleSelect(true);

        patternAdapter.setOnItemClickListener(new PatternAdapter.ItemClickListener() {
            @Override
            public void onItemClick(StickerData stickerData, int position) {
                onPatternSelected(stickerData, position);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(RecyclerView.HORIZONTAL);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);

        patternRecycler = (RecyclerView) findViewById(R.id.recyclerView_pattern_cut);
        patternRecycler.setLayoutManager(llm);
        // The fall-down layout animation runs only when a folder's contents are shown. The
        // top-level cover list appears without it.
        if(!firstLoad) {
            patternRecycler.setLayoutAnimation(controller);
        }
        patternRecycler.setAdapter(patternAdapter);
        patternRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Does nothing when no eraser is active, so it can be called on every click. With shouldSave,
     * the erased bitmap becomes the sticker's source and the sticker's transform is reset. In both
     * cases the eraser view is removed and the option row returns.
     */
    private void removeEraser(boolean shouldSave) {
        if(eraserView == null) {
            return;
        }

        if(shouldSave) {
            currentSticker.setStickerSource(eraserView.getSourceBitmap());
            currentSticker.resetTransform(0f, 0f, 0, 0, 0);
        }

        // startEraser set the sticker's alpha to 0 while the eraser view showed the image. The
        // alpha is now restored from the eraser view, so a cancelled erase still brings the
        // sticker back.
        currentSticker.setBitmapAlpha(eraserView.getBitmapAlpha());
        eraserLayout.removeView(eraserView);
        eraserView = null;
        eraserOptionLayout.setVisibility(View.GONE);
        stickerOptionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the back frame so the user can return to the folder list. Each file in cut/folderName
     * becomes a StickerData with the path cut/folderName/file. If the listing fails, the list is
     * empty. backFrame is assigned only in onCreate's openTab 2 branch, so this is reachable only
     * after that branch ran.
     */
    private List<StickerData> loadCutStickers(String folderName) {
        backFrame.setVisibility(View.VISIBLE);
        List<StickerData> result = new ArrayList<>();
        try {
            String[] stickerItems = getAssets().list("cut/" + folderName);
            for(String item : stickerItems) {
                result.add(new StickerData("cut/" + folderName + "/" + item));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps seek bar progress to a blur radius of progress / 4, clamped to 0 through 25. For
     * example, 57 gives 14.25 and 120 gives 25.
     */
    private float progressToBlur(int progress) {
        float blurAmount = (float)progress / 4f;
        if(blurAmount > 25) {
            blurAmount = 25;
        }
        if(blurAmount < 0) {
            blurAmount = 0;
        }
        return  blurAmount;
    }

    /**
     * Inverse of progressToBlur: blur times 4, with 25 or more giving 100 and 0 or less giving 0.
     * For example, a stored blur of 14 sets progress 56, so 57 → 14 → 56 loses the remainder.
     */
    private int blurToProgress(int blur) {
        if(blur >= 25) {
            return 100;
        } else if(blur <= 0) {
            return 0;
        }

        return blur * 4;
    }

    /**
     * On first use, looks up the eight footer buttons in the index order shared with pinkIcons and
     * normalIcons. It restores the unselected look on the previously highlighted button, then
     * highlights position, where -1 highlights nothing. For example, going from 5 to 3 gives
     * button 5 its pink icon and button 3 the red background and normal icon.
     */
    private void selectFooterButton(int position) {
        this.currentTab = position;
        if (this.footerButtons == null) {
            this.footerButtons = new Button[8];
            this.footerButtons[0] = (Button) this.findViewById(R.id.button_square_layout);
            this.footerButtons[1] = (Button) this.findViewById(R.id.button_square_background);
            this.footerButtons[2] = (Button) this.findViewById(R.id.button_square_blur);
            this.footerButtons[3] = (Button) this.findViewById(R.id.button_square_frame);
            this.footerButtons[4] = (Button) this.findViewById(R.id.button_square_fx);
            this.footerButtons[5] = (Button) this.findViewById(R.id.button_square_adj);
            this.footerButtons[6] = (Button) this.findViewById(R.id.button_square_cascade);
            this.footerButtons[7] = (Button) this.findViewById(R.id.button_pip);
        }
        if (this.selectedTab >= 0) {
            this.footerButtons[this.selectedTab].setBackgroundResource(R.drawable.collage_footer_button);
            this.footerButtons[this.selectedTab].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, pinkIcons[this.selectedTab]), null, null);
            this.footerButtons[this.selectedTab].setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        if (position >= 0) {
            this.footerButtons[position].setBackgroundResource(R.color.red_main);
            this.footerButtons[position].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, normalIcons[position]), null, null);
            this.footerButtons[position].setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        this.selectedTab = position;
    }

    /**
     * Reuses the fragment found by tag if there is one, otherwise adds a new one. Either way the
     * fragment gets the callback and a source: the effect result in extraBitmap when present and
     * not recycled, else the photo.
     */
    private void showBlurFragment() {
        final FrameLayout blurContainer = (FrameLayout) findViewById(R.id.blur_fragment_container);
        blurContainer.bringToFront();
        this.blurFragment = (FensaZoFragment) getSupportFragmentManager().findFragmentByTag("blur_fragment");
        if (this.blurFragment == null) {
            this.blurFragment = FensaZoFragment.newInstance("blur");
            this.blurFragment.setCallback(this.blurListener);
            if (collageView.extraBitmap == null || collageView.extraBitmap.isRecycled()) {
                this.blurFragment.setSourceBitmap(this.sourceBitmap);
            } else {
                this.blurFragment.setSourceBitmap(collageView.extraBitmap);
            }
            FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
            supportFragmentTransaction.add(R.id.blur_fragment_container, this.blurFragment, "blur_fragment");
            // commitAllowingStateLoss does not throw when called after the activity state is
            // saved. The added fragment may then be lost on recreation.
            supportFragmentTransaction.commitAllowingStateLoss();
        } else {
            this.blurFragment.setCallback(this.blurListener);
            if (collageView.extraBitmap == null || collageView.extraBitmap.isRecycled()) {
                this.blurFragment.setSourceBitmap(this.sourceBitmap);
            } else {
                this.blurFragment.setSourceBitmap(collageView.extraBitmap);
            }
        }
    }

    /**
     * Offers three choices. Positive saves through SaveTask with saveRequest, which finishes the
     * activity after saving. Negative only closes the dialog. Neutral, through ExitDialogListener,
     * finishes without saving.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.square_lib_save_message);
        builder.setCancelable(true);
        builder.setPositiveButton(this.getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                new SaveTask().execute(saveRequest);
            }
        });
        builder.setNegativeButton(this.getString(R.string.negative_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.setNeutralButton(R.string.square_lib_save_no, new ExitDialogListener());
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Resets the footer to the empty page only when the adjustment tab (5) or the frame tab (3) is
     * active and the effect fragment's selected index is 0 or 1. Page 3 highlights tab 5, and page
     * 7 highlights tab 3 after setting index 1.
     */
    private void returnToFooter() {
        int selectedIndex = this.effectFragment.getSelectedIndex();
        if (this.currentTab == 5 || this.currentTab == 3) {
            if (selectedIndex == 0 || selectedIndex == 1) {
                this.resetFooter();
            }
        }
    }

    /**
     * Places an EraserStickerView over the current sticker and hides the sticker itself with alpha
     * 0, so only the editable copy shows. Undo and redo start disabled until the listener reports
     * a stack change. currentSticker must be set.
     */
    private void startEraser() {
        eraserView = new EraserStickerView(this, currentSticker);
        eraserView.setUndoRedoStageChangeListener(eraserStageListener);
        eraserLayout.addView(eraserView);
        currentSticker.setBitmapAlpha(0);
        eraserOptionLayout.setVisibility(View.VISIBLE);
        stickerOptionLayout.setVisibility(View.GONE);
        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
    }

    /**
     * Also fills cutAssetNames as a side effect. It returns cut/folder/file for the first folder
     * whose listing succeeds. A folder whose listing throws IOException is skipped, and any other
     * failure ends in null.
     */
    private String findFirstCutImage() {
        try {
            cutAssetNames = getAssets().list("cut");
            if (cutAssetNames != null && cutAssetNames.length > 0) {
                for (int i = 0; i < cutAssetNames.length; i++) {
                    try {
                        String[] listCutFiles = getAssets().list("cut/" + cutAssetNames[i]);
                        return "cut/" + cutAssetNames[i] + "/" + listCutFiles[0];
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch  (Exception e) {
            // no cut assets available
        }

        return null;
    }

    /**
     * Hides the back frame, since this is the top level. The list has one cover per folder, taken
     * from the folder's first listed file. A folder that fails to list with IOException is
     * skipped. Any other exception stops the scan and keeps the covers built so far.
     */
    private List<StickerData> loadCutStickerList() {
        backFrame.setVisibility(View.GONE);
        List<StickerData> result = new ArrayList<>();
        try {
            cutAssetNames = getAssets().list("cut");
            if (cutAssetNames != null && cutAssetNames.length > 0) {
                for (int i = 0; i < cutAssetNames.length; i++) {
                    try {
                        String[] listCutFiles = getAssets().list("cut/" + cutAssetNames[i]);
                        result.add(new StickerData("cut/" + cutAssetNames[i] + "/" + listCutFiles[0]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch  (Exception e) {
            // no cut assets available
        }

        return result;
    }

    /**
     * Looks up the container lazily. INVISIBLE keeps its layout space, unlike GONE.
     */
    private void hideColorContainer() {
        if (this.colorContainer == null) {
            this.colorContainer = (LinearLayout) this.findViewById(R.id.color_container);
        }
        this.colorContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the GPUImage instance that applyFilter needs, so this must run before any tint is
     * chosen. A tint is always built from the sticker's untinted sourceBitmap, so picking a second
     * color replaces the first rather than stacking on it.
     */
    private void setupHairColor() {
        gpuImage = new GPUImage(this);
        RecyclerView rcvColor = (RecyclerView) findViewById(R.id.rcv_frame_hair_color);
        hairColorAdapter = new HairColorAdapter(this);
        hairColorAdapter.setAutoSelect(true);
        hairColorAdapter.setOnColorSelectedListener(new HairColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(final int index) {
                currentSticker.setColorStickerIndex(index);
                currentSticker.setColorBitmap(applyFilter(currentSticker.sourceBitmap, index));
            }
        });
        rcvColor.setAdapter(hairColorAdapter);
        rcvColor.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rcvColor.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rcvColor.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Clears the footer to the empty page, then lets the sticker controller show its picker.
     * Stickers it creates get the same edit-mode listener as those added here.
     */
    private void showStickerTool() {
        switchFooterPage(6);
        stickerController.showStickerFragment(this.fragmentActivity, this.stickerContainer, this.stickerFragmentId, stickerEditListenerImpl);
    }

    /**
     * Skipped when no sticker is being edited.
     */
    private void refreshHairColorIndex() {
        if (currentSticker == null) {
            return;
        }

        if (hairColorAdapter != null) {
            hairColorAdapter.setSelectedIndex(currentSticker.getColorStickerIndex());
        }
    }

    /**
     * Blends the bitmap with a solid color through GPUImage's color blend filter, using a
     * same-size ARGB bitmap filled with the palette color as the second input. The filtered result
     * is copied to a mutable bitmap and brightened in place by a photofilters BrightnessSubFilter
     * of 50.
     */
    public Bitmap applyFilter(final Bitmap bitmap, final int index) {
        Bitmap fResult;

        // Index 0 means no tint, and the original bitmap is returned unchanged. Other indexes map
        // to ColorPalette.PALETTE[index - 1].
        if (index == 0) return bitmap;

        // For example, index 3 picks PALETTE[2].
        int tintColor = ColorPalette.PALETTE[index - 1];
        gpuImage.setImage(bitmap);

        // The latest filter input is kept in a field so that onDestroy can recycle it.
        filterBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(filterBitmap);
        GPUImageTwoInputFilter blendFilter = new GPUImageColorBlendFilter();
        blendFilter.setBitmap(filterBitmap);

        gpuImage.setFilter(blendFilter);

        canvas.drawColor(tintColor);

        Bitmap fHair = gpuImage.getBitmapWithFilterApplied();
        fResult = fHair.copy(Bitmap.Config.ARGB_8888, true);
        fResult = fResult.copy(Bitmap.Config.ARGB_8888, true);

        com.zomato.photofilters.imageprocessors.Filter filter = new com.zomato.photofilters.imageprocessors.Filter();
        filter.addSubFilter(new com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter(50));
        fResult = fResult.copy(Bitmap.Config.ARGB_8888, true);

        // processFilter works on a mutable bitmap, which copy(..., true) provides.
        filter.processFilter(fResult);

        return fResult;
    }

    /**
     * Lets stickers follow the photo. Each sticker's inverted matrix is stored on touch-up against
     * the photo transform, and here it is combined with the current transform so the sticker keeps
     * its place relative to the photo. Stickers with no inverted matrix yet are left alone. Every
     * child is cast to DecorateView, so the container must hold only such views.
     */
    void applyMatrixToStickers(Matrix matrix) {
        if(matrix != null && stickerContainer != null && stickerContainer.getChildCount() > 0) {
            final int count = stickerContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                DecorateView stickerView = (DecorateView) stickerContainer.getChildAt(i);
                Sticker sticker = stickerView.getData();
                StickerMatrix initialMatrix = sticker.getInvertedMatrix();
                if(initialMatrix != null) {
                    stickerView.setMatrix(initialMatrix);
                    StickerMatrix combinedMatrix = new StickerMatrix(sticker.getInvertedMatrix());
                    combinedMatrix.postConcat(matrix);
                    stickerView.setMatrix(combinedMatrix);
                    stickerView.postInvalidate();
                }
            }
        }
    }

    /**
     * A null path does nothing. Otherwise the extras tell SaveActivity the file, folder, share
     * text and whether to show ads, and the activity starts under request 1346 from the
     * interstitial ad's callback.
     */
    void openSaveActivity(String imagePath, boolean deleteOnClose) {
        final Intent intent = new Intent(context, SaveActivity.class);
        if (imagePath != null) {
            intent.putExtra("imagePath", imagePath);
            intent.putExtra("folder", getString(R.string.directory));
            intent.putExtra("twitter_message", String.valueOf(this.getString(R.string.hashtag_twitter)) + " ");
            intent.putExtra("should_show_ads", !AdFreeChecker.isAdFree(context));
            intent.putExtra("show_inter_ad", !AdFreeChecker.isAdFree(context));
            this.adManager.showInterstitialAd(this, new ActionCallback() {
                @Override
                public void onAction() {
                    startActivityForResult(intent, 1346);
                }
            });
        }
    }

    /**
     * Opens a chooser for any image via GET_CONTENT under the given request code. If no app can
     * handle it, a toast appears instead of a crash.
     */
    public void pickImage(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        try {
            this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(this, this.getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Page numbers are the ViewFlipper child indexes, except that 7 shows child 3 with the effect
     * fragment on index 1. Slide direction depends on which child is leaving. Each branch returns
     * early if its child is already shown, and page 6 is the empty page with no button highlighted.
     */
    void switchFooterPage(int page) {
        if (this.viewFlipper != null) {
            // Button 0 is highlighted first so page 0 keeps it. Every other page overrides it
            // below, and page 6 clears all highlights.
            this.selectFooterButton(0);
            int shownPage = this.viewFlipper.getDisplayedChild();
            // The color container stays up only while child 1 is showing, and is hidden on any
            // switch made from another page.
            if (shownPage != 1) {
                this.hideColorContainer();
            }
            if (page == 0) {
                if (shownPage == 0) {
                    return;
                }
                this.viewFlipper.setInAnimation(this.slideInLeft);
                this.viewFlipper.setOutAnimation(this.slideOutRight);
                this.viewFlipper.setDisplayedChild(0);
            }
            if (page == 1) {
                this.selectFooterButton(1);
                if (shownPage == 1) {
                    return;
                }
                // From page 0 the new page slides in from the right. From any later page it slides
                // in from the left.
                if (shownPage == 0) {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                } else {
                    this.viewFlipper.setInAnimation(this.slideInLeft);
                    this.viewFlipper.setOutAnimation(this.slideOutRight);
                }
                this.viewFlipper.setDisplayedChild(1);
            }
            if (page == 2) {
                this.selectFooterButton(2);
                if (shownPage == 2) {
                    return;
                }
                this.viewFlipper.setInAnimation(this.slideInRight);
                this.viewFlipper.setOutAnimation(this.slideOutLeft);
                this.viewFlipper.setDisplayedChild(2);
            }
            if (page == 3) {
                this.selectFooterButton(5);
                // The effect fragment is reset even when page 3 is already showing, before the
                // early return.
                this.effectFragment.reset();
                if (shownPage == 3) {
                    return;
                }
                this.viewFlipper.setInAnimation(this.slideInRight);
                this.viewFlipper.setOutAnimation(this.slideOutLeft);
                this.viewFlipper.setDisplayedChild(3);
            }
            if (page == 4) {
                this.selectFooterButton(6);
                if (shownPage == 4) {
                    return;
                }
                this.viewFlipper.setInAnimation(this.slideInRight);
                this.viewFlipper.setOutAnimation(this.slideOutLeft);
                this.viewFlipper.setDisplayedChild(4);
            }
            if (page == 5) {
                this.selectFooterButton(7);
                if (shownPage == 5) {
                    return;
                }
                // From page 6 page 5 slides in from the left, and from any other page from the
                // right.
                if(shownPage == 6) {
                    this.viewFlipper.setInAnimation(this.slideInLeft);
                    this.viewFlipper.setOutAnimation(this.slideOutRight);
                } else {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                }
                this.viewFlipper.setDisplayedChild(5);
            }
            if (page == 7) {
                this.selectFooterButton(3);
                // Shows the same child as page 3, but with the effect fragment moved to index 1
                // and the frame button (3) highlighted.
                this.effectFragment.setSelectedIndex(1);
                if (shownPage == 3) {
                    return;
                }
                if (shownPage == 2) {
                    this.viewFlipper.setInAnimation(this.slideInLeft);
                    this.viewFlipper.setOutAnimation(this.slideOutRight);
                } else {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                }
                this.viewFlipper.setDisplayedChild(3);
            }
            if (page == 6) {
                this.selectFooterButton(-1);
                // Unlike the other branches, the highlight is cleared before the shown-page check,
                // so calling this with page 6 already showing still clears it.
                if (shownPage != 6) {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                    this.viewFlipper.setDisplayedChild(6);
                }
            }
        }
    }

    /**
     * Reuses the fragment found by tag, or creates one with the activity's intent extras as
     * arguments. Either way the fragment gets the callback and the current photo, so a crop after
     * an earlier crop or blur works on the latest photo.
     */
    void showCropFragment() {
        final FrameLayout cropContainer = (FrameLayout) findViewById(R.id.crop_fragment_container);
        cropContainer.bringToFront();

        cropFragment = (DraroTraFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (this.cropFragment == null) {
            this.cropFragment = new DraroTraFragment();
            this.cropFragment.setCallback(this.cropCallback);
            this.cropFragment.setBitmap(sourceBitmap);
            this.cropFragment.setArguments(getIntent().getExtras());
            FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
            supportFragmentTransaction.add(R.id.crop_fragment_container, this.cropFragment, "crop_fragment");
            supportFragmentTransaction.commitAllowingStateLoss();
        } else {
            this.cropFragment.setCallback(this.cropCallback);
            this.cropFragment.setBitmap(sourceBitmap);
        }
    }

    /**
     * Runs its body only while effectFragment is null. After recreation it picks up the fragment
     * by tag and resets it to the current photo at index 0. Otherwise it adds a new one. Both
     * paths set a FilterResultListener, which writes each result into extraBitmap.
     */
    void showEffectFragment() {
        if (effectFragment == null) {
            this.effectFragment = (SquareLibraryFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (this.effectFragment == null) {
                this.effectFragment = new SquareLibraryFragment();
                this.effectFragment.setPreviewEnabled(true);
                this.effectFragment.setAnimated(false);
                this.effectFragment.setBitmap(sourceBitmap);
                this.effectFragment.setArguments(getIntent().getExtras());
                FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
                supportFragmentTransaction.add(R.id.square_effect_fragment_container, this.effectFragment, "MY_FRAGMENT");
                // Plain commit is used here because this runs from onCreate, before any state is
                // saved.
                supportFragmentTransaction.commit();
            } else {
                this.effectFragment.setBitmap(sourceBitmap);
                this.effectFragment.setAnimated(false);
                this.effectFragment.setSelectedIndex(0);
            }
            this.effectFragment.setBitmapCallback(new FilterResultListener());
        }
    }

    /**
     * Jumps straight to page 6 and clears the highlight. It uses whatever slide animations the
     * flipper already has and skips the shown-page checks in switchFooterPage.
     */
    void resetFooter() {
        this.viewFlipper.setDisplayedChild(6);
        this.selectFooterButton(-1);
    }

    /**
     * The recycler is looked up once. A new PatternSelector is built on every call, wired to
     * PatternSelectionListener, and onCreate calls this before reading colorPanel.patterns.
     */
    void setupColorPicker() {
        if (colorRecycler == null) {
            this.colorRecycler = (RecyclerView) this.findViewById(R.id.recyclerView_color);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            this.colorRecycler.setLayoutManager(linearLayoutManager);
        }
        this.colorPanel = new PatternSelector(this, new PatternSelectionListener(), this.colorContainer, colorRecycler, this.flipperBackgroundColor, this.accentColor);
        this.colorPanel.setup(this, this.flipperBackgroundColor, this.accentColor);
    }

    /**
     * Shared click handler for the editor buttons. Any active eraser is discarded unsaved and the
     * sticker is deselected first. Two if-chains run in turn: the first handles transforms, crop,
     * blur, cascade, save, cancel and text or sticker tools, and the second handles footer pages.
     * Any id the second chain does not list, including those handled by the first, reaches the
     * effect fragment's highlightItem.
     */
    public void myClickHandler(View view) {
        removeEraser(false);

        if(currentSticker != null) {
            currentSticker.setViewSelected(false);
        }

        int id = view.getId();
        if (id == R.id.nocrop_fit) {
            // Transform modes: 0 fits the photo inside the frame, 1 makes it cover the frame, 3
            // and 2 rotate by -90 and +90 degrees, and 4 and 5 mirror horizontally and vertically.
            collageView.applyTransform(0);
        } else if (id == R.id.nocrop_center) {
            collageView.applyTransform(1);
        } else if (id == R.id.button_straighten_rotate_left) {
            collageView.applyTransform(3);
        } else if (id == R.id.button_straighten_rotate_right) {
            collageView.applyTransform(2);
        } else if (id == R.id.button_straighten_flip_horizontal) {
            collageView.applyTransform(4);
        } else if (id == R.id.button_straighten_flip_vertical) {
            collageView.applyTransform(5);
        } else if (id == R.id.button_crop) {
            this.showCropFragment();
        } else if (id == R.id.button_square_blur) {
            this.switchFooterPage(6);
            this.showBlurFragment();
        } else if (id == R.id.button_square_cascade) {
            // Rebuilds the pattern at the current radius in cascade mode (mode 2) before showing
            // the cascade page.
            collageView.setPatternMode(collageView.blurRadius, true);
            this.switchFooterPage(4);
        } else if (id == R.id.button_save_square_image) {
            // Saves, then opens SaveActivity through shareRequest.
            new SaveTask().execute(shareRequest);
        } else if (id == R.id.button_cancel_square_image) {
            this.showCancelDialog();
        } else if (id == R.id.hide_color_container) {
            this.hideColorContainer();
        } else if (id == R.id.button_mirror_text) {
            this.switchFooterPage(6);
            if (this.textController != null) {
                this.textController.applyToStickerLayer(this.fragmentActivity, this.stickerContainer, this.stickerLayerId);
            }
            this.resetFooter();
        } else if (id == R.id.button_mirror_sticker) {
            showStickerTool();
        } else if (id == R.id.button_square_background) {
            this.switchFooterPage(1);
        }
        if (id == R.id.button_square_layout) {
            this.switchFooterPage(0);
        } else if (id == R.id.button_square_background) {
            this.switchFooterPage(1);
        } else if (id == R.id.button_square_adj) {
            this.switchFooterPage(3);
        } else if (id == R.id.button_square_fx) {
            this.switchFooterPage(6);
        } else if (id == R.id.button_square_frame) {
            this.switchFooterPage(7);
        } else if (id == R.id.button_save_square_instagram) {
            new SaveTask().execute(instagramRequest);
        } else if (id == R.id.button_square_screen_mode) {
            // After the toggle, ratioMode 0 is the square frame. The button then offers the
            // original ratio, and the toast names the 1:1 mode now in effect, or the original mode
            // when ratioMode is 1.
            collageView.toggleOrientation();
            if (this.screenModeButton == null) {
                this.screenModeButton = (Button) this.findViewById(R.id.button_square_screen_mode);
            }
            CharSequence message = collageView.ratioMode == 0 ? String.valueOf(this.getString(R.string.instagram)) + " 1:1" : String.valueOf(this.getString(R.string.hdr_fx_original));
            if (collageView.ratioMode == 0) {
                this.screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collage_mode_original_pink, 0, 0);
                this.screenModeButton.setText(R.string.hdr_fx_original);
            } else {
                this.screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.square_mode_instagram, 0, 0);
                this.screenModeButton.setText(R.string.instagram);
            }
            Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        } else if (id == R.id.button_square_pattern_download) {
            // Builds the color picker only if it does not exist yet.
            if (this.colorPanel == null) {
                this.setupColorPicker();
            }
        } else if (id == R.id.button_collage_pattern_image) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            // The picker is prepared before the chooser opens. Request 244 comes back to
            // onActivityResult, which passes the result to colorPanel.
            this.colorPanel.initPicker();
            this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 244);
        } else if(id == R.id.button_pip_cut) {
            switchFooterPage(6);
            // Starts the cut flow under 2407. onActivityResult then resolves the image and opens
            // CutActivity.
            ArtHelper.launchCut(this, 2407);
        } else if(id == R.id.button_pip) {
            switchFooterPage(5);
        } else {
            if (this.effectFragment != null) {
                this.effectFragment.highlightItem(id);
            }
            // Closing or applying a filter may return the footer to the empty page, depending on
            // returnToFooter's tab and index rules.
            if (id == R.id.button_lib_cancel || id == R.id.button_apply_filter) {
                this.returnToFooter();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes: 470 returns from sending the saved image, 244 is the pattern image pick, 2407 the
        // image picked for cutting, 2507 the CutActivity result, and 2607 the add-photo pick.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 470) {
            // Shows an interstitial after the send flow returns, whatever the result code.
            this.adManager.showInterstitialAd(this.activity, null);
        }
        if (requestCode == 244) {
            if (resultCode == Activity.RESULT_OK) {
                if (this.colorPanel == null) {
                    this.setupColorPicker();
                }
                if (this.colorPanel != null) {
                    // Passes the picked pattern image to the picker, then switches to page 2.
                    this.colorPanel.onActivityResult(resultCode, data);
                    this.switchFooterPage(2);
                }
            }
        } else if (requestCode == 2407 && resultCode == Activity.RESULT_OK) {
            // Once the picker has resolved the chosen image to a file path, CutActivity opens on
            // it with from set to -2, and its result comes back under 2507.
            imagePicker.setUploadCallback(new ImagePicker.UploadCallback() {
                @Override
                public void onImageReady() {
                    Intent intent = new Intent(getApplicationContext(), CutActivity.class);
                    intent.putExtra("path", imagePicker.imagePath);
                    intent.putExtra("from", -2);
                    startActivityForResult(intent, 2507);
                }
            });

            imagePicker.handleResult(data);
        } else if (requestCode == 2507) {
            if(resultCode == Activity.RESULT_OK) {
                // CutActivity's output is read from the app-private temp.png and added as a
                // selected sticker. onCreate reads the same file when fromFrame is -3 or -2.
                try (FileInputStream in = openFileInput("temp.png")) {
                    Bitmap decodedBitmap = BitmapFactory.decodeStream(in);
                    addStickerView(decodedBitmap, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if(requestCode == 2607 && resultCode == Activity.RESULT_OK) {
            // imageSelector is created on the add-photo tap in onPatternSelected, and its callback
            // loads the file as the new photo.
            imageSelector.handleResult(data);
        }
    }

    @Override
    public void onBackPressed() {
        if (eraserLayout.isShown()) {
            if (transparentLayout.isShown()) {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                transparentLayout.setVisibility(View.GONE);
            } else if (motionBlurLayout.isShown()) {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                motionBlurLayout.setVisibility(View.GONE);
            } else if (focalZoomLayout.isShown()) {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                focalZoomLayout.setVisibility(View.GONE);
            } else if (stickerBlurLayout.isShown()) {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                stickerBlurLayout.setVisibility(View.GONE);
            } else if (eraserOptionLayout.isShown()) {
                removeEraser(false);
            } else if(stickerOptionLayout.isShown()) {
                // With only the option row open, back deselects the current sticker.
                if(currentSticker != null) {
                    currentSticker.setViewSelected(false);
                }
            } else if(hairColorLayout.isShown()) {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                hairColorLayout.setVisibility(View.GONE);
            }
            // Inside the sticker edit area, back never falls through to the later steps, even when
            // none of the sub-panels matched.
            return;
        }
        // Makes sure both controllers exist, since the checks below call them.
        if (this.stickerController == null) {
            this.stickerController = new StickerController();
        }
        if (this.textController == null) {
            this.textController = new FontCatalog();
        }
        if (this.cropFragment != null && this.cropFragment.isVisible()) {
            this.cropFragment.cancel();
            return;
        }
        if (PatternSelector.dismissDetail(this) || this.textController.dismissPanel(this.fragmentActivity)) {
            return;
        }
        if (this.textController != null && this.textController.closeEditor(this.fragmentActivity)) {
            return;
        }
        if (this.stickerController != null && this.stickerController.handleBackPress()) {
            return;
        }
        if (this.stickerContainer != null && FontCatalog.consumeBack(this.stickerContainer)) {
            return;
        }
        if (this.viewFlipper.getDisplayedChild() == 3) {
            this.returnToFooter();
            // If the effect fragment has nothing of its own to step back from, the footer returns
            // to the empty page.
            if (!this.effectFragment.canGoBack()) {
                this.resetFooter();
            }
            return;
        }
        if (this.blurFragment != null && this.blurFragment.isVisible()) {
            this.blurFragment.cancel();
            return;
        }
        if (this.colorContainer.getVisibility() == View.VISIBLE) {
            this.hideColorContainer();
            return;
        }
        if (this.overlayVisible) {
            this.overlayView.setVisibility(View.INVISIBLE);
            this.overlayVisible = false;
            return;
        }
        // A visible tool page is closed first. A second back press then reaches the save-or-exit
        // dialog.
        if (this.viewFlipper != null && this.viewFlipper.getDisplayedChild() != 6) {
            this.switchFooterPage(6);
            return;
        }
        this.showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // requestWindowFeature has to come before setContentView, which runs below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        flipperBackgroundColor = ContextCompat.getColor(this, R.color.item_view_flipper_background);
        accentColor = ContextCompat.getColor(this, R.color.red_main);
        Display display = this.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        float scale = this.getResources().getDisplayMetrics().density;
        // dp to pixels: at density 3.0, the header is 276 px and the footer 420 px.
        this.headerHeight = 92.0F * scale;
        this.footerHeight = scale * 140.0F;
        this.setContentView(R.layout.activity_square_art);

        final Bundle extras = this.getIntent().getExtras();
        // fromFrame 0 decodes selectedImagePath, sampled to MAX_SIZE and with the orientation
        // given in the extras. fromFrame -3 loads the first cut asset. Any other value decodes the
        // file named by "background". Only the 0 branch assigns the orientation field.
        int fromFrame = extras.getInt("fromFrame", 0);
        int openTab = extras.getInt("OpenTab", -1);

        final Bitmap loadResultBitmap = fromFrame != 0 ? fromFrame == -3 ? loadAssetBitmap(findFirstCutImage()) : BitmapFactory.decodeFile(extras.getString("background")) :
                BitmapDecoder.decodeSampled(extras.getString("selectedImagePath"), extras.getInt("MAX_SIZE"), this.orientation = extras.getInt("orientationImage"));
        this.sourceBitmap = loadResultBitmap;
        // Without a photo nothing can be drawn, so the activity finishes before any view or
        // controller is set up. That is why onDestroy checks collageView for null.
        if (this.sourceBitmap == null) {
            Toast toast = Toast.makeText(this.context, R.string.square_lib_load_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            this.finish();

            return;
        }

        mainLayout = (RelativeLayout) this.findViewById(R.id.nocrop_main_layout);
        // The CollageView constructor reads sourceBitmap and footerHeight, so both must be set
        // before this line.
        collageView = new CollageView(this, width, height);
        mainLayout.addView(collageView);

        new LinearLayoutManager(this.context).setOrientation(RecyclerView.HORIZONTAL);

        viewFlipper = (ViewFlipper) findViewById(R.id.square_view_flipper);
        // Starts on the empty page 6 with no tool showing.
        viewFlipper.setDisplayedChild(6);

        stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
        // Each view added to the sticker container gets a touch-up callback that stores its
        // inverted matrix.
        stickerContainer.setOnHierarchyChangeListener(new StickerChildListener());

        RecyclerView patternList = (RecyclerView) this.findViewById(R.id.recyclerView_pattern);
        LinearLayoutManager patternLayoutManager = new LinearLayoutManager(this.context);
        patternLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        this.colorContainer = (LinearLayout) this.findViewById(R.id.color_container);

        patternList.setLayoutManager(patternLayoutManager);
        // Must run before the next line, which reads colorPanel.patterns.
        this.setupColorPicker();
        patternList.setAdapter(this.colorPanel.patterns);
        patternList.setItemAnimator(new DefaultItemAnimator());

        colorRecycler = (RecyclerView) this.findViewById(R.id.recyclerView_color);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        colorRecycler.setLayoutManager(linearLayoutManager);

        this.findViewById(R.id.rlt_square_decoration_line).bringToFront();

        final HorizontalScrollView footer = (HorizontalScrollView) findViewById(R.id.square_footer);
        footer.bringToFront();

        // The footer scrolls to its right end after 350 ms and back to the left edge at 1350 ms.
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                footer.scrollTo(footer.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 350L);

        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                footer.fullScroll(View.FOCUS_LEFT);
            }
        }, 1350L);

        this.slideInLeft = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left);
        this.slideOutLeft = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_left);
        this.slideInRight = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right);
        this.slideOutRight = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_right);

        // Creates or restores the effect fragment, which later code uses without checks.
        this.showEffectFragment();

        bottomBar = ((LinearLayout) this.findViewById(R.id.ll_square_sp));
        adManager.addBannerAd(this, bottomBar, 1, AdUnitIds.getPrimaryAdUnitId(this));
        adManager.loadInterstitialAd(this.context, AdUnitIds.getDefaultAdUnitId(context));

        bottomBar.bringToFront();

        viewFlipper = (ViewFlipper) findViewById(R.id.square_view_flipper);
        viewFlipper.bringToFront();

        blurValueText = (TextView) findViewById(R.id.square_blur_text_view);

        blurSeekBar = (SeekBar) findViewById(R.id.nocrop_blur_seek_bar);
        // All seek bars share seekBarListener, which tells them apart by view id.
        blurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        cascadeBlurSeekBar = (SeekBar) findViewById(R.id.seekbar_square_cascade_blur);
        cascadeBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        cascadeNumberSeekBar = (SeekBar) findViewById(R.id.seekbar_square_cascade_number);
        cascadeNumberSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Views raised later end up on top, so the sticker layers, raised last, end up above the
        // flipper and footer, which sit above the sticker container and header.
        stickerContainer.bringToFront();
        findViewById(R.id.square_header).bringToFront();
        findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
        footer.bringToFront();
        viewFlipper.bringToFront();
        findViewById(this.stickerLayerId).bringToFront();
        this.textController = new FontCatalog();
        findViewById(this.stickerFragmentId).bringToFront();
        this.stickerController = new StickerController();

        // Restores text and sticker layers only when the activity is being recreated.
        if(state != null) {
            if(this.textController != null) {
                this.textController.restore(this.fragmentActivity, this.stickerContainer, this.stickerLayerId);
            }
            if(this.stickerController != null) {
                this.stickerController.restoreStickerFragment(this.fragmentActivity, this.stickerContainer);
            }
        }

        if(collageView != null) {
            // Builds the first background pattern at the default radius of 14 in non-cascade mode.
            collageView.setPatternMode(collageView.blurRadius, false);
        }

        stickerEditLayout = (FrameLayout) findViewById(R.id.fl_sticker_edit);

        eraserLayout = (FrameLayout) findViewById(R.id.fl_eraser_sticker);
        stickerOptionLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_option);
        eraserOptionLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_eraser);
        transparentLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_transparent);
        motionBlurLayout = (RelativeLayout) findViewById(R.id.ll_sticker_edit_motion_blur);
        stickerBlurLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_blur);
        focalZoomLayout = (RelativeLayout) findViewById(R.id.ll_sticker_edit_focal_zoom);

        opacitySeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        motionDistanceSeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_motion_blur_distance);
        motionDistanceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        motionAngleSeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_motion_blur_angle);
        motionAngleSeekBar.setOnSeekBarChangeListener(seekBarListener);
        focalHorizontalSeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_focal_zoom_horizontal);
        focalHorizontalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        focalVerticalSeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_focal_zoom_vertical);
        focalVerticalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        stickerBlurSeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_blur);
        stickerBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        hairColorLayout = (LinearLayout) findViewById(R.id.ll_sticker_hair_color);
        setupHairColor();

        // openTab 1 opens the blur tool right away. openTab 2 shows the cut-folder pattern list
        // with its back frame and the pip button on page 5. Any other value shows the sticker tool
        // while the stored open count is below 5.
        if(openTab == 1) {
            this.switchFooterPage(6);
            this.showBlurFragment();
        } else if(openTab == 2) {

            backFrame = (ImageView) findViewById(R.id.back_frame);
            findViewById(R.id.button_pip).setVisibility(View.VISIBLE);
            backFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    firstLoad = true;
                    setupPatternList(loadCutStickerList(), true);
                }
            });
            setupPatternList(loadCutStickerList(), true);
            this.switchFooterPage(5);
        } else {
            int times = EditorPrefs.getOpenEditor(this);
            if(times < 5) {
                EditorPrefs.setOpenEditor(this, times);
                showStickerTool();
            }
        }

        // These entry paths leave a cut sticker in temp.png, which is added unselected over the
        // photo.
        if(fromFrame == -3 || fromFrame == -2) {
            try (FileInputStream in = openFileInput("temp.png")) {
                Bitmap decodedBitmap = BitmapFactory.decodeStream(in);
                addStickerView(decodedBitmap, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if(this.adManager != null) {
            this.adManager.destroy();
        }
        super.onDestroy();
        if (this.sourceBitmap != null) {
            this.sourceBitmap.recycle();
        }
        if(collageView != null) {
            if(collageView.extraBitmap != null) {
                collageView.extraBitmap.recycle();
            }
            if(collageView.patternBitmap != null) {
                collageView.patternBitmap.recycle();
            }
        }
        if(colorPanel != null) {
            if(colorPanel.bitmap != null) {
                colorPanel.bitmap.recycle();
            }
        }
        if(collageView != null) {
            if(collageView.patternRenderer != null) {
                collageView.patternRenderer.release();
            }
        }

        if(filterBitmap != null) {
            filterBitmap.recycle();
        }
    }

    /**
     * Each option button hides the option row and opens its sub-panel, seeding the controls from
     * currentSticker. Each done button goes back to the option row. Every branch that reads
     * currentSticker expects a sticker in edit mode, and the eraser branches expect startEraser to
     * have run.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sticker_transparent:
                stickerOptionLayout.setVisibility(View.GONE);
                transparentLayout.setVisibility(View.VISIBLE);
                // The opacity bar's progress is the sticker's alpha value itself, which the seek
                // bar listener writes back unchanged.
                opacitySeekBar.setProgress(currentSticker.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerOptionLayout.setVisibility(View.VISIBLE);
                transparentLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_sticker_eraser:
                startEraser();
                break;
            case R.id.btn_sticker_eraser_size: {
                // The dialog starts at the current stroke width, and the chosen size becomes the
                // new width.
                EraserSettingsDialog.showEraserDialog(this, EraserSettingsDialog.DialogMode.SIZE, (int) eraserView.getStrokeWidth(), new EraserSettingsDialog.SizeSelectedListener() {
                    @Override
                    public void onSizeSelected(int size) {
                        eraserView.setStrokeWidth(size);
                    }
                });
                break;
            }
            case R.id.btn_sticker_eraser_hardness: {
                // The dialog starts at the blur radius divided by two. The chosen value is then
                // set as the blur radius.
                EraserSettingsDialog.showEraserDialog(this, EraserSettingsDialog.DialogMode.HARDNESS, (int) eraserView.getBlurRadius() / 2, new EraserSettingsDialog.SizeSelectedListener() {
                    @Override
                    public void onSizeSelected(int size) {
                        eraserView.setBlurRadius(size);
                    }
                });
                break;
            }
            case R.id.btn_eraser_redo: {
                eraserView.redo();
                break;
            }
            case R.id.btn_eraser_undo: {
                eraserView.undo();
                break;
            }
            case R.id.btn_eraser_sticker_done: {
                removeEraser(true);
                break;
            }
            case R.id.btn_sticker_motion_blur: {
                stickerOptionLayout.setVisibility(View.GONE);
                motionBlurLayout.setVisibility(View.VISIBLE);
                // Motion blur values are stored as floats and shown as tenths on bars with a
                // maximum of 50. For example, a distance of 2.5 shows as 25, and
                // onStopTrackingTouch divides by 10 again.
                int distance = (int)(currentSticker.getMotionBlurDistance() * 10);
                motionDistanceSeekBar.setProgress(distance);
                motionDistanceSeekBar.setMax(50);
                int angle = (int)(currentSticker.getMotionBlurAngle() * 10);
                motionAngleSeekBar.setProgress(angle);
                motionAngleSeekBar.setMax(50);
                break;
            }
            case R.id.btn_motion_blur_sticker_done: {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                motionBlurLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_sticker_focal_zoom: {
                stickerOptionLayout.setVisibility(View.GONE);
                focalZoomLayout.setVisibility(View.VISIBLE);
                focalHorizontalSeekBar.setProgress(currentSticker.getFocalZoomHorizontal());
                focalVerticalSeekBar.setProgress(currentSticker.getFocalZoomVertical());
                break;
            }
            case R.id.btn_focal_zoom_sticker_done: {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                focalZoomLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_sticker_blur: {
                stickerOptionLayout.setVisibility(View.GONE);
                stickerBlurLayout.setVisibility(View.VISIBLE);
                // Converts the sticker's blur radius back to bar progress with blurToProgress.
                stickerBlurSeekBar.setProgress(blurToProgress(currentSticker.getBlurSticker()));
                break;
            }
            case R.id.btn_blur_sticker_done: {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                stickerBlurLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_frame_hair_color: {
                stickerOptionLayout.setVisibility(View.GONE);
                hairColorLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.btn_frame_hair_color_back: {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                hairColorLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        if(this.adManager != null) {
            this.adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ArtHelper.handlePermissions(this, requestCode, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(this.textController == null) {
            this.textController = new FontCatalog();
        }

        if(this.stickerController == null) {
            this.stickerController = new StickerController();
        }

        if(this.stickerContainer == null) {
            this.stickerContainer = (FrameLayout) this.findViewById(R.id.sticker_view_container);
            this.stickerContainer.bringToFront();
            View view = this.findViewById(R.id.square_header);
            if(view != null) {
                view.bringToFront();
            }
            this.findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
            this.findViewById(R.id.rlt_square_decoration_line).bringToFront();
            HorizontalScrollView scrollView = (HorizontalScrollView) this.findViewById(R.id.square_footer);
            if(scrollView != null) {
                scrollView.bringToFront();
            }
            if(this.viewFlipper == null) {
                this.viewFlipper = (ViewFlipper) this.findViewById(R.id.square_view_flipper);
            }
            if(this.viewFlipper != null) {
                this.viewFlipper.bringToFront();
            }
        }
        if(this.textController != null) {
            this.textController.restoreState(this.fragmentActivity, savedInstanceState, this.stickerContainer, this.stickerLayerId, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.adManager != null) {
            this.adManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(this.textController == null) {
            this.textController = new FontCatalog();
        }
        if(this.textController != null) {
            this.textController.saveState(outState, this.stickerContainer, null);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Exports the frame on the background thread. On the UI thread afterwards it picks the
     * follow-up from the request code passed to execute, one of saveRequest, instagramRequest or
     * shareRequest.
     */
    private class SaveTask extends LegacyAsyncTask<Object, Object, Object> {
        ProgressDialog progressDialog;
        int requestCode = 0;
        String savedPath = null;

        @Override
        protected Object doInBackground(Object... params) {
            if(params != null) {
                // execute is always called with one Integer, which becomes the follow-up choice.
                requestCode = (Integer) params[0];
            }
            // exportImage returns null when writing the file fails.
            savedPath = collageView.exportImage();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                // Dismissing the progress dialog is guarded because the activity's window may be
                // gone by this point.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.cancel();
                }
            }
            catch (Exception ignored) {
            }
            ImageUtils.logMemory(SquareArtActivity.this.context);
            // On failure only a toast appears, with no follow-up and no media scan.
            if (savedPath == null) {
                Toast.makeText(SquareArtActivity.this.context, R.string.art_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            if (requestCode == saveRequest) {
                super.onPostExecute(result);
                Toast toast = Toast.makeText(SquareArtActivity.this.context, String.format(SquareArtActivity.this.getString(R.string.save_image_lib_image_saved_message), SquareArtActivity.this.getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                SquareArtActivity.this.finish();
            } else if (requestCode == instagramRequest) {
                try {
                    // Sends the saved file with the hashtag text to one fixed package under
                    // request 470. If the app is absent, the exception leads to a toast and
                    // SaveActivity instead.
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("image/*");
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(savedPath)));
                    shareIntent.putExtra("android.intent.extra.TEXT", String.valueOf(SquareArtActivity.this.getString(R.string.hashtag_twitter)) + " ");
                    shareIntent.setPackage("com.instagram.android");
                    SquareArtActivity.this.startActivityForResult(shareIntent, 470);
                }
                catch (Exception e) {
                    Toast toast = Toast.makeText(SquareArtActivity.this.context, SquareArtActivity.this.getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    SquareArtActivity.this.openSaveActivity(savedPath, false);
                }
            } else if (requestCode == shareRequest) {
                SquareArtActivity.this.openSaveActivity(savedPath, true);
            }
            // Every successful save is passed to the media scanner with a JPEG mime type, which
            // matches the format exportImage writes.
            new MediaScanner(SquareArtActivity.this, new File(savedPath), "image/jpeg").onMediaScannerConnected();
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(SquareArtActivity.this.context);
            this.progressDialog.setMessage(SquareArtActivity.this.getString(R.string.save_image_lib_saving_message));
            this.progressDialog.show();
        }
    }

    /**
     * The effect fragment's output is drawn over the photo with the same transform, so it tracks
     * moves, rotations and zooms.
     */
    class FilterResultListener implements SquareLibraryFragment.BitmapCallback {
        @Override
        public void onBitmapReady(Bitmap bitmap) {
            collageView.extraBitmap = bitmap;
            collageView.postInvalidate();
        }
    }

    /**
     * Mode 0 means a plain fill. A selected color and a loaded tile both go through fillPaint. A
     * ready custom bitmap swaps in a rebuilt pattern.
     */
    class PatternSelectionListener implements PatternSelector.PatternCallback {
        @Override
        public void onLoadStarted() {
            collageView.mode = 0;
        }

        @Override
        public void onPatternSelected(int position) {
            // The position argument is passed on as the fill color value.
            collageView.setFillColor(position);
        }

        @Override
        public void onPatternLoaded(int position, Bitmap bitmap) {
            collageView.setPatternBitmap(position, bitmap);
        }

        @Override
        public void onBitmapReady(Bitmap bitmap) {
            if (bitmap != null) {
                if(collageView != null && collageView.patternBitmap != null) {
                    // The old pattern is recycled because setPatternMode assigns a newly chosen
                    // bitmap to patternBitmap right after.
                    collageView.patternBitmap.recycle();
                }

                if(collageView != null) {
                    collageView.setPatternMode(collageView.blurRadius, false);
                    collageView.mode = 1;
                    collageView.invalidate();
                }
            }
        }
    }

    // Draws the photo inside the square or original-ratio frame, with its background and cascade copies.
    class CollageView extends View {
        /**
         * Last touch position of the active pointer, used to turn each move into a translation
         * delta.
         */
        float lastX;
        float lastY;
        /**
         * Top-left corner of the frame in view pixels, set by recomputeLayout.
         */
        int offsetX;
        int offsetY;
        /**
         * Tile bitmap for the fillPaint shader, set by setPatternBitmap.
         */
        Bitmap overlayBitmap;
        Bitmap patternBitmap;
        PatternRenderer patternRenderer;
        /**
         * Effect result drawn over the photo with the same transform. setSourceBitmap also points
         * it at the photo itself.
         */
        Bitmap extraBitmap;
        /**
         * 0 draws the fillPaint rectangle, 1 draws the pattern bitmap behind the photo, and 2 adds
         * the cascade cells on top of the pattern.
         */
        int mode = 0;
        /**
         * Radius last used to build the pattern. setPatternMode updates it from the renderer, and
         * refreshCanvas and the cascade button reuse it.
         */
        private int blurRadius = 14;
        /**
         * Source rectangle within the pattern bitmap that each cascade cell shows, set by
         * computeClip.
         */
        Rect clipRect = new Rect();
        /**
         * Number of cascade cells drawn. The cascade number bar sets it to progress + 1.
         */
        int divisions = 4;
        float cellWidth = 120f;
        float cellHeight = 120f;
        RectF[] cellRects = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};
        PointF center = new PointF();
        Paint borderPaint = new Paint();
        Path guideHorizontalTransformed = new Path();
        Path guideVerticalTransformed = new Path();
        /**
         * Snapping window in degrees for RotationListener.
         */
        float snapThreshold = 4f;
        float[] tempCenter = new float[2];
        /**
         * Detector angle already applied during the current rotation gesture. A second pointer
         * going up resets it to 0.
         */
        float rotation = 0;
        boolean snapped;
        private int activePointer;
        float scaleFactor;
        float[] tempPoint;
        private RectF bounds;
        RotationDetector.Listener rotationListener;
        float[] matrixValues;
        /**
         * 0 is the square frame and 1 the frame with the photo's own aspect ratio.
         */
        int ratioMode;
        int viewWidth;
        /**
         * View height minus the footer, which is the room the frame is fitted into.
         */
        int viewHeight;
        /**
         * Full view height, the lower edge of the side and bottom background bars.
         */
        int bottomBound;
        Paint bitmapPaint;
        /**
         * Maps photo pixels to view pixels. Drawing, hit testing, snapping guides, sticker
         * placement and export all go through it.
         */
        Matrix transform;
        /**
         * Frame size in view pixels, recomputed whenever the ratio mode or photo changes.
         */
        int cropWidth;
        int cropHeight;
        float imageWidth;
        float imageHeight;
        Path guideVertical;
        Path guideHorizontal;
        private RotationDetector rotationDetector;
        Paint backgroundPaint;
        Paint accentPaint;
        Matrix patternMatrix;
        Paint fillPaint;

        /**
         * The frame starts as a square of the smaller screen side, and recomputeLayout then sizes
         * it against the height left after the footer. The photo must already be in sourceBitmap.
         */
        public CollageView(Context context, int width, int height) {
            super(context);
            new Matrix();
            this.snapped = false;
            this.activePointer = -1;
            this.scaleFactor = 1.0f;
            this.tempPoint = new float[2];
            this.bounds = new RectF();
            new RectF();
            this.rotationListener = new RotationListener();
            this.matrixValues = new float[9];
            this.ratioMode = 0;
            this.viewWidth = width;
            this.viewHeight = (int) (height - SquareArtActivity.this.footerHeight);
            this.bottomBound = height;
            this.bitmapPaint = new Paint();
            this.transform = new Matrix();
            this.cropHeight = this.cropWidth = Math.min(width, height);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            this.imageWidth = (float) SquareArtActivity.this.sourceBitmap.getWidth();
            this.imageHeight = (float) SquareArtActivity.this.sourceBitmap.getHeight();
            this.bounds.set(0.0f, 0.0f, this.imageWidth, this.imageHeight);

            // Guide dashes and gaps are one fortieth of the view width and the stroke is one sixth
            // of that. On a 1080 px wide view that gives 27 px dashes and a 4.5 px stroke.
            float intervals = this.viewWidth / 40.f;
            if (intervals <= 0.0f) {
                intervals = 5.0f;
            }
            float stroke = intervals / 6f;
            if (stroke <= 0.0f) {
                stroke = 5.0f;
            }
            borderPaint.setStrokeWidth(stroke);
            borderPaint.setPathEffect(new DashPathEffect(new float[] {intervals, intervals}, 0F));
            this.guideVertical = new Path();
            this.guideHorizontal = new Path();
            this.recomputeLayout();
            // The scale detector is kept on the activity, and onTouchEvent feeds it through that
            // field.
            SquareArtActivity.this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            this.rotationDetector = new RotationDetector(this.rotationListener);
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setColor(ContextCompat.getColor(SquareArtActivity.this, R.color.background_main));
            this.accentPaint = new Paint();
            this.accentPaint.setColor(Color.YELLOW);
            this.accentPaint.setStrokeWidth(20.0f);
            this.patternMatrix = new Matrix();
            this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillPaint.setColor(Color.WHITE);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.updateGuides();
        }

        /**
         * Draws the same layers as onDraw, without guides or background bars, into a bitmap that
         * takes the frame's region at full output size. The longer frame side is scaled to
         * ImageUtils.getMaxImageSize, with 2048 as the requested size. For example, if that
         * returns 2048 for a 1000 x 1000 frame, the scale is 2.048 and the output is 2048 x 2048.
         * Stickers and text are drawn last, each through its own matrix.
         */
        private String exportImage() {
            int maxSize = 2048;
            float maxImageDim = (float) Math.max(this.cropHeight, this.cropWidth);
            float scale = ImageUtils.getMaxImageSize(SquareArtActivity.this.context, maxSize) / maxImageDim;
            int outputWidth = (int) (this.cropWidth * scale);
            int outputHeight = (int) (this.cropHeight * scale);
            // If either scaled side is 0 or less, that side falls back to the frame size in view
            // pixels.
            Bitmap out = Bitmap.createBitmap(outputWidth > 0 ? outputWidth : this.cropWidth, outputHeight > 0 ? outputHeight : this.cropHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Matrix mat = new Matrix();
            mat.reset();
            // Shifting by the frame offset first moves the frame's corner to the bitmap origin,
            // and the scale then enlarges it to the output size.
            mat.postTranslate(-this.offsetX, -this.offsetY);
            mat.postScale(scale, scale);
            canvas.setMatrix(mat);
            if (mode == 0) {
                canvas.drawRect(this.offsetX, this.offsetY, this.offsetX + cropWidth, this.offsetY + cropHeight, fillPaint);
            }
            if (patternBitmap != null && !patternBitmap.isRecycled()) {
                if (mode == 1 || mode == 2) {
                    canvas.drawBitmap(this.patternBitmap, this.patternMatrix, this.bitmapPaint);
                    if (mode == 2) {
                        for (int i = 0; i < this.divisions; ++i) {
                            canvas.drawBitmap(this.patternBitmap, this.clipRect, this.cellRects[i], this.bitmapPaint);
                        }
                    }
                }
            }
            canvas.drawBitmap(SquareArtActivity.this.sourceBitmap, this.transform, this.bitmapPaint);
            if (extraBitmap !=  null && !extraBitmap.isRecycled()) {
                canvas.drawBitmap(extraBitmap, this.transform, this.bitmapPaint);
            }
            for (int i = 0; i < SquareArtActivity.this.stickerContainer.getChildCount(); i ++) {
                Matrix matrix = new Matrix();
                View view = SquareArtActivity.this.stickerContainer.getChildAt(i);
                if (view instanceof StickerView) {
                    StickerView stickerView = (StickerView) view;
                    ParcelableSticker sticker = stickerView.getStickerData();

                    // Each sticker's own matrix gets the same offset shift and scale as the frame,
                    // and its bitmap is drawn at the sticker's stored offsets.
                    matrix.set(sticker.getMatrix());
                    matrix.postTranslate(-offsetX, -offsetY);
                    matrix.postScale(scale, scale);

                    canvas.setMatrix(matrix);
                    Bitmap bitmap = stickerView.getSavedStickerBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        canvas.drawBitmap(bitmap, sticker.offsetX, sticker.offsetY, stickerView.bitmapPaint);
                    }
                } else if (view instanceof TextStickerView) {
                    final TextItem textItem = ((TextStickerView) view).getTextData();
                    // A locked text item keeps an identity matrix, so only the offset shift and
                    // scale are applied to it.
                    if(!textItem.isLocked()) {
                        matrix.set(textItem.getMatrix());
                    }
                    matrix.postTranslate(-this.offsetX, -this.offsetY);
                    matrix.postScale(scale, scale);
                    canvas.setMatrix(matrix);
                    FontCatalog.drawText(canvas, textItem, this.viewWidth);
                }
            }

            // The file name is the current time in milliseconds. If the write fails, the stream is
            // closed and null is returned in place of the path.
            String filePath = StoragePaths.getDirectoryPath(SquareArtActivity.this) + String.valueOf(System.currentTimeMillis()) + ".jpg";
            // The folder is created before the stream is opened.
            new File(filePath).getParentFile().mkdirs();
            try (OutputStream fos = new FileOutputStream(filePath)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                filePath = null;
            }
            // The output bitmap is recycled whether or not the write succeeded.
            out.recycle();
            return filePath;
        }

        /**
         * Guide lines are kept in photo coordinates through the photo's center and reach one fifth
         * beyond each edge. For a 500 x 400 photo, the vertical guide runs at x = 250 from y = -80
         * to y = 480. onDraw maps them through the transform.
         */
        private void updateGuides() {
            this.guideVertical.reset();
            this.guideHorizontal.reset();
            this.guideVertical.moveTo(this.imageWidth / 2.0f, (- this.imageHeight) / 5.0f);
            this.guideVertical.lineTo(this.imageWidth / 2.0f, this.imageHeight * 6.0f / 5.0f);
            this.guideHorizontal.moveTo((- this.imageWidth) / 5.0f, this.imageHeight / 2.0f);
            this.guideHorizontal.lineTo(this.imageWidth * 6.0f / 5.0f, this.imageHeight / 2.0f);
        }

        /**
         * Reads the angle from the matrix's first row and rounds it to whole degrees. atan2
         * cancels a uniform scale, so zoom does not change the result.
         */
        float getRotationAngle(Matrix matrix) {
            matrix.getValues(this.matrixValues);
            float rotation = (float)Math.round(Math.atan2(matrixValues[1], matrixValues[0]) * 57.29577951308232);
            return rotation;
        }

        /**
         * Switches between the square and original-ratio frames, refits the photo, and moves
         * stickers with the new transform.
         */
        public void toggleOrientation() {
            ratioMode = ratioMode == 0 ? 1 : 0;
            this.recomputeLayout();

            applyMatrixToStickers(transform);
        }

        /**
         * Removing the shader makes the plain color show in place of any tile.
         */
        void setFillColor(int color) {
            if (this.fillPaint == null) {
                this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            this.fillPaint.setShader(null);
            this.fillPaint.setColor(color);
            this.postInvalidate();
        }

        /**
         * right and bottom are clamped to the photo size and then turned into a width and height.
         * If either comes out 0 or less, nothing changes. For example, x 100, y 50, right 600,
         * bottom 450 gives a 500 x 400 photo. The effect fragment gets the new photo, the old one
         * is recycled if it is a different object, and the layout and fit are redone.
         */
        public void cropTo(int x, int y, int right, int bottom) {
            Bitmap originalBitmap = SquareArtActivity.this.sourceBitmap;
            if(right > imageWidth) {
                right = (int)imageWidth;
            }
            if(bottom > imageHeight) {
                bottom = (int)imageHeight;
            }

            right = right - x;
            if(right > 0) {
                bottom = bottom - y;
                if(bottom > 0) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                        SquareArtActivity.this.sourceBitmap = PatternRenderer.cropBitmapCompat(originalBitmap, x, y, right, bottom, false);
                    } else {
                        SquareArtActivity.this.sourceBitmap = Bitmap.createBitmap(originalBitmap, x, y, right, bottom);
                    }
                    effectFragment.setBitmap(SquareArtActivity.this.sourceBitmap);
                    effectFragment.refresh();

                    // Bitmap.createBitmap may return the source itself when the region covers the
                    // whole bitmap, and then it must not be recycled.
                    if(originalBitmap != sourceBitmap) {
                        originalBitmap.recycle();
                    }

                    imageHeight = sourceBitmap.getHeight();
                    imageWidth = sourceBitmap.getWidth();
                    bounds.set(0f, 0f, imageWidth, imageHeight);
                    recomputeLayout();
                    updateGuides();
                    applyTransform(0);
                }
            }
        }

        /**
         * Position -1 resets fillPaint to plain white. Any other position tiles the given bitmap
         * in both directions. A null or recycled bitmap is ignored without a redraw.
         */
        void setPatternBitmap(int position, Bitmap overlayBmp) {
            if (this.fillPaint == null) {
                this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.fillPaint.setColor(Color.WHITE);
            }
            if (position == -1) {
                this.fillPaint.setShader(null);
                this.fillPaint.setColor(Color.WHITE);
            } else {
                if (overlayBmp == null || overlayBmp.isRecycled()) {
                    return;
                }
                this.overlayBitmap = overlayBmp;
                this.fillPaint.setShader(new BitmapShader(overlayBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
            this.postInvalidate();
        }

        /**
         * Calling this switches mode to 1 (pattern) or 2 (pattern plus cascade). The custom bitmap
         * picked from the color panel is used directly only when radius is 0. Otherwise the renderer
         * builds a pattern from that bitmap, or from the photo when no custom bitmap exists.
         */
        public void setPatternMode(int radius, boolean cascade) {
            if (this.patternRenderer == null) {
                this.patternRenderer = new PatternRenderer();
            }
            this.mode = cascade ? 2 : 1;
            if (SquareArtActivity.this.colorPanel != null && SquareArtActivity.this.colorPanel.bitmap != null && !SquareArtActivity.this.colorPanel.bitmap.isRecycled() && radius == 0) {
                this.patternBitmap = SquareArtActivity.this.colorPanel.bitmap;
                this.blurRadius = 0;
            } else {
                if (SquareArtActivity.this.colorPanel != null && SquareArtActivity.this.colorPanel.bitmap != null && !SquareArtActivity.this.colorPanel.bitmap.isRecycled()) {
                    this.patternBitmap = this.patternRenderer.render(SquareArtActivity.this, SquareArtActivity.this.colorPanel.bitmap, radius);
                } else {
                    this.patternBitmap = this.patternRenderer.render(SquareArtActivity.this, SquareArtActivity.this.sourceBitmap, radius);
                }
                this.blurRadius = this.patternRenderer.getRadius();
            }
            // The pattern is fitted to cover the frame, and the cascade source rectangle is sized
            // from the pattern's own dimensions.
            this.fitMatrix(this.patternMatrix, this.patternBitmap.getWidth(), this.patternBitmap.getHeight());
            this.computeClip(this.patternBitmap.getWidth(), this.patternBitmap.getHeight());
            this.postInvalidate();
        }

        /**
         * Replaces the photo and passes it to the effect fragment. Mode 0 then fits the photo
         * inside the frame, but the frame size itself is not recomputed.
         */
        public void setImage(final Bitmap bitmap) {
            SquareArtActivity.this.sourceBitmap = bitmap;
            effectFragment.setBitmap(SquareArtActivity.this.sourceBitmap);
            effectFragment.refresh();
            this.imageHeight = (float)SquareArtActivity.this.sourceBitmap.getHeight();
            this.imageWidth = (float)SquareArtActivity.this.sourceBitmap.getWidth();
            this.applyTransform(0);
        }

        /**
         * Center-crop fit: the larger of the two scale ratios makes the bitmap cover the whole
         * frame, and the translation centers it. For a 1000 x 1000 frame and a 2000 x 1000 bitmap,
         * the scale is 1 and tX is offsetX - 500.
         */
        void fitMatrix(Matrix matrix, float width, float height) {
            matrix.reset();
            float scale = Math.max(this.cropWidth / width, this.cropHeight / height);
            float tX = this.offsetX + (this.cropWidth - width * scale) / 2.0f;
            float tY = this.offsetY + (this.cropHeight - height * scale) / 2.0f;
            matrix.postScale(scale, scale);
            matrix.postTranslate(tX, tY);
        }

        /**
         * Maps the photo's bounds through the transform to an axis-aligned box. For a rotated
         * photo that box is larger than the photo, so touches near its corners still count as
         * inside.
         */
        public boolean isPointInside(float x, float y) {
            this.bounds.set(0.0f, 0.0f, this.imageWidth, this.imageHeight);
            this.tempPoint[0] = x;
            this.tempPoint[1] = y;
            this.transform.mapRect(this.bounds);
            if (this.bounds.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * The photo's center mapped through the transform. The same PointF is reused on every
         * call, so callers must read it before calling again.
         */
        PointF getCenter() {
            if (this.center == null) {
                this.center = new PointF();
            }
            if (this.tempCenter == null) {
                this.tempCenter = new float[2];
            }
            float f = this.imageHeight / 2.0f;
            this.tempCenter[0] = this.imageWidth / 2.0f;
            this.tempCenter[1] = this.imageHeight / 2.0f;
            this.transform.mapPoints(this.tempCenter);
            this.center.set(this.tempCenter[0], this.tempCenter[1]);
            return this.center;
        }

        /**
         * The square frame takes the largest centered square from the pattern. The original-ratio
         * frame takes the largest centered rectangle with the photo's aspect ratio. For an 800 x
         * 600 pattern, square mode gives (100, 0, 700, 600). For a 400 x 800 photo in ratio mode,
         * the clip is 300 wide, from 250 to 550.
         */
        void computeClip(float width, float height) {
            if (this.ratioMode == 0) {
                float min = Math.min(width, height);
                int left = (int)((width - min) / 2.0f);
                int top = (int)((height - min) / 2.0f);
                this.clipRect.set(left, top, (int)(left + min), (int)(top + min));
                return;
            }
            int left;
            int bottom;
            int top;
            int right;
            float imageRatio = this.imageWidth / this.imageHeight;
            if (imageRatio < width / height) {
                float clipWidth = imageRatio * height;
                left = (int)((width - clipWidth) / 2.0f);
                right = (int)(left + clipWidth);
                bottom = (int)height;
                top = 0;
            } else {
                float clipHeight = width / imageRatio;
                top = (int)((height - clipHeight) / 2.0f);
                bottom = (int)(top + clipHeight);
                right = (int)width;
                left = 0;
            }
            this.clipRect.set(left, top, right, bottom);
        }

        public void applyTransform(int mode) {
            // The center is read before mode 0 resets the matrix. Only the rotate and mirror modes
            // use it, to turn or flip the photo in place.
            PointF center = this.getCenter();
            if (mode == 0) {
                this.transform.reset();
                // Fit-inside uses the smaller scale ratio, so the whole photo shows. For a 1000 x
                // 1000 frame and a 2000 x 1000 photo, the scale is 0.5 and the photo sits 250 px
                // below the frame's top.
                float scale = Math.min((float)this.cropWidth / this.imageWidth, (float)this.cropHeight / this.imageHeight);
                float tX = (float)this.offsetX + ((float)this.cropWidth - this.imageWidth * scale) / 2.0f;
                float tY = (float)this.offsetY + ((float)this.cropHeight - this.imageHeight * scale) / 2.0f;
                this.transform.postScale(scale, scale);
                this.transform.postTranslate(tX, tY);
            } else if (mode == 1) {
                this.fitMatrix(this.transform, this.imageWidth, this.imageHeight);
            } else if (mode == 3) {
                this.transform.postRotate(-90.0f, center.x, center.y);
            } else if (mode == 2) {
                this.transform.postRotate(90.0f, center.x, center.y);
            } else if (mode == 4) {
                this.transform.postScale(-1.0f, 1.0f, center.x, center.y);
            } else if (mode == 5) {
                this.transform.postScale(1.0f, -1.0f, center.x, center.y);
            }

            applyMatrixToStickers(this.transform);

            this.postInvalidate();
        }

        /**
         * Sizes the frame, centers it horizontally in the view and vertically below the header,
         * and resets the transform to fit the photo inside it, which discards any user move, zoom
         * or rotation. For a 1080 x 1500 area in square mode, the frame is 1080 wide at offsetX 0
         * and offsetY headerHeight + 210. The pattern matrix and clip are then refitted.
         */
        public void recomputeLayout() {
            float scale;
            if (this.ratioMode == 0) {
                int dim = Math.min(this.viewWidth, this.viewHeight);
                this.cropWidth = dim;
                this.cropHeight = dim;
            } else if (this.ratioMode == 1) {
                scale = Math.min((float)this.viewWidth / this.imageWidth, (float)this.viewHeight / this.imageHeight);
                this.cropWidth = (int)(this.imageWidth * scale);
                this.cropHeight = (int)(this.imageHeight * scale);
            }
            this.offsetX = Math.abs(this.viewWidth - this.cropWidth) / 2;
            this.offsetY = (int)(SquareArtActivity.this.headerHeight + Math.abs(this.viewHeight - this.cropHeight) / 2);
            scale = Math.min((float)this.cropWidth / this.imageWidth, (float)this.cropHeight / this.imageHeight);
            float tX = (float)this.offsetX + ((float)this.cropWidth - this.imageWidth * scale) / 2.0f;
            float tY = (float)this.offsetY + ((float)this.cropHeight - this.imageHeight * scale) / 2.0f;
            this.transform.reset();
            this.transform.postScale(scale, scale);
            this.transform.postTranslate(tX, tY);

            this.updateGuides();

            if (this.patternBitmap != null && !this.patternBitmap.isRecycled()) {
                this.fitMatrix(this.patternMatrix, (float)this.patternBitmap.getWidth(), (float)this.patternBitmap.getHeight());
                this.computeClip(this.patternBitmap.getWidth(), this.patternBitmap.getHeight());
            }
            this.invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Each cascade inset step is a fraction of a quarter of the frame. For a 1000 px frame
            // with 4 divisions, the step is 50 px, so the cells are inset 50, 100, 150 and 200 px
            // per side and the innermost is 600 px wide.
            this.cellWidth = this.cropWidth / 4;
            this.cellHeight = this.cropHeight / 4;
            if (this.mode == 0) {
                canvas.drawRect((float)this.offsetX, (float)this.offsetY, (float)(this.offsetX + this.cropWidth), (float)(this.offsetY + this.cropHeight), this.fillPaint);
            }
            if (this.mode == 2) {
                int cellNumber;
                float insetStepX = this.cellWidth / (this.divisions + 1);
                float insetStepY = this.cellHeight / (this.divisions + 1);
                for (int i = 0; i < this.divisions; ++i) {
                    cellNumber = i + 1;
                    RectF rectF = this.cellRects[i];
                    int left = this.offsetX;
                    float insetX = cellNumber * insetStepX;
                    int top = this.offsetY;
                    float insetY = cellNumber * insetStepY;
                    rectF.set(left + insetX, top + insetY, (left + this.cropWidth) - insetX, (top + this.cropHeight) - insetY);
                }
            }
            // Layers go bottom to top: fill or pattern, cascade cells, photo, effect result, then
            // guides while snapped.
            if (this.patternBitmap != null && !this.patternBitmap.isRecycled()) {
                if (this.mode == 1 || this.mode == 2) {
                    canvas.drawBitmap(this.patternBitmap, this.patternMatrix, this.bitmapPaint);
                    if (this.mode == 2) {
                        for (int i = 0; i < this.divisions; ++i) {
                            canvas.drawBitmap(this.patternBitmap, this.clipRect, this.cellRects[i], this.bitmapPaint);
                        }
                    }
                }
            }
            canvas.drawBitmap(SquareArtActivity.this.sourceBitmap, this.transform, this.bitmapPaint);
            if (this.extraBitmap !=  null && !this.extraBitmap.isRecycled()) {
                canvas.drawBitmap(this.extraBitmap, this.transform, this.bitmapPaint);
            }
            if (this.snapped) {
                guideVertical.transform(transform, guideVerticalTransformed);
                guideHorizontal.transform(transform, guideHorizontalTransformed);
                canvas.drawPath(guideVerticalTransformed, borderPaint);
                canvas.drawPath(guideHorizontalTransformed, borderPaint);
            }
            // Four background bars cover everything outside the frame, so a photo dragged past the
            // frame edge is hidden there.
            canvas.drawRect(0.0f, 0.0f, (float)this.viewWidth, (float)this.offsetY, backgroundPaint);
            canvas.drawRect((float)this.offsetX, (float)(this.offsetY + this.cropHeight), (float)this.viewWidth, (float)this.bottomBound, backgroundPaint);
            canvas.drawRect(0.0f, 0.0f, (float)this.offsetX, (float)this.bottomBound, backgroundPaint);
            canvas.drawRect((float)(this.offsetX + this.cropWidth), (float)this.offsetY, (float)this.viewWidth, (float)this.bottomBound, backgroundPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            SquareArtActivity.this.scaleDetector.onTouchEvent(event);
            this.rotationDetector.handleTouch(event);
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    float x = event.getX();
                    float y = event.getY();
                    if (this.isPointInside(x, y)) {
                        this.lastX = x;
                        this.lastY = y;
                        this.activePointer = event.getPointerId(0);
                        break;
                    }
                    // Returning false on a down outside the photo stops this view from getting the
                    // rest of that gesture.
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    int ptrIndex = event.findPointerIndex(this.activePointer);
                    float x = event.getX(ptrIndex);
                    float y = event.getY(ptrIndex);
                    this.transform.postTranslate(x - this.lastX, y - this.lastY);
                    this.lastX = x;
                    this.lastY = y;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    this.snapped = false;
                    this.activePointer = -1;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    this.snapped = false;
                    this.rotation = 0;
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == this.activePointer) {
                        // When the tracked pointer lifts, tracking moves to the other of the first
                        // two pointers from where it is now, so the photo does not jump.
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        this.lastX = event.getX(newPointerIndex);
                        this.lastY = event.getY(newPointerIndex);
                        this.activePointer = event.getPointerId(newPointerIndex);
                        break;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    this.snapped = false;
                    this.activePointer = -1;
                    break;
                }
            }
            applyMatrixToStickers(this.transform);
            this.postInvalidate();
            return true;
        }

        // Rotates the photo and snaps it to the nearest right angle when close enough.
        class RotationListener implements RotationDetector.Listener {
            @Override
            public void onRotate(RotationDetector rotationDetector) {
                float currentImageAngle;
                // The candidate angle is the transform's angle minus the part of the gesture
                // already applied plus the detector's angle. When it lands within 4 degrees of 0,
                // ±90 or ±180, the applied angle is chosen so the photo settles exactly there. For
                // example, at transform 0 with rotation 0 and a detector angle of 3, the result is
                // 0, so nothing turns. At 10 there is no snap and the photo turns by -10.
                float newImageAngle = rotationDetector.getAngle();
                float newTransformAngle = getRotationAngle(transform);
                // Already resting on a right angle with the gesture still inside the window, the
                // photo stays put and the guides show.
                if ((newTransformAngle == 0 || newTransformAngle == 90 || newTransformAngle == 180 || newTransformAngle == -180 || newTransformAngle == -90) && Math.abs(rotation - newImageAngle) < snapThreshold) {
                    snapped = true;
                    return;
                }
                if (Math.abs(newTransformAngle - rotation + newImageAngle) < snapThreshold) {
                    snapped = true;
                    currentImageAngle = rotation - newTransformAngle;
                } else if (Math.abs(90 - (newTransformAngle - rotation + newImageAngle)) < snapThreshold) {
                    snapped = true;
                    currentImageAngle = rotation + 90 - newTransformAngle;
                } else if (Math.abs(180 - (newTransformAngle - rotation + newImageAngle)) < snapThreshold) {
                    snapped = true;
                    currentImageAngle = rotation + 180 - newTransformAngle;
                } else if (Math.abs(-180 - (newTransformAngle - rotation + newImageAngle)) < snapThreshold) {
                    snapped = true;
                    currentImageAngle = rotation - 180 - newTransformAngle;
                } else if (Math.abs(-90 - (newTransformAngle - rotation + newImageAngle)) < snapThreshold) {
                    snapped = true;
                    currentImageAngle = rotation - 90 - newTransformAngle;
                } else {
                    snapped = false;
                    currentImageAngle = newImageAngle;
                }
                PointF center = getCenter();
                transform.postRotate(rotation - currentImageAngle, center.x, center.y);
                rotation = currentImageAngle;
                invalidate();
            }
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each event's factor is clamped to 0.1 through 5 before it scales the photo
                // around its center.
                scaleFactor = detector.getScaleFactor();
                detector.isInProgress();
                CollageView.this.scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                PointF center = CollageView.this.getCenter();
                CollageView.this.transform.postScale(scaleFactor, scaleFactor, center.x, center.y);
                CollageView.this.invalidate();

                return true;
            }
        }
    }

    final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private String path;
        private String mimeType;
        private MediaScannerConnection connection;

        /**
         * Connects to the scanner when constructed. The connection is closed when a scan
         * completes.
         */
        public MediaScanner(Context context, File file, String mimeType) {
            this.path = file.getAbsolutePath();
            this.mimeType = mimeType;
            this.connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            MediaScannerConnection.scanFile(SquareArtActivity.this, new String[]{this.path}, new String[]{this.mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    MediaScanner.this.connection.disconnect();
                }
            });
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.connection.disconnect();
        }
    }

    /**
     * Leaves the editor without saving.
     */
    class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            SquareArtActivity.this.activity.finish();
        }
    }

    /**
     * While a blur bar is dragged, only the number on screen changes. The pattern is rebuilt once,
     * when the bar is released.
     */
    class BlurSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();
            if (id == R.id.nocrop_blur_seek_bar || id == R.id.seekbar_square_cascade_blur) {
                // Shows progress / 4, the same mapping as progressToBlur but truncated, for
                // example 57 shows 14.
                int progressValue = (int) ((float) progress / 4.0f);
                blurValueText.setText("" + progressValue);
            } else if (id == R.id.seekbar_square_cascade_number) {
                // Progress 2 draws 3 cascade cells.
                collageView.divisions = progress + 1;
                collageView.invalidate();
            } else if(id == R.id.seekbar_sticker_blur) {
                if(currentSticker != null) {
                    // Converts with progressToBlur and truncates, so progress 57 sets a blur of
                    // 14.
                    int blurVal = (int) progressToBlur(progress);
                    currentSticker.setBlurSticker(blurVal);
                }
            } else if(id == R.id.seekbar_sticker_opacity) {
                if(currentSticker != null) {
                    currentSticker.setBitmapAlpha(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing a blur bar rebuilds the pattern at that radius. The cascade bar also turns
            // on cascade mode, and the plain bar turns it off.
            int id = seekBar.getId();
            if (id == R.id.nocrop_blur_seek_bar || id == R.id.seekbar_square_cascade_blur) {
                int progress = seekBar.getProgress();
                float blur = progressToBlur(progress);
                boolean cascade = id == R.id.seekbar_square_cascade_blur;
                if (cascade) {
                    // The plain blur bar and the cascade blur bar mirror each other. The blur
                    // value is the radius passed to setPatternMode, and the cascade
                    // bar also turns on cascade mode.
                    blurSeekBar.setProgress(progress);
                } else {
                    // The plain blur bar copies its value to the cascade bar and updates the
                    // number on screen.
                    cascadeBlurSeekBar.setProgress(progress);
                    blurValueText.setText("" + (int) blur);
                }
                collageView.setPatternMode((int) blur, cascade);
            } else if(id == R.id.seekbar_sticker_motion_blur_distance || id == R.id.seekbar_sticker_motion_blur_angle) {
                if(currentSticker != null) {
                    // Bars show tenths, so progress 25 sets a distance of 2.5.
                    float distance = motionDistanceSeekBar.getProgress() / 10.f;
                    float angle = motionAngleSeekBar.getProgress() / 10.f;
                    currentSticker.setMotionBlur(distance, angle);
                }
            }  else if(id == R.id.seekbar_sticker_focal_zoom_vertical || id == R.id.seekbar_sticker_focal_zoom_horizontal) {
                if(currentSticker != null) {
                    // Raw progress from both bars is passed as the focal zoom values.
                    currentSticker.setFocalZoom(focalHorizontalSeekBar.getProgress(), focalVerticalSeekBar.getProgress());
                }
            }

        }
    }

    /**
     * Every child added to the sticker container is cast to DecorateView and gets a touch-up
     * callback. Adding a view of any other type would fail here.
     */
    class StickerChildListener implements ViewGroup.OnHierarchyChangeListener {
        @Override
        public void onChildViewAdded(View parent, View child) {
            ((DecorateView) child).setOnDecorateViewTouchUp(new TouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }

        /**
         * When a sticker is released, its inverted matrix is stored against the current photo
         * transform, and applyMatrixToStickers later combines it with new transforms.
         */
        class TouchUpListener implements DecorateView.TouchUpCallback {
            @Override
            public void onTouchUp(Sticker sticker) {
                sticker.updateInvertedMatrix(collageView.transform);
            }
        }
    }
}
