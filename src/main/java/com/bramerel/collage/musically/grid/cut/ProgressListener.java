package com.bramerel.collage.musically.grid.cut;

/**
 * Receives brush size and hardness values and the signal that editing has finished.
 */
public interface ProgressListener {

   void setHardness(int value);

   void setSize(int value);

   void onFinished();
}
