/*
 * Binds one TextItem to the container's DecorateView. The view measures and paints the item
 * through FontCatalog, and hands the same item back as its Sticker so the container can update its
 * matrices.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A text layer in the sticker container, drawn as the export draws it.
 */
public class TextStickerView extends DecorateView {

    public interface SelectionListener {
        void onViewSelected(DecorateView view);

        void onStickerSelected(Sticker sticker);
    }

    TextItem textItem;

    public TextStickerView(Context context, TextItem textItem, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context, removeIcon, scaleIcon);
        this.textItem = textItem;
        // A deserialized TextItem keeps its font path, but its paint is rebuilt without a
        // typeface. Setting the same font again loads the typeface into that new paint.
        if (textItem.getFont() != null) {
            textItem.setFont(textItem.getFont(), context);
        }
    }

    public TextItem getTextData() {
        return this.textItem;
    }

    /**
     * Returns the same object as getTextData, typed as a Sticker for the container's matrix
     * handling.
     */
    @Override
    public Sticker getData() {
        return this.textItem;
    }

    @Override
    protected RectF getContentBounds() {
        return FontCatalog.getTextBounds(this.textItem);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        FontCatalog.drawText(canvas, this.textItem, getWidth());
    }
}
