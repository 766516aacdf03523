package app.drawing;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

/**
 * Base of the vector icons: the shared highlight settings and the two draw calls.
 */
public abstract class IconBase {

    /**
     * Clears what the icon covers when a draw asks for the xfermode.
     */
    protected Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    protected boolean highlighted = false;
    /**
     * Opaque colour and stroke width for highlighted drawing; highlighted starts false.
     */
    protected int highlightColor = 0xFFE91E63;
    protected float highlightStrokeWidth = 4.0f;

    /**
     * A true useXfermode asks this draw to use the clearing mode above.
     */
    public abstract void draw(Canvas canvas, float width, float height, float dx, float dy, boolean useXfermode);

    public abstract void drawHighlighted(Canvas canvas, float width, float height, float dx, float dy, boolean useXfermode);
}
