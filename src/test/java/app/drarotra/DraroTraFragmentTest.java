/*
 * Robolectric test: attaches a DraroTraFragment holding a 200x100 bitmap to an activity, presses
 * button2 and then apply, and checks the rectangle passed to onCrop.
 */
package app.drarotra;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import light.crown.editor.R;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class DraroTraFragmentTest {

    @Test
    public void applyHandsTheFrameOfARatioModeToTheCallback() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Holds left, top, right and bottom from onCrop; it stays all zeros if onCrop never runs,
        // which fails the assertion.
        final int[] crop = new int[4];
        DraroTraFragment fragment = new DraroTraFragment();
        fragment.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        fragment.setCallback(new DraroTraFragment.CropCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onCrop(int left, int top, int right, int bottom) {
                crop[0] = left;
                crop[1] = top;
                crop[2] = right;
                crop[3] = bottom;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the fragment's view creation now, so getView below is not null.
        activity.getSupportFragmentManager().executePendingTransactions();

        View view = fragment.getView();
        view.findViewById(R.id.button2).performClick();
        // Mode first, then apply. The square side is min(200, 100) = 100, and left = (200 - 100) /
        // 2 = 50.
        view.findViewById(R.id.button_apply_action).performClick();

        // 1:1 on a 200 x 100 bitmap: the centred 100 x 100 square.
        assertArrayEquals(new int[]{50, 0, 150, 100}, crop);
    }
}
