package app.tools;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

/**
 * Look of the outline traced around a cut path.
 */
public class PaintStyles {

    public static int strokeColor = 0xFFE91E63;

    public static PathEffect strokePathEffect() {
        // Dashes and gaps of 10 pixels each from phase 0; each call builds a new effect.
        return new DashPathEffect(new float[]{10.0f, 10.0f}, 0.0f);
    }
}
