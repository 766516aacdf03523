/*
 * Draws one bitmap sticker through DecorateView and keeps its placement in a ParcelableSticker.
 * The drawn and measured bitmap is savedBitmap. Each effect setter stores its value and calls
 * updateSavedBitmap, which rebuilds savedBitmap from the colour bitmap (or the source) by applying
 * motion blur, then focal zoom, then blur, each step feeding the next. A sticker created without
 * saved data is centred and fitted on its first non-zero size. Selection changes reach the edit
 * mode listener only when the selected state actually flips.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.Sticker;

/**
 * A bitmap sticker. The drawn bitmap is built from the source (or its colour version) with the
 * motion blur, focal zoom and blur set on it; selecting the sticker enters its edit mode.
 */
public class StickerView extends DecorateView {
    /**
     * The loop in smear runs i from 0 to STEPS, so each smear draws 11 copies.
     */
    private static final int STEPS = 10;

    public interface StickerEditModeListener {
        void onEnterEditMode(StickerView view);

        void onExitEditMode(StickerView view);
    }

    public ParcelableSticker parcelableSticker;
    public Bitmap sourceBitmap;
    /**
     * Its alpha is the sticker's opacity; it is applied when drawing, not baked into savedBitmap.
     */
    public Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Bitmap colorBitmap;
    Bitmap savedBitmap;
    /**
     * Only stored for callers; setting it does not rebuild the bitmap, and setStickerSource resets
     * it to 0.
     */
    int colorStickerIndex;
    float motionBlurDistance, motionBlurAngle;
    int focalZoomHorizontal, focalZoomVertical;
    int blurSticker;
    boolean placeOnLayout;
    StickerEditModeListener editModeListener;

    public StickerView(Context context, Bitmap bitmap, ParcelableSticker data, Bitmap removeIcon, Bitmap scaleIcon, int resId, String path) {
        super(context, removeIcon, scaleIcon);
        this.sourceBitmap = bitmap;
        // The raw bitmap is drawn and measured until an effect is applied.
        this.savedBitmap = bitmap;
        // Only a sticker without saved data gets the automatic placement, so a restored sticker
        // keeps its matrix.
        this.placeOnLayout = data == null;
        if (data == null) {
            // A path takes precedence over resId when both are given.
            data = path != null ? new ParcelableSticker(path) : new ParcelableSticker(resId);
        }
        this.parcelableSticker = data;
    }

    /**
     * A new sticker starts centred in its container, at most half the container's size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.placeOnLayout && w > 0 && h > 0) {
            // Cleared at once, so later size changes do not move the sticker back to the centre.
            this.placeOnLayout = false;
            // Example: container 800x600 and bitmap 1000x400 give min(0.4, 0.75) = 0.4; the outer
            // min(1f, …) stops a small bitmap from being enlarged.
            float scale = Math.min(1f, Math.min(w / 2f / this.savedBitmap.getWidth(), h / 2f / this.savedBitmap.getHeight()));
            Matrix matrix = this.parcelableSticker.getMatrix();
            matrix.setScale(scale, scale);
            // Continuing the example, the scaled size is 400x160, so the translation is
            // ((800-400)/2, (600-160)/2) = (200, 220).
            matrix.postTranslate((w - this.savedBitmap.getWidth() * scale) / 2f, (h - this.savedBitmap.getHeight() * scale) / 2f);
        }
    }

    @Override
    public Sticker getData() {
        return this.parcelableSticker;
    }

    public ParcelableSticker getStickerData() {
        return this.parcelableSticker;
    }

    @Override
    protected RectF getContentBounds() {
        float x = this.parcelableSticker.offsetX;
        float y = this.parcelableSticker.offsetY;
        // Same rectangle that drawContent covers: savedBitmap's size placed at the sticker's
        // offset.
        return new RectF(x, y, x + this.savedBitmap.getWidth(), y + this.savedBitmap.getHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(this.savedBitmap, this.parcelableSticker.offsetX, this.parcelableSticker.offsetY, this.bitmapPaint);
    }

    public void setStickerViewEditModeListener(StickerEditModeListener listener) {
        this.editModeListener = listener;
    }

    @Override
    public void setDecorateViewSelected(boolean selected) {
        // Must be compared before super stores the new state, or the change would never be seen.
        boolean changed = selected != this.selected;
        super.setDecorateViewSelected(selected);
        if (changed && this.editModeListener != null) {
            if (selected) {
                this.editModeListener.onEnterEditMode(this);
            } else {
                this.editModeListener.onExitEditMode(this);
            }
        }
    }

    public void setViewSelected(boolean selected) {
        setDecorateViewSelected(selected);
    }

    public Bitmap getSavedStickerBitmap() {
        return this.savedBitmap;
    }

    public int getBitmapAlpha() {
        return this.bitmapPaint.getAlpha();
    }

    public void setBitmapAlpha(int alpha) {
        this.bitmapPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * The new source (e.g. the erased bitmap) already holds the colour, so the colour is dropped.
     */
    public void setStickerSource(Bitmap bitmap) {
        // The current effect values stay set and are reapplied to the new source.
        this.sourceBitmap = bitmap;
        this.colorBitmap = null;
        this.colorStickerIndex = 0;
        updateSavedBitmap();
    }

    /**
     * Sets all five effect values with a single rebuild instead of one per setter.
     */
    public void resetTransform(float motionBlurDistance, float motionBlurAngle, int focalZoomHorizontal, int focalZoomVertical, int blur) {
        this.motionBlurDistance = motionBlurDistance;
        this.motionBlurAngle = motionBlurAngle;
        this.focalZoomHorizontal = focalZoomHorizontal;
        this.focalZoomVertical = focalZoomVertical;
        this.blurSticker = blur;
        updateSavedBitmap();
    }

    public int getColorStickerIndex() {
        return this.colorStickerIndex;
    }

    public void setColorStickerIndex(int index) {
        // Does not touch the pixels; setColorBitmap supplies the tinted bitmap.
        this.colorStickerIndex = index;
    }

    public void setColorBitmap(Bitmap bitmap) {
        this.colorBitmap = bitmap;
        updateSavedBitmap();
    }

    public float getMotionBlurDistance() {
        return this.motionBlurDistance;
    }

    public float getMotionBlurAngle() {
        return this.motionBlurAngle;
    }

    /**
     * Distance 0..5 smears up to a fifth of the width; the angle is in radians.
     */
    public void setMotionBlur(float distance, float angle) {
        this.motionBlurDistance = distance;
        this.motionBlurAngle = angle;
        updateSavedBitmap();
    }

    public int getFocalZoomHorizontal() {
        return this.focalZoomHorizontal;
    }

    public int getFocalZoomVertical() {
        return this.focalZoomVertical;
    }

    /**
     * Zoom blur from the centre; 100 stretches the outermost copy to 1.5 times on that axis.
     */
    public void setFocalZoom(int horizontal, int vertical) {
        this.focalZoomHorizontal = horizontal;
        this.focalZoomVertical = vertical;
        updateSavedBitmap();
    }

    public int getBlurSticker() {
        return this.blurSticker;
    }

    /**
     * Blur radius 0..25.
     */
    public void setBlurSticker(int blur) {
        this.blurSticker = blur;
        updateSavedBitmap();
    }

    void updateSavedBitmap() {
        // The colour bitmap wins over the source whenever it is set.
        Bitmap result = this.colorBitmap != null ? this.colorBitmap : this.sourceBitmap;
        if (this.motionBlurDistance > 0) {
            // Example: width 200 and distance 5 give 40 px; angle π/2 turns that into dx ≈ 0 and
            // dy = 40, a downward smear since y grows downward.
            float length = this.motionBlurDistance * result.getWidth() / 25f;
            result = smear(result, length * (float) Math.cos(this.motionBlurAngle), length * (float) Math.sin(this.motionBlurAngle), 0, 0);
        }
        if (this.focalZoomHorizontal > 0 || this.focalZoomVertical > 0) {
            // One axis may be 0, which leaves that axis unscaled while the other zooms.
            result = smear(result, 0, 0, this.focalZoomHorizontal / 200f, this.focalZoomVertical / 200f);
        }
        if (this.blurSticker > 0) {
            // Blurs by shrinking and re-enlarging with filtering. Example: blur 3 on 200x100
            // shrinks to 50x25 and back to 200x100. Math.max(1, …) keeps the small size from
            // reaching 0, which createScaledBitmap rejects.
            Bitmap small = Bitmap.createScaledBitmap(result, Math.max(1, result.getWidth() / (this.blurSticker + 1)),
                    Math.max(1, result.getHeight() / (this.blurSticker + 1)), true);
            result = Bitmap.createScaledBitmap(small, result.getWidth(), result.getHeight(), true);
        }
        // Each step creates a new bitmap, so the source and colour bitmaps stay untouched and the
        // effects can be recomputed from scratch.
        this.savedBitmap = result;
        invalidate();
    }

    /**
     * Averages copies of the bitmap moved up to (dx, dy) and scaled up to 1 + zoom about the
     * centre.
     */
    private static Bitmap smear(Bitmap src, float dx, float dy, float zoomX, float zoomY) {
        // Same size as the source; parts of copies moved or scaled past the edges are clipped.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix matrix = new Matrix();
        for (int i = 0; i <= STEPS; i++) {
            float t = (float) i / STEPS;
            // Scaling pivots on the bitmap centre, so the zoom spreads outward evenly; the
            // translation is added after the scale.
            matrix.setScale(1 + zoomX * t, 1 + zoomY * t, src.getWidth() / 2f, src.getHeight() / 2f);
            matrix.postTranslate(dx * t, dy * t);
            // Alpha falls as 255, 127, 85, … down to 23 for i = 10; each copy is drawn over the
            // earlier ones.
            paint.setAlpha(255 / (i + 1));
            canvas.drawBitmap(src, matrix, paint);
        }
        return result;
    }
}
