/*
 * Drives a pattern selector through two RecyclerViews, one showing colours and one showing pattern
 * categories, and records each value its callback receives. A colour click, then a built-in
 * category click followed by a click in the colour list, and finally a click on the last category
 * are each checked against the number and content of the reports. The panel handed to the selector
 * is expected to become visible once a pattern is picked. A downloaded folder holding an icon but
 * no pattern image is placed in the files directory first.
 */
package app.pattern.picker;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.storage.ColorPalette;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternSelectorTest {

    /**
     * RecyclerView needs a layout manager before it can lay out any rows, so each list gets a
     * vertical LinearLayoutManager.
     */
    private static RecyclerView list(FragmentActivity activity) {
        RecyclerView view = new RecyclerView(activity, null);
        view.setLayoutManager(new LinearLayoutManager(activity));
        return view;
    }

    @Test
    public void reportsTheChosenColourAndPatternBitmap() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A downloaded folder with an icon but no pattern image
        File broken = new File(activity.getFilesDir(), "pattern/broken");
        broken.mkdirs();
        new FileOutputStream(new File(broken, "pattern_icon.png")).close();
        // Both files are created empty, and a stray text file sits beside the icon.
        new FileOutputStream(new File(broken, "note.txt")).close();
        // The callback appends a pixel value or an id here, so both the order and the count of
        // callback events can be asserted.
        final List<Object> reports = new ArrayList<>();
        PatternSelector.PatternCallback callback = new PatternSelector.PatternCallback() {
            @Override
            public void onPatternLoaded(int id, Bitmap bitmap) {
                reports.add(bitmap.getPixel(0, 0));
            }

            @Override
            public void onPatternSelected(int id) {
                reports.add(id);
            }

            @Override
            public void onBitmapReady(Bitmap bitmap) {
            }

            @Override
            public void onLoadStarted() {
            }
        };
        RecyclerView colors = list(activity);
        LinearLayout panel = new LinearLayout(activity);
        // The panel starts out invisible, so the VISIBLE assertion below shows that picking a
        // pattern made it visible.
        panel.setVisibility(View.INVISIBLE);
        PatternSelector selector = new PatternSelector(activity, callback, panel, colors, 0, 1);
        selector.setup(activity, 0, 1);
        RecyclerView categories = list(activity);
        // The category list shows the selector's own patterns adapter, so clicks on its rows go to
        // the selector.
        categories.setAdapter(selector.patterns);

        // Colour row 3 is clicked first, and the first report is expected to equal
        // ColorPalette.PALETTE[3].
        colors.findViewHolderForLayoutPosition(3).itemView.performClick();
        // Category 2 is the first built-in pattern group; its first pattern is pattern_g1_01.
        categories.findViewHolderForLayoutPosition(2).itemView.performClick();
        // After the category click, row 0 of the same colour list is clicked. This brings the
        // count to two, and the second entry is expected to be the value asserted below.
        colors.findViewHolderForLayoutPosition(0).itemView.performClick();

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(2, reports.size());
        assertEquals(ColorPalette.PALETTE[3], reports.get(0));
        assertEquals(0xFF511021, reports.get(1));

        // The last icon opens the last page
        categories.findViewHolderForLayoutPosition(selector.patterns.getItemCount() - 1).itemView.performClick();
        colors.findViewHolderForLayoutPosition(0).itemView.performClick();
        assertEquals(3, reports.size());
    }
}
