/*
 * Supplies the pattern picker's category icons and the pattern images inside each folder.
 * loadPatternItems builds the icon strip in a fixed order: the no-pattern icon, the color picker
 * icon, one icon per pattern folder found under the directory from
 * PatternDetailFragment.getPatternDir, then one icon per built-in group. listPatternFiles later
 * turns a folder icon's path back into that folder's image list. patternResIds supplies the
 * built-in pages in the same order as the group icons from index 2 of iconResIds.
 */
package app.pattern.picker;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import light.crown.editor.R;

public class PatternRepository {

    /**
     * Built-in pages: each row is one group of drawable ids, and row i belongs to iconResIds[i +
     * 2]. The six rows give six pages, the first with 16 items and the others with 12.
     */
    public static final int[][] patternResIds = new int[][]{ {
            R.drawable.pattern_g1_01,R.drawable.pattern_g1_02,R.drawable.pattern_g1_03,R.drawable.pattern_g1_04,
            R.drawable.pattern_g1_05,R.drawable.pattern_g1_06,R.drawable.pattern_g1_07,R.drawable.pattern_g1_08,
            R.drawable.pattern_g1_09,R.drawable.pattern_g1_10,R.drawable.pattern_g1_11,R.drawable.pattern_g1_12,
            R.drawable.pattern_g1_13,R.drawable.pattern_g1_14,R.drawable.pattern_g1_15,R.drawable.pattern_g1_16},
            { R.drawable.pattern_g2_01,R.drawable.pattern_g2_02, R.drawable.pattern_g2_03, R.drawable.pattern_g2_04, R.drawable.pattern_g2_05, R.drawable.pattern_g2_06,
                    R.drawable.pattern_g2_07, R.drawable.pattern_g2_08, R.drawable.pattern_g2_09, R.drawable.pattern_g2_10, R.drawable.pattern_g2_11, R.drawable.pattern_g2_12}, {R.drawable.pattern_g3_01,R.drawable.pattern_g3_02,
            R.drawable.pattern_g3_03, R.drawable.pattern_g3_04, R.drawable.pattern_g3_05, R.drawable.pattern_g3_06,
            R.drawable.pattern_g3_07, R.drawable.pattern_g3_08, R.drawable.pattern_g3_09, R.drawable.pattern_g3_10, R.drawable.pattern_g3_11, R.drawable.pattern_g3_12
    }, {
            R.drawable.pattern_g4_01,R.drawable.pattern_g4_02,
            R.drawable.pattern_g4_03, R.drawable.pattern_g4_04, R.drawable.pattern_g4_05, R.drawable.pattern_g4_06,
            R.drawable.pattern_g4_07, R.drawable.pattern_g4_08, R.drawable.pattern_g4_09, R.drawable.pattern_g4_10, R.drawable.pattern_g4_11, R.drawable.pattern_g4_12
    }, {
            R.drawable.pattern_g5_01,R.drawable.pattern_g5_02, R.drawable.pattern_g5_03, R.drawable.pattern_g5_04, R.drawable.pattern_g5_05, R.drawable.pattern_g5_06,
            R.drawable.pattern_g5_07, R.drawable.pattern_g5_08, R.drawable.pattern_g5_09, R.drawable.pattern_g5_10, R.drawable.pattern_g5_11, R.drawable.pattern_g5_12
    }, {
            R.drawable.pattern_g6_01, R.drawable.pattern_g6_02, R.drawable.pattern_g6_03, R.drawable.pattern_g6_04, R.drawable.pattern_g6_05, R.drawable.pattern_g6_06,
            R.drawable.pattern_g6_07, R.drawable.pattern_g6_08, R.drawable.pattern_g6_09,R.drawable.pattern_g6_10, R.drawable.pattern_g6_11, R.drawable.pattern_g6_12
    }

    };
    /**
     * Indexes 0 and 1 are the no-pattern and color-picker entries and have no row in
     * patternResIds; the remaining six line up one-to-one with its rows.
     */
    public static final int[] iconResIds = new int[]{R.drawable.no_pattern,R.drawable.color_picker,R.drawable.pattern_icon_g1
            ,R.drawable.pattern_icon_g2,R.drawable.pattern_icon_g3,R.drawable.pattern_icon_g4,R.drawable.pattern_icon_g5,R.drawable.pattern_icon_g6};



    public static ArrayList<PatternItem> loadPatternItems(Context context){
        ArrayList<PatternItem> items=new ArrayList<>(  );
        items.add(new PatternItem(iconResIds[0]));
        items.add(new PatternItem(iconResIds[1]));
        // Folder icons go between the color picker and the built-in groups. With two folders the
        // list is none, picker, folderA, folderB, then g1 to g6, ten items in all.
        addFilePatterns(context,items,true);
        for (int i=2;i<iconResIds.length;i++){
            items.add(new PatternItem(iconResIds[i]));
        }
        return items;
    }

    static ArrayList<PatternItem> listPatternFiles(String path) {
        // Cuts the file name off the given icon path. For /p/f/pattern_icon.png, lastIndexOf finds
        // the last slash and the plus one keeps it, so dirPath is /p/f/.
        int sepIndex = path.lastIndexOf(File.separator)+1;
        String dirPath=path.substring(0,sepIndex);
        ArrayList<PatternItem> patterns=new ArrayList<PatternItem>();
        File directory = new File(dirPath);
        if (directory.exists()) {
            String[] fList = directory.list();
            // A directory holding only one entry gives an empty list, which buildAdapters skips
            // along with its icon.
            if (fList != null && fList.length > 1)
                for (String file : fList) {
                    // Any name containing icon is left out, so the folder's own icon never shows
                    // among its patterns.
                    if(file.contains("icon"))
                        continue;
                    // The extensions are matched as substrings anywhere in the name, not only at
                    // its end.
                    if (file.contains("jpg") || file.contains("png")) {
                        // dirPath already ends with the separator, so the path has a doubled slash.
                        patterns.add(new PatternItem(dirPath+"/"+file));
                    }
                }
        }

        // The result is an empty list, never null, when the folder is missing or has too few
        // entries.
        return patterns;
    }

    /**
     * Walks each folder under the pattern root and appends full paths to items. With isIcon true
     * only names containing pattern_icon are added, otherwise only the other names. Every match is
     * added, so a folder holding two names with pattern_icon gives two entries.
     */
    static void addFilePatterns(Context context,ArrayList<PatternItem> items,boolean isIcon) {

        File dir = PatternDetailFragment.getPatternDir(context, "");
        File[] fList = dir.listFiles();
        if (fList != null && fList.length > 0) {
            // Folders are visited in the order this sort leaves them, which sets the order of the
            // folder icons in the strip.
            PatternDetailFragment.sortNewestFirst(fList);
            for (int i = 0; i < fList.length; i++) {
                // File.list() gives null for entries that are not directories, so plain files
                // under the root are skipped; folders with a single entry are skipped too.
                String[] files = fList[i].list();
                if (files != null && files.length > 1) {
                    for (String file : files) {
                        boolean isIconFile=file.contains("pattern_icon");
                        if (isIcon && isIconFile  ) {
                            items.add(new PatternItem(fList[i].getAbsolutePath() + "/" + file));
                            continue;
                        }
                        if (!isIcon && !isIconFile){
                            items.add(new PatternItem(fList[i].getAbsolutePath() + "/" + file));
                        }


                    }
                }
            }
        }
    }


}
