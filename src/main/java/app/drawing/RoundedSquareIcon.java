/*
 * Draws a fixed vector icon, a rounded square frame with several shapes inside it, onto a Canvas
 * at any size. draw computes a uniform scale that fits a 512-unit design box into the requested
 * width and height, centres that box, rebuilds one shared Path from literal coordinates, scales
 * its points with a Matrix and paints it with a shared fill Paint and stroke Paint. The paints,
 * path, matrix and scale are static, so every instance reuses and resets the same objects on each
 * call. drawHighlighted sets the inherited highlighted flag around a draw call, so the fill is
 * skipped and only a coloured outline is stroked.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Vector icon drawn from path data
 */
@SuppressWarnings({"PointlessArithmeticExpression", "SuspiciousNameCombination"})
public class RoundedSquareIcon extends IconBase {

    /**
     * Optional colour filter applied to both paints
     */
    protected static ColorFilter colorFilter;

    /**
     * Path objects and their Paint styles
     */
    private static float scale;
    // Holds only the uniform scale set in draw; it is reset and then applied to the path points,
    // not to the canvas.
    private static final Matrix matrix = new Matrix();
    private static final Paint fillPaint = new Paint();
    private static final Paint strokePaint = new Paint();
    private static final Path outlinePath = new Path();

    // Returns both paints to a base state, then applies the given style codes in order: 0 is a
    // black fill, 1 a miter join, 2 a miter limit of 4 times scale, 3 a butt cap and 4 a fully
    // transparent stroke colour. Codes outside 0 to 4 are ignored, and a null code throws when the
    // switch unboxes it. Code 2 reads the static scale, so draw must set scale before passing that
    // code.
    private static void applyPaintStyles(Integer ...styles) {
        // reset also clears any xfermode, stroke width and colour left by an earlier highlighted
        // or xfermode draw, so nothing carries over between calls.
        fillPaint.reset();
        strokePaint.reset();

        // The filter is set again because reset dropped it; a null filter leaves both paints
        // unfiltered.
        if (colorFilter != null) {
            fillPaint.setColorFilter(colorFilter);
            strokePaint.setColorFilter(colorFilter);
        }

        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);

        for (Integer s : styles) {
            switch (s) {
                case 0:
                    // Set colour for 'fillPaint'. This can be changed after calling 'applyPaintStyles()' by adding 'fillPaint.setColor()'
                    fillPaint.setColor(Color.parseColor("#000000"));
                    break;
                case 1:
                    // Set stroke join type for 'strokePaint'
                    strokePaint.setStrokeJoin(Paint.Join.MITER);
                    break;
                case 2:
                    // Set stroke miter type for 'strokePaint'
                    strokePaint.setStrokeMiter(4.0f * scale);
                    break;
                case 3:
                    // Set stroke cap type for 'strokePaint'
                    strokePaint.setStrokeCap(Paint.Cap.BUTT);
                    break;
                case 4:
                    // Set colour for 'strokePaint'. This can be changed after calling 'applyPaintStyles()' by adding 'strokePaint.setColor()'
                    strokePaint.setColor(Color.argb(0,0,0,0));
                    break;
            }
        }
    }

    // Draw icon
    @Override
    public void draw(Canvas canvas, float width, float height, float dx, float dy, boolean useXfermode) {

        // Scale the path data using the min of width and height (maintains aspect ratio)
        float ratioCanvasWidth = width / 512.0f;
        float ratioCanvasHeight = height / 512.0f;
        // Example: width 256 and height 1024 give ratios 0.5 and 2.0, so scale is 0.5 and the icon
        // stays square instead of stretching.
        scale = (ratioCanvasWidth < ratioCanvasHeight) ? ratioCanvasWidth : ratioCanvasHeight;

        applyPaintStyles();

        // Outermost save, undone by the final restore, so the caller's canvas gets its own
        // transform back when draw returns.
        canvas.save();
        // Centres the scaled 512-unit box: with the sizes above, the x offset is (256 - 256) / 2 =
        // 0 and the y offset is (1024 - 256) / 2 = 384, and dx and dy then shift it further.
        canvas.translate(
                ((width - (512.0f * scale)) / 2.0f) + 0 + dx,
                ((height - (512.0f * scale)) / 2.0f) + 0 + dy
        );
        matrix.reset();
        matrix.setScale(scale, scale);
        // LAYER-GROUP-1 | Stroke | STROKE_PATH
        canvas.save();
        // Sets the same stroke values that codes 4, 3, 1 and 2 would, because the earlier call
        // passed no codes.
        strokePaint.setColor(Color.argb(0,0,0,0));
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeMiter(4.0f * scale);
        // The path spans 0 to 612 units, and 612 times 0.84 is about 514, so this shrink brings it
        // close to the 512-unit box that the scale and centring assume. As a canvas scale, it also
        // shrinks the highlight stroke width by the same factor.
        canvas.scale(0.84f, 0.84f);
        canvas.save();
        // LAYER-GROUP-2 | Transforms & Masks
        canvas.save();
        // LAYER-PATH-1
        fillPaint.setColor(Color.parseColor("#000000"));
        // The shared path must be cleared first, or contours from the previous draw would be
        // appended to it.
        outlinePath.reset();
        // This inner rounded square, from 32.07 to 579.92, runs clockwise on screen, while the
        // outer one that follows runs the other way from 0 to 612. The default winding fill
        // therefore leaves the inside as a hole and paints a frame about 32 units wide.
        outlinePath.moveTo(530.53f, 32.08f);
        outlinePath.cubicTo(557.77f, 32.08f, 579.92f, 54.23f, 579.92f, 81.47f);
        outlinePath.lineTo(579.92f, 530.63f);
        outlinePath.cubicTo(579.92f, 557.81f, 557.76f, 579.92f, 530.53f, 579.92f);
        outlinePath.lineTo(81.36f, 579.92f);
        outlinePath.cubicTo(54.19f, 579.92f, 32.07f, 557.81f, 32.07f, 530.63f);
        outlinePath.lineTo(32.07f, 81.47f);
        outlinePath.cubicTo(32.07f, 54.23f, 54.19f, 32.08f, 81.36f, 32.08f);
        outlinePath.lineTo(530.53f, 32.08f);
        outlinePath.moveTo(530.53f, 0.0f);
        outlinePath.lineTo(81.36f, 0.0f);
        outlinePath.cubicTo(36.57f, 0.0f, 0.0f, 36.57f, 0.0f, 81.47f);
        outlinePath.lineTo(0.0f, 530.63f);
        outlinePath.cubicTo(0.0f, 575.54f, 36.57f, 612.0f, 81.36f, 612.0f);
        outlinePath.lineTo(530.53f, 612.0f);
        outlinePath.cubicTo(575.43f, 612.0f, 612.0f, 575.54f, 612.0f, 530.64f);
        outlinePath.lineTo(612.0f, 81.47f);
        outlinePath.cubicTo(612.0f, 36.57f, 575.43f, 0.0f, 530.53f, 0.0f);
        outlinePath.lineTo(530.53f, 0.0f);
        // The remaining contours lie between 54.42 and 557.58, inside the frame's hole, and are
        // filled as separate shapes; filling closes any contour that does not end at its start.
        outlinePath.moveTo(292.31f, 557.58f);
        outlinePath.lineTo(292.31f, 487.44f);
        outlinePath.lineTo(218.06f, 557.58f);
        outlinePath.lineTo(292.31f, 557.58f);
        outlinePath.moveTo(431.85f, 557.58f);
        outlinePath.lineTo(431.85f, 355.48f);
        outlinePath.lineTo(319.8f, 461.45f);
        outlinePath.lineTo(319.8f, 557.58f);
        outlinePath.lineTo(431.85f, 557.58f);
        outlinePath.moveTo(530.53f, 557.58f);
        outlinePath.cubicTo(545.45f, 557.58f, 557.58f, 545.5f, 557.58f, 530.64f);
        outlinePath.lineTo(557.58f, 236.72f);
        outlinePath.lineTo(459.32f, 329.52f);
        outlinePath.lineTo(459.32f, 557.58f);
        outlinePath.lineTo(530.53f, 557.58f);
        outlinePath.lineTo(530.53f, 557.58f);
        outlinePath.moveTo(178.1f, 557.58f);
        outlinePath.lineTo(557.58f, 198.88f);
        outlinePath.lineTo(557.58f, 81.48f);
        outlinePath.cubicTo(557.58f, 66.56f, 545.44f, 54.42f, 530.53f, 54.42f);
        outlinePath.lineTo(469.18f, 54.42f);
        outlinePath.lineTo(54.42f, 446.48f);
        outlinePath.lineTo(54.42f, 530.64f);
        outlinePath.cubicTo(54.42f, 545.49f, 66.5f, 557.57f, 81.36f, 557.57f);
        outlinePath.lineTo(178.1f, 557.57f);
        outlinePath.moveTo(319.8f, 157.95f);
        outlinePath.lineTo(429.19f, 54.42f);
        outlinePath.lineTo(319.8f, 54.42f);
        outlinePath.lineTo(319.8f, 157.95f);
        outlinePath.moveTo(180.16f, 289.99f);
        outlinePath.lineTo(292.31f, 183.91f);
        outlinePath.lineTo(292.31f, 54.42f);
        outlinePath.lineTo(180.16f, 54.42f);
        outlinePath.lineTo(180.16f, 289.99f);
        outlinePath.moveTo(54.42f, 408.78f);
        outlinePath.lineTo(152.68f, 315.84f);
        outlinePath.lineTo(152.68f, 54.42f);
        outlinePath.lineTo(81.36f, 54.42f);
        outlinePath.cubicTo(66.51f, 54.42f, 54.42f, 66.56f, 54.42f, 81.48f);
        outlinePath.lineTo(54.42f, 408.78f);
        outlinePath.lineTo(54.42f, 408.78f);
        // Scales every point by scale; at 0.5 the corner at 612 moves to 306.
        outlinePath.transform(matrix);
        // The inherited xfermode is set only on request; otherwise the reset at the start of draw
        // has left neither paint with one.
        if (useXfermode) {
            fillPaint.setXfermode(xfermode);
            strokePaint.setXfermode(xfermode);
        }
        // Highlighted mode draws only the outline stroke
        if (highlighted) {
            // A visible colour and width replace the transparent stroke, so the outline shows
            // while the fill is skipped.
            strokePaint.setColor(highlightColor);
            strokePaint.setStrokeWidth(highlightStrokeWidth);
        } else {
            canvas.drawPath(outlinePath, fillPaint);
        }
        // Stroked in both modes; outside highlight the stroke colour has alpha 0, so this draws
        // nothing visible.
        canvas.drawPath(outlinePath, strokePaint);
        // Each restore pops one save, and saves and restores must stay balanced, or the caller's
        // canvas keeps the translation and the 0.84 scale.
        canvas.restore();
        applyPaintStyles(4, 3, 1, 2);
        fillPaint.setColor(Color.parseColor("#000000"));
        canvas.restore();
        applyPaintStyles(4, 3, 1, 2);
        fillPaint.setColor(Color.parseColor("#000000"));
        canvas.save();
        canvas.restore();
        // The order of the codes does not matter, because each one sets a different property.
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.save();
        canvas.restore();
        applyPaintStyles(0, 3, 1, 2, 4);
        canvas.restore();
        applyPaintStyles();
        // Pops the outermost save, removing the centring translation and the 0.84 scale.
        canvas.restore();
    }

    // Sets the inherited highlighted flag that draw reads, then clears it, so later plain draw
    // calls fill normally.
    @Override
    public void drawHighlighted(Canvas canvas, float width, float height, float dx, float dy, boolean useXfermode) {
        highlighted = true;
        draw(canvas, width, height, dx, dy, useXfermode);
        highlighted = false;
    }
}
