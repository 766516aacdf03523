package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Paint;

/**
 * Maps a paint's text alignment to the editor's values: 0 left, 1 center, 2 right.
 */
public class TextAlignResolver {

    public static int getAlignment(Paint paint) {
        Paint.Align align = paint.getTextAlign();
        if (align == Paint.Align.CENTER) {
            return 1;
        }
        // LEFT, and any alignment other than CENTER or RIGHT, gives 0.
        return align == Paint.Align.RIGHT ? 2 : 0;
    }
}
