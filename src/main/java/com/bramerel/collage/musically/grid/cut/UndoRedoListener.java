/*
 * Callbacks that step backward or forward through an edit history.
 */
package com.bramerel.collage.musically.grid.cut;

public interface UndoRedoListener {
   void onUndo();
   void onRedo();
}
