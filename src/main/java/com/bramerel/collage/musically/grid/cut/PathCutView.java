/*
 * Lets the user trace a freehand outline over sourceBitmap and cuts out the area it encloses. In
 * draw mode, touches are mapped into bitmap coordinates through the inverse of the shared
 * CutActivity.transformMatrix and extend currentPath, which onDraw strokes over a fresh copy of
 * the source on each frame. On lift, a drag of more than 20 screen pixels makes commitPath fill
 * the path, keep only the source pixels inside it and hand the result to CutActivity. In translate
 * mode, drags and pinches change CutActivity.transformMatrix instead. applyEraser softens the cut
 * edge along currentPath.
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
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.tools.PaintStyles;
import com.bramerel.collage.musically.grid.collage.ImageUtils;

public class PathCutView extends View implements View.OnTouchListener {
   private Paint strokePaint;

   private Bitmap canvasBitmap;
   /**
    * When true, touches are ignored, and commitPath hands its result to CutActivity.setBitmap
    * instead of setInitialBitmap and setPath.
    */
   boolean blurEnabled = false;
   Matrix inverseMatrix = new Matrix();
   /**
    * Scratch point for the zoom pivot, converted from bitmap to screen coordinates before each
    * scale.
    */
   float[] centerPoint = { 0, 0 };
   private PointF lastTouch = new PointF();
   private boolean scaling = false;
   private boolean translateEnabled = false;
   Context context;
   Path currentPath;
   float[] matrixValues = new float[9];
   ScaleGestureDetector scaleDetector;
   private float scaleFactor;
   float touchDownX = 0;
   float touchDownY = 0;
   private boolean moved = false;
   Bitmap sourceBitmap;
   /**
    * True between strokes, so the next ACTION_DOWN opens the new path with moveTo.
    */
   boolean startNewPath = true;
   private Region pathRegion;
   private Region tempRegion;
   Bitmap resultBitmap;
   Canvas canvas;
   Canvas resultCanvas;
   /**
    * The context must be a CutActivity, since commitPath casts it to send results back.
    */
   public PathCutView(Context context, Bitmap bitmap) {
      super(context);
      this.context = context;
      this.sourceBitmap = bitmap;
      scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
      pathRegion = new Region();
      setOnTouchListener(this);
      initCanvases();
      currentPath = new Path();
      CutActivity.transformMatrix.invert(inverseMatrix);
   }
   /**
    * A zero distance becomes 0.1, so the result is always positive; it is only compared with the
    * 20-pixel drag threshold.
    */
   private double distance(float x1, float y1, float x2, float y2) {
      float dx = x1 - x2;
      float dy = y1 - y2;
      double result = Math.sqrt(dx * dx + dy * dy);
      if(result == 0) {
         result = 0.1;
      }
      return result;
   }
   /**
    * Rebuilt on every draw with width 5 and with the path effect and colour from PaintStyles.
    */
   private void initStrokePaint() {
      strokePaint = new Paint();
      strokePaint.setStyle(Paint.Style.STROKE);

      strokePaint.setPathEffect(PaintStyles.strokePathEffect());
      strokePaint.setStrokeWidth(5);
      strokePaint.setColor(PaintStyles.strokeColor);
   }

   /**
    * canvas stays bound to this first canvasBitmap, and later assignments to canvasBitmap do not
    * move it.
    */
   private void initCanvases() {
      canvasBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
      canvas = new Canvas(canvasBitmap);
      canvas.drawBitmap(sourceBitmap, 0,0, null);
   }

   /**
    * A default Paint fills, so the traced path is treated as closed and filled in, and SRC_IN then
    * keeps source pixels only inside it. Example: a loop around a face leaves the face on a
    * transparent bitmap the size of the source. resultCanvas stays set for applyEraser.
    */
   private void commitPath() {
      if(blurEnabled) {
         this.resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
         this.resultCanvas = new Canvas(resultBitmap);

         Paint paint = new Paint();
         resultCanvas.drawPath(currentPath,paint);
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         resultCanvas.drawBitmap(sourceBitmap, 0,0, paint);
         canvasBitmap = resultBitmap;
         ((CutActivity) context).setBitmap(canvasBitmap);
      } else {
         this.resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
         this.resultCanvas = new Canvas(resultBitmap);
         Paint paint = new Paint();
         resultCanvas.drawPath(currentPath,paint);
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

         resultCanvas.drawBitmap(sourceBitmap, 0,0, paint);
         ((CutActivity) context).setInitialBitmap(resultBitmap);
         ((CutActivity) context).setPath(currentPath);

         canvasBitmap = resultBitmap;
         this.invalidate();
      }
   }

   /**
    * Restores the preview bitmap to the plain source, so the stroke from the previous frame
    * disappears.
    */
   private void resetCanvas(){
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      canvas.drawBitmap(sourceBitmap, 0,0, null);
   }


   public void recycle() {
      ImageUtils.recycleBitmap(resultBitmap);
      ImageUtils.recycleBitmap(canvasBitmap);
   }

   /**
    * currentPath must be set, for example through setPath, because the path is committed again
    * first. A DST_IN stroke with alpha 0 clears the result along the outline, and the blur
    * feathers the edge. Example: value 10 gives width 22 and blur 10, while value 60 gives width
    * 60 and blur 30.
    */
   public void applyEraser(int value) {
      this.commitPath();
      strokePaint = new Paint();
      strokePaint.setAlpha(0);
      strokePaint.setStyle(Paint.Style.STROKE);
      float width = value;
      if (value < 20) {
         width = 22;
      }

      strokePaint.setStrokeWidth(width);

      strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      if (value < 20) {
         strokePaint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL));
      } else {
         strokePaint.setMaskFilter(new BlurMaskFilter(value/2, BlurMaskFilter.Blur.NORMAL));
      }

      resultCanvas.drawPath(currentPath,strokePaint);
      this.invalidate();
   }
   /**
    * tempRegion is rebuilt on each call at the size of canvasBitmap, so the path bounds are
    * clipped to it. Without a path, the middle of the bitmap is returned.
    */
   public float getCenterX() {
      if(currentPath != null) {
         tempRegion = new Region(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
         pathRegion.setPath(currentPath, tempRegion);
         Rect bounds = pathRegion.getBounds();
         int centerX = (bounds.right + bounds.left) / 2;
         return centerX;
      } else {
         return canvasBitmap.getWidth()/2;
      }

   }
   public float getCenterY() {
      if(currentPath != null) {
         tempRegion = new Region(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
         pathRegion.setPath(currentPath, tempRegion);
         Rect bounds = pathRegion.getBounds();
         int centerY = (bounds.bottom + bounds.top) / 2;
         return centerY;
      } else {
         return canvasBitmap.getHeight()/2;
      }
   }

   public Path getPath() {
      return currentPath;
   }

   /**
    * Combining the x scale and y skew entries gives the zoom along the x axis even when the matrix
    * is rotated; an unrotated zoom of 0.5 returns 0.5.
    */
   float getScale() {
      CutActivity.transformMatrix.getValues(matrixValues);
      float x = matrixValues[Matrix.MSCALE_X];
      float y = matrixValues[Matrix.MSKEW_Y];

      float scale = (float) Math.sqrt(x * x + y * y);

      return scale;
   }

   /**
    * Each frame redraws the preview from the source and strokes only the current path, under the
    * shared transform.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      resetCanvas();

      canvas.setMatrix(CutActivity.transformMatrix);
      CutActivity.transformMatrix.invert(inverseMatrix);
      if(currentPath != null) {
         initStrokePaint();
         this.canvas.drawPath(currentPath, strokePaint);
      }

      canvas.drawBitmap(canvasBitmap,0,0, null);
   }

   @Override
   public boolean onTouch(View view, MotionEvent motionEvent) {
      Log.i("ada", "onTouch: " + motionEvent.getX() + " | "+ motionEvent.getY());
      // Touches are still reported as handled, so nothing else receives them while blurEnabled is
      // true.
      if(blurEnabled) return true;
      float mx = motionEvent.getX();
      float my = motionEvent.getY();
      // The scale detector sees every event. Drag panning uses the movement since the last point
      // and pauses while a pinch is active, and scaling is reset on lift.
      if(translateEnabled){
         scaleDetector.onTouchEvent(motionEvent);
         switch (motionEvent.getAction())
         {
            case MotionEvent.ACTION_DOWN: {
               lastTouch.set(mx, my);
               break;
            }
            case MotionEvent.ACTION_MOVE: {
               if (!scaling){
                  CutActivity.transformMatrix.postTranslate(mx - lastTouch.x, my - lastTouch.y);
                  lastTouch.set(mx, my);
               }
               break;
            }
            case MotionEvent.ACTION_UP: {
               scaling = false;
               break;
            }

         }
      } else {
         float[] coords = new float[]{motionEvent.getX(), motionEvent.getY() };
         inverseMatrix.mapPoints(coords);
         float x = coords[0];
         float y = coords[1];
         switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:
               // Raw screen coordinates, so the drag threshold is measured in screen pixels at any
               // zoom.
               touchDownX = motionEvent.getX();
               touchDownY = motionEvent.getY();
               // Each touch starts a new path and drops the previous one.
               currentPath = new Path();
               moved = false;
               if(startNewPath) {
                  currentPath.moveTo(x,y);
                  startNewPath = false;
               } else {
                  currentPath.lineTo(x,y);
               }

               break;
            case MotionEvent.ACTION_MOVE:
               currentPath.lineTo(x,y);
               if(distance(motionEvent.getX(), motionEvent.getY(), touchDownX, touchDownY) > 20) {
                  moved = true;
               }
               break;
            case MotionEvent.ACTION_UP:
               currentPath.lineTo(x,y);
               startNewPath = true;
               // A tap, or a wiggle that stays within 20 pixels of the down point, commits
               // nothing.
               if(moved) {
                  commitPath();
               }

               // With no path, onDraw shows no outline and the centre getters fall back to the
               // middle of the bitmap.
               currentPath = null;
               break;
            // Other actions are not consumed and cause no redraw.
            default:
               return false;
         }
      }


      this.invalidate();
      return true;
   }

   public void setBitmap(Bitmap bitmap) {
      this.canvasBitmap =  bitmap;
      this.invalidate();
   }

   public void setPath(Path path){
      this.currentPath = path;
   }

   /**
    * postScale multiplies the current zoom about the path centre in screen space, so a zoom of 2
    * with scale 0.5 gives 1.
    */
   public void setScaleFit(float scale) {
      centerPoint[0] = getCenterX();
      centerPoint[1] = getCenterY();
      CutActivity.transformMatrix.mapPoints(centerPoint, centerPoint);

      CutActivity.transformMatrix.postScale(scale, scale, centerPoint[0], centerPoint[1]);
      invalidate();
   }

   public void setSourceBitmap(Bitmap bitmap) {
      this.sourceBitmap = bitmap;
      this.invalidate();
   }

   public void setStateBlur(boolean blurEnabled) {
      this.blurEnabled = blurEnabled;
   }
   public void setTranslate(boolean translateEnabled) {
      this.translateEnabled = translateEnabled;
      this.invalidate();
   }
   /**
    * Pinches zoom about the path centre. Once the zoom is below 0.2, factors under 1 become 1, so
    * shrinking stops while enlarging still works. Example: zoom 0.15 and factor 0.9 leave the zoom
    * at 0.15.
    */
   private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
         scaling = true;
         scaleFactor = detector.getScaleFactor();

         centerPoint[0] = getCenterX();
         centerPoint[1] = getCenterY();
         CutActivity.transformMatrix.mapPoints(centerPoint, centerPoint);
         scaleFactor = detector.getScaleFactor();
         if(getScale() < 0.2f){
            if (scaleFactor<1){
               scaleFactor = 1;
            }
         }
         CutActivity.transformMatrix.postScale(scaleFactor, scaleFactor, centerPoint[0], centerPoint[1]);
         // The inverse is refreshed at once, so the next touch maps correctly even before the
         // redraw.
         CutActivity.transformMatrix.invert(inverseMatrix);
         invalidate();
         return true;

      }
   }
}
