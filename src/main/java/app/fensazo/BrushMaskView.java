/*
 * Lets the user brush over a photo to erase an overlay and uncover the layer beneath it, or paint
 * the overlay back in restore mode, with pan, pinch zoom and capped undo/redo. In mode 1 a
 * backdrop chosen by setBlurBitmap covers the untouched original; in any other mode the original
 * covers the backdrop. onTouchEvent records a Path in bitmap coordinates. Each onDraw resets the
 * working layers from their committed bitmaps, applies the live path, composites under
 * canvasMatrix and, after a stroke ends, commits a snapshot to the active history. Touch handling,
 * drawing, the setters and the undo listener all share the bitmap and canvas fields.
 */
package app.fensazo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.renderscript.Allocation;
import android.renderscript.Allocation.MipmapControl;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;

import app.session.BrushSession;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.bramerel.collage.musically.grid.cut.UndoRedoListener;
import com.bramerel.collage.musically.grid.cut.UndoStateListener;

import java.util.ArrayList;
import java.util.List;

public class BrushMaskView extends View {
    /**
     * Pinch zoom, used while zoomEnabled is false. It scales about the pinch midpoint that
     * onTouchEvent stores before feeding the detector, and sets scaling so the same gesture does
     * not also pan.
     */
    private class ScaleListener extends SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaling = true;
            scaleFactor = detector.getScaleFactor();
            scaleFactor = detector.getScaleFactor();

            // Shrinking stops once the matrix scale is below minScale, but growing is still
            // allowed. For example, at a scale of 0.21 a factor of 0.9 still applies and gives
            // 0.189; after that every factor under 1 becomes 1, so the floor can be passed by one
            // step.
            if (getScale() < minScale && scaleFactor < 1.0f) {
                scaleFactor = 1.0f;
            }

            // postScale composes after any earlier pan and zoom, and pinchX/pinchY are view
            // coordinates, so the point between the fingers stays in place.
            canvasMatrix.postScale(scaleFactor, scaleFactor, pinchX, pinchY);

            invalidate();
            return true;
        }
    }

    /**
     * Set on ACTION_UP. The next onDraw draws the finished stroke once more, then commits the
     * layer to a history list and clears this flag.
     */
    private boolean pendingSave;
    Canvas blurredCanvas;
    private float[] centerPoint;
    private Canvas pathCanvas;
    /**
     * Committed top layer outside mode 1, which is the original cut to the erased shape;
     * redrawLayers draws it into blurredOriginal each frame. Most buffers take their size and
     * config from it.
     */
    Bitmap currentBitmap;
    /**
     * Backdrop image set by setBlurBitmap: blurred, grayscale, unblurred or taken from the
     * supplied blur bitmap.
     */
    private Bitmap baseBitmap;
    /**
     * When true, touches draw strokes; when false, they pan and pinch-zoom the canvas.
     */
    private boolean zoomEnabled;
    /**
     * Working top layer outside mode 1. Strokes erase it through blurredCanvas, and it is reset
     * from currentBitmap at the start of each draw.
     */
    Bitmap blurredOriginal;
    /**
     * Inverse of canvasMatrix, refreshed in onDraw and used to map touch points into bitmap
     * coordinates, so touches use the matrix as of the last draw.
     */
    private Matrix inverseMatrix;
    private boolean restoreMode;
    Path strokePath;
    Path restorePath;
    /**
     * Committed restore paint for mode 1, drawn into mainMaskBitmap each frame before the live
     * restore path. restoreLayerB plays the same part outside mode 1, with secondMaskBitmap.
     */
    private Bitmap restoreLayerA;
    private Bitmap restoreLayerB;
    /**
     * Only the value 1 is tested; any other value selects the swapped layering. Starts at 1.
     */
    int mode;
    private ScaleGestureDetector scaleDetector;
    /**
     * Working top layer for mode 1. It is reset from maskedBitmap each frame, then erased by the
     * live stroke through maskCanvas.
     */
    Bitmap maskBitmap;
    Canvas maskCanvas;
    /**
     * Overlay as last drawn: the restore layer with the working top layer of the current mode over
     * it. setRestore and setBitmapForRestore read it to carry the erased shape into a new state,
     * and both getters composite it.
     */
    private Bitmap drawnMaskBitmap;
    Canvas drawnMaskCanvas;
    private float touchX;
    private float touchY;
    private Bitmap blurSource;
    boolean blurEnabled;
    float blurRadius;
    protected float strokeWidth;
    /**
     * Committed top layer for mode 1; stroke commits, undo and redo replace it.
     */
    Bitmap maskedBitmap;
    UndoRedoListener undoRedoListener;
    /**
     * Snapshots of committed non-restore strokes, with undoIndex at the one shown. Entry 0 is the
     * baseline from setBitmapForRestore or setRestore, and the 15-entry cap never removes it.
     */
    List<Bitmap> undoHistory;
    /**
     * Same for restore strokes, indexed by restoreIndex; its baseline entry is a blank layer.
     */
    List<Bitmap> restoreHistory;
    int undoIndex;
    private int restoreIndex;
    private Matrix canvasMatrix;
    private float scaleFactor;
    private Paint pathPaint;
    private float minScale;
    private float[] lastTouch;
    /**
     * True from the first onScale until ACTION_UP, so one-finger panning is held off for the rest
     * of a pinch.
     */
    private boolean scaling;
    private Paint cropPaint;
    float[] matrixValues;
    /**
     * Midpoint of two pointers in view coordinates, updated on every two-pointer event in either
     * touch mode.
     */
    float pinchX;
    float pinchY;
    private Paint blurStrokePaint;
    private UndoStateListener undoStateListener;
    /**
     * The input image as given; no canvas draws into it. It is the mode 1 background and the
     * source for the backdrop and for the swapped top layer.
     */
    private Bitmap alternateBitmap;
    private Bitmap secondMaskBitmap;
    /**
     * Restore layer for mode 1, the bitmap pathCanvas draws into in that mode; secondMaskBitmap is
     * its counterpart in other modes.
     */
    private Bitmap mainMaskBitmap;

    /**
     * Resets the working top layer of the current mode from its committed bitmap, with an identity
     * matrix so it stays in bitmap coordinates. onDraw calls this first because the live path
     * holds the whole stroke so far. Drawing that path once over a clean layer keeps it from
     * stacking on earlier frames.
     */
    protected void redrawLayers() {
        if (this.mode == 1) {
            this.maskCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            this.maskCanvas.setMatrix(null);
            this.maskCanvas.drawBitmap(this.maskedBitmap, 0.0f, 0.0f, null);
            return;
        }
        this.blurredCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        this.blurredCanvas.setMatrix(null);
        this.blurredCanvas.drawBitmap(this.currentBitmap, 0.0f, 0.0f, null);
    }

    public int getMode() {
        return this.mode;
    }

    public void onCleared() {
    }

    /**
     * Builds a full-size composite with no zoom or pan: the current mode's background under the
     * overlay from the most recent frame, since drawnMaskBitmap is only filled in onDraw.
     */
    public Bitmap getOriginalBitmap() {
        Bitmap result = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(this.mode == 1 ? this.alternateBitmap : this.baseBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(this.drawnMaskBitmap, 0.0f, 0.0f, null);
        return result;
    }

    /**
     * Returns the mode 1 restore layer with the mode 1 top layer over it on a transparent bitmap,
     * with no background image.
     */
    public Bitmap getMaskBitmap() {
        Bitmap maskBitmap = Bitmap.createBitmap(this.maskBitmap.getWidth(), this.maskBitmap.getHeight(), this.maskBitmap.getConfig());
        Canvas canvas = new Canvas(maskBitmap);
        canvas.drawBitmap(this.mainMaskBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, null);
        return maskBitmap;
    }

    public void setRestore(boolean restore) {
        this.restoreMode = restore;
        // In mode 1 the overlay as last drawn becomes the committed top layer, and the restore
        // layer starts blank, so restore paint already on screen is kept when the histories
        // restart. Otherwise the same happens with currentBitmap and restoreLayerB.
        if (restore && this.mode == 1 || this.mode == 1) {
            this.maskedBitmap = Bitmap.createBitmap(this.drawnMaskBitmap);
            this.restoreLayerA = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        } else {
            this.currentBitmap = Bitmap.createBitmap(this.drawnMaskBitmap);
            this.restoreLayerB = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        }
        // Switching restore mode restarts both histories at a baseline of the state just set up,
        // with indexes at 0. Undo is then unavailable until a new stroke is committed.
        this.restoreHistory.clear();
        this.undoHistory.clear();
        this.undoHistory.add(this.mode == 1 ? this.maskedBitmap : this.currentBitmap);
        this.restoreHistory.add(Bitmap.createBitmap(this.mode == 1 ? this.restoreLayerA : this.restoreLayerB));
        this.undoIndex = 0;
        this.restoreIndex = 0;
        invalidate();
    }

    /**
     * Rebuilds the top layer for the new mode from the erased shape in drawnMaskBitmap and
     * restarts both histories. The area brushed so far carries over while the layers swap places.
     */
    public void setMode(int mode) {
        this.mode = mode;
        setBitmapForRestore(false);
        invalidate();
    }

    /**
     * blurStrength is used only when no blur source was given to the constructor and blur is
     * enabled. Below 1 the backdrop is an unblurred copy of the original.
     */
    public void setBlurBitmap(int blurStrength) {
        if (this.blurEnabled) {
            if (this.blurSource == null) {
                if (blurStrength < 1) {
                    this.baseBitmap = Bitmap.createBitmap(this.alternateBitmap);
                    updateMaskedBitmap();
                    invalidate();
                    return;
                }
                this.baseBitmap = blurBitmap(this.alternateBitmap, blurStrength);
            } else {
                this.baseBitmap = Bitmap.createBitmap(this.blurSource);
            }
            // With maskBitmap present, the new backdrop is cut to its alpha, so areas already
            // erased stay erased.
            updateMaskedBitmap();
        } else {
            // Without blur the backdrop is grayscale, and maskedBitmap takes all of it without
            // cutting it to the current mask.
            this.baseBitmap = toGrayscale(this.alternateBitmap);
            this.maskedBitmap = Bitmap.createBitmap(this.baseBitmap);
        }
        invalidate();
    }

    public UndoRedoListener getOnUndoClick() {
        return this.undoRedoListener;
    }

    /**
     * Both brush paints read this on the next draw. A value of 100 or more gives hard edges; lower
     * values give softer ones.
     */
    public void setBlurRadius(float radius) {
        this.blurRadius = radius;
        invalidate();
    }

    /**
     * Replaces any zoom and pan with a plain vertical offset.
     */
    public void setCanvasMatrix(float offset) {
        this.canvasMatrix = null;
        this.canvasMatrix = new Matrix();
        this.canvasMatrix.postTranslate(0.0f, offset);
        invalidate();
    }

    /**
     * Adds a horizontal shift after the current transform, keeping zoom.
     */
    public void setTranslate(float x) {
        this.canvasMatrix.postTranslate(x, 0.0f);
        invalidate();
    }

    public void setScale(float zoomScale) {
        CutActivity.transformMatrix.mapPoints(this.centerPoint, this.centerPoint);
        // Scales about the view origin, not about a pinch point.
        this.canvasMatrix.postScale(zoomScale, zoomScale);
        invalidate();
    }

    public void setOnUndoStateListener(UndoStateListener undoStateListener) {
        this.undoStateListener = undoStateListener;
    }

    /**
     * Builds a new red outline paint on each call; onDraw uses it for the brush-size guide.
     */
    private Paint createGuidePaint() {
        Paint guidePaint = new Paint();
        guidePaint.setStyle(Style.STROKE);
        guidePaint.setColor(Color.RED);
        return guidePaint;
    }

    /**
     * Eraser for non-restore strokes. With alpha 0 and DST_IN, pixels under the stroke are
     * cleared, and the blur mask fades the clearing toward the edge, which leaves a soft border.
     */
    private void updateBlurPaint() {
        this.blurStrokePaint = new Paint();
        this.blurStrokePaint.setAlpha(0);
        this.blurStrokePaint.setAntiAlias(true);
        this.blurStrokePaint.setStyle(Style.STROKE);
        this.blurStrokePaint.setStrokeJoin(Join.ROUND);
        this.blurStrokePaint.setStrokeCap(Cap.ROUND);
        this.blurStrokePaint.setStrokeWidth(this.strokeWidth);
        this.blurStrokePaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        // A blurRadius of 100 or more, or a width of 0 or less, gives a hard edge; that covers
        // every case where the last formula would give a radius of zero or less. A blurRadius of 0
        // or less uses width × 0.9. Otherwise the radius is width × (100 − blurRadius) × 0.009;
        // with the defaults 30 and 70 that is 30 × 30 × 1.8 / 200 = 8.1.
        if (this.blurRadius >= 100.0f || this.strokeWidth <= 0.0f) {
            this.blurStrokePaint.setMaskFilter(null);
        } else if (this.blurRadius <= 0.0f) {
            this.blurStrokePaint.setMaskFilter(new BlurMaskFilter((this.strokeWidth * 1.8f) / 2.0f, Blur.NORMAL));
        } else {
            this.blurStrokePaint.setMaskFilter(new BlurMaskFilter(((this.strokeWidth * (100.0f - this.blurRadius)) * 1.8f) / 200.0f, Blur.NORMAL));
        }
    }

    /**
     * Restore brush: a black stroke with the same three edge cases as updateBlurPaint. cropPaint
     * uses SRC_IN, so an image drawn through it shows only where the restore layer already has
     * alpha, and the black is replaced by image pixels.
     */
    private void initStrokePaints() {
        this.pathPaint = new Paint();
        this.pathPaint.setAntiAlias(true);
        this.pathPaint.setColor(Color.BLACK);
        this.pathPaint.setStyle(Style.STROKE);
        this.pathPaint.setStrokeJoin(Join.BEVEL);
        this.pathPaint.setStrokeCap(Cap.ROUND);
        this.pathPaint.setStrokeWidth(this.strokeWidth);
        if (this.blurRadius >= 100.0f || this.strokeWidth <= 0.0f) {
            this.pathPaint.setMaskFilter(null);
        } else if (this.blurRadius <= 0.0f) {
            this.pathPaint.setMaskFilter(new BlurMaskFilter((this.strokeWidth * 1.8f) / 2.0f, Blur.NORMAL));
        } else {
            this.pathPaint.setMaskFilter(new BlurMaskFilter(((this.strokeWidth * (100.0f - this.blurRadius)) * 1.8f) / 200.0f, Blur.NORMAL));
        }
        this.cropPaint = new Paint();
        this.cropPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
    }

    /**
     * Returns a new ARGB_8888 bitmap drawn with saturation 0, leaving the input as it was.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.0f);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bmpOriginal, 0.0f, 0.0f, paint);
        return bmpGrayscale;
    }

    /**
     * Blurs with the RenderScript blur intrinsic at radius strength / 4, so the 40 used by
     * initBuffers gives 10; the intrinsic takes radii up to 25. Any exception returns the input
     * bitmap itself.
     */
    @SuppressLint({"NewApi"})
    private Bitmap blurBitmap(Bitmap bitmap, int strength) {
        try {
            RenderScript rs = RenderScript.create(getContext());
            Allocation input = Allocation.createFromBitmap(rs, bitmap, MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(strength / 4.0f);
            script.setInput(input);
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
            Allocation outputAllocation = Allocation.createFromBitmap(rs, output);
            script.forEach(outputAllocation);
            outputAllocation.copyTo(output);
            rs.destroy();
            return output;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Both callbacks work on restoreHistory while restoreMode is set, and on undoHistory
     * otherwise. They clamp the index to the list, load that entry into the shown layer and drop
     * any uncommitted paths. An empty list does nothing.
     */
    private void initUndoListener() {
        //undo redo listener
        this.undoRedoListener = new UndoRedoListener() {

            @Override
            public void onUndo() {
                if (!BrushMaskView.this.restoreMode) {
                    if (BrushMaskView.this.undoHistory.size() > 0) {
                        // Example: with three entries at index 2, undo goes to 1 and then to 0;
                        // further undos stay at 0 and reload entry 0.
                        BrushMaskView.this.undoIndex--;
                        if (BrushMaskView.this.undoIndex < 0) {
                            BrushMaskView.this.undoIndex = 0;
                        }
                        if (BrushMaskView.this.mode == 1) {
                            BrushMaskView.this.maskedBitmap = Bitmap.createBitmap(BrushMaskView.this.undoHistory.get(BrushMaskView.this.undoIndex));
                        } else {
                            BrushMaskView.this.currentBitmap = Bitmap.createBitmap(BrushMaskView.this.undoHistory.get(BrushMaskView.this.undoIndex));
                        }
                        BrushMaskView.this.strokePath = null;
                        BrushMaskView.this.restorePath = null;
                        BrushMaskView.this.invalidate();
                        return;
                    }
                    return;
                } else if (BrushMaskView.this.restoreHistory.size() > 0) {
                    BrushMaskView.this.restoreIndex--;
                    if (BrushMaskView.this.restoreIndex < 0) {
                        BrushMaskView.this.restoreIndex = 0;
                    }
                    if (BrushMaskView.this.mode == 1) {
                        BrushMaskView.this.restoreLayerA = Bitmap.createBitmap(BrushMaskView.this.restoreHistory.get(BrushMaskView.this.restoreIndex));
                    } else {
                        BrushMaskView.this.restoreLayerB = Bitmap.createBitmap(BrushMaskView.this.restoreHistory.get(BrushMaskView.this.restoreIndex));
                    }
                    BrushMaskView.this.strokePath = null;
                    BrushMaskView.this.restorePath = null;
                    BrushMaskView.this.invalidate();
                    return;
                } else {
                    return;
                }
            }

            @Override
            public void onRedo() {
                if (!BrushMaskView.this.restoreMode) {
                    if (BrushMaskView.this.undoHistory.size() > 0) {
                        BrushMaskView.this.undoIndex++;
                        // With three entries at index 2, redo makes the index 3, which equals the
                        // size, so it is set back to 2.
                        if (BrushMaskView.this.undoIndex == BrushMaskView.this.undoHistory.size()) {
                            BrushMaskView.this.undoIndex = BrushMaskView.this.undoHistory.size() - 1;
                        }
                        if (BrushMaskView.this.mode == 1) {
                            BrushMaskView.this.maskedBitmap = Bitmap.createBitmap(BrushMaskView.this.undoHistory.get(BrushMaskView.this.undoIndex));
                        } else {
                            BrushMaskView.this.currentBitmap = Bitmap.createBitmap(BrushMaskView.this.undoHistory.get(BrushMaskView.this.undoIndex));
                        }
                        BrushMaskView.this.strokePath = null;
                        BrushMaskView.this.restorePath = null;
                        BrushMaskView.this.invalidate();
                        return;
                    }
                    return;
                } else if (BrushMaskView.this.restoreHistory.size() > 0) {
                    BrushMaskView.this.restoreIndex++;
                    if (BrushMaskView.this.restoreIndex == BrushMaskView.this.restoreHistory.size()) {
                        BrushMaskView.this.restoreIndex = BrushMaskView.this.restoreHistory.size() - 1;
                    }
                    if (BrushMaskView.this.mode == 1) {
                        BrushMaskView.this.restoreLayerA = Bitmap.createBitmap(BrushMaskView.this.restoreHistory.get(BrushMaskView.this.restoreIndex));
                    } else {
                        BrushMaskView.this.restoreLayerB = Bitmap.createBitmap(BrushMaskView.this.restoreHistory.get(BrushMaskView.this.restoreIndex));
                    }
                    BrushMaskView.this.strokePath = null;
                    BrushMaskView.this.restorePath = null;
                    BrushMaskView.this.invalidate();
                    return;
                } else {
                    return;
                }
            }
        };
    }

    private void initMatrices() {
        this.canvasMatrix = new Matrix();
        this.inverseMatrix = new Matrix();
    }

    /**
     * Rebuilds the committed top layer for the current mode and restarts both histories. The new
     * layer is the mode's source image cut by DST_IN to the alpha of drawnMaskBitmap, so what
     * showed in the last frame keeps its shape. singleRestore skips that step in mode 1 only.
     * initBuffers passes true because drawnMaskBitmap is still blank there, and cutting to it
     * would empty the layer.
     */
    private void setBitmapForRestore(boolean singleRestore) {
        Bitmap updatedMaskedBitmap;
        Canvas updatedCanvas;
        Paint paint;
        if (this.mode == 1) {
            this.pathCanvas.setBitmap(this.mainMaskBitmap);
            if (!singleRestore) {
                updatedMaskedBitmap = Bitmap.createBitmap(this.alternateBitmap.getWidth(), this.alternateBitmap.getHeight(), this.alternateBitmap.getConfig());
                updatedCanvas = new Canvas(updatedMaskedBitmap);
                paint = new Paint();
                updatedCanvas.drawBitmap(this.baseBitmap, 0.0f, 0.0f, paint);
                paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
                updatedCanvas.drawBitmap(this.drawnMaskBitmap, 0.0f, 0.0f, paint);
                this.maskedBitmap = Bitmap.createBitmap(updatedMaskedBitmap);
            }
        } else {
            this.pathCanvas.setBitmap(this.secondMaskBitmap);
            updatedMaskedBitmap = Bitmap.createBitmap(this.alternateBitmap.getWidth(), this.alternateBitmap.getHeight(), this.alternateBitmap.getConfig());
            updatedCanvas = new Canvas(updatedMaskedBitmap);
            paint = new Paint();
            updatedCanvas.drawBitmap(this.alternateBitmap, 0.0f, 0.0f, paint);
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            updatedCanvas.drawBitmap(this.drawnMaskBitmap, 0.0f, 0.0f, paint);
            this.currentBitmap = Bitmap.createBitmap(updatedMaskedBitmap);
        }
        this.restoreHistory.clear();
        this.undoHistory.clear();
        this.restoreIndex = 0;
        this.undoIndex = 0;
        pushHistory();
    }

    /**
     * Undo is enabled only when the list is non-empty and the index is above 0; redo only when the
     * index is below the last entry. With three entries, index 0 allows redo only, 1 allows both
     * and 2 allows undo only. The listener is used without a null check, so one has to be set
     * before the view first draws.
     */
    private void updateUndoState(List<Bitmap> stack, int index) {
        if (stack.size() > 0) {
            if (index < stack.size() - 1) {
                this.undoStateListener.setRedoEnabled(true);
            } else {
                this.undoStateListener.setRedoEnabled(false);
            }
            this.undoStateListener.setUndoEnabled(true);
        } else {
            this.undoStateListener.setUndoEnabled(false);
        }
        if (index == 0) {
            this.undoStateListener.setUndoEnabled(false);
        }
    }

    /**
     * Baseline entries after a reset. The undo baseline is the mode's full source image, so
     * undoing back to index 0 shows the top layer with nothing erased. The restore baseline is a
     * blank layer.
     */
    private void pushHistory() {
        if (this.mode == 1) {
            this.undoHistory.add(this.baseBitmap);
        } else {
            this.undoHistory.add(this.alternateBitmap);
        }
        this.restoreHistory.add(Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig()));
    }

    /**
     * Sets maskedBitmap to the backdrop cut by DST_IN to maskBitmap's alpha. While maskBitmap is
     * still null, as during initBuffers, it is the whole backdrop.
     */
    private void updateMaskedBitmap() {
        Bitmap maskedBitmap = this.baseBitmap;
        if (this.maskBitmap != null) {
            maskedBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), this.baseBitmap.getConfig());
            Canvas canvas = new Canvas(maskedBitmap);
            Paint p = new Paint();
            canvas.drawBitmap(this.baseBitmap, 0.0f, 0.0f, p);
            p.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, p);
        }
        this.maskedBitmap = Bitmap.createBitmap(maskedBitmap);
    }

    /**
     * Runs on ACTION_DOWN and drops redo entries past the index of the active history, so the new
     * stroke replaces them. Example: five entries at index 2 keep entries 0 to 2; at the last
     * entry nothing changes.
     */
    private void trimHistory() {
        List<Bitmap> trimmedHistory;
        int i;
        if (this.restoreMode) {
            if (this.restoreIndex < this.restoreHistory.size() - 1) {
                trimmedHistory = new ArrayList();
                for (i = 0; i <= this.restoreIndex; i++) {
                    trimmedHistory.add(this.restoreHistory.get(i));
                }
                this.restoreHistory.clear();
                for (Bitmap bitmap : trimmedHistory) {
                    this.restoreHistory.add(bitmap);
                }
                return;
            }
            return;
        } else if (this.undoIndex < this.undoHistory.size() - 1) {
            trimmedHistory = new ArrayList();
            for (i = 0; i <= this.undoIndex; i++) {
                trimmedHistory.add(this.undoHistory.get(i));
            }
            this.undoHistory.clear();
            for (Bitmap bitmap : trimmedHistory) {
                this.undoHistory.add(bitmap);
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Buffers share currentBitmap's size and config, and later steps depend on this order.
     * setBlurBitmap runs before maskBitmap exists, so maskedBitmap holds the whole backdrop and
     * maskCanvas starts from it. pathCanvas exists before setBitmapForRestore points it at a
     * restore layer.
     */
    private void initBuffers() {
        this.blurredOriginal = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        setBlurBitmap(40);
        this.maskBitmap = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        this.drawnMaskBitmap = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        this.mainMaskBitmap = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        this.secondMaskBitmap = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        this.restoreLayerA = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        this.restoreLayerB = Bitmap.createBitmap(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.currentBitmap.getConfig());
        this.blurredCanvas = new Canvas(this.blurredOriginal);
        // blurredOriginal starts as the full original, the unerased top layer used outside mode 1.
        this.blurredCanvas.drawBitmap(this.currentBitmap, 0.0f, 0.0f, null);
        this.maskCanvas = new Canvas(this.maskBitmap);
        this.maskCanvas.drawBitmap(this.maskedBitmap, 0.0f, 0.0f, null);
        this.drawnMaskCanvas = new Canvas(this.drawnMaskBitmap);
        this.pathCanvas = new Canvas();
        setBitmapForRestore(true);
    }

    /**
     * A non-null blurBitmap becomes the backdrop in setBlurBitmap in place of a computed blur;
     * blur stays enabled. Only a mutable ARGB_8888 copy of selectedBitmap is drawn on.
     */
    public BrushMaskView(Context context, Bitmap selectedBitmap, Bitmap blurBitmap) {
        super(context);
        new BrushSession();
        this.blurRadius = 70.0f;
        this.strokeWidth = 30.0f;
        this.mode = 1;
        this.zoomEnabled = false;
        this.centerPoint = new float[2];
        this.minScale = 0.2f;
        this.lastTouch = new float[]{0.0f, 0.0f};
        this.scaling = false;
        this.restoreMode = false;
        this.matrixValues = new float[9];
        this.undoHistory = new ArrayList();
        this.restoreHistory = new ArrayList();
        this.undoIndex = 0;
        this.pendingSave = false;
        this.restoreIndex = 0;
        this.pinchX = 0.0f;
        this.pinchY = 0.0f;
        this.blurEnabled = true;
        this.blurSource = blurBitmap;
        initMatrices();
        setFocusable(true);
        setDrawingCacheEnabled(true);
        setFocusableInTouchMode(true);
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            // LAYER_TYPE_SOFTWARE is software rendering. BlurMaskFilter and these xfermodes on a
            // view canvas need it to render on hardware-accelerated views.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.currentBitmap = selectedBitmap.copy(Config.ARGB_8888, true);
        this.baseBitmap = Bitmap.createBitmap(this.currentBitmap);
        this.alternateBitmap = Bitmap.createBitmap(this.currentBitmap);
        // canvasMatrix is identity here, so its inverse starts as identity too.
        this.canvasMatrix.invert(this.inverseMatrix);
        updateBlurPaint();
        initBuffers();
        initUndoListener();
        this.centerPoint[0] = ((float) this.currentBitmap.getWidth()) / 2.0f;
        this.centerPoint[1] = ((float) this.currentBitmap.getHeight()) / 2.0f;
    }

    /**
     * Same setup without a supplied backdrop: isBlur chooses a RenderScript blur (strength 40 at
     * setup) or a grayscale backdrop. A null isBlur throws NullPointerException when unboxed.
     */
    public BrushMaskView(Context context, Bitmap selectedBitmap, Boolean isBlur) {
        super(context);
        new BrushSession();
        this.blurRadius = 70.0f;
        this.strokeWidth = 30.0f;
        this.mode = 1;
        this.zoomEnabled = false;
        this.centerPoint = new float[2];
        this.minScale = 0.2f;
        this.lastTouch = new float[]{0.0f, 0.0f};
        this.scaling = false;
        this.restoreMode = false;
        this.matrixValues = new float[9];
        this.undoHistory = new ArrayList();
        this.restoreHistory = new ArrayList();
        this.undoIndex = 0;
        this.pendingSave = false;
        this.restoreIndex = 0;
        this.pinchX = 0.0f;
        this.pinchY = 0.0f;
        this.blurEnabled = isBlur.booleanValue();
        initMatrices();
        setFocusable(true);
        setDrawingCacheEnabled(true);
        setFocusableInTouchMode(true);
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.currentBitmap = selectedBitmap.copy(Config.ARGB_8888, true);
        this.baseBitmap = Bitmap.createBitmap(this.currentBitmap);
        this.alternateBitmap = Bitmap.createBitmap(this.currentBitmap);
        this.canvasMatrix.invert(this.inverseMatrix);
        updateBlurPaint();
        initBuffers();
        initUndoListener();
        this.centerPoint[0] = ((float) this.currentBitmap.getWidth()) / 2.0f;
        this.centerPoint[1] = ((float) this.currentBitmap.getHeight()) / 2.0f;
    }

    /**
     * Takes the scale as the length of the matrix's first column, sqrt(scaleX² + skewY²), which
     * still holds if the matrix rotates. After postScale(2) on identity: sqrt(4 + 0) = 2.
     */
    float getScale() {
        this.canvasMatrix.getValues(this.matrixValues);
        float scaleX = this.matrixValues[Matrix.MSCALE_X];
        float skewY = this.matrixValues[Matrix.MSKEW_Y];
        return (float) Math.sqrt((scaleX * scaleX) + (skewY * skewY));
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        redrawLayers();
        // Brush paints are rebuilt every frame, so a new stroke width or blur radius shows on the
        // next invalidate.
        updateBlurPaint();
        initStrokePaints();
        canvas.setMatrix(this.canvasMatrix);
        // Refreshed here for the touch events that follow.
        this.canvasMatrix.invert(this.inverseMatrix);
        if (this.mode == 1) {
            // Restore layer = committed restore paint plus the whole live restore path. Drawing
            // the backdrop through cropPaint then fills the painted area with backdrop pixels,
            // which brings the overlay back there.
            this.pathCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            this.pathCanvas.drawBitmap(this.restoreLayerA, 0.0f, 0.0f, null);
            if (this.restorePath != null) {
                this.pathCanvas.setMatrix(null);
                this.pathCanvas.drawPath(this.restorePath, this.pathPaint);
                this.pathCanvas.drawBitmap(this.baseBitmap, 0.0f, 0.0f, this.cropPaint);
            }
            // The live erase stroke cuts into the top layer that redrawLayers has just reset.
            if (this.strokePath != null) {
                this.maskCanvas.setMatrix(null);
                this.maskCanvas.drawPath(this.strokePath, this.blurStrokePaint);
            }
            // Mode 1 layering: the original at the bottom, then drawnMaskBitmap, which is the
            // restore layer under the erased top layer.
            canvas.drawBitmap(this.alternateBitmap, 0.0f, 0.0f, null);
            this.drawnMaskCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            this.drawnMaskCanvas.drawBitmap(this.mainMaskBitmap, 0.0f, 0.0f, null);
            this.drawnMaskCanvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, null);
            canvas.drawBitmap(this.drawnMaskBitmap, 0.0f, 0.0f, null);
            // Commit: the active layer becomes the new committed state and a snapshot goes into
            // the history. The index moves to it, and the path is cleared so the next ACTION_DOWN
            // starts a new one. With the cap, adding a 15th entry removes index 1, leaving 14
            // entries at index 13.
            if (this.pendingSave) {
                Bitmap bitmap;
                if (this.restoreMode) {
                    bitmap = Bitmap.createBitmap(this.mainMaskBitmap);
                    this.restoreLayerA = Bitmap.createBitmap(bitmap);
                    this.restoreHistory.add(bitmap);
                    this.restoreIndex = this.restoreHistory.size() - 1;
                    this.restorePath = null;
                    // At 15 entries the history drops index 1, not 0. Index 0 is the baseline
                    // pushed at setup, so the oldest stroke is lost and the start state is kept.
                    // The other modes below keep the same cap.
                    if (this.restoreHistory.size() == 15) {
                        this.restoreHistory.remove(1);
                        this.restoreIndex--;
                    }
                } else {
                    bitmap = Bitmap.createBitmap(this.maskBitmap);
                    this.maskedBitmap = Bitmap.createBitmap(bitmap);
                    this.undoHistory.add(bitmap);
                    this.undoIndex = this.undoHistory.size() - 1;
                    this.strokePath = null;
                    if (this.undoHistory.size() == 15) {
                        this.undoHistory.remove(1);
                        this.undoIndex--;
                    }
                }
                this.pendingSave = false;
            }
        } else {
            // Outside mode 1 the roles swap. alternateBitmap fills restore strokes, the backdrop
            // is the bottom layer and blurredOriginal is the top layer that strokes erase.
            this.pathCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            this.pathCanvas.drawBitmap(this.restoreLayerB, 0.0f, 0.0f, null);
            if (this.restorePath != null) {
                this.pathCanvas.setMatrix(null);
                this.pathCanvas.drawPath(this.restorePath, this.pathPaint);
                this.pathCanvas.drawBitmap(this.alternateBitmap, 0.0f, 0.0f, this.cropPaint);
            }
            if (this.strokePath != null) {
                this.blurredCanvas.setMatrix(null);
                this.blurredCanvas.drawPath(this.strokePath, this.blurStrokePaint);
            }
            canvas.drawBitmap(this.baseBitmap, 0.0f, 0.0f, null);
            this.drawnMaskCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            this.drawnMaskCanvas.drawBitmap(this.secondMaskBitmap, 0.0f, 0.0f, null);
            this.drawnMaskCanvas.drawBitmap(this.blurredOriginal, 0.0f, 0.0f, null);
            canvas.drawBitmap(this.drawnMaskBitmap, 0.0f, 0.0f, null);
            if (this.pendingSave) {
                Bitmap bitmap;
                if (this.restoreMode) {
                    bitmap = Bitmap.createBitmap(this.secondMaskBitmap);
                    this.restoreLayerB = Bitmap.createBitmap(bitmap);
                    this.restoreHistory.add(bitmap);
                    this.restoreIndex = this.restoreHistory.size() - 1;
                    this.restorePath = null;
                    if (this.restoreHistory.size() == 15) {
                        this.restoreHistory.remove(1);
                        this.restoreIndex--;
                    }
                } else {
                    bitmap = Bitmap.createBitmap(this.blurredOriginal);
                    this.currentBitmap = Bitmap.createBitmap(bitmap);
                    this.undoHistory.add(bitmap);
                    this.undoIndex = this.undoHistory.size() - 1;
                    this.strokePath = null;
                    if (this.undoHistory.size() == 15) {
                        this.undoHistory.remove(1);
                        this.undoIndex--;
                    }
                }
                this.pendingSave = false;
            }
        }
        // Brush guide: a red circle whose diameter is strokeWidth, in bitmap coordinates so it
        // zooms with the image. ACTION_UP sets both coordinates to 0 to hide it; a touch at
        // exactly 0 on either axis also hides it.
        if (!(this.touchX == 0.0f || this.touchY == 0.0f)) {
            canvas.drawCircle(this.touchX, this.touchY, this.strokeWidth / 2.0f, createGuidePaint());
        }
        // The buttons follow the history that the next undo or redo would use.
        if (this.restoreMode) {
            updateUndoState(this.restoreHistory, this.restoreIndex);
        } else {
            updateUndoState(this.undoHistory, this.undoIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventCurrentX = event.getX();
        float eventCurrentY = event.getY();
        // Stored before the scale detector sees the event, so onScale scales about this gesture's
        // midpoint.
        if (event.getPointerCount() == 2) {
            this.pinchX = (event.getX(0) + event.getX(1)) / 2.0f;
            this.pinchY = (event.getY(0) + event.getY(1)) / 2.0f;
        }
        Path brushStroke;
        if (this.zoomEnabled) {
            // Touch points are mapped through the inverse matrix, so the path is stored in the
            // same unscaled coordinates as the layers it is drawn into.
            float[] touchArray = new float[]{eventCurrentX, eventCurrentY};
            this.inverseMatrix.mapPoints(touchArray);
            this.touchX = touchArray[0];
            this.touchY = touchArray[1];
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    trimHistory();
                    if (this.restoreMode) {
                        // A path left over from an uncommitted stroke is extended; after a commit
                        // or an undo it is null, and a new one is made.
                        if (this.restorePath == null) {
                            this.restorePath = new Path();
                        }
                        brushStroke = this.restorePath;
                    } else {
                        if (this.strokePath == null) {
                            this.strokePath = new Path();
                        }
                        brushStroke = this.strokePath;
                    }
                    brushStroke.moveTo(this.touchX, this.touchY);
                    break;
                // Marks the stroke for commit on the draw that the invalidate below requests.
                case MotionEvent.ACTION_UP:
                    this.touchX = 0.0f;
                    this.touchY = 0.0f;
                    this.pendingSave = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.restoreMode) {
                        if (this.restorePath != null) {
                            this.restorePath.lineTo(this.touchX, this.touchY);
                            break;
                        }
                    } else if (this.strokePath != null) {
                        this.strokePath.lineTo(this.touchX, this.touchY);
                    }
                    break;
                // Other actions, such as a second pointer going down or ACTION_CANCEL, return
                // false without a redraw.
                default:
                    return false;
            }
        } else {
            // Outside drawing, every event goes to the scale detector first. One-finger moves pan
            // by the change since the last event unless a pinch has begun.
            this.scaleDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastTouch[0] = eventCurrentX;
                    this.lastTouch[1] = eventCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    this.scaling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!this.scaling) {
                        // Example: with lastTouch at (100, 200), a move to (130, 190) shifts the
                        // canvas by (30, −10).
                        this.canvasMatrix.postTranslate(eventCurrentX - this.lastTouch[0], eventCurrentY - this.lastTouch[1]);
                        this.lastTouch[0] = eventCurrentX;
                        this.lastTouch[1] = eventCurrentY;
                        break;
                    }
                    break;
            }
        }

        // Every handled event redraws, and returning true keeps the rest of the gesture coming to
        // this view.
        invalidate();
        return true;
    }

    /**
     * Switches between drawing (true) and pan/zoom (false) for the touches that follow.
     */
    public void setStateZoom(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * Takes effect on the next draw, where both brush paints and the guide circle use it.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }
}
