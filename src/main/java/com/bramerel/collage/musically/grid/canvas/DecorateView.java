/*
 * All of a layer's geometry lives in the matrix of the Sticker that getData returns. Content
 * bounds mapped through that matrix give the handle positions used for drawing, hit scoring and
 * touch handling. A DOWN either deletes the layer (remove handle) or makes it the parent's only
 * selected layer, deciding then whether the gesture scales or moves. MOVE changes the matrix
 * relative to the previous point. UP reports a tap on a layer that was already selected. lastX and
 * lastY are updated at the end of every handled event, so each MOVE depends on the event before
 * it.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Base of every layer in the sticker container. It draws its content under the layer's matrix
 * and, while selected, the remove handle at the top-left and the scale handle at the
 * bottom-right corner. One finger moves the layer; dragging the scale handle scales and rotates
 * it around its centre; a touch on the remove handle deletes it.
 */
public abstract class DecorateView extends View {

    /**
     * Called on every UP this view handles, whether or not the layer moved.
     */
    public interface TouchUpCallback {
        void onTouchUp(Sticker sticker);
    }

    Bitmap removeIcon;
    Bitmap scaleIcon;
    protected boolean selected;
    TextStickerView.SelectionListener selectionListener;
    TouchUpCallback touchUpCallback;
    /**
     * last*: previous event point in view coordinates. down*: where the gesture began, used for
     * the slop test.
     */
    float lastX, lastY, downX, downY;
    /**
     * scaling is fixed at DOWN for the whole gesture. wasSelected records whether the layer was
     * already selected before that DOWN. moved becomes true once the finger passes the touch slop.
     */
    boolean scaling, wasSelected, moved;

    public DecorateView(Context context, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context);
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
    }

    public abstract Sticker getData();

    /** Bounds of the content before the matrix. */
    protected abstract RectF getContentBounds();

    /** Draws the content before the matrix. */
    protected abstract void drawContent(Canvas canvas);

    /**
     * Replaces the layer's transform and redraws.
     */
    public void setMatrix(StickerMatrix matrix) {
        getData().getMatrix().set(matrix);
        invalidate();
    }

    public void setDecorateViewSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void setTextAndStickerSelectedListener(TextStickerView.SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setOnDecorateViewTouchUp(TouchUpCallback callback) {
        this.touchUpCallback = callback;
    }

    /**
     * Seeds the previous point so the first MOVE measures its delta from (x, y), for a gesture
     * whose DOWN this view did not handle.
     */
    public void setTouchStart(float x, float y) {
        this.lastX = x;
        this.lastY = y;
    }

    /** Corners of the content on screen: top-left, bottom-right, centre. */
    private float[] mappedCorners() {
        RectF bounds = getContentBounds();
        float[] points = {bounds.left, bounds.top, bounds.right, bounds.bottom, bounds.centerX(), bounds.centerY()};
        // Maps the points in place, giving screen positions under the current scale and rotation.
        getData().getMatrix().mapPoints(points);
        return points;
    }

    private boolean isOnHandle(Bitmap icon, float handleX, float handleY, float x, float y) {
        // Hit radius is half the larger icon side; a 48x40 icon gives 24 pixels. A null icon gives
        // radius 0, which matches only the exact point.
        float radius = icon == null ? 0 : Math.max(icon.getWidth(), icon.getHeight()) / 2f;
        return Math.hypot(x - handleX, y - handleY) <= radius;
    }

    /**
     * 3 on a handle of a selected layer, 2 on a selected layer, 1 on another layer, -1 outside.
     */
    public float getTouchScore(float x, float y) {
        float[] corners = mappedCorners();
        // Handles are tested first because they stick out past the content bounds, where the
        // bounds test below would miss them.
        if (this.selected && (isOnHandle(this.removeIcon, corners[0], corners[1], x, y)
                || isOnHandle(this.scaleIcon, corners[2], corners[3], x, y))) {
            return 3;
        }
        // Maps the touch back through the inverse matrix so a rotated or scaled layer is
        // hit-tested against its own unrotated bounds.
        Matrix inverse = new Matrix();
        getData().getMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        if (!getContentBounds().contains(point[0], point[1])) {
            return -1;
        }
        return this.selected ? 2 : 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the content gets the matrix. The handles are drawn after restore in screen
        // coordinates, so they keep their size however the layer is scaled.
        canvas.save();
        canvas.concat(getData().getMatrix());
        drawContent(canvas);
        canvas.restore();
        if (this.selected) {
            float[] corners = mappedCorners();
            if (this.removeIcon != null) {
                canvas.drawBitmap(this.removeIcon, corners[0] - this.removeIcon.getWidth() / 2f, corners[1] - this.removeIcon.getHeight() / 2f, null);
            }
            if (this.scaleIcon != null) {
                canvas.drawBitmap(this.scaleIcon, corners[2] - this.scaleIcon.getWidth() / 2f, corners[3] - this.scaleIcon.getHeight() / 2f, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Corners come from the matrix before this event changes it, so the scale and rotation
        // centre is the current centre.
        float[] corners = mappedCorners();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getTouchScore(x, y) < 0) {
                    // Declining the DOWN lets the touch reach layers underneath; this view then
                    // gets no more events of the gesture.
                    return false;
                }
                if (this.selected && isOnHandle(this.removeIcon, corners[0], corners[1], x, y)) {
                    // Deselects before removal so no handles remain drawn; the early return skips
                    // the selection step below.
                    setDecorateViewSelected(false);
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                }
                // An unselected layer has no handles, so a touch at the handle spot only moves it.
                this.scaling = this.selected && isOnHandle(this.scaleIcon, corners[2], corners[3], x, y);
                this.wasSelected = this.selected;
                this.moved = false;
                this.downX = x;
                this.downY = y;
                ViewGroup parent = (ViewGroup) getParent();
                // Clears selection on sibling layers so only one layer shows handles.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child != this && child instanceof DecorateView) {
                        ((DecorateView) child).setDecorateViewSelected(false);
                    }
                }
                setDecorateViewSelected(true);
                if (this.selectionListener != null) {
                    this.selectionListener.onViewSelected(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Matrix matrix = getData().getMatrix();
                float cx = corners[4];
                float cy = corners[5];
                // Both the scale factor and the angle are measured from the centre. If the last
                // distance was 100 and the new one is 150, the scale is 1.5. The zero check avoids
                // dividing when the previous point sat on the centre.
                double lastDistance = Math.hypot(this.lastX - cx, this.lastY - cy);
                if (this.scaling && lastDistance > 0) {
                    float scale = (float) (Math.hypot(x - cx, y - cy) / lastDistance);
                    // The change in the finger's angle around the centre becomes the rotation,
                    // converted from radians to degrees.
                    double angle = Math.atan2(y - cy, x - cx) - Math.atan2(this.lastY - cy, this.lastX - cx);
                    matrix.postScale(scale, scale, cx, cy);
                    matrix.postRotate((float) Math.toDegrees(angle), cx, cy);
                } else if (!this.scaling) {
                    matrix.postTranslate(x - this.lastX, y - this.lastY);
                }
                // Sticky for the gesture and measured from the down point, so small jitter back
                // and forth does not count as a move.
                this.moved |= Math.hypot(x - this.downX, y - this.downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The first tap only selects; a second tap without movement on a layer that was
                // already selected reports it.
                if (this.wasSelected && !this.moved && this.selectionListener != null) {
                    this.selectionListener.onStickerSelected(getData());
                }
                if (this.touchUpCallback != null) {
                    this.touchUpCallback.onTouchUp(getData());
                }
                break;
        }
        // Updated after DOWN too, so the first MOVE moves by its distance from the down point.
        this.lastX = x;
        this.lastY = y;
        return true;
    }
}
