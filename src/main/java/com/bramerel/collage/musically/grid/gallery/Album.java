package com.bramerel.collage.musically.grid.gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * One media store bucket; mediaIds, orientations and paths are parallel lists.
 */
public class Album {
    public int bucketId;
    public String name;
    public long coverId;
    /**
     * Index i of mediaIds, orientations and paths is one image, so add to all three together.
     */
    public List<Long> mediaIds = new ArrayList<>();
    public List<Integer> orientations = new ArrayList<>();
    public List<String> paths = new ArrayList<>();
    public List<MediaItem> items;
}
