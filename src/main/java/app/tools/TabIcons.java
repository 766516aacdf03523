package app.tools;

import android.support.design.widget.TabLayout;

import light.crown.editor.R;

/**
 * Icons of the eraser (tab 0) and blur (tab 1) tabs of the cut screens.
 */
public class TabIcons {

    public static int[] tabIconsSelected = {R.drawable.tab_eraser_selected, R.drawable.tab_blur_selected};
    public static int[] tabIconsNormal = {R.drawable.tab_eraser, R.drawable.tab_blur};

    /**
     * Gives each tab its icon; tab 0, selected when the tabs are made, gets its selected icon.
     */
    public static void applyTabIcons(int[] normal, int[] selected, TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Both arrays need at least as many entries as there are tabs. Only tab 0 gets its
            // selected icon.
            tabLayout.getTabAt(i).setIcon(i == 0 ? selected[i] : normal[i]);
        }
    }
}
