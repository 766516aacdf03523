/*
 * Follows typed text from the editor fragment into a sticker layer and then into an exported
 * bitmap. applyToStickerLayer opens the editor under EDITOR_TAG. Confirming "Hi" is expected to
 * close the editor and add one TextStickerView to the layer. FontCatalog.drawText then paints that
 * view's TextItem onto a screen-sized bitmap.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontCatalogTest {
    @Test
    public void confirmedTextJoinsTheLayerAndIsDrawnInExport() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout layer = new FrameLayout(activity);
        activity.setContentView(layer);
        new FontCatalog().applyToStickerLayer(activity, layer, android.R.id.content);
        // Fragment transactions commit asynchronously, so they are flushed before the editor is
        // looked up. They are flushed again after OK so that its removal can be asserted.
        activity.getSupportFragmentManager().executePendingTransactions();
        TextEditorFragment editor = (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag(FontCatalog.EDITOR_TAG);

        editor.editText.setText("Hi");
        editor.okButton.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FontCatalog.EDITOR_TAG));
        assertEquals(1, layer.getChildCount());
        TextItem item = ((TextStickerView) layer.getChildAt(0)).getTextData();
        assertEquals("Hi", item.text);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        Bitmap export = Bitmap.createBitmap(width, activity.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        FontCatalog.drawText(new Canvas(export), item, width);
        // This counts non-transparent pixels across the whole row two pixels above item.y. Any hit
        // shows the text reached the export.
        int drawn = 0;
        for (int x = 0; x < export.getWidth(); x++) {
            drawn += export.getPixel(x, (int) item.y - 2) != 0 ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }
}
