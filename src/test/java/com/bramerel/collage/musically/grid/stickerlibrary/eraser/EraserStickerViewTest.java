/*
 * Tests EraserStickerView over a 100 by 100 solid red sticker. Strokes and taps must clear alpha
 * in the sticker's source bitmap, pixels away from the touch must stay red, and undo must restore
 * an erased pixel. touch sends synthetic MotionEvents straight to onTouchEvent. pixel draws the
 * view once onto a scratch canvas before reading, so anything the view does while drawing has
 * already happened.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserStickerViewTest {
    EraserStickerView eraser;

    @Before
    public void eraserOverARedSticker() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        eraser = new EraserStickerView(context, new StickerView(context, red, null, null, null, -1, null));
        eraser.setBlurRadius(100);
        eraser.layout(0, 0, 100, 100);
    }

    private void touch(int action, float x, float y) {
        eraser.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private int pixel(int x, int y) {
        eraser.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return eraser.getSourceBitmap().getPixel(x, y);
    }

    @Test
    public void strokeClearsPixelsAndUndoBringsThemBack() {
        eraser.setStrokeWidth(10);
        touch(MotionEvent.ACTION_DOWN, 20, 50);
        touch(MotionEvent.ACTION_MOVE, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 80, 50);
        touch(MotionEvent.ACTION_UP, 80, 50);

        // The stroke runs along y = 50 from x 20 to 80, so 35, 50 and 65 lie on it. The point 50,
        // 5 is 45 pixels above it, far outside a width of 10, and must stay red.
        assertEquals(0, Color.alpha(pixel(35, 50)));
        assertEquals(0, Color.alpha(pixel(50, 50)));
        assertEquals(0, Color.alpha(pixel(65, 50)));
        assertEquals(Color.RED, pixel(50, 5));

        eraser.undo();
        assertEquals(Color.RED, pixel(50, 50));
    }

    @Test
    public void tapErasesOnlyWhereItLands() {
        // A down and up at one point with no move. Only 80, 80 must clear; 20, 20, about 85 pixels
        // away, stays red.
        touch(MotionEvent.ACTION_DOWN, 80, 80);
        touch(MotionEvent.ACTION_UP, 80, 80);

        assertEquals(0, Color.alpha(pixel(80, 80)));
        assertEquals(Color.RED, pixel(20, 20));
    }
}
