/*
 * Shows a bitmap scaled down to fit the screen bounds and lets the user edit a crop frame kept in
 * bitmap pixels; the editor reads the result through the four rounded position getters. onMeasure
 * fixes the bitmap-to-screen scale, and both onDraw and onTouchEvent depend on it: drawing
 * multiplies frame coordinates by scale, and touch input divides by it. A DOWN picks what to drag
 * (a corner index or a move), and each MOVE then offsets the frame or hands the point to resizeTo.
 * setMode may be called at any time; it resets the frame to the new ratio.
 */
package app.drarotra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the bitmap scaled to fit with a crop frame that is dragged by its inside and resized by
 * its corners. Modes 1-10 lock the frame to the ratio written on fragment_crop_editor's
 * button2..button11; mode 0 is free. The editor hands it the bitmap itself (no path).
 */
public class CropView extends View {

    /**
     * Ratio table indexed by mode, width over height; index 0 is unused because mode 0 means free.
     * For example, mode 2 gives 3/2 = 1.5.
     */
    private static final int[] RATIO_W = {0, 1, 3, 2, 4, 3, 5, 4, 16, 9, 2};
    private static final int[] RATIO_H = {0, 1, 2, 3, 3, 4, 4, 5, 9, 16, 1};

    private final Bitmap bitmap;
    private final int maxWidth;
    private final int maxHeight;
    /**
     * The frame, in bitmap pixels.
     */
    private final RectF frame = new RectF();
    /**
     * Reused on each draw so onDraw allocates no rectangle.
     */
    private final RectF drawRect = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    /**
     * Screen pixels per bitmap pixel, set in onMeasure; it stays 1.0 until the first measure.
     */
    private float scale = 1.0f;
    /**
     * Width over height of the locked frame; 0 means no lock.
     */
    private float ratio = 0.0f;
    /**
     * 0-3 for the corner being dragged (left-top, right-top, left-bottom, right-bottom), 4 for a
     * move, -1 for none.
     */
    private int dragging = -1;
    /**
     * Previous touch point in bitmap pixels, used by a move drag to compute its delta.
     */
    private float lastX;
    private float lastY;

    public CropView(Context context, String inputPath, int screenWidth, int screenHeight, Bitmap bitmap, int inSampleSize) {
        super(context);
        this.bitmap = bitmap;
        this.maxWidth = screenWidth;
        this.maxHeight = screenHeight;
        // The frame starts as the whole bitmap, which also covers free mode until a ratio is set.
        this.frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.shadePaint.setColor(0x99000000);
        this.framePaint.setColor(0xFFFFFFFF);
        this.framePaint.setStyle(Paint.Style.STROKE);
        this.framePaint.setStrokeWidth(3.0f);
    }

    /**
     * Locks the frame to the mode's ratio and sets it to the largest centred frame of that ratio.
     */
    public void setMode(int mode) {
        this.ratio = mode == 0 ? 0.0f : (float) RATIO_W[mode] / RATIO_H[mode];
        if (this.ratio > 0) {
            float w = this.bitmap.getWidth();
            float h = this.bitmap.getHeight();
            // Takes the full width unless that would make the frame taller than the bitmap. For a
            // 1000x600 bitmap and ratio 1, fw = min(1000, 600) = 600 and fh = 600, so the frame
            // becomes (200, 0, 800, 600).
            float fw = Math.min(w, h * this.ratio);
            float fh = fw / this.ratio;
            this.frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        }
        invalidate();
    }

    public int getLeftPos() {
        // Rounds to whole bitmap pixels for cropping; the frame itself stays fractional.
        return Math.round(this.frame.left);
    }

    public int getTopPos() {
        return Math.round(this.frame.top);
    }

    public int getRightPos() {
        return Math.round(this.frame.right);
    }

    public int getBottomPos() {
        return Math.round(this.frame.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view never grows past the screen bounds given at construction; an UNSPECIFIED spec
        // has no usable size, so the bound is used directly.
        int width = Math.min(this.maxWidth, MeasureSpec.getSize(widthMeasureSpec));
        int height = Math.min(this.maxHeight, MeasureSpec.getSize(heightMeasureSpec));
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = this.maxWidth;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = this.maxHeight;
        }
        // Fits the whole bitmap with one uniform factor. For a 2000x1000 bitmap in 1080x1500,
        // scale = min(0.54, 1.5) = 0.54, and the view measures 1080x540.
        this.scale = Math.min((float) width / this.bitmap.getWidth(), (float) height / this.bitmap.getHeight());
        setMeasuredDimension(Math.round(this.bitmap.getWidth() * this.scale), Math.round(this.bitmap.getHeight() * this.scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        this.drawRect.set(0, 0, w, h);
        canvas.drawBitmap(this.bitmap, null, this.drawRect, null);
        float l = this.frame.left * this.scale;
        float t = this.frame.top * this.scale;
        float r = this.frame.right * this.scale;
        float b = this.frame.bottom * this.scale;
        // Four shade bands: full-width strips above and below, then side strips only between t and
        // b, so no area is darkened twice.
        canvas.drawRect(0, 0, w, t, this.shadePaint);
        canvas.drawRect(0, b, w, h, this.shadePaint);
        canvas.drawRect(0, t, l, b, this.shadePaint);
        canvas.drawRect(r, t, w, b, this.shadePaint);
        canvas.drawRect(l, t, r, b, this.framePaint);
        // Corner handles are 24-pixel squares in screen pixels, centred on each frame corner.
        float c = 12.0f;
        canvas.drawRect(l - c, t - c, l + c, t + c, this.framePaint);
        canvas.drawRect(r - c, t - c, r + c, t + c, this.framePaint);
        canvas.drawRect(l - c, b - c, l + c, b + c, this.framePaint);
        canvas.drawRect(r - c, b - c, r + c, b + c, this.framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch points are turned into bitmap pixels so they compare directly with the frame.
        float x = event.getX() / this.scale;
        float y = event.getY() / this.scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A corner is caught within 24 screen pixels.
                float slop = 24.0f / this.scale;
                boolean left = Math.abs(x - this.frame.left) < slop;
                boolean right = Math.abs(x - this.frame.right) < slop;
                boolean top = Math.abs(y - this.frame.top) < slop;
                boolean bottom = Math.abs(y - this.frame.bottom) < slop;
                if ((left || right) && (top || bottom)) {
                    // Encodes right as bit 1 and bottom as bit 2, which resizeTo decodes;
                    // bottom-right gives 3. When a narrow frame puts both edges within reach,
                    // right wins.
                    this.dragging = (right ? 1 : 0) + (bottom ? 2 : 0);
                } else {
                    // A touch inside but not at a corner moves the frame; one outside does nothing
                    // until the next DOWN.
                    this.dragging = this.frame.contains(x, y) ? 4 : -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragging == 4) {
                    // Clamps the delta so the frame cannot leave the bitmap: dx lies between -left
                    // and width - right.
                    float dx = Math.max(-this.frame.left, Math.min(x - this.lastX, this.bitmap.getWidth() - this.frame.right));
                    float dy = Math.max(-this.frame.top, Math.min(y - this.lastY, this.bitmap.getHeight() - this.frame.bottom));
                    this.frame.offset(dx, dy);
                } else if (this.dragging >= 0) {
                    resizeTo(x, y);
                }
                invalidate();
                break;
            // UP, CANCEL and any other action end the drag.
            default:
                this.dragging = -1;
        }
        // Updated after DOWN too, so the first MOVE measures from the down point.
        this.lastX = x;
        this.lastY = y;
        return true;
    }

    /**
     * Moves the dragged corner to x, y while the opposite corner stays, keeping the frame inside
     * the bitmap, at least 20 pixels wide and high, and at the locked ratio.
     */
    private void resizeTo(float x, float y) {
        // Decodes the corner index set in onTouchEvent; the anchor is the corner diagonally
        // opposite.
        boolean right = (this.dragging & 1) != 0;
        boolean bottom = (this.dragging & 2) != 0;
        float anchorX = right ? this.frame.left : this.frame.right;
        float anchorY = bottom ? this.frame.top : this.frame.bottom;
        // Room from the anchor to the bitmap edge on the dragged side.
        float maxW = right ? this.bitmap.getWidth() - anchorX : anchorX;
        float maxH = bottom ? this.bitmap.getHeight() - anchorY : anchorY;
        float w = Math.max(20.0f, Math.min(right ? x - anchorX : anchorX - x, maxW));
        float h = Math.max(20.0f, Math.min(bottom ? y - anchorY : anchorY - y, maxH));
        if (this.ratio > 0) {
            // Shrinks whichever side is too long for the ratio. With ratio 1.5, w 300 and h 100,
            // w/h is 3, so w becomes 150.
            if (w / h > this.ratio) {
                w = h * this.ratio;
            } else {
                h = w / this.ratio;
            }
        }
        this.frame.left = right ? anchorX : anchorX - w;
        this.frame.right = right ? anchorX + w : anchorX;
        this.frame.top = bottom ? anchorY : anchorY - h;
        this.frame.bottom = bottom ? anchorY + h : anchorY;
    }
}
