/*
 * Lets a sticker's Matrix cross process or saved-state boundaries. The Parcel path and Java
 * serialization both reduce it to the nine values from getValues and rebuild it with setValues, so
 * the two encodings carry the same data.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Matrix that travels in a Parcel or a serialized Bundle entry as its nine values.
 */
public class StickerMatrix extends Matrix implements Parcelable, Serializable {
    public static final Parcelable.Creator<StickerMatrix> CREATOR = new Parcelable.Creator<StickerMatrix>() {
        @Override
        public StickerMatrix createFromParcel(Parcel parcel) {
            // Reads exactly nine floats to match the array writeToParcel writes, because
            // readFloatArray needs the stored length to equal the array's length.
            StickerMatrix matrix = new StickerMatrix();
            float[] values = new float[9];
            parcel.readFloatArray(values);
            matrix.setValues(values);
            return matrix;
        }

        @Override
        public StickerMatrix[] newArray(int size) {
            return new StickerMatrix[size];
        }
    };

    public StickerMatrix() {
    }

    public StickerMatrix(Matrix src) {
        super(src);
    }

    /**
     * A fresh nine-element snapshot each call, in the layout that getValues and setValues share.
     */
    private float[] values() {
        float[] values = new float[9];
        getValues(values);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(values());
    }

    /**
     * Matrix itself is not Serializable, so only this float array is stored. On reading, Matrix's
     * no-argument constructor runs first and readObject then restores the values.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(values());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setValues((float[]) in.readObject());
    }
}
