package com.bramerel.collage.musically.grid.cut;

/**
 * Receives brush size and blur changes and the signal that editing has finished.
 */
public interface ProgressListener {

   void onSizeChanged(int value);

   void onBlurChanged(int value);

   void onFinished();
}
