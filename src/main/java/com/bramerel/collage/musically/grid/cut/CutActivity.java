/*
 * Lets the user cut a region out of an image: the image is loaded from a path in the intent (modes
 * -2 and -3) or from the private file temp.png, shown in a PathCutView for drawing a selection,
 * then refined in two tabs, an eraser and restore editor built on FensaZoView and a blur step on a
 * new PathCutView. The "from" extra sets the mode; in mode 999 the drawing step is skipped and the
 * selection is rebuilt from a list of points, and the mode also decides where the result goes
 * after saving. currentBitmap, selectionPath, maskView and cropView are shared across tab
 * switches, listeners and the save handler, and each step builds new views rather than reusing old
 * ones. Saving crops the current bitmap to the selection's bounding box, caps it at 1000 px and
 * writes a PNG on a background thread. onCreate must read the mode before loading, create
 * listeners before the tab panels, and create the panels before any crop view.
 */
package com.bramerel.collage.musically.grid.cut;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.fensazo.BlurCutFragment;
import app.fensazo.EraserCutFragment;
import app.tools.TabIcons;
import dialog.animation.ImagePicker;

import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import light.crown.editor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CutActivity extends AppCompatActivity {
    /**
     * Receives each bitmap the crop view reports and stores it in currentBitmap, so the save
     * button and tab switches use the latest edit.
     */
    private FensaZoView.OnEraserChangeListener eraserListener;
    /**
     * With boundTop, an offset subtracted from every incoming point in readIntentData; a point at
     * (150, 220) with bounds 100 and 200 becomes (50, 20).
     */
    int boundLeft;
    int boundTop;
    /**
     * Current path-drawing or blur view; a new one is made at each step, and its path, when set,
     * takes precedence over selectionPath on save and is handed to the next crop view.
     */
    private PathCutView maskView;
    /**
     * Loaded image; outside mode 999 it is rescaled to the display width, and back navigation
     * redraws from it, dropping later edits.
     */
    private Bitmap originalBitmap;
    /**
     * Built only in mode 999, from the unscaled image, and shown in place of the drawing view.
     */
    private FensaZoView fullCropView;
    /**
     * Reassigned by every createCropView call; tab switches and listener callbacks act on
     * whichever instance is newest.
     */
    private FensaZoView cropView;
    ImagePicker uploadHelper;
    /**
     * True while the path-drawing view is shown; back then finishes the activity instead of
     * returning to that step.
     */
    boolean onPathStep = true;
    private int displayWidth;
    int[] tabIconsSelected;
    int[] tabIconsNormal;
    TabLayout tabLayout;
    private float offsetX;
    private float offsetY;
    FrameLayout headerLayout;
    private float fitScale;
    /**
     * Bitmap the next step starts from and the save button crops; updated by the crop view's
     * eraser listener, by tab switches and by setBitmap.
     */
    Bitmap currentBitmap;
    /**
     * Selection outline in this activity's image coordinates; set through setPath or, in mode 999,
     * by readIntentData.
     */
    private Path selectionPath;
    ImageButton backButton;
    ImageButton saveButton;
    EraserCutFragment toolPanel;
    BlurCutFragment sliderPanel;
    /**
     * The "from" extra, 0 when absent; -2 and -3 load from a path, 999 starts from a given
     * selection, and -2, -3, -4, -5 and 999 each route differently after saving.
     */
    int sourceMode;
    private double aspectRatio;
    private int imageWidth;
    private int imageHeight;
    private int displayHeight;
    /**
     * Lets the global layout listener compute fitScale and the offsets only once, and only after
     * maskView exists.
     */
    private boolean needsLayout;
    EraserCutFragment.EraserCutListener toolListener;
    BlurCutFragment.BlurListener sliderListener;
    public UndoStateListener undoListener;
    ProgressListener progressListener;
    ImageView imageView;
    /**
     * With skipBlurEvent and skipBlurRadiusEvent, set when the blur tab opens so the tool panel's
     * next size call and next two hardness calls are dropped instead of resizing the brush.
     */
    boolean skipStrokeEvent;
    boolean skipBlurEvent;
    RelativeLayout containerLayout;
    boolean skipBlurRadiusEvent;
    /**
     * Path returned by the last successful save, read later by the image picker callback.
     */
    String savedPath;

    /**
     * Static copy of the starting image, written when loading in mode 999 and in setInitialBitmap.
     */
    public static Bitmap cachedBitmap;
    /**
     * Placement of the image on screen, rebuilt by updateMatrix and cleared in onDestroy; being
     * static, it is shared by every instance.
     */
    public static Matrix transformMatrix = new Matrix();

    public CutActivity() {
        // Assignment shares the TabIcons arrays themselves rather than copies of them.
        tabIconsSelected = TabIcons.tabIconsSelected;
        tabIconsNormal = TabIcons.tabIconsNormal;
        this.needsLayout = true;
        this.skipStrokeEvent = false;
        this.skipBlurEvent = false;
        this.skipBlurRadiusEvent = false;
    }

    /**
     * Crops to the rectangle bounding the path, not to the path's exact outline. The path is
     * clipped to the bitmap's bounds first, so a path spanning x 100 to 300 on an 800 px wide
     * image yields a 200 px wide crop. A null bitmap falls back to originalBitmap.
     */
    private Bitmap cropToPath(Bitmap original, Path path) {
        Bitmap base = original;
        if (original == null) {
            base = this.originalBitmap;
        }
        Region region = new Region();
        region.setPath(path, new Region(0, 0, base.getWidth(), base.getHeight()));
        Rect rect = region.getBounds();
        // An empty path or one fully outside the image gives an empty rectangle, which
        // createBitmap rejects with an exception; the catch then returns the whole bitmap
        // uncropped.
        try {
            return Bitmap.createBitmap(base, rect.left, rect.top, rect.width(), rect.height());
        } catch (Exception e) {
            return base;
        }
    }

    /**
     * Shows a brush preview over the edited image: 0 draws the size brush, any other value the
     * soft hardness brush.
     */
    private void setToolBitmap(int setting, int value) {
        // The preview is removed first because adding a view that already has a parent throws, and
        // showView adds it without clearing the container.
        removeView(imageView);
        Bitmap brush;
        if (setting == 0) {
            brush = createBrush(value);
        } else {
            brush = createRingBrush(value);
        }
        imageView.setImageBitmap(brush);
        showView(imageView);
    }

    /**
     * Builds new tool and blur panels seeded with the stored size and hardness and wires them to
     * listeners that createListeners must already have made. The tool panel doubles as
     * progressListener, which createCropView updates.
     */
    private void setupTabs(TabLayout tabLayout) {
        toolPanel = EraserCutFragment.newInstance(getSetting(0), getSetting(1));
        toolPanel.setListener(toolListener);
        progressListener = toolPanel;
        sliderPanel = new BlurCutFragment();
        sliderPanel.setListener(sliderListener);
        // Unselected tabs take the icon from tabIconsNormal and the selected tab takes it from
        // tabIconsSelected; both are indexed by tab position. A rebuild replaces the earlier listener.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setIcon(CutActivity.this.tabIconsNormal[tab.getPosition()]);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setIcon(CutActivity.this.tabIconsSelected[tab.getPosition()]);
                CutActivity.this.onTabChanged(tab.getPosition());
            }
        });

        TabIcons.applyTabIcons(this.tabIconsNormal, this.tabIconsSelected, tabLayout);
        // Assumes at least two tabs; tab 0 starts selected.
        tabLayout.getTabAt(0).setIcon(this.tabIconsSelected[0]);
        tabLayout.getTabAt(1).setIcon(this.tabIconsNormal[1]);
    }

    /**
     * Any view other than the brush preview replaces the container's contents; the preview is
     * layered on top.
     */
    private void showView(View view) {
        if (view != imageView) {
            containerLayout.removeAllViews();
        }
        containerLayout.addView(view);
    }

    private void openSaveActivity(String savedImagePath) {
        Intent intent = new Intent(getApplicationContext(), SaveActivity.class);
        intent.putExtra("imagePath", savedImagePath);
        startActivity(intent);
    }

    private void saveSetting(int setting, int value) {
        SharedPreferences.Editor edit = getSharedPreferences("setting", MODE_PRIVATE).edit();
        // Setting 0 writes "size" and any other value writes "hardness", the same keys getSetting
        // reads.
        edit.putInt(setting == 0 ? "size" : "hardness", value);
        edit.apply();
    }

    private void removeView(View view) {
        containerLayout.removeView(view);
    }

    /**
     * Wraps the bitmap in a StickerView editor and makes it the new cropView as a side effect.
     * When a drawing view exists its path goes along, so the crop view starts from the drawn
     * selection. toolPanel and progressListener must already exist, so setupTabs has to run first.
     */
    private FensaZoView createCropView(Bitmap bitmap) {
        StickerView editor = new StickerView(this, bitmap,
                null,
                BitmapFactory.decodeResource(getResources(), R.drawable.remove_text),
                BitmapFactory.decodeResource(getResources(), R.drawable.scale_text),
                -1, null);
        if (maskView != null) {
            cropView = new FensaZoView(this, editor, maskView.getPath());
        } else {
            cropView = new FensaZoView(this, editor);
        }
        cropView.setOnEraserChange(eraserListener);
        // undoListener is the value last stored by attachView; crop views built before that keep
        // whatever they were given. The tool panel's undo button is then pointed at this crop
        // view.
        cropView.setOnUndoStateListener(undoListener);
        toolPanel.setHistoryListener(cropView.getOnUndoClickListener());
        // The size goes to the size bar and the blur radius to the hardness bar.
        progressListener.setSize((int) cropView.getSize());
        progressListener.setHardness((int) cropView.getBlurRadius());
        return cropView;
    }

    /**
     * Paint for erasing the brush preview's edge: a round stroke as wide as the stored size.
     * DST_IN keeps the destination scaled by the source alpha, and with alpha 0 the pixels under
     * the stroke become transparent.
     */
    private Paint createPaint(int blurRadius) {
        BlurMaskFilter blur = null;
        int size = getSetting(0);

        Paint paint = new Paint();
        paint.setAlpha(0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Blur applies only for radii 1 to 99, and its width shrinks as the radius grows: size 50
        // and radius 60 give 50 * 40 * 1.8 / 200 = 18. A radius of 100 or more leaves a hard edge.
        if (blurRadius < 100 && blurRadius > 0) {
            if (blurRadius > 0) {
                blur = new BlurMaskFilter(size * (100 - blurRadius) * 1.8f / 200.0f, BlurMaskFilter.Blur.NORMAL);
            } else {
                blur = new BlurMaskFilter(((float) size) * 1.8f / 2.0f, BlurMaskFilter.Blur.NORMAL);
            }
        }

        paint.setMaskFilter(blur);
        return paint;
    }

    /**
     * In mode 999 shows the prepared crop view and the tabs. Otherwise starts the drawing step on
     * a new PathCutView over the given bitmap, which becomes currentBitmap.
     */
    private void showResult(Bitmap bitmap) {
        containerLayout.removeAllViews();
        if (sourceMode == 999) {
            showView(fullCropView);
            showTools();
            return;
        }
        this.maskView = new PathCutView(this, bitmap);
        showView(this.maskView);
        currentBitmap = bitmap;
    }

    /**
     * Mirrors saveSetting; either value defaults to 50 before anything is stored.
     */
    private int getSetting(int setting) {
        SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        String key = "hardness";
        if (setting == 0) {
            key = "size";
        }
        return sharedPreferences.getInt(key, 50);
    }

    /**
     * Caps the longer side at 1000 px with proportions kept: 2000 by 1500 becomes 1000 by 750.
     * Smaller bitmaps are returned as they are.
     */
    private Bitmap scaleBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (((float) Math.max(width, height)) > 1000.0f) {
            float scale = 1000.0f / Math.max(width, height);
            source = Bitmap.createScaledBitmap(source, (int) (width * scale), (int) (scale * height), false);
        }
        return source;
    }

    /**
     * Tab 1 moves to the blur step: the crop view's current result goes into a new PathCutView
     * drawn with selectionPath in blur mode. Tab 0 returns to erasing by rebuilding a crop view
     * from currentBitmap, which needs maskView to exist. Other indices do nothing.
     */
    private void onTabChanged(int tabIndex) {
        if (tabIndex != 0) {
            if (tabIndex == 1) {
                currentBitmap = cropView.getCropBitmap();
                maskView = new PathCutView(this, currentBitmap);
                maskView.setPath(selectionPath);
                maskView.setStateBlur(true);
                removeView(cropView);
                showView(maskView);
                showFragment(sliderPanel);
                // Traced: the next onHardnessChanged clears skipBlurEvent, the one after clears
                // skipBlurRadiusEvent, and only the third reaches the crop view; onSizeChanged
                // skips one call.
                skipBlurEvent = true;
                skipBlurRadiusEvent = true;
                skipStrokeEvent = true;
                return;
            }
        } else {
            maskView.setStateBlur(false);
            removeView(maskView);
            createCropView(currentBitmap);
            showView(cropView);
            showFragment(toolPanel);
        }
    }

    /**
     * Loads the image and records its size and the display size. On failure it shows a message and
     * finishes, which onCreate checks before going on.
     */
    private void loadImage() {
        this.originalBitmap = loadBitmap();
        if (this.originalBitmap == null) {
            Toast.makeText(this, R.string.square_lib_load_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        this.imageWidth = this.originalBitmap.getWidth();
        this.imageHeight = this.originalBitmap.getHeight();
        this.aspectRatio = (double) this.imageWidth / this.imageHeight;
        this.displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        this.displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        if (sourceMode != 999) {
            Toast.makeText(this, getResources().getString(R.string.toast_draw), Toast.LENGTH_SHORT).show();
            // Rescaled to the display width with the aspect ratio kept: a 1200 by 900 image on a
            // 1080 px wide display becomes 1080 by 810.
            this.originalBitmap = Bitmap.createScaledBitmap(this.originalBitmap, this.displayWidth, (int) (this.displayWidth / this.aspectRatio), false);
        } else {
            currentBitmap = this.originalBitmap;
            cachedBitmap = Bitmap.createBitmap(currentBitmap);
        }
        // Re-read after any rescale so updateMatrix and the layout listener use the displayed
        // size.
        this.imageWidth = this.originalBitmap.getWidth();
        this.imageHeight = this.originalBitmap.getHeight();
        // On first load fitScale and the offsets are still zero; once a drawing view exists, the
        // layout listener fills them in and calls updateMatrix again.
        updateMatrix();
    }

    /**
     * Modes -2 and -3 decode the file named by the "path" extra, made mutable, and rotate it by
     * the "orientationImage" extra; other modes read temp.png from the app's private files and
     * rotate it by that file's EXIF orientation.
     */
    private Bitmap loadBitmap() {
        Bitmap result;
        if (sourceMode == -2 || sourceMode == -3) {
            String path = getIntent().getStringExtra("path");
            int orientation = getIntent().getExtras().getInt("orientationImage", 0);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                result = BitmapFactory.decodeFile(path, options);
                // Widths under 500 and over 1500 each go through their own ImageUtils helper;
                // widths from 500 to 1500 are kept.
                if (result.getWidth() < 500) {
                    result = ImageUtils.scaleDownSmall(result);
                }
                if (result.getWidth() > 1500) {
                    result = ImageUtils.scaleDownLarge(result);
                }
                return ImageUtils.rotateBitmap(result, orientation);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        FileInputStream inputStream = null;
        try {
            inputStream = openFileInput("temp.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        result = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The EXIF tag is read from the file on disk, since a decoded Bitmap carries none.
        String filePath = getFileStreamPath("temp.png").getAbsolutePath();
        try {
            result = ImageUtils.rotateBitmap(result, ImageUtils.getExifOrientation(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds the selection from the "points" extra as an open polyline, then shifts it by
     * -boundLeft and -boundTop; the tool panel is shown immediately.
     */
    private void readIntentData() {
        this.boundLeft = getIntent().getExtras().getInt("boundLeft");
        this.boundTop = getIntent().getExtras().getInt("boundTop");
        ArrayList<Point> points = getIntent().getExtras().getParcelableArrayList("points");
        Path path = new Path();
        // A list with one point gives only a moveTo, and an empty list an empty path; a null list
        // throws.
        for (int i = 0; i < points.size(); i++) {
            float x = points.get(i).x;
            float y = points.get(i).y;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate((float) (-this.boundLeft), (float) (-this.boundTop));
        this.selectionPath = new Path();
        this.selectionPath.addPath(path, matrix);
        showFragment(this.toolPanel);
    }

    /**
     * Save crops currentBitmap to the drawing view's path when one exists, otherwise to
     * selectionPath, then writes it out asynchronously.
     */
    private void bindButtons() {
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bitmap cropped = CutActivity.this.currentBitmap;
                Path cropPath = CutActivity.this.selectionPath;
                if (!(CutActivity.this.maskView == null || CutActivity.this.maskView.currentPath == null)) {
                    cropped = CutActivity.this.currentBitmap;
                    cropPath = CutActivity.this.maskView.currentPath;
                }
                CutActivity.this.saveImage(CutActivity.this.cropToPath(cropped, cropPath));
                // Set right away, before the write finishes, so back finishes the activity instead
                // of redrawing.
                CutActivity.this.onPathStep = true;
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CutActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Creates the three listeners before setupTabs and createCropView hand them out; each one
     * reads cropView or maskView when called, so it follows the newest instance.
     */
    private void createListeners() {
        this.toolListener = new EraserCutFragment.EraserCutListener() {
            @Override
            public void onSizeChangeEnded() {
                // Lifting a finger from either bar removes the brush preview that the change
                // handlers put up.
                CutActivity.this.removeView(CutActivity.this.imageView);
            }

            @Override
            public void onHardnessChanged(int num) {
                // Sets the crop view's blur radius and shows the hardness preview unless a skip
                // flag is pending; each pending flag consumes one call.
                if (!CutActivity.this.skipBlurEvent) {
                    if (!CutActivity.this.skipBlurRadiusEvent) {
                        CutActivity.this.cropView.setBlurRadius(num);
                        CutActivity.this.setToolBitmap(1, num);
                    } else {
                        CutActivity.this.skipBlurRadiusEvent = false;
                    }
                } else {
                    CutActivity.this.skipBlurEvent = false;
                }
            }

            @Override
            public void attachView(UndoStateListener undoStateListener) {
                // Stores the listener for the next createCropView; crop views already built keep
                // the old one.
                CutActivity.this.undoListener = undoStateListener;
            }

            @Override
            public void setOperationEnabled(boolean enabled) {
                // true shows the existing crop view; false moves to a translate-mode drawing view
                // built from the crop result.
                CutActivity.this.showEditor(enabled);
            }

            @Override
            public void onRedrawSelected() {
                // Redraw puts the crop view in restore mode; onEraserSelected turns it back to
                // erasing.
                CutActivity.this.cropView.setRestore(true);
            }

            @Override
            public void onSizeChanged(int num) {
                if (!CutActivity.this.skipStrokeEvent) {
                    CutActivity.this.cropView.setStrokeWidth(num);
                    CutActivity.this.setToolBitmap(0, num);
                    return;
                }
                CutActivity.this.skipStrokeEvent = false;
            }

            @Override
            public void onHardnessChangeEnded() {
                CutActivity.this.removeView(CutActivity.this.imageView);
            }

            @Override
            public void onEraserSelected() {
                CutActivity.this.cropView.setRestore(false);
            }
        };
        this.sliderListener = new BlurCutFragment.BlurListener() {
            @Override
            public void onBlurChanged(int num) {
                // Applies to whatever maskView is current, which on the blur tab is the view
                // onTabChanged built.
                CutActivity.this.maskView.applyEraser(num);
            }
        };
        this.eraserListener = new FensaZoView.OnEraserChangeListener() {
            @Override
            public void onBitmapChanged(Bitmap bitmap) {
                CutActivity.this.currentBitmap = bitmap;
            }
        };
    }

    private void hideTools() {
        this.tabLayout.setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.GONE);
    }


    /**
     * Finds the layout views and reads the mode, which loadImage needs next.
     */
    private void bindViews() {
        this.backButton = (ImageButton) findViewById(R.id.btnBack);
        this.saveButton = (ImageButton) findViewById(R.id.btnSave);
        this.containerLayout = (RelativeLayout) findViewById(R.id.linear);
        this.imageView = (ImageView) findViewById(R.id.copedImage);
        this.tabLayout = (TabLayout) findViewById(R.id.tablayout_cut);
        this.headerLayout = (FrameLayout) findViewById(R.id.pip_header_cut);
        // After layout, scales the image to the height left below the header and centers it.
        // Display 1080 by 1920, header 150, tab bar 120 and image 1080 by 810 give fitScale 1770 /
        // 810 ≈ 2.19, offsetX ≈ -640 and offsetY (1920 - 150 - 120 - 810) / 2 = 420.
        this.headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (CutActivity.this.maskView != null && CutActivity.this.needsLayout) {
                    CutActivity.this.fitScale = ((float) (CutActivity.this.displayHeight - CutActivity.this.headerLayout.getHeight())) / CutActivity.this.imageHeight;
                    CutActivity.this.offsetX = (((float) CutActivity.this.displayWidth) - (((float) CutActivity.this.imageWidth) * CutActivity.this.fitScale)) / 2.0f;
                    CutActivity.this.offsetY = (((float) ((CutActivity.this.displayHeight - CutActivity.this.headerLayout.getHeight()) - CutActivity.this.tabLayout.getHeight())) - CutActivity.this.imageHeight) / 2.0f;
                    CutActivity.this.updateMatrix();
                    CutActivity.this.needsLayout = false;
                }
            }
        });
        sourceMode = getIntent().getIntExtra("from", 0);

    }

    /**
     * Images taller than the display are scaled by fitScale and centered horizontally. Otherwise
     * mode 999 centers the image with 200 px of height set aside, and other modes only shift it
     * down by offsetY. With the values above, the 810 px image gets a plain shift of 420.
     */
    private void updateMatrix() {
        transformMatrix.reset();
        if (this.imageHeight > this.displayHeight) {
            transformMatrix.postScale(this.fitScale, this.fitScale);
            transformMatrix.postTranslate(this.offsetX, 0.0f);
        } else if (sourceMode == 999) {
            // For example a 600 by 800 image on a 1080 by 1920 display is shifted by 240 and (1920
            // - 800 - 200) / 2 = 460.
            transformMatrix.postTranslate((this.displayWidth - ((float) this.imageWidth)) / 2.0f, ((this.displayHeight - this.imageHeight) - 200.0f) / 2.0f);
        } else {
            transformMatrix.postTranslate(0.0f, this.offsetY);
        }
    }

    private void showTools() {
        this.tabLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    /**
     * Writes the bitmap on a background thread behind a progress dialog, then routes by mode on
     * the main thread.
     */
    void saveImage(final Bitmap bitmap) {
        new AsyncTask<Bitmap, Void, String>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                this.progressDialog = new ProgressDialog(CutActivity.this);
                this.progressDialog.setMessage("Saving image ...");
                this.progressDialog.show();
            }

            @Override
            protected String doInBackground(Bitmap... bitmapArr) {
                String path = "";
                FileOutputStream outputStream = null;
                try {
                    // Mode -5 writes a timestamped PNG to external storage and returns its path;
                    // other modes return an empty string after overwriting temp.png. A failed write
                    // returns null.
                    if (CutActivity.this.sourceMode != -5) {
                        outputStream = CutActivity.this.openFileOutput("temp.png", MODE_PRIVATE);
                    } else {
                        path = Environment.getExternalStorageDirectory().toString() + CutActivity.this.getString(R.string.directory) + System.currentTimeMillis() + ".png";
                        new File(path).getParentFile().mkdirs();
                        outputStream = new FileOutputStream(new File(path));
                    }
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    CutActivity.this.scaleBitmap(bitmapArr[0]).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    return null;
                }
                return path;
            }

            @Override
            protected void onPostExecute(String path) {
                // Mode -2 returns RESULT_OK with an empty intent, -3 opens SquareArtActivity, -4
                // opens the image picker and stays open, 999 returns the path in the "bitmap"
                // extra, and any other mode opens SaveActivity; all but -4 then finish.
                super.onPostExecute(path);
                this.progressDialog.dismiss();
                if (path == null) {
                    Toast.makeText(CutActivity.this, R.string.art_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Kept for the picker callback set in onCreate, which sends it on to
                // SquareArtActivity.
                CutActivity.this.savedPath = path;
                if (CutActivity.this.sourceMode == -2) {
                    Intent intent = new Intent();
                    CutActivity.this.setResult(RESULT_OK, intent);
                } else if (CutActivity.this.sourceMode == -3) {

                    int maxSize = ImageUtils.getThumbnailSize(CutActivity.this, 1, 1500f);
                    Intent intent = new Intent(CutActivity.this.getApplicationContext(), SquareArtActivity.class);
                    intent.putExtra("selectedImagePath", path);
                    intent.putExtra("MAX_SIZE", maxSize);
                    intent.putExtra("fromFrame", -3);
                    intent.putExtra("OpenTab", 2);
                    ImageUtils.logMemory(CutActivity.this);
                    CutActivity.this.startActivity(intent);

                } else if (CutActivity.this.sourceMode == -4) {
                    CutActivity.this.pickImage();
                    return;
                } else if (CutActivity.this.sourceMode == 999) {
                    Intent intent = new Intent();
                    intent.putExtra("bitmap", path);
                    CutActivity.this.setResult(RESULT_OK, intent);
                } else {
                    CutActivity.this.openSaveActivity(path);
                }
                CutActivity.this.finish();
            }
        }.execute(new Bitmap[]{bitmap});
    }

    /**
     * Replaces the selection used by later crop steps and by saving when no drawing path exists.
     */
    public void setPath(Path path) {
        this.selectionPath = path;
    }

    /**
     * Both branches clear the container first so only one editor is visible.
     */
    public void showEditor(boolean simpleCrop) {
        View view;
        containerLayout.removeAllViews();
        if (simpleCrop) {
            view = cropView;
        } else {
            currentBitmap = cropView.getCropBitmap();
            maskView = new PathCutView(this, currentBitmap);
            maskView.setPath(selectionPath);
            maskView.setTranslate(true);
            view = maskView;
        }
        showView(view);
    }

    /**
     * Overwrites the bitmap that the next step and the save button start from.
     */
    public void setBitmap(Bitmap bitmap) {
        this.currentBitmap = bitmap;
    }

    /**
     * Each call replaces whatever panel R.id.content holds; commit runs the change asynchronously.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.content, fragment);
        beginTransaction.commit();
    }

    // Builds the soft-edged brush preview for the hardness setting.
    public Bitmap createRingBrush(int stroke) {
        // For strokes from 0 to 100 the result runs from 54 to 100: 60 gives 30 + 50 = 80, and 0
        // or 1 gives 4 + 50 = 54. inset is then (100 - 80) * 0.001 = 0.02 of the radius, so a
        // center of 50 gives a circle radius of 49.
        int blurRadius = (stroke / 2 < 1 ? 4 : stroke / 2) + 50;
        float inset = (100 - blurRadius) * 0.001f;
        // The preview bitmap is twice the saved brush size on each side, so a size of 50 gives a
        // 100 by 100 bitmap and center = 50.
        int size = getSetting(0) * 2;
        float center = size / 2.0f;
        float circleRadius = center - inset * center;
        Bitmap circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL);
        // A filled circle in the default paint; it is then copied and its outline stroked with the
        // erasing paint, so its edge is cut back with a soft falloff.
        canvas.drawCircle(center, center, circleRadius, paint);
        Bitmap ringBitmap = Bitmap.createBitmap(circleBitmap.getWidth(), circleBitmap.getHeight(), circleBitmap.getConfig());
        canvas = new Canvas(ringBitmap);
        Path ringPath = new Path();
        ringPath.addCircle(center, center, circleRadius, Path.Direction.CW);
        canvas.drawBitmap(circleBitmap, 0.0f, 0.0f, null);
        canvas.drawPath(ringPath, createPaint(blurRadius));
        // Stores the hardness back from the mapped value: 80 gives 60, so even strokes round-trip
        // while odd ones drop by 1, and 0 or 1 become 8.
        saveSetting(1, (blurRadius - 50) * 2);
        return ringBitmap;
    }

    /**
     * Enters the editing tabs from a finished selection: copies the bitmap into both currentBitmap
     * and cachedBitmap, opens tab 0, which builds the crop view, and leaves the path step so back
     * returns to drawing.
     */
    public void setInitialBitmap(Bitmap bitmap) {
        currentBitmap = Bitmap.createBitmap(bitmap);
        cachedBitmap = Bitmap.createBitmap(bitmap);
        showTools();
        onTabChanged(0);
        onPathStep = false;
    }

    /**
     * Sizes below 5 are raised to 5, and 10 px of padding is added: size 40 gives a 50 by 50
     * bitmap with a 20 px radius disc, size 3 a 15 by 15 one. The raised value is what gets
     * stored.
     */
    public Bitmap createBrush(int size) {
        int diameter = 5;
        if (size >= 5) {
            diameter = size;
        }
        size = diameter + 10;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bmp);
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(5.0f);
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawCircle(bmp.getWidth() / 2.0f, bmp.getHeight() / 2.0f, diameter / 2.0f, mPaint);
        saveSetting(0, diameter);
        return bmp;
    }


    /**
     * Request code 999 is what onActivityResult checks; without a gallery app only a message is
     * shown.
     */
    public void pickImage() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction("android.intent.action.GET_CONTENT");
        try {
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 999);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only a successful pick with that code goes to the helper, whose ready callback was set
        // in onCreate.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            uploadHelper.handleResult(imageReturnedIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // On the path-drawing step, back leaves the activity. Otherwise the view returns to the
        // path-drawing step and the tabs are rebuilt.
        if (this.onPathStep) {
            finish();
            return;
        }
        // Resets placement and rebuilds the drawing view from originalBitmap, so erasing and blur
        // edits are discarded; the old tool panel is told to finish before setupTabs replaces both
        // panels.
        updateMatrix();
        showResult(originalBitmap);
        progressListener.onFinished();
        onPathStep = true;
        hideTools();
        this.tabLayout.setVisibility(View.GONE);
        setupTabs(this.tabLayout);
    }

    /**
     * Order: bindViews reads the mode that loadImage needs; loadImage may finish the activity;
     * listeners must exist before setupTabs hands them to the panels; and the panels must exist
     * before readIntentData shows one and createCropView wires the tool panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        bindViews();
        loadImage();
        if (isFinishing()) {
            return;
        }
        bindButtons();
        createListeners();
        setupTabs(this.tabLayout);
        hideTools();
        if (sourceMode == 999) {
            readIntentData();
            fullCropView = createCropView(originalBitmap);
        }
        showResult(originalBitmap);
        // The helper's callback opens SquareArtActivity with the last saved path and the helper's
        // background, then finishes.
        uploadHelper = new ImagePicker(this);
        uploadHelper.setUploadCallback(new ImagePicker.UploadCallback() {
            @Override
            public void onImageReady() {
                int maxSize = ImageUtils.getThumbnailSize(CutActivity.this, 1, 1500f);
                Intent intent = new Intent(CutActivity.this.getApplicationContext(), SquareArtActivity.class);
                intent.putExtra("selectedImagePath", savedPath);
                intent.putExtra("background", uploadHelper.background);
                intent.putExtra("MAX_SIZE", maxSize);
                intent.putExtra("fromFrame", -2);
                intent.putExtra("OpenTab", 2);
                ImageUtils.logMemory(CutActivity.this);
                CutActivity.this.startActivity(intent);
                CutActivity.this.finish();
            }
        });
    }


    /**
     * Clears the shared static matrix and releases what the current drawing and crop views hold.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        transformMatrix.reset();
        if (maskView != null) {
            maskView.recycle();
        }
        if (cropView != null) {
            cropView.resetBaseBitmap();
        }
    }
}
