/*
 * Lets an editor enable or disable its undo and redo controls.
 */
package com.bramerel.collage.musically.grid.cut;

public interface UndoStateListener {
   void setUndoEnabled(boolean enabled);
   void setRedoEnabled(boolean enabled);
}
