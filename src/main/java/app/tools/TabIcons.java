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
     * Adds the tabs the layout lacks, one per icon, and gives the selected one its selected icon.
     */
    public static void applyTabIcons(int[] normal, int[] selected, TabLayout tabLayout) {
        for (int i = 0; i < normal.length; i++) {
            if (tabLayout.getTabCount() <= i) {
                tabLayout.addTab(tabLayout.newTab());
            }
            tabLayout.getTabAt(i).setIcon(i == tabLayout.getSelectedTabPosition() ? selected[i] : normal[i]);
        }
    }
}
