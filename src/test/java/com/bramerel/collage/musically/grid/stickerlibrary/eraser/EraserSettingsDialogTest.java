/*
 * Checks that closing the eraser size dialog leaves the stored size at the value it was opened
 * with. The dialog opens at 50, its seek bar moves to 80, and close is tapped. The "size" key in
 * the "setting" preferences must then read 50, not 80.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import light.crown.editor.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EraserSettingsDialogTest {
    @Test
    public void closeKeepsTheSizeSetBefore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EraserSettingsDialog.showEraserDialog(activity, EraserSettingsDialog.DialogMode.SIZE, 50, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(80);
        dialog.findViewById(R.id.btn_close).performClick();

        // The default of 0 makes the check fail if nothing was ever written under "size".
        assertEquals(50, activity.getSharedPreferences("setting", 0).getInt("size", 0));
    }
}
