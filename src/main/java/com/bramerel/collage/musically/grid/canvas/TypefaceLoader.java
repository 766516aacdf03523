package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads font assets once and keeps them; a font that cannot be loaded gives null.
 */
public class TypefaceLoader {
    /**
     * Guarded by the synchronized load; failures are never stored, so a failing path is tried
     * again on each call.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface load(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            try {
                // createFromAsset throws a RuntimeException for a missing or unreadable asset.
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return typeface;
    }
}
