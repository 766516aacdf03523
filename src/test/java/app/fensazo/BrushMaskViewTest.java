/*
 * Robolectric test of BrushMaskView on 40x40 bitmaps in native graphics mode, so pixels are really
 * drawn and read. A horizontal stroke through row 20 must clear the mask's alpha there. Undo must
 * restore the red pixel and enable redo. After setMode(2), twenty taps must leave undoHistory at
 * 14 entries.
 */
package app.fensazo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bramerel.collage.musically.grid.cut.UndoStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushMaskViewTest {

    /**
     * A 40x40 bitmap of one colour; colour 0 gives a fully transparent bitmap.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void strokeErasesTheMaskUndoRestoresItAndHistoryIsCapped() {
        final boolean[] redo = new boolean[1];
        // The assertions expect the mask pixel restored by undo to be the second bitmap's opaque
        // red.
        BrushMaskView view = new BrushMaskView(RuntimeEnvironment.getApplication(), solid(0xFF0000FF), solid(0xFFFF0000));
        view.setOnUndoStateListener(new UndoStateListener() {
            @Override
            public void setUndoEnabled(boolean enabled) {
            }

            @Override
            public void setRedoEnabled(boolean enabled) {
                redo[0] = enabled;
            }
        });
        view.setStateZoom(true);
        Canvas canvas = new Canvas(solid(0));
        // Nothing drawn or undone yet, so redo must still be off.
        view.onDraw(canvas);
        assertFalse(redo[0]);
        // The stroke runs from (5, 20) to (35, 20) and so crosses the checked pixel (20, 20).
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 35, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 35, 20, 0));
        view.onDraw(canvas);
        // The unsigned shift keeps only the alpha byte, which must be 0 after the stroke.
        assertEquals(0, view.getMaskBitmap().getPixel(20, 20) >>> 24);

        view.getOnUndoClick().onUndo();
        view.onDraw(canvas);
        assertEquals(0xFFFF0000, view.getMaskBitmap().getPixel(20, 20));
        assertTrue(redo[0]);

        // The toggled mode keeps at most 14 snapshots too, the baseline and the 13 newest strokes.
        view.setMode(2);
        for (int i = 0; i < 20; i++) {
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 20, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 20, 0));
            // Each tap is drawn before the next, as the first stroke was; twenty taps exceed the
            // cap.
            view.onDraw(canvas);
        }
        assertEquals(14, view.undoHistory.size());
    }
}
