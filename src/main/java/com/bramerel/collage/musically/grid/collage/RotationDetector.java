package com.bramerel.collage.musically.grid.collage;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how far it has turned since the
 * second finger went down.
 */
public class RotationDetector {

    private final Listener listener;
    private float startAngle;
    private float angle;
    private boolean tracking = false;

    public RotationDetector(Listener listener) {
        this.listener = listener;
    }

    private static float lineAngle(MotionEvent event) {
        // Angle of the line from pointer 1 to pointer 0, in -180..180 degrees; screen y grows
        // downward.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a gesture; a third finger going down keeps the
                // start angle.
                if (event.getPointerCount() == 2) {
                    this.tracking = true;
                    this.startAngle = lineAngle(event);
                    this.angle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.tracking && event.getPointerCount() > 1) {
                    // Counter-clockwise on screen is positive, kept within -180..180.
                    float delta = this.startAngle - lineAngle(event);
                    // Java's % keeps the sign, so 540 is added first; 350 gives -10 and -190 gives
                    // 170.
                    this.angle = ((delta % 360) + 540) % 360 - 180;
                    this.listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any finger lifting ends the gesture; getAngle keeps the last value until a new
                // one starts.
                this.tracking = false;
                break;
        }
    }

    /**
     * Degrees turned by the current two-finger gesture.
     */
    public float getAngle() {
        return this.angle;
    }

    public interface Listener {
        void onRotate(RotationDetector rotationDetector);
    }
}
