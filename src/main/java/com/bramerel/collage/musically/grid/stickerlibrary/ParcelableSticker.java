/*
 * Holds one placed sticker's transform so that it can go through a Parcel or be copied into
 * another sticker. It keeps the sticker's own matrix, a derived matrix that combines it with a
 * parent transform, an offset, and either a numeric id or a text label. writeToParcel and the
 * Parcel constructor must use the same field order. updateInvertedMatrix has to run again whenever
 * the parent transform changes.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.bramerel.collage.musically.grid.canvas.Sticker;
import com.bramerel.collage.musically.grid.canvas.StickerMatrix;

import java.io.Serializable;

public class ParcelableSticker extends Sticker implements Serializable, Parcelable {
	public StickerMatrix matrix;
	int stickerId;
	public float offsetX, offsetY;
	StickerMatrix invertedMatrix;
	String label;
	public static final Parcelable.Creator<ParcelableSticker> CREATOR = new Creator();

    /**
     * Starts with a reset matrix and the label left null; invertedMatrix stays null until
     * updateInvertedMatrix runs.
     */
    public ParcelableSticker(int stickerId) {
        this.matrix = new StickerMatrix();
        matrix.reset();
        this.stickerId = stickerId;
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them. A matrix that was null
     * when written comes back null.
     */
    public ParcelableSticker(Parcel p) {
        offsetX = p.readFloat();
        offsetY = p.readFloat();
        matrix = p.readParcelable(StickerMatrix.class.getClassLoader());
        invertedMatrix = p.readParcelable(StickerMatrix.class.getClassLoader());
        stickerId = p.readInt();
        label = p.readString();
    }

    /**
     * The label form leaves stickerId at its default of 0.
     */
    public ParcelableSticker(String label) {
        this.matrix = new StickerMatrix();
        matrix.reset();
        this.label = label;
    }

    @Override
    public StickerMatrix getMatrix() {
        return matrix;
    }

    @Override
    public void updateInvertedMatrix(Matrix parentMatrix) {
        // A null parent leaves the previous invertedMatrix in place.
        if (parentMatrix != null) {
            StickerMatrix invertMatrix = new StickerMatrix();
            parentMatrix.invert(invertMatrix);
            Matrix matrixCopy = new StickerMatrix();
            matrixCopy.set(matrix);
            // preConcat gives inverse(parent) × matrix, which carries points from parent space
            // through the inverse parent transform and then the sticker matrix.
            invertMatrix.preConcat(matrixCopy);
            invertedMatrix = invertMatrix;
        }
    }

    /**
     * Each matrix is replaced only when the source has one, so a null in the source keeps this
     * sticker's own matrix; the label is not copied.
     */
    public void copyFrom(ParcelableSticker stickerSrc) {
        if (stickerSrc.matrix != null)
            matrix = new StickerMatrix(stickerSrc.matrix);
        if (stickerSrc.invertedMatrix != null)
            invertedMatrix = new StickerMatrix(stickerSrc.invertedMatrix);
        offsetX = stickerSrc.offsetX;
        offsetY = stickerSrc.offsetY;
        stickerId = stickerSrc.stickerId;
    }

    @Override
    public StickerMatrix getInvertedMatrix() {
        return invertedMatrix;
    }

    public String getLabel() {
        return label;
    }

    public int getStickerId() {
        return stickerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeParcelable(matrix, flags);
        dest.writeParcelable(invertedMatrix, flags);
        dest.writeInt(stickerId);
        dest.writeString(label);
    }

    /**
     * Rebuilds stickers through the Parcel constructor, so it is bound to the same field order.
     */
    static class Creator implements Parcelable.Creator<ParcelableSticker> {
        @Override
        public ParcelableSticker createFromParcel(Parcel parcel) {
            return new ParcelableSticker(parcel);
        }

        @Override
        public ParcelableSticker[] newArray(int size) {
            return new ParcelableSticker[size];
        }
    }
}
