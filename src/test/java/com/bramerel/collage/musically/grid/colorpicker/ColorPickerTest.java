/*
 * Checks that a touch on a colour picker cell selects that cell's colour and reports it to the
 * listener exactly once. The picker is built with orientation 0, given three colours and laid out
 * 300 px wide by 50 px tall. If those 300 px split evenly, each cell is 100 px wide, and x = 250
 * lands in the third cell, which the test expects to be blue.
 */
package com.bramerel.collage.musically.grid.colorpicker;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import light.crown.editor.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    @Test
    public void touchedCellColourReachesListener() {
        ColorPicker picker = new ColorPicker(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.orientation, "0").build());
        picker.setColors(new int[]{Color.RED, Color.GREEN, Color.BLUE});
        picker.layout(0, 0, 300, 50);
        final List<Integer> reported = new ArrayList<>();
        picker.setOnColorChangedListener(new OnColorChangedListener() {
            public void onColorChanged(int color) {
                reported.add(color);
            }
        });
        // The down time and event time are the same for both events. Only the position and the
        // action differ from the defaults.
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 20, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 250, 20, 0));
        assertEquals(Color.BLUE, picker.getColor());
        // The list must hold exactly one value after DOWN and UP, so the pick is reported once
        // rather than once per event.
        assertEquals("[" + Color.BLUE + "]", reported.toString());
    }
}
