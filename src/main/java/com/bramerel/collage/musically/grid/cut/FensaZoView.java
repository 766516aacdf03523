/*
 * Lets the user erase parts of a sticker bitmap, or paint pixels back from
 * CutActivity.cachedBitmap with a soft round brush, and keeps a separate snapshot history for each
 * mode. Touches are mapped into bitmap coordinates through the inverse of the shared
 * CutActivity.transformMatrix and build drawPath (erase) or restorePath (restore). onDraw renders
 * the stroke, and on the frame after the finger lifts it stores a copy of the result in undoStates
 * or redoStates. The anonymous UndoRedoListener moves undoIndex or redoIndex along the list of the
 * current mode, and updateButtons reports the remaining steps each frame. setOnEraserChange and
 * setOnUndoStateListener must both be called before the first draw, since onDraw uses both
 * listeners without checks.
 */
package com.bramerel.collage.musically.grid.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.collage.musically.grid.stickerlibrary.eraser.EraserStickerView;

import java.util.ArrayList;
import java.util.List;

public class FensaZoView extends EraserStickerView {

   /**
    * Called at the end of every onDraw with the live baseBitmap, so it fires on each frame and not
    * only after a stroke.
    */
   public interface OnEraserChangeListener
   {
      void onBitmapChanged(Bitmap bitmap);
   }

   private OnEraserChangeListener eraserListener;
   private UndoStateListener undoStateListener;
   private Path sourcePath;

   /**
    * Brush position in bitmap coordinates. The cursor circle is drawn only while both values are
    * nonzero, and ACTION_UP sets them to 0 to hide it.
    */
   public float cursorX;
   public float cursorY;
   /**
    * Inverse of CutActivity.transformMatrix. It is recomputed in the constructors and in each
    * onDraw, so touch points follow the current pan and zoom.
    */
   public Matrix canvasInverse = new Matrix();
   Bitmap savedStickerBitmap;
   Region tempRegion;
   /**
    * Clip area the size of the saved sticker, so the centre of sourcePath is measured only over
    * the part that lies inside the bitmap.
    */
   Region clipRegion;
   com.bramerel.collage.musically.grid.cut.UndoRedoListener undoListener;
   /**
    * Erase-mode snapshots. Index 0 is the starting bitmap, and undoIndex marks the entry shown
    * after an undo or redo.
    */
   List<Bitmap> undoStates = new ArrayList<>();
   /**
    * Restore-mode snapshots of the restored layer. Index 0 is a blank bitmap, so stepping back to
    * it shows nothing restored.
    */
   List<Bitmap> redoStates = new ArrayList<>();
   private Paint restorePaint;
   private Path restorePath;
   /**
    * Scratch layer cleared every frame, then filled with previewBitmap plus the current restore
    * stroke before it is drawn over baseBitmap.
    */
   Bitmap layerBitmap;
   private boolean restoreMode = false;
   int undoIndex = 0;
   /**
    * Set on ACTION_UP and cleared by onDraw once the stroke is saved to the history of the current
    * mode.
    */
   private boolean pendingSave = false;
   /**
    * Restored pixels gathered from finished restore strokes; they are redrawn into layerBitmap on
    * each frame.
    */
   private Bitmap previewBitmap;
   private final Canvas layerCanvas;
   private Paint maskPaint;
   private Path drawPath;
   private int redoIndex = 0;
   private Paint outlinePaint;
   Bitmap firstState;

   /**
    * The superclass must already have set stickerBitmap, since the layer, the preview and both
    * history lists are sized from it or copied from it. Without a source path, the centre getters
    * fall back to the middle of the bitmap.
    */
   public FensaZoView(Context ctx, StickerView stickerView) {
      super(ctx, stickerView);
      this.savedStickerBitmap = stickerView.getSavedStickerBitmap();
      this.tempRegion = new Region();
      this.clipRegion = new Region(0, 0, savedStickerBitmap.getWidth(), savedStickerBitmap.getHeight());
      CutActivity.transformMatrix.invert(canvasInverse);
      getCenterX();
      getCenterY();
      initUndoListener();
      layerBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), stickerBitmap.getConfig());
      previewBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), stickerBitmap.getConfig());
      layerCanvas = new Canvas(layerBitmap);
      initPaints();
      initHistories();


   }
   /**
    * sourcePath is assigned before the centre getters run, so they measure the bounds of the given
    * path.
    */
   public FensaZoView(Context ctx, StickerView stickerView, Path path) {
      super(ctx, stickerView);
      sourcePath = path;
      savedStickerBitmap = stickerView.getSavedStickerBitmap();
      tempRegion = new Region();
      clipRegion = new Region(0, 0, savedStickerBitmap.getWidth(), savedStickerBitmap.getHeight());
      CutActivity.transformMatrix.invert(canvasInverse);
      getCenterX();
      getCenterY();
      initUndoListener();
      layerBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), stickerBitmap.getConfig());

      layerCanvas = new Canvas(layerBitmap);
      previewBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), stickerBitmap.getConfig());
      initPaints();
      initHistories();
   }

   /**
    * Example with three entries: index 1 enables both undo and redo, index 2 disables redo, and
    * index 0 disables undo while redo stays enabled. An empty list disables undo.
    */
   private void updateButtons(List<Bitmap> list, int index) {
      if(list.size() > 0) {
         if(index < list.size() - 1) {
            undoStateListener.setRedoEnabled(true);
         } else {
            undoStateListener.setRedoEnabled(false);
         }
         undoStateListener.setUndoEnabled(true);
      } else {
         undoStateListener.setUndoEnabled(false);
      }
      if(index == 0) {
         undoStateListener.setUndoEnabled(false);
      }
   }

   // Records the initial state of both histories.
   private void initHistories() {

      // The history keeps its own copy of the start state, so strokes on stickerBitmap leave entry
      // 0 unchanged. The restore history starts from a blank bitmap of the same size and config.
      firstState = Bitmap.createBitmap(stickerBitmap);
      undoStates.add(firstState);
      redoStates.add(Bitmap.createBitmap(firstState.getWidth(), firstState.getHeight(), firstState.getConfig()));

   }

   // Drops the history entries after the current index before a new stroke starts.
   private void trimHistory() {

      // Only the list of the current mode is cut. Example: five entries with index 2 after two
      // undos keep entries 0 to 2, and the new stroke is then appended as entry 3.
      if(restoreMode) {
         if(redoIndex < redoStates.size() - 1 ) {
            List<Bitmap> temp = new ArrayList<>();
            for (int i = 0; i <= redoIndex; i++) {
               temp.add(redoStates.get(i));
            }
            redoStates.clear();
            for (Bitmap bitmap : temp) {
               redoStates.add(bitmap);
            }
         }
      } else {
         if(undoIndex < undoStates.size() - 1) {
            List<Bitmap> temp = new ArrayList<>();
            for (int i = 0; i <= undoIndex; i++) {
               temp.add(undoStates.get(i));
            }
            undoStates.clear();
            for (Bitmap bitmap : temp) {
               undoStates.add(bitmap);
            }
         }

      }
   }
   private void initPaints() {
      restorePaint = new Paint();
      restorePaint.setAntiAlias(true);
      restorePaint.setColor(Color.BLACK);
      restorePaint.setStyle(Paint.Style.STROKE);
      restorePaint.setStrokeJoin(Paint.Join.BEVEL);
      restorePaint.setStrokeCap(Paint.Cap.ROUND);
      restorePaint.setStrokeWidth(strokeWidth);
      // BlurMaskFilter needs a positive radius, so a hard edge is used when the width is not
      // positive or the hardness reaches 100. Example with width 40: blurRadius 0 gives radius 36,
      // and blurRadius 50 gives 40 * 50 * 1.8 / 200 = 18.
      if(blurRadius>=100||strokeWidth<=0){
         restorePaint.setMaskFilter(null);
      }else{
         if(blurRadius<=0){
            restorePaint.setMaskFilter(new BlurMaskFilter(1.8f * strokeWidth / 2, BlurMaskFilter.Blur.NORMAL));
         }else{
            restorePaint.setMaskFilter(new BlurMaskFilter(strokeWidth * (100-blurRadius) * 1.8f / 200, BlurMaskFilter.Blur.NORMAL));
         }
      }

      maskPaint = new Paint();
      // With SRC_IN, drawing cachedBitmap keeps its pixels only where the layer already holds the
      // preview or the stroke.
      maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      outlinePaint = new Paint();
      outlinePaint.setStyle(Paint.Style.STROKE);
      outlinePaint.setColor(Color.RED);
      outlinePaint.setStrokeWidth(5);

   }

   /**
    * Also resets the layer matrix, so the restore stroke is drawn in bitmap coordinates.
    */
   private void clearLayer(){
      layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      layerCanvas.setMatrix(null);
   }
   private void initUndoListener() {
      undoListener = new com.bramerel.collage.musically.grid.cut.UndoRedoListener() {
         @Override
         public void onUndo() {
            // The index is clamped at 0, and stickerBitmap becomes a copy of the entry, so a later
            // stroke cannot alter the stored snapshot. Any unfinished path is dropped.
            if(!restoreMode) {
               if(undoStates.size() > 0) {
                  undoIndex--;
                  if (undoIndex < 0) {
                     undoIndex = 0;
                  }
                  stickerBitmap = Bitmap.createBitmap(undoStates.get(undoIndex));
                  drawPath = null;
                  restorePath = null;
                  invalidate();
               }
            } else {

               // Same stepping over the restore history, with previewBitmap taking the copy.
               if(redoStates.size() > 0) {

                  redoIndex--;
                  if (redoIndex < 0) {
                     redoIndex = 0;
                  }
                  previewBitmap = Bitmap.createBitmap(redoStates.get(redoIndex));
                  drawPath = null;
                  restorePath = null;
                  invalidate();
               }
            }

            invalidate();

         }

         @Override
         public void onRedo() {
            if(!restoreMode) {
               if(undoStates.size() > 0) {
                  // Clamped at the last entry: with three entries, index 2 goes to 3 and then back
                  // to 2.
                  undoIndex++;
                  if(undoIndex == undoStates.size()) {
                     undoIndex = undoStates.size() - 1;
                  }
                  stickerBitmap = Bitmap.createBitmap(undoStates.get(undoIndex));
                  drawPath = null;
                  restorePath = null;
                  invalidate();
               }
            } else {
               if(redoStates.size() > 0) {
                  redoIndex++;
                  if(redoIndex == redoStates.size()){
                     redoIndex = redoStates.size() - 1;
                  }
                  previewBitmap = Bitmap.createBitmap(redoStates.get(redoIndex));
                  drawPath = null;
                  restorePath = null;
                  invalidate();
               }

            }

            invalidate();

         }
      };
   }

   public void resetBaseBitmap() {
      ImageUtils.recycleBitmap(layerBitmap);
      ImageUtils.recycleBitmap(stickerBitmap);

   }

   @Override
   public float getBlurRadius() {
      return blurRadius;
   }

   /**
    * Uses the bounds of sourcePath clipped to the sticker, so bounds from 10 to 110 give 60.
    * Without a path it returns half the saved sticker width, rounded down by integer division.
    */
   public float getCenterX() {
      if(sourcePath != null) {
         tempRegion.setPath(sourcePath, clipRegion);
         Rect bounds = tempRegion.getBounds();
         int centerX = (bounds.right + bounds.left)/2;
         return centerX;
      } else {
         return savedStickerBitmap.getWidth()/2;
      }
   }

   public float getCenterY() {
      if(sourcePath != null) {
         tempRegion.setPath(sourcePath, clipRegion);
         Rect bounds = tempRegion.getBounds();
         int centerY = (bounds.bottom + bounds.top)/2;
         return centerY;
      } else {
         return savedStickerBitmap.getHeight()/2;
      }
   }

   /**
    * baseBitmap is the composited result that onDraw also passes to the eraser listener.
    */
   public Bitmap getCropBitmap() {
      return baseBitmap;
   }

   public com.bramerel.collage.musically.grid.cut.UndoRedoListener getOnUndoClickListener() {
      return undoListener;
   }

   public float getSize(){
      return strokeWidth;
   }

   @Override
   public float getStrokeWidth() {
      return strokeWidth;
   }


   /**
    * The paints are rebuilt every frame, so setStrokeWidth and setBlurRadius only need to
    * invalidate. The canvas matrix and its inverse are refreshed first, so drawing and touch
    * mapping share the same transform.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      resetErasePaint();
      initPaints();
      canvas.setMatrix(CutActivity.transformMatrix);
      CutActivity.transformMatrix.invert(canvasInverse);

      clearLayer();
      redrawBase();


      layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      // The preview goes in before the new stroke, and the masked cachedBitmap then fills both
      // shapes with the pixels to restore.
      layerCanvas.drawBitmap(previewBitmap,0, 0, null);
      if(restorePath != null) {

         layerCanvas.setMatrix(null);
         layerCanvas.drawPath(restorePath, restorePaint);


         layerCanvas.drawBitmap(CutActivity.cachedBitmap, 0,0,maskPaint);
      }

      if(drawPath != null) {
         // Erase strokes go straight onto baseBitmap with the superclass erase paint, in bitmap
         // coordinates.
         baseCanvas.setMatrix(null);
         baseCanvas.drawPath(drawPath, erasePaint);
      }

      // A finished stroke is stored on the first frame after ACTION_UP, once it has been rendered.
      // The list keeps its own copy and the live bitmap gets another, so later strokes do not
      // change history entries. Past historyMax entries the oldest stroke goes, never the starting
      // state at index 0.
      if(pendingSave) {
         if(restoreMode) {

            Bitmap commitBitmap = Bitmap.createBitmap(layerBitmap);
            previewBitmap = Bitmap.createBitmap(commitBitmap);
            redoStates.add(commitBitmap);
            if (redoStates.size() > historyMax) {
               redoStates.remove(1);
            }


            // The index moves to the newest entry, so the next undo starts from the stroke just
            // saved.
            redoIndex = redoStates.size() - 1;
            restorePath = null;
         } else {
            Bitmap commitBitmap = Bitmap.createBitmap(baseBitmap);
            stickerBitmap = Bitmap.createBitmap(commitBitmap);


            undoStates.add(commitBitmap);
            if (undoStates.size() > historyMax) {
               undoStates.remove(1);
            }
            undoIndex = undoStates.size() - 1;
            drawPath = null;


         }
         pendingSave = false;
      }

      // The restored layer is drawn over the erased base, so restored pixels cover erased areas.
      baseCanvas.drawBitmap(layerBitmap,0, 0, null);
      canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
      eraserListener.onBitmapChanged(baseBitmap);

      // Button states are recomputed every frame from the history of the current mode.
      if(restoreMode) {
         updateButtons(redoStates, redoIndex);
      } else {
         updateButtons(undoStates, undoIndex);
      }
      if(cursorX != 0 && cursorY != 0) {
         canvas.drawCircle(cursorX, cursorY, strokeWidth/2, outlinePaint);
      }



   }


   @Override
   public boolean onTouchEvent(MotionEvent motionEvent) {

      // Screen coordinates are mapped into bitmap space, so paths line up with the image at any
      // zoom or pan.
      float[] coords = new float[]{motionEvent.getX(), motionEvent.getY() };
      canvasInverse.mapPoints(coords);
      float x = coords[0];
      float y = coords[1];

      cursorX = x;
      cursorY = y;

      switch (motionEvent.getAction())
      {
         case MotionEvent.ACTION_DOWN: {

            // Starting a stroke after undos discards the undone entries, so they can no longer be
            // redone.
            trimHistory();
            if(restoreMode) {
               // A path is created only when none exists, so a stroke that was lifted but not yet
               // saved by onDraw is continued rather than restarted.
               if(restorePath == null) {
                  restorePath = new Path();
                  restorePath.moveTo(x, y);
               }
            } else {
               if(drawPath == null) {
                  drawPath = new Path();
                  drawPath.moveTo(x, y);
               }
            }

            break;
         }
         case MotionEvent.ACTION_MOVE: {


            if(restoreMode) {
               restorePath.lineTo(x, y);
            } else {
               drawPath.lineTo(x,y);
            }

            break;
         }
         case MotionEvent.ACTION_UP: {
            if(restoreMode) {
               restorePath.lineTo(x, y);
            } else {
               drawPath.lineTo(x,y);
            }
            // Saving waits for onDraw, so the snapshot includes the final segment as rendered.
            pendingSave = true;


            cursorX = 0;
            cursorY = 0;
            break;
         }
         // Other actions are not consumed and cause no redraw.
         default:
            return false;
      }
      invalidate();

      return true;
   }

   /**
    * Takes effect on the next draw, when initPaints rebuilds the restore paint from blurRadius.
    */
   @Override
   public void setBlurRadius(float blurIntensity){
      blurRadius = blurIntensity;
      invalidate();
   }

   public void setOnEraserChange(OnEraserChangeListener onEraserChangeListener) {
      eraserListener = onEraserChangeListener;
      invalidate();
   }

   /**
    * A null listener is ignored. A new listener starts with both buttons disabled until the next
    * draw updates them.
    */
   public void setOnUndoStateListener(UndoStateListener listener) {
      if(listener != null)
      {
         undoStateListener = listener;

         undoStateListener.setUndoEnabled(false);
         undoStateListener.setRedoEnabled(false);
      }
   }

   /**
    * Only changes which bounds the centre getters measure.
    */
   public void setPath(Path path) {
      sourcePath = path;
   }

   public void setRestore(boolean restore) {
      restoreMode = restore;
      // Switching mode restarts both histories and clears the restore preview, so undo cannot cross
      // a mode change. The working bitmap becomes a copy of the current result, and each history
      // starts again from the state just set up, as initHistories does.
      stickerBitmap = Bitmap.createScaledBitmap(baseBitmap, baseBitmap.getWidth(), baseBitmap.getHeight(), false);
      // The restore preview starts blank again for the new mode.
      previewBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), stickerBitmap.getConfig());

      redoStates.clear();
      undoStates.clear();
      undoStates.add(Bitmap.createBitmap(stickerBitmap));
      redoStates.add(Bitmap.createBitmap(previewBitmap));
      undoIndex = 0;
      redoIndex = 0;
      invalidate();
   }

   /**
    * The new width also sets the cursor circle, whose radius is half the width.
    */
   @Override
   public void setStrokeWidth(float strokeWidth) {
      this.strokeWidth = strokeWidth;
      invalidate();
   }
}
