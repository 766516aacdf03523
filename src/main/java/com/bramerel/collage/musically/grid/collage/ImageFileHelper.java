package com.bramerel.collage.musically.grid.collage;

import android.content.Context;
import android.media.MediaScannerConnection;

public class ImageFileHelper {
    /**
     * Hands the saved file to the media scanner, so the media store, and with it the collection,
     * lists it. Scanning a file twice keeps one entry.
     */
    public static void scanFile(Context context, String absolutePath) {
        // Null mime types let the scanner take the type from the extension; no completion callback
        // is used.
        MediaScannerConnection.scanFile(context, new String[]{absolutePath}, null, null);
    }
}
