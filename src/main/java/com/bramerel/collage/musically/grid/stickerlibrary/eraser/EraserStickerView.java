/*
 * Lets the user erase or restore parts of a sticker's bitmap by touch, drawn through the sticker's
 * own matrix so strokes land where the sticker appears. Each onDraw rebuilds the image:
 * stickerBitmap is copied into baseBitmap, erase strokes are cut out of it, restore strokes go on
 * a separate overlay filled with the original sticker pixels, and both layers merge into
 * resultBitmap. Each mode keeps path and paint stacks for undo, redo and overflow; overflow holds
 * strokes past historyMax that still draw but cannot be undone. setIsRestore bakes the current
 * pixels into stickerBitmap and drops the other mode's history.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import java.util.Iterator;
import java.util.Stack;

import light.crown.editor.R;

public class EraserStickerView extends View {
    protected float strokeWidth;
    protected Bitmap baseBitmap;
    private Canvas resultCanvas;
    private Bitmap resultBitmap;
    public Bitmap stickerBitmap;
    protected Paint erasePaint, bitmapPaint;
    public Paint strokePaint, clearPaint;
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    protected Canvas baseCanvas = new Canvas();
    private Path currentPath;
    protected Path tempPath;
    /**
     * Each path stack has a paint stack alongside it, and onDraw takes a path's paint from the
     * same index.
     */
    protected Stack<Path> undoPaths, overflowPaths;
    public Stack<Path> redoPaths;
    public Stack<Path> restoreRedoPaths;
    protected Stack<Paint> undoPaints, overflowPaints;
    private Stack<Paint> redoPaints;
    protected Stack<Path> restoreUndoPaths, restoreOverflowPaths;
    private Stack<Paint> restoreRedoPaints;
    protected Stack<Paint> restoreUndoPaints, restoreOverflowPaints;
    /**
     * Works as a hardness from 0 to 100: 100 or more means no blur, and lower values blur the
     * stroke more.
     */
    public float blurRadius;
    protected float touchX, touchY;
    public final int historyMax;
    private boolean restoreMode;
    public UndoRedoListener undoRedoListener;
    private StickerView sticker;
    /**
     * Snapshot of the sticker at construction; restore strokes are filled with these pixels, so
     * restoring brings back the original image even after mode switches.
     */
    private Bitmap stickerMaskBitmap;
    /**
     * Recomputed from the sticker matrix on every draw; maps view coordinates into the sticker's
     * drawing space.
     */
    public Matrix inverseMatrix;
    /**
     * Computed once in the constructor; applied before inverseMatrix, it makes a view point land
     * on the resultBitmap pixel shown at that point.
     */
    private Matrix translateMatrix;

    public EraserStickerView(Context context, StickerView stickerView) {
        super(context);
        inverseMatrix = new Matrix();
        translateMatrix = new Matrix();
        currentPath = new Path();
        this.tempPath = new Path();
        undoPaths = new Stack<>();
        overflowPaths = new Stack<>();
        undoPaints = new Stack<>();
        overflowPaints = new Stack<>();
        redoPaths = new Stack<>();
        redoPaints = new Stack<>();
        restoreOverflowPaths = new Stack<>();
        restoreOverflowPaints = new Stack<>();
        restoreUndoPaths = new Stack<>();
        restoreUndoPaints = new Stack<>();
        restoreRedoPaths = new Stack<>();
        restoreRedoPaints = new Stack<>();
        touchX = 0.0f;
        touchY = 0.0f;
        restoreMode = false;
        blurRadius = 50.0f;
        this.stickerBitmap = stickerView.getSavedStickerBitmap();
        sticker = stickerView;
        sticker.parcelableSticker.matrix.invert(inverseMatrix);
        float[] matrixValues = new float[9];
        stickerView.parcelableSticker.matrix.getValues(matrixValues);
        float[] origin = new float[]{stickerView.parcelableSticker.offsetX, stickerView.parcelableSticker.offsetY};
        stickerView.parcelableSticker.matrix.mapPoints(origin);
        // offset between the matrix translation and the mapped bitmap origin
        translateMatrix.postTranslate(matrixValues[2] - origin[0], matrixValues[5] - origin[1]);
        bitmapPaint = new Paint();
        bitmapPaint.setAlpha(stickerView.getBitmapAlpha());
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Reads the same "size" key that EraserSettingsDialog saves, with the same default of 50.
        strokeWidth = (float) sharedPreferences.getInt("size", 50);
        historyMax = context.getResources().getInteger(R.integer.eraser_sticker_history_max);
        // Both steps need strokeWidth and stickerBitmap, so those are set first.
        resetErasePaint();
        resetBaseBitmap();
        overlayBitmap = Bitmap.createBitmap(this.stickerBitmap.getWidth(), this.stickerBitmap.getHeight(), this.stickerBitmap.getConfig());
        stickerMaskBitmap = Bitmap.createBitmap(stickerBitmap);
        resultBitmap = Bitmap.createBitmap(this.stickerBitmap.getWidth(), this.stickerBitmap.getHeight(), this.stickerBitmap.getConfig());
        resultCanvas = new Canvas(resultBitmap);
        overlayCanvas = new Canvas(overlayBitmap);
        overlayCanvas.setMatrix(null);
    }

    /**
     * Allocates a new ARGB_8888 base the size of stickerBitmap and copies the sticker into it with
     * an identity matrix.
     */
    private void resetBaseBitmap() {
        if (this.stickerBitmap != null) {
            baseBitmap = Bitmap.createBitmap(this.stickerBitmap.getWidth(), this.stickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        baseCanvas.setBitmap(baseBitmap);
        baseCanvas.setMatrix(null);
        baseCanvas.drawBitmap(this.stickerBitmap, 0.0f, 0.0f, null);
    }

    /**
     * Rebuilt on every draw, so a width or hardness change reaches a restore stroke still in
     * progress. The blur radius is width × 0.9 at hardness 0 or below and width × (100 − hardness)
     * × 0.009 in between; width 50 at hardness 50 gives 22.5.
     */
    private void initStrokePaints() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        BlurMaskFilter blurMaskFilter;
        if (blurRadius >= 100.0f || strokeWidth <= 0.0f) {
            blurMaskFilter = null;
        } else if (blurRadius <= 0.0f) {
            blurMaskFilter = new BlurMaskFilter(strokeWidth * 1.8f / 2.0f, BlurMaskFilter.Blur.NORMAL);
        } else {
            blurMaskFilter = new BlurMaskFilter(strokeWidth * (100.0f - blurRadius) * 1.8f / 200.0f, BlurMaskFilter.Blur.NORMAL);
        }
        strokePaint.setMaskFilter(blurMaskFilter);
        clearPaint = new Paint();
        // SRC_IN keeps the source colours only where the overlay already has alpha, so drawing the
        // mask with it turns black restore strokes into original sticker pixels.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    private void clearOverlay() {
        overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /**
     * SRC_OUT with a fully transparent paint leaves nothing where the stroke covers, so on the
     * base it clears those pixels, and the blur softens the cleared edge. A new Paint is made for
     * each stroke, so the one kept in history keeps that stroke's width and blur.
     */
    public void resetErasePaint() {
        erasePaint = new Paint();
        erasePaint.setAlpha(0);
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(strokeWidth);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        BlurMaskFilter blurMaskFilter;
        if (blurRadius >= 100.0f || strokeWidth <= 0.0f) {
            blurMaskFilter = null;
        } else if (blurRadius <= 0.0f) {
            blurMaskFilter = new BlurMaskFilter(strokeWidth * 1.8f / 2.0f, BlurMaskFilter.Blur.NORMAL);
        } else {
            blurMaskFilter = new BlurMaskFilter(strokeWidth * (100.0f - blurRadius) * 1.8f / 200.0f, BlurMaskFilter.Blur.NORMAL);
        }
        erasePaint.setMaskFilter(blurMaskFilter);
    }

    /**
     * Moves the newest redo entry back onto the undo stack; undo() moves the newest undo entry
     * onto the redo stack.
     */
    public void redo() {
        // In restore mode only the restore stacks move; with an empty redo stack nothing happens
        // and no callback fires.
        if (restoreMode) {
            if (!restoreRedoPaths.isEmpty()) {
                resetBaseBitmap();
                restoreUndoPaths.push(restoreRedoPaths.pop());
                restoreUndoPaints.push(restoreRedoPaints.pop());
                invalidate();
                if (undoRedoListener != null) {
                    undoRedoListener.onUndoAvailable();
                    if (restoreRedoPaths.isEmpty()) {
                        undoRedoListener.onRedoCleared();
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (!redoPaths.isEmpty()) {
            resetBaseBitmap();
            undoPaths.push(redoPaths.pop());
            undoPaints.push(redoPaints.pop());
            invalidate();
            if (undoRedoListener != null) {
                undoRedoListener.onUndoAvailable();
                if (redoPaths.isEmpty()) {
                    undoRedoListener.onRedoCleared();
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Each frame starts from the unedited stickerBitmap and replays the history, so undo needs no
     * pixel copy: a popped stroke is simply left out of the replay.
     */
    protected void redrawBase() {
        baseCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        baseCanvas.setMatrix(null);
        baseCanvas.drawBitmap(this.stickerBitmap, 0.0f, 0.0f, null);
    }

    /**
     * Moves the newest undo entry onto redo, reports that redo is available, and reports undo
     * empty once the undo stack is drained; an empty stack changes nothing.
     */
    public void undo() {
        if (restoreMode) {
            if (!restoreUndoPaths.isEmpty()) {
                restoreRedoPaths.push(restoreUndoPaths.pop());
                restoreRedoPaints.push(restoreUndoPaints.pop());
                invalidate();
                if (undoRedoListener != null) {
                    undoRedoListener.onRedoAvailable();
                    if (restoreUndoPaths.isEmpty()) {
                        undoRedoListener.onUndoEmpty();
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (!undoPaths.isEmpty()) {
            resetBaseBitmap();
            redoPaths.push(undoPaths.pop());
            redoPaints.push(undoPaints.pop());
            invalidate();
            if (undoRedoListener != null) {
                undoRedoListener.onRedoAvailable();
                if (undoPaths.isEmpty()) {
                    undoRedoListener.onUndoEmpty();
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    public int getBitmapAlpha() {
        return this.bitmapPaint.getAlpha();
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    /**
     * Holds the pixels of the last onDraw, so it is current only after the view has drawn.
     */
    public Bitmap getSourceBitmap() {
        return this.resultBitmap;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Base and overlay are reset and the stroke paint is rebuilt before any stroke is replayed,
     * and older strokes (overflow, then undo history) are drawn before newer ones.
     */
    protected void onDraw(Canvas canvas) {
        redrawBase();
        clearOverlay();
        initStrokePaints();

        Matrix matrix = sticker.parcelableSticker.matrix;
        sticker.parcelableSticker.matrix.invert(inverseMatrix);
        // The view canvas takes the sticker matrix so the result is drawn where the sticker itself
        // appears.
        canvas.setMatrix(matrix);
        baseCanvas.setMatrix(inverseMatrix);
        overlayCanvas.setMatrix(inverseMatrix);

        float[] touchPoint = new float[2];

        // restore strokes bring the original sticker pixels back through the overlay
        Paint paint;
        for (Path path : this.restoreOverflowPaths) {
            tempPath.reset();
            tempPath.addPath(path, translateMatrix);

            paint = this.restoreOverflowPaints.elementAt(this.restoreOverflowPaths.indexOf(path));
            overlayCanvas.drawPath(tempPath, paint);

            // The mask pass uses an identity matrix so stickerMaskBitmap lines up pixel for pixel
            // with the overlay; the inverse matrix is put back for the next path.
            overlayCanvas.setMatrix(null);
            overlayCanvas.drawBitmap(this.stickerMaskBitmap, 0.0f, 0.0f, this.clearPaint);
            overlayCanvas.setMatrix(this.inverseMatrix);
        }

        for (Path restoreUndoPath : this.restoreUndoPaths) {
            tempPath.reset();
            tempPath.addPath(restoreUndoPath, translateMatrix);

            paint = this.restoreUndoPaints.elementAt(this.restoreUndoPaths.indexOf(restoreUndoPath));
            overlayCanvas.drawPath(tempPath, paint);
            overlayCanvas.setMatrix(null);
            overlayCanvas.drawBitmap(this.stickerMaskBitmap, 0.0f, 0.0f, this.clearPaint);
            overlayCanvas.setMatrix(this.inverseMatrix);
        }

        Path path;
        int index;
        // Erase strokes go onto the base, overflow first because those are older than anything in
        // undoPaths.
        for (Iterator iterator = this.overflowPaths.iterator(); iterator.hasNext();) {
            path = (Path) iterator.next();
            tempPath.reset();
            tempPath.addPath(path, translateMatrix);

            index = this.overflowPaths.indexOf(path);
            paint = overflowPaints.elementAt(index);
            baseCanvas.drawPath(tempPath, paint);
        }

        for (Iterator iterator = this.undoPaths.iterator(); iterator.hasNext();) {
            path = (Path) iterator.next();

            tempPath.reset();
            tempPath.addPath(path, translateMatrix);

            index = this.undoPaths.indexOf(path);
            paint = undoPaints.elementAt(index);
            baseCanvas.drawPath(tempPath, paint);
        }

        // currentPath is null between ACTION_UP and the next ACTION_DOWN, so no live stroke or
        // ring is drawn then.
        if (this.currentPath != null) {
            if (this.restoreMode) {
                tempPath.reset();
                tempPath.addPath(currentPath, translateMatrix);

                overlayCanvas.drawPath(tempPath, this.strokePaint);
                overlayCanvas.setMatrix(null);
                overlayCanvas.drawBitmap(this.stickerMaskBitmap, 0.0f, 0.0f, this.clearPaint);
                overlayCanvas.setMatrix(this.inverseMatrix);
            } else {
                tempPath.reset();
                tempPath.addPath(currentPath, translateMatrix);

                baseCanvas.drawPath(tempPath, erasePaint);
            }

            touchPoint[0] = touchX;
            touchPoint[1] = touchY;


            // A red 5-pixel ring, sized to the brush and centred on the finger, is drawn on the
            // base bitmap and so appears in the result.
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.RED);
            p.setStrokeWidth(5);

            translateMatrix.mapPoints(touchPoint);

            baseCanvas.drawCircle(touchPoint[0], touchPoint[1], strokeWidth / 2, p);

        }

        // Base first, then overlay, so restored pixels sit above the erased base.
        resultCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        resultCanvas.drawBitmap(baseBitmap, 0.0f, 0.0f, null);

        resultCanvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, null);

        // Drawn at the sticker's offset with the sticker's alpha, under the sticker matrix set
        // above.
        canvas.drawBitmap(resultBitmap, sticker.parcelableSticker.offsetX, sticker.parcelableSticker.offsetY, this.bitmapPaint);

        super.onDraw(canvas);

    }

    /**
     * Coordinates are in view space; translateMatrix and inverseMatrix convert them when the
     * strokes are drawn.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        Log.i("dulieu", "onTouchEvent: " + x + " | " + y);
        touchX = x;
        touchY = y;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a new path; the previous one is already in history or was dropped.
                resetErasePaint();
                currentPath = new Path();
                currentPath.moveTo(touchX, touchY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                currentPath.lineTo(touchX, touchY);
                // A finished stroke in either mode clears that mode's redo paths and reports redo
                // cleared and undo available.
                if (this.restoreMode) {
                    restoreRedoPaths.clear();
                    if (this.undoRedoListener != null) {
                        this.undoRedoListener.onRedoCleared();
                        this.undoRedoListener.onUndoAvailable();
                    }
                    this.restoreUndoPaths.push(this.currentPath);
                    this.restoreUndoPaints.push(this.strokePaint);
                    // Keeps at most historyMax undoable strokes: with a maximum of 20, the 21st
                    // stroke moves the oldest into overflow, where it is still drawn but no undo
                    // can reach it.
                    if (this.restoreUndoPaths.size() > this.historyMax) {
                        this.restoreOverflowPaths.push(this.restoreUndoPaths.firstElement());
                        this.restoreOverflowPaints.push(this.restoreUndoPaints.firstElement());
                        this.restoreUndoPaths.remove(0);
                        this.restoreUndoPaints.remove(0);
                    }
                } else {
                    this.redoPaths.clear();
                    if (this.undoRedoListener != null) {
                        this.undoRedoListener.onRedoCleared();
                        this.undoRedoListener.onUndoAvailable();
                    }
                    this.undoPaths.push(this.currentPath);
                    this.undoPaints.push(this.erasePaint);
                    if (this.undoPaths.size() > this.historyMax) {
                        this.overflowPaths.push(this.undoPaths.firstElement());
                        this.overflowPaints.push(this.undoPaints.firstElement());
                        this.undoPaths.remove(0);
                        this.undoPaints.remove(0);
                    }
                }
                this.currentPath = null;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move event joins the new point to the last one, so a quick swipe still
                // erases a connected line.
                this.currentPath.lineTo(this.touchX, this.touchY);
                invalidate();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
        }
        return true;
    }

    /**
     * Like setStrokeWidth, this reaches erasing at the next ACTION_DOWN and restoring at the next
     * draw.
     */
    public void setBlurRadius(float radius) {
        blurRadius = radius;
        invalidate();
    }

    /**
     * Entering restore bakes the erased base into stickerBitmap and drops all erase history;
     * leaving it bakes the merged result, restored pixels included, and drops all restore history,
     * so undo cannot cross a mode switch.
     */
    public void setIsRestore(boolean isRestore) {
        restoreMode = isRestore;
        if (isRestore) {
            this.stickerBitmap = Bitmap.createScaledBitmap(this.baseBitmap, this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), false);
            this.overflowPaths.clear();
            this.overflowPaints.clear();
            this.undoPaths.clear();
            this.undoPaints.clear();
            this.redoPaths.clear();
            this.redoPaints.clear();
        } else {
            this.stickerBitmap = Bitmap.createScaledBitmap(this.resultBitmap, this.resultBitmap.getWidth(), this.resultBitmap.getHeight(), false);
            this.restoreOverflowPaths.clear();
            this.restoreRedoPaths.clear();
            this.restoreUndoPaths.clear();
            this.restoreOverflowPaints.clear();
            this.restoreUndoPaints.clear();
            this.restoreRedoPaints.clear();
        }
        invalidate();
    }

    /**
     * erasePaint uses the new width from the next ACTION_DOWN; strokePaint and the brush ring use
     * it from the next draw.
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    public void setUndoRedoStageChangeListener(UndoRedoListener undoRedoListener) {
        this.undoRedoListener = undoRedoListener;
    }

    /**
     * Callbacks fire only from undo, redo and ACTION_UP, right after the stacks change.
     */
    public interface UndoRedoListener {
        void onUndoAvailable();

        void onUndoEmpty();

        void onRedoAvailable();

        void onRedoCleared();
    }
}
