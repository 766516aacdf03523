/*
 * Holds the source of one gallery image and loads it in one of two ways. With a path it decodes
 * through BitmapDecoder; without one it goes through ImageUtils by media store id, which uses the
 * context. getThumbnailSource gives an image loader either the path string or a content Uri. Only
 * id, orientation and path are parcelled.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.bramerel.collage.musically.grid.collage.ImageUtils;

import dialog.animation.BitmapDecoder;

/**
 * One image of the device, by file path or by media store id, with its orientation in degrees.
 * The context is not parcelled, so a parcelled copy loads from its path only.
 */
public class MediaItem implements Parcelable {
    private Context context;
    private long mediaId;
    private int orientation;
    private String path;

    public MediaItem(Context context, int orientation, String path) {
        // A path-only item has id 0, so only its path can serve as a source.
        this(context, null, 0, false, 0, orientation, path);
    }

    public MediaItem(Context context, String name, int count, boolean isCover, long mediaId, int orientation) {
        this(context, name, count, isCover, mediaId, orientation, null);
    }

    public MediaItem(Context context, String name, int count, boolean isCover, long mediaId, int orientation, String path) {
        this.context = context;
        this.mediaId = mediaId;
        this.orientation = orientation;
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public Object getThumbnailSource() {
        // The path is used before the id, and null comes back when there is neither. For example,
        // id 42 without a path gives the external images content Uri ending in 42.
        if (this.path != null) {
            return this.path;
        }
        return this.mediaId != 0 ? Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(this.mediaId)) : null;
    }

    /**
     * Sampled so that neither side is much larger than size, then turned by the orientation.
     */
    public Bitmap loadThumbnail(int size) {
        // Without a path the item loads from the media store, which reads through the context.
        if (this.path == null) {
            return ImageUtils.loadMediaBitmap(this.context, this.mediaId, this.orientation, size, false);
        }
        return BitmapDecoder.decodeSampled(this.path, size, this.orientation);
    }

    public Bitmap loadBitmap() {
        // A full load is the same sampled decode, bounded at 1500.
        return loadThumbnail(1500);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is id, orientation, then path, and createFromParcel must read in that
        // same order.
        out.writeLong(this.mediaId);
        out.writeInt(this.orientation);
        out.writeString(this.path);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order. The new
            // item has no context.
            return new MediaItem(null, null, 0, false, in.readLong(), in.readInt(), in.readString());
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
