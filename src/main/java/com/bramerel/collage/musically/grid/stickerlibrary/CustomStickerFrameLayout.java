/*
 * Routes touches among stacked DecorateView children so that one sticker at a time owns a gesture.
 * On ACTION_DOWN each child scores the touch point, and the best-scoring child is chosen and
 * remembered in selectedView and selectedIndex. Every other child is deselected, and then the down
 * event and all later move, pointer and up events go to the chosen child alone. ACTION_UP forwards
 * the event and then clears both fields. Every child must be a DecorateView, because each one is
 * cast without a check.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

public class CustomStickerFrameLayout extends FrameLayout {
    /**
     * Holds the sticker that owns the current gesture, set on ACTION_DOWN and cleared on
     * ACTION_UP; it is null when a down hit no sticker.
     */
    DecorateView selectedView = null;
    /**
     * Index of selectedView among the children, or -1 when none is chosen; the return value of
     * onTouchEvent depends on it.
     */
    int selectedIndex = -1;

    public CustomStickerFrameLayout(Context context) {
        super(context);
    }

    public CustomStickerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomStickerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomStickerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Returns the index of the child with the highest touch score, or -1
    private int findStickerIndex(float x, float y) {
        // Because the comparison is strictly greater, a tie keeps the earlier child: scores 0.4,
        // 0.7, 0.7 give index 1. A child scoring -1 or less is never picked, so -1 is returned
        // when every child scores that low or there are no children.
        int index = -1;
        if (getChildCount() > 0) {
            float maxScore = -1f;
            for (int i = 0; i < getChildCount(); i++) {
                float score = ((DecorateView) getChildAt(i)).getTouchScore(x, y);
                if (score > maxScore) {
                    maxScore = score;
                    index = i;
                }
            }
        }
        return index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float touchX = event.getX();
                float touchY = event.getY();
                // The choice is made only on the first finger down, and later fingers join that
                // same sticker.
                selectedIndex = findStickerIndex(touchX, touchY);
                if (selectedIndex >= 0) {
                    if (getChildCount() > 0) {
                        // The chosen child is not touched here, so any selected flag it already
                        // has is kept.
                        for (int si = 0; si < getChildCount(); si++) {
                            if (si != selectedIndex) {
                                ((DecorateView) getChildAt(si)).setDecorateViewSelected(false);
                            }
                        }
                    }
                    selectedView = (DecorateView) getChildAt(selectedIndex);
                    selectedView.setTouchStart(touchX, touchY);
                    // The event is passed on with this layout's coordinates, unchanged, right
                    // after the start point is recorded.
                    selectedView.dispatchTouchEvent(event);
                }
                Log.e("StickerFrameLayout", "p = " + event.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
                if (selectedView != null) {
                    selectedView.dispatchTouchEvent(event);
                }
                selectedView = null;
                selectedIndex = -1;
                break;
            // A second finger going down or lifting does not end the gesture; both reach the
            // selected sticker, and the selection stays until ACTION_UP.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (selectedView != null) {
                    selectedView.dispatchTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedView != null) {
                    selectedView.dispatchTouchEvent(event);
                }
                break;
        }
        // Returning false on an ACTION_DOWN that misses every sticker stops further events in that
        // gesture from reaching this layout. After ACTION_UP the result is also false, because the
        // index has just been reset.
        return selectedIndex >= 0;
    }
}
