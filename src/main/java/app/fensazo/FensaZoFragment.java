/*
 * Runs an eraser or blur editor over a bitmap: onCreateView finds the views, builds the listeners
 * and the two tool fragments, then scales the bitmaps to screen width and creates the
 * BrushMaskView that does the drawing. The paint tab shows EraserCutFragment, whose size and
 * hardness changes update the mask, save to the "setting" preferences and show a brush preview;
 * the blur tab shows BlurCutFragment, whose progress sets the blur bitmap. A one-shot layout
 * listener then scales or offsets the mask view to fit. Save and back end in EraserCallback, and
 * the toggle button flips the mask mode and broadcasts it locally.
 */
package app.fensazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tools.TabIcons;
import com.bramerel.collage.musically.grid.cut.UndoStateListener;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import light.crown.editor.R;

/**
 * Blurs or erases a bitmap through a BrushMaskView. The "mode" argument chooses how the mask is
 * built and how the result is saved. setSourceBitmap must be called before the view is created,
 * because onCreateView() scales the bitmap straight away.
 */
public class FensaZoFragment extends Fragment {

    /**
     * Read from the arguments in onCreate; "blur" and "eraser_sticker" choose the mask constructor
     * and the save path, and any other value takes the default branches.
     */
    String mode;
    /**
     * Both icon arrays are indexed by tab position, so they need at least as many entries as there
     * are tabs.
     */
    int[] tabIconsSelected = TabIcons.tabIconsSelected;
    int[] tabIconsNormal = TabIcons.tabIconsNormal;
    TabLayout tabLayout;
    StickerView stickerView;
    /**
     * Set when the blur tab is chosen; the next size or hardness change reported after that is
     * dropped once and the flag cleared, so it neither saves a pref nor shows a preview.
     */
    boolean skipStrokeUpdate = false;
    boolean skipRadiusUpdate = false;
    private FragmentActivity appContext;
    private Context context;
    private View rootView;
    private ImageButton backButton;
    private ImageButton saveButton;
    private BrushMaskView maskView;
    private Bitmap sourceBitmap;
    /**
     * scaleBitmaps skips this when null, and only the non-blur mask constructor receives it.
     */
    private Bitmap blurBitmap;
    private RelativeLayout canvasContainer;
    private EraserCallback eraserCallback;
    private ImageView previewImage;
    private EraserCutFragment paintController;
    private EraserCutFragment.EraserCutListener paintListener;
    private BlurCutFragment blurFragment;
    BlurCutFragment.BlurListener blurListener;
    private Matrix canvasMatrix;
    private LinearLayout toggleButton;
    FrameLayout contentFrame;

    private void setupTabs(TabLayout tabLayout){
        // The eraser controls start from the saved size and hardness; the blur control starts at
        // progress 100.
        this.paintController = EraserCutFragment.newInstance(this.getPref(0),  this.getPref(1));
        this.paintController.setListener(this.paintListener);

        this.blurFragment = new BlurCutFragment();
        this.blurFragment.onProgress(100);
        this.blurFragment.setListener(this.blurListener);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setIcon(FensaZoFragment.this.tabIconsNormal[tab.getPosition()]);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setIcon(FensaZoFragment.this.tabIconsSelected[tab.getPosition()]);
                // Tab 0 is the eraser and always turns restore mode off; any other tab shows the
                // blur control.
                if (tab.getPosition() == 0){
                    FensaZoFragment.this.maskView.setRestore(false);
                    FensaZoFragment.this.showFragment(FensaZoFragment.this.paintController);
                }
                else{
                    FensaZoFragment.this.showFragment(FensaZoFragment.this.blurFragment);
                    FensaZoFragment.this.skipStrokeUpdate = true;
                    FensaZoFragment.this.skipRadiusUpdate = true;
                }
                // Any brush preview left on the canvas is removed on every tab switch.
                FensaZoFragment.this.removePreview();

            }
        });

        // The eraser controls are shown before any tab event fires, matching the selected icon
        // given to tab 0 below.
        this.showFragment(this.paintController);

        TabIcons.applyTabIcons(this.tabIconsNormal, this.tabIconsSelected, tabLayout);
        tabLayout.getTabAt(0).setIcon(this.tabIconsSelected[0]);
        tabLayout.getTabAt(1).setIcon(this.tabIconsNormal[1]);

    }

    public static FensaZoFragment newInstance(String mode) {
        FensaZoFragment fragment = new FensaZoFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If setting is 0 the preview is a plain circle, otherwise it is the soft-edged brush. The old
     * preview is removed first, because a view can be added to only one parent.
     */
    private void applyBrush(int setting, int progress) {
        this.removeCanvasView(this.previewImage);
        Bitmap bitmap;
        if(setting == 0){
            bitmap = this.createCircleBitmap(progress);
        }
        else {
            bitmap = this.createBrushBitmap(progress);
        }
        this.previewImage.setImageBitmap(bitmap);
        this.addCanvasView(this.previewImage);
    }

    private void addCanvasView(View view){
        this.canvasContainer.addView(view);
    }

    /**
     * setting of 0 writes "size", and any other value writes "hardness". These are the same file
     * and keys that getPref reads.
     */
    private void savePref(int setting, int value) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        String key;
        if(setting == 0){
            key = "size";
        }
        else {
            key = "hardness";
        }
        edit.putInt(key, value);
        edit.apply();
    }

    private void removeCanvasView(View view){
        this.canvasContainer.removeView(view);
    }

    private void removePreview(){
        // Scans the children and removes the preview only if it is present, so calling this when
        // it is absent does nothing.
        for (int i = 0; i < this.canvasContainer.getChildCount(); i++){
            View v = this.canvasContainer.getChildAt(i);
            if (v == this.previewImage){
                this.removeCanvasView(this.previewImage);
            }
        }
    }

    // Vertical offset that centers the bitmap in the space left between header, tabs and content
    private float computeTopMargin(){
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer arithmetic: with display height 2000, tabs 150, content 400, header 150 and
        // bitmap 810, the margin is (2000 - 1510) / 2 = 245.
        return (metrics.heightPixels - this.tabLayout.getHeight() - this.contentFrame.getHeight() - rootView.findViewById(R.id.pip_header_cut).getHeight() - this.sourceBitmap.getHeight()) / 2;
    }

    private void initEraserView()  {
        // Blur mode builds the mask from the source alone with the flag true; other modes pass the
        // blur bitmap as well.
        if(this.mode.equals("blur")){
            this.maskView = new BrushMaskView(this.getActivity(), this.sourceBitmap, true);
        }
        else {
            this.maskView = new BrushMaskView(this.getActivity(), this.sourceBitmap, this.blurBitmap);
        }

        // paintController has to exist here, so setupTabs must run before this. In onCreateView(),
        // initViews runs before scaleBitmaps.
        this.maskView.setOnUndoStateListener(this.paintController);
        // Initial brush width and blur radius come from the same prefs the sliders write, each
        // defaulting to 50.
        this.maskView.setStrokeWidth(this.getPref(0));
        this.maskView.setBlurRadius(this.getPref(1));

        // Wired both ways: the mask reports undo state to the eraser fragment, and its undo
        // handler is handed to that fragment as its history listener.
        this.paintController.setHistoryListener(this.maskView.getOnUndoClick());

        this.addCanvasView(this.maskView);
    }

    /**
     * Builds a stroke paint whose width is the saved size; alpha 0 with DST_IN clears destination
     * pixels under the stroke. A radius from 1 to 99 adds a blur of size*(100-radius)*1.8/200, so
     * size 50 and radius 80 give 9.0; a radius of 0 or less, or of 100 or more, gets no mask
     * filter.
     */
    private Paint createBlurPaint(int radius) {
        int size = this.getPref(0);
        Paint paint = new Paint();
        paint.setAlpha(0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((float) size);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        BlurMaskFilter filter;
        if (radius < 100 && radius > 0) {
            if (radius <= 0) {
                filter = new BlurMaskFilter(((float) size) * 1.8f / 2.0f, BlurMaskFilter.Blur.NORMAL);
            }
            else {
                paint.setMaskFilter(new BlurMaskFilter((size * (100 - radius)) * 1.8f / 200.0f, BlurMaskFilter.Blur.NORMAL));
                return paint;
            }
        }
        else {
            filter = null;
        }
        paint.setMaskFilter(filter);
        return paint;
    }

    // Scales the bitmaps to the screen width, keeping their aspect ratio
    private void scaleBitmaps() {
        // Height keeps the aspect ratio: a 2000x1500 bitmap on a 1080-pixel-wide screen becomes
        // 1080x810.
        int width = this.sourceBitmap.getWidth();
        int height = this.sourceBitmap.getHeight();
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        this.sourceBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, screenWidth, (int) (screenWidth / ((double) width / height)), false);
        if (this.blurBitmap != null) {
            width = this.blurBitmap.getWidth();
            height = this.blurBitmap.getHeight();
            screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            this.blurBitmap = Bitmap.createScaledBitmap(this.blurBitmap, screenWidth, (int) (screenWidth / ((double) width / height)), false);
        }
        // The mask view is created only here, after scaling, so everything that touches maskView
        // relies on onCreateView having reached this call.
        this.initEraserView();
    }

    private int getPref(int setting) {
        String key = "size";
        if (setting != 0) {
            key = "hardness";
        }
        // Both keys default to 50 when nothing has been saved yet.
        return this.context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt(key, 50);
    }

    private void bindButtons() {
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap bitmap;
                // Sticker mode draws the mask through the inverse of canvasMatrix onto a
                // sticker-sized bitmap, then draws the sticker with SRC_IN so only pixels where
                // that mask has alpha survive.
                if (FensaZoFragment.this.mode.equals("eraser_sticker")){
                    Bitmap maskBitmap = FensaZoFragment.this.maskView.getMaskBitmap();
                    Bitmap stickerBitmap = FensaZoFragment.this.stickerView.getSavedStickerBitmap();
                    Matrix cutMatrix = new Matrix();
                    FensaZoFragment.this.canvasMatrix.invert(cutMatrix);

                    Bitmap cutBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), stickerBitmap.getConfig());
                    Canvas canvas = new Canvas(cutBitmap);
                    canvas.setMatrix(cutMatrix);
                    canvas.drawBitmap(maskBitmap, 0, 0, null);

                    Bitmap drawnBitmap = Bitmap.createBitmap(cutBitmap.getWidth(), cutBitmap.getHeight(), cutBitmap.getConfig());
                    Canvas drawnCanvas = new Canvas(drawnBitmap);
                    drawnCanvas.drawBitmap(cutBitmap, 0, 0, null);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    paint.setAntiAlias(true);
                    drawnCanvas.drawBitmap(FensaZoFragment.this.stickerView.getSavedStickerBitmap(), 0, 0, paint);
                    // cutBitmap is recycled once its pixels have been copied into drawnBitmap.
                    cutBitmap.recycle();
                    bitmap = drawnBitmap;
                }
                else {
                    // Other modes save the mask view's original bitmap as it is.
                    bitmap = FensaZoFragment.this.maskView.getOriginalBitmap();
                }
                FensaZoFragment.this.eraserCallback.onSave(bitmap);
            }
        });

        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FensaZoFragment.this.eraserCallback.onCancel();
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("toggle-broadcastintent");
                intent.setAction("toggle-broadcastintent");
                // Mode 1 becomes 2 with isToggle true; any other mode becomes 1 with isToggle
                // false.
                int maskMode = FensaZoFragment.this.maskView.getMode();

                boolean isToggle;
                if(maskMode == 1) {
                    FensaZoFragment.this.maskView.setMode(2);
                    isToggle = true;
                }
                else {
                    FensaZoFragment.this.maskView.setMode(1);
                    isToggle = false;
                }
                intent.putExtra("isToggle", isToggle);
                // The broadcast stays inside the app and is skipped when no activity was captured
                // at attach or create time.
                if (FensaZoFragment.this.appContext != null) {LocalBroadcastManager.getInstance(FensaZoFragment.this.appContext).sendBroadcast(intent);}
            }
        });
    }

    private void initListeners() {
        this.paintListener = new EraserCutFragment.EraserCutListener() {
            @Override
            public void attachView(UndoStateListener undoStateListener) {
            }

            @Override
            public void setOperationEnabled(boolean enable) {
                // Turns zoom on the mask view on or off.
                FensaZoFragment.this.maskView.setStateZoom(enable);
            }

            @Override
            public void onRedrawSelected() {
                FensaZoFragment.this.maskView.setRestore(true);
            }

            @Override
            public void onEraserSelected() {
                FensaZoFragment.this.maskView.setRestore(false);
            }

            @Override
            public void onSizeChanged(int progress) {
                // Outside the one-shot skip, the stroke width, the saved size and a plain-circle
                // preview all follow the slider.
                if (!FensaZoFragment.this.skipStrokeUpdate){
                    FensaZoFragment.this.maskView.setStrokeWidth(progress);
                    FensaZoFragment.this.savePref(0, progress);
                    FensaZoFragment.this.applyBrush(0, progress);
                }
                else {
                    FensaZoFragment.this.skipStrokeUpdate = false;
                }
            }

            @Override
            public void onHardnessChanged(int progress) {
                // Hardness drives the blur radius and the soft-edged preview, with the same
                // one-shot skip that size has.
                if (!FensaZoFragment.this.skipRadiusUpdate){
                    FensaZoFragment.this.maskView.setBlurRadius(progress);
                    FensaZoFragment.this.savePref(1,progress);
                    FensaZoFragment.this.applyBrush(1, progress);
                }
                else {
                    FensaZoFragment.this.skipRadiusUpdate = false;
                }
            }

            @Override
            public void onSizeChangeEnded() {
                // The preview shows only while a slider is moving.
                FensaZoFragment.this.removeCanvasView(FensaZoFragment.this.previewImage);
            }

            @Override
            public void onHardnessChangeEnded() {
                FensaZoFragment.this.removeCanvasView(FensaZoFragment.this.previewImage);
            }
        };

        this.blurListener = new BlurCutFragment.BlurListener() {
            @Override
            public void onBlurChanged(int progress) {
                // Blur progress goes straight to the mask view and is not saved to prefs.
                FensaZoFragment.this.maskView.setBlurBitmap(progress);
            }
        };
    }

    private void initViews() {
        TextView header = rootView.findViewById(R.id.textView_header);
        contentFrame = this.rootView.findViewById(R.id.content);
        backButton = rootView.findViewById(R.id.btnBack);
        saveButton = rootView.findViewById(R.id.btnSave);
        canvasContainer = rootView.findViewById(R.id.linear);
        previewImage = rootView.findViewById(R.id.copedImage);
        this.tabLayout = this.rootView.findViewById(R.id.tablayout_cut);
        this.toggleButton = this.rootView.findViewById(R.id.btn_toggle);

        // Listeners must exist before setupTabs, which hands them to the tool fragments.
        this.initListeners();
        this.setupTabs(tabLayout);

        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself on its first call, so the fit below runs once,
                    // after the content frame has a height.
                    FensaZoFragment.this.contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                    FensaZoFragment.this.contentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int width = FensaZoFragment.this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
                // The free height is the display height minus the content frame, the tabs and the
                // header.
                int availableHeight = FensaZoFragment.this.getActivity().getWindowManager().getDefaultDisplay().getHeight() - FensaZoFragment.this.contentFrame.getHeight() - FensaZoFragment.this.tabLayout.getHeight() - header.getHeight();
                int bitmapHeight = FensaZoFragment.this.sourceBitmap.getHeight();
                // A bitmap taller than the free space is scaled to fit and centred horizontally.
                // For example, availableHeight 1200 and a bitmap height of 1600 give scale 0.75. With a width of
                // 1080 and a bitmap width of 1080, the translate is (1080 - 810) / 2 = 135.
                if (bitmapHeight > availableHeight) {
                    float scale = (float) availableHeight / bitmapHeight;
                    FensaZoFragment.this.maskView.setScale(scale);
                    FensaZoFragment.this.maskView.setTranslate((((float) width) - (FensaZoFragment.this.sourceBitmap.getWidth() * scale)) / 2.0f);
                }
                else {
                    // A bitmap that fits keeps its scale and is offset vertically by
                    // computeTopMargin.
                    FensaZoFragment.this.maskView.setCanvasMatrix(FensaZoFragment.this.computeTopMargin());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The callback and root view are dropped on detach; maskView is used here, and it exists
        // once onCreateView has run.
        eraserCallback = null;
        rootView = null;
        maskView.onCleared();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_blur_eraser, viewGroup, false);
        // Preferences are read through the container's context, so getPref works only after this
        // assignment.
        this.context = viewGroup.getContext();
        this.initViews();
        this.bindButtons();
        this.scaleBitmaps();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // appContext is set once, at attach or create, whichever runs first while it is still
        // null.
        if (this.appContext == null) {
            this.appContext = getActivity();
        }
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setCallback(EraserCallback eraserCallback) {
        this.eraserCallback = eraserCallback;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.getArguments() != null) {
            // A missing mode key yields the literal string "null", which matches neither special
            // mode.
            this.mode = this.getArguments().getString("mode", "null");
        }
        if (this.appContext == null) {
            this.appContext = getActivity();
        }
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replaces whatever sits in the content frame; commit is asynchronous, so the new controls
        // appear when the transaction runs.
        transaction.replace(R.id.content, fragment, "fragmentBlur");
        transaction.commit();
    }

    public void cancel(){
        eraserCallback.onCancel();
    }

    public Bitmap createBrushBitmap(int progress) {
        // Progress is halved and then 50 is added, giving a hardness of 50 to 100. Progress below
        // 2 becomes 4, so hardness is 54. For example, progress 60 gives hardness 80 and ratio
        // 0.02. With a saved size of 50, the bitmap is 100 pixels, center is 50 and the radius is
        // 49.
        int hardness = progress / 2;
        if (hardness < 1) {
            hardness = 4;
        }
        hardness += 50;
        float ratio = ((float) (100 - hardness)) * 0.001f;
        int size = getPref(0) * 2;
        float center = size / 2;
        float circleRadius = center - (center * ratio);
        Bitmap brushMaskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas brushBitmapCanvas = new Canvas(brushMaskBitmap);
        Paint circlePaint = new Paint();
        circlePaint.setStrokeWidth(1.0f);
        circlePaint.setStyle(Paint.Style.FILL);
        brushBitmapCanvas.drawCircle(center, center, circleRadius, circlePaint);

        Bitmap circleMaskBitmap = Bitmap.createBitmap(brushMaskBitmap.getWidth(), brushMaskBitmap.getHeight(), brushMaskBitmap.getConfig());
        Canvas canvas = new Canvas(circleMaskBitmap);
        Path circlePath = new Path();
        circlePath.addCircle(center, center, circleRadius, Path.Direction.CW);
        // The solid disc is copied first, then the blurred clearing stroke along its rim softens
        // the edge.
        canvas.drawBitmap(brushMaskBitmap, 0.0f, 0.0f, null);
        canvas.drawPath(circlePath, this.createBlurPaint(hardness));

        // Writes the adjusted value back as hardness, so progress 0 or 1 is stored as 8 and odd
        // values round down, for example 61 becomes 60.
        savePref(1, (hardness - 50) * 2);
        return circleMaskBitmap;
    }

    public Bitmap createCircleBitmap(int size) {
        // Sizes below 5 are raised to 5: size 3 gives a 15x15 bitmap with a circle of radius 2.5
        // centred at 7.5, and 5 is saved as the size.
        if (size < 5) {
            size = 5;
        }
        int bitmapSize = size + 10;
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint circlePaint = new Paint();
        circlePaint.setStrokeWidth(5.0f);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f, size / 2.0f, circlePaint);
        savePref(0, size);
        return bitmap;
    }

    /**
     * The host receives either the finished bitmap or a cancel; setCallback must run before either
     * button is clicked, and the reference is cleared on detach.
     */
    public interface EraserCallback {
        void onCancel();
        void onSave(Bitmap bitmap);
    }

}
