/*
 * Keeps one fixed table of colours and one mutable, process-wide selected colour. selectedColor
 * holds a colour value, not an index into PALETTE. Every entry is written as six-digit hex without
 * alpha, so Color.parseColor makes each one fully opaque.
 */
package app.storage;

import android.graphics.Color;

public class ColorPalette {
    /**
     * Opaque white, so it equals PALETTE[0].
     */
    public static int selectedColor = Color.WHITE;
    /**
     * Holds 37 entries, indices 0 to 36. Example: "#D3D3D3" parses to 0xFFD3D3D3, and parseColor
     * accepts either letter case for the hex digits. A malformed string would throw
     * IllegalArgumentException while the class initialises.
     */
    public static final int[] PALETTE = {
            // Whites and grays
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#f8f8ff"),
            Color.parseColor("#D3D3D3"),
            Color.parseColor("#C0C0C0"),
            Color.parseColor("#A9A9A9"),

            // Browns and beiges
            Color.parseColor("#FFF5E1"),
            Color.parseColor("#CABFB1"),
            Color.parseColor("#E6CEA8"),
            Color.parseColor("#DEBC99"),
            Color.parseColor("#E6BE8A"),
            Color.parseColor("#ffb464"),
            Color.parseColor("#bb6d3e"),
            Color.parseColor("#A56B46"),
            Color.parseColor("#905424"),
            Color.parseColor("#B55239"),

            // Pinks and reds
            Color.parseColor("#DCABC6"),
            Color.parseColor("#C82D72"),
            Color.parseColor("#E14D34"),
            Color.parseColor("#A5112C"),
            Color.parseColor("#5E041E"),

            // Purples
            Color.parseColor("#D8BFD8"),
            Color.parseColor("#9400D3"),
            Color.parseColor("#8B008B"),
            Color.parseColor("#4B0082"),

            // Yellows and golds
            Color.parseColor("#F2E7C7"),
            Color.parseColor("#F2DA91"),
            Color.parseColor("#D8C078"),
            Color.parseColor("#FFCC47"),
            Color.parseColor("#996515"),

            // Blues
            Color.parseColor("#E0FFFF"),
            Color.parseColor("#87CEEB"),
            Color.parseColor("#6495ED"),
            Color.parseColor("#4169E1"),

            // Dark browns
            Color.parseColor("#5E321F"),
            Color.parseColor("#71635A"),
            Color.parseColor("#3B3024"),
            Color.parseColor("#3D2314")
    };
}
