/*
 * Tests the text editor fragment on its own, added to an activity with an empty arguments bundle
 * and a listener that collects each confirmed TextItem. One test picks the text, font, colour and
 * alignment and checks the single item handed over. The other checks that OK with empty text hands
 * over nothing and shows the canvas_text_enter_text toast instead.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bramerel.collage.musically.grid.colorpicker.ColorPalette;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorFragmentTest {
    FragmentActivity activity;
    TextEditorFragment fragment;
    /**
     * The listener fills this list, and it stays empty when OK is refused.
     */
    final List<TextItem> confirmed = new ArrayList<>();

    @Before
    public void openEditor() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new TextEditorFragment();
        fragment.setArguments(new Bundle());
        fragment.setListener(new TextEditorFragment.TextConfirmListener() {
            public void onTextConfirmed(TextItem textItem) {
                confirmed.add(textItem);
            }
        });
        // The add is committed and flushed at once, so the fragment's views exist before any test
        // touches them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void okHandsTheTypedTextWithFontColourAndAlignment() {
        fragment.editText.setText("Hello");
        // performItemClick takes a view, a position and an id. Font position 1 is expected to give
        // FontCatalog.fonts[1].
        fragment.fontGrid.performItemClick(null, 1, 1);
        // Colour position 3 is expected to give GRADIENT_COLORS[2], one index lower. OR-ing with
        // 0xFF000000 forces full alpha in the comparison.
        fragment.colorGrid.performItemClick(null, 3, 3);
        // One press of the align button is expected to change the alignment to CENTER.
        fragment.alignButton.performClick();
        fragment.okButton.performClick();

        assertEquals(1, confirmed.size());
        TextItem item = confirmed.get(0);
        assertEquals("Hello", item.text);
        assertEquals(FontCatalog.fonts[1], item.getFont());
        assertEquals(ColorPalette.GRADIENT_COLORS[2] | 0xFF000000, item.paint.getColor());
        assertEquals(Paint.Align.CENTER, item.paint.getTextAlign());
    }

    @Test
    public void emptyTextShowsTheToastInstead() {
        fragment.editText.setText("");
        fragment.okButton.performClick();

        assertTrue(confirmed.isEmpty());
        assertEquals(activity.getString(R.string.canvas_text_enter_text), ShadowToast.getTextOfLatestToast());
    }
}
