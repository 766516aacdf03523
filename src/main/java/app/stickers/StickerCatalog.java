/*
 * Supplies fixed data for two sticker categories. buildStickers creates one navigation item per
 * category, each with a localised name, a list icon, an integer value and a new badge.
 * getStickerResourceIds returns one row of drawable ids per category in the same order, so index i
 * in both refers to the same category. The type lookup and the placeholder lookup both return
 * null.
 */
package app.stickers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerNavItem;

import light.crown.editor.R;

public class StickerCatalog {

    /**
     * Always returns null, so callers must handle a missing type.
     */
    public static Class getStickerType() {
        return null;
    }

    /**
     * Always returns null, and the activity argument is not read.
     */
    public static View getPlaceholderView(Activity activity) {
        View view = null;
        return view;
    }

    public static StickerNavItem[] buildStickers(Context context) {
        // The array length of two must match the number of rows in getStickerResourceIds, so that
        // each item has a sticker row at the same index.
        StickerNavItem[] items = new StickerNavItem[2];
        // The third argument is 114 here and 115 for the second item, so the two items carry
        // distinct values.
        items[0] = new StickerNavItem(context.getString(R.string.sticker_navigation_name_list_light_crown), R.drawable.list_sticker_light_crown, 114);
        // Both items are flagged as new.
        items[0].setNewBadge(true);
        items[1] = new StickerNavItem(context.getString(R.string.sticker_navigation_name_list_decor), R.drawable.list_sticker_decor, 115);
        items[1].setNewBadge(true);
        return items;
    }

    /**
     * Builds a fresh nested array on every call, so a caller that changes the result does not
     * affect later calls.
     */
    public static int[][] getStickerResourceIds() {
        // Row 0 holds 50 ids, numbered 001 to 050, and row 1 holds 30 ids, numbered 001 to 030.
        // Because the rows differ in length, callers must read each row's own length.
        int[][] stickerIds = new int[][]{
                {
                        R.drawable.sticker_light_crown_001,
                        R.drawable.sticker_light_crown_002,
                        R.drawable.sticker_light_crown_003,
                        R.drawable.sticker_light_crown_004,
                        R.drawable.sticker_light_crown_005,
                        R.drawable.sticker_light_crown_006,
                        R.drawable.sticker_light_crown_007,
                        R.drawable.sticker_light_crown_008,
                        R.drawable.sticker_light_crown_009,
                        R.drawable.sticker_light_crown_010,
                        R.drawable.sticker_light_crown_011,
                        R.drawable.sticker_light_crown_012,
                        R.drawable.sticker_light_crown_013,
                        R.drawable.sticker_light_crown_014,
                        R.drawable.sticker_light_crown_015,
                        R.drawable.sticker_light_crown_016,
                        R.drawable.sticker_light_crown_017,
                        R.drawable.sticker_light_crown_018,
                        R.drawable.sticker_light_crown_019,
                        R.drawable.sticker_light_crown_020,
                        R.drawable.sticker_light_crown_021,
                        R.drawable.sticker_light_crown_022,
                        R.drawable.sticker_light_crown_023,
                        R.drawable.sticker_light_crown_024,
                        R.drawable.sticker_light_crown_025,
                        R.drawable.sticker_light_crown_026,
                        R.drawable.sticker_light_crown_027,
                        R.drawable.sticker_light_crown_028,
                        R.drawable.sticker_light_crown_029,
                        R.drawable.sticker_light_crown_030,
                        R.drawable.sticker_light_crown_031,
                        R.drawable.sticker_light_crown_032,
                        R.drawable.sticker_light_crown_033,
                        R.drawable.sticker_light_crown_034,
                        R.drawable.sticker_light_crown_035,
                        R.drawable.sticker_light_crown_036,
                        R.drawable.sticker_light_crown_037,
                        R.drawable.sticker_light_crown_038,
                        R.drawable.sticker_light_crown_039,
                        R.drawable.sticker_light_crown_040,
                        R.drawable.sticker_light_crown_041,
                        R.drawable.sticker_light_crown_042,
                        R.drawable.sticker_light_crown_043,
                        R.drawable.sticker_light_crown_044,
                        R.drawable.sticker_light_crown_045,
                        R.drawable.sticker_light_crown_046,
                        R.drawable.sticker_light_crown_047,
                        R.drawable.sticker_light_crown_048,
                        R.drawable.sticker_light_crown_049,
                        R.drawable.sticker_light_crown_050},
                {
                        R.drawable.sticker_decor_001,
                        R.drawable.sticker_decor_002,
                        R.drawable.sticker_decor_003,
                        R.drawable.sticker_decor_004,
                        R.drawable.sticker_decor_005,
                        R.drawable.sticker_decor_006,
                        R.drawable.sticker_decor_007,
                        R.drawable.sticker_decor_008,
                        R.drawable.sticker_decor_009,
                        R.drawable.sticker_decor_010,
                        R.drawable.sticker_decor_011,
                        R.drawable.sticker_decor_012,
                        R.drawable.sticker_decor_013,
                        R.drawable.sticker_decor_014,
                        R.drawable.sticker_decor_015,
                        R.drawable.sticker_decor_016,
                        R.drawable.sticker_decor_017,
                        R.drawable.sticker_decor_018,
                        R.drawable.sticker_decor_019,
                        R.drawable.sticker_decor_020,
                        R.drawable.sticker_decor_021,
                        R.drawable.sticker_decor_022,
                        R.drawable.sticker_decor_023,
                        R.drawable.sticker_decor_024,
                        R.drawable.sticker_decor_025,
                        R.drawable.sticker_decor_026,
                        R.drawable.sticker_decor_027,
                        R.drawable.sticker_decor_028,
                        R.drawable.sticker_decor_029,
                        R.drawable.sticker_decor_030

                }
        };

        // The rows are returned in the same order as the items from buildStickers.
        return stickerIds;
    }

}
