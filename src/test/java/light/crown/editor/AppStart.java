/*
 * Launches the app through Host.launch and records what the first activity shows. describe walks
 * the decor view tree depth first and writes one line for each shown TextView with text and each
 * clickable view with an id. That text is printed, and the decor view is drawn into a bitmap saved
 * as a PNG under target/screens. The only assertion is that something was described.
 */
package light.crown.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/** Starts the app as a device does: the manifest's launcher activity, then prints the screen and writes its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        describe(root, screen);
        System.out.print("Screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/screens/home.png");
        // Creates target/screens if it is missing, because FileOutputStream cannot create parent
        // folders.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
        assertTrue(screen.length() > 0);
    }

    private static void describe(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The TextView test comes first, so a labelled button prints its text, marked [button]
            // when clickable. Other clickable views fall back to their id's resource entry name.
            out.append(view.isClickable() ? "  [button] " : "  ").append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            out.append("  [button] ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
