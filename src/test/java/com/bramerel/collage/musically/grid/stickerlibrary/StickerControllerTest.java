/*
 * Checks that showStickerFragment puts a StickerFragment into the picker frame, and that choosing
 * two grid items and pressing OK adds two StickerView children to the sticker frame and hides the
 * fragment. host builds a fresh activity and its two frames before each test. choose finds the
 * fragment by tag, clicks the given positions, then confirms.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StickerControllerTest {
    FragmentActivity activity;
    FrameLayout stickers;
    FrameLayout picker;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        stickers = new FrameLayout(activity);
        picker = new FrameLayout(activity);
        // The picker frame gets a generated id because showStickerFragment receives picker.getId()
        // as its container, and a view without an id reports View.NO_ID.
        picker.setId(View.generateViewId());
        root.addView(stickers);
        root.addView(picker);
        activity.setContentView(root);
    }

    private StickerFragment choose(int... positions) {
        // Fragment transactions commit asynchronously, so pending ones run here first; without
        // this, findFragmentByTag could still return null.
        activity.getSupportFragmentManager().executePendingTransactions();
        StickerFragment fragment = (StickerFragment) activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag");
        for (int position : positions) {
            fragment.grid.performItemClick(null, position, position);
        }
        fragment.getView().findViewById(R.id.sticker_ok).performClick();
        // Runs any transaction the OK click queued, so the fragment's hidden state is settled
        // before the assertions read it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    @Test
    public void chosenStickersJoinTheContainerAndThePickerHides() {
        new StickerController().showStickerFragment(activity, stickers, picker.getId(), null);
        StickerFragment fragment = choose(0, 4);

        assertEquals(2, stickers.getChildCount());
        assertTrue(stickers.getChildAt(0) instanceof StickerView);
        assertTrue(stickers.getChildAt(1) instanceof StickerView);
        assertTrue(fragment.isHidden());
    }
}
