package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One item offered by a sticker or pattern list: a drawable resource or an image path.
 */
public class StickerData {
    public boolean isFromFile;
    public int resourceId;
    public String filePath;

    /**
     * A resource item: isFromFile stays false and filePath stays null, so getPath() returns null.
     */
    public StickerData(int resourceId) {
        this.resourceId = resourceId;
    }

    public StickerData(String path) {
        this.isFromFile = true;
        this.filePath = path;
    }

    public String getPath() {
        return this.filePath;
    }
}
