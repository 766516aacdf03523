package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * One text layer: the text, its paint, its baseline position (x, y) before the matrix, its font
 * asset and its background colour. The paint is serialized as colour, size and alignment; the
 * typeface comes back from the font asset.
 */
public class TextItem extends Sticker {
    public static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;

    /**
     * Transient because Paint is not Serializable; writeObject and readObject carry its colour,
     * size and alignment instead.
     */
    public transient Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float x, y;
    public String text = "Preview Text";
    String font;
    int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    int backgroundAlpha = 255;
    boolean locked;
    StickerMatrix matrix = new StickerMatrix();
    /**
     * Null until updateInvertedMatrix is given a non-null parent matrix.
     */
    StickerMatrix invertedMatrix;

    public TextItem() {
        this.paint.setColor(Color.WHITE);
    }

    public TextItem(float textSize) {
        this();
        this.paint.setTextSize(textSize);
    }

    public void copyFrom(TextItem src) {
        // Paint and matrices are new objects, so editing this item never changes src.
        this.paint = new Paint(src.paint);
        this.x = src.x;
        this.y = src.y;
        this.text = src.text;
        this.font = src.font;
        this.backgroundColor = src.backgroundColor;
        this.backgroundAlpha = src.backgroundAlpha;
        this.locked = src.locked;
        this.matrix = new StickerMatrix(src.matrix);
        this.invertedMatrix = src.invertedMatrix == null ? null : new StickerMatrix(src.invertedMatrix);
    }

    public String getFont() {
        return this.font;
    }

    /**
     * Stores the asset path; the paint takes the typeface only when it loads.
     */
    public void setFont(String assetPath, Context context) {
        this.font = assetPath;
        // A font that fails to load leaves the previous typeface in the paint, while font already
        // names the new path.
        Typeface typeface = TypefaceLoader.load(context, assetPath);
        if (typeface != null) {
            this.paint.setTypeface(typeface);
        }
    }

    /**
     * Keeps the current text alpha and returns the resulting colour.
     */
    public int setTextColor(int color) {
        // Example: text alpha 0x80 and color 0xFF112233 give 0x80112233; the alpha byte of color
        // is dropped.
        this.paint.setColor((this.paint.getAlpha() << 24) | (color & 0xFFFFFF));
        return this.paint.getColor();
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * The default colour means no background and gives 0; any other colour carries the
     * background alpha.
     */
    public int getBackgroundColor() {
        // Without this check the default colour 0 with alpha 255 would give 0xFF000000, opaque
        // black.
        if (this.backgroundColor == DEFAULT_BACKGROUND_COLOR) {
            return 0;
        }
        // Example: colour 0xFFFF0000 with alpha 128 gives 0x80FF0000.
        return (this.backgroundAlpha << 24) | (this.backgroundColor & 0xFFFFFF);
    }

    public int getBackgroundAlpha() {
        return this.backgroundAlpha;
    }

    public void setBackgroundAlpha(int alpha) {
        this.backgroundAlpha = alpha;
    }

    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public StickerMatrix getMatrix() {
        return this.matrix;
    }

    @Override
    public StickerMatrix getInvertedMatrix() {
        return this.invertedMatrix;
    }

    @Override
    public void updateInvertedMatrix(Matrix parentMatrix) {
        // A null parent keeps the previous inverted matrix, possibly still null.
        if (parentMatrix != null) {
            StickerMatrix inverted = new StickerMatrix();
            // A parent that cannot be inverted leaves inverted as identity, so the result is then
            // just the sticker matrix.
            parentMatrix.invert(inverted);
            // Gives inverse(parent) * matrix: a point goes through the sticker matrix and then
            // back out of the parent's.
            inverted.preConcat(this.matrix);
            this.invertedMatrix = inverted;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The extra values must be written in the order readObject reads them: colour, size,
        // alignment ordinal.
        out.defaultWriteObject();
        out.writeInt(this.paint.getColor());
        out.writeFloat(this.paint.getTextSize());
        out.writeInt(this.paint.getTextAlign().ordinal());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The transient paint is null after deserialization; the typeface is not restored here but
        // through setFont.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(in.readInt());
        this.paint.setTextSize(in.readFloat());
        // The stored ordinal ties saved data to the order of Paint.Align's constants.
        this.paint.setTextAlign(Paint.Align.values()[in.readInt()]);
    }
}
