/*
 * Single callback that carries a newly chosen colour as an int.
 */
package com.bramerel.collage.musically.grid.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int color);
}
