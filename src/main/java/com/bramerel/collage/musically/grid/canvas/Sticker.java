package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Matrix;

import java.io.Serializable;

/**
 * Model of one layer in the sticker container: its matrix on screen and, once a touch has ended,
 * that matrix relative to the photo's transform.
 */
public abstract class Sticker implements Serializable {

    /**
     * Screen matrix of this layer; the container reads and changes it.
     */
    public abstract StickerMatrix getMatrix();

    public abstract StickerMatrix getInvertedMatrix();

    /**
     * Recomputes the inverted matrix from the current matrix and the photo's matrix.
     */
    public abstract void updateInvertedMatrix(Matrix parentMatrix);
}
