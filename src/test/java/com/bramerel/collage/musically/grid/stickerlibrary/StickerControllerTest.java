package com.bramerel.collage.musically.grid.stickerlibrary;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StickerControllerTest {
    @Test
    public void chosenStickersJoinTheContainerAndThePickerHides() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        FrameLayout stickers = new FrameLayout(activity);
        FrameLayout picker = new FrameLayout(activity);
        picker.setId(View.generateViewId());
        root.addView(stickers);
        root.addView(picker);
        activity.setContentView(root);
        StickerController controller = new StickerController();
        controller.showStickerFragment(activity, stickers, picker.getId(), null);
        activity.getSupportFragmentManager().executePendingTransactions();

        StickerFragment fragment = (StickerFragment) activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag");
        fragment.grid.performItemClick(null, 0, 0);
        fragment.grid.performItemClick(null, 4, 4);
        fragment.getView().findViewById(R.id.sticker_ok).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        assertEquals(2, stickers.getChildCount());
        assertTrue(stickers.getChildAt(0) instanceof StickerView);
        assertTrue(stickers.getChildAt(1) instanceof StickerView);
        assertTrue(fragment.isHidden());
    }
}
