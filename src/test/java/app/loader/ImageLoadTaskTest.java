/*
 * Checks that an image load task reads a picture file, turns it by the media item's orientation
 * and swaps out the placeholder on an ImageView. The test writes a 40x20 red PNG, sets an
 * AsyncDrawable wrapping the task as the view's drawable, runs the task, then pumps the main
 * looper until the placeholder is gone.
 */
package app.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.gallery.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadTaskTest {
    @Test
    public void fillsTheViewWithTheItemsFileTurnedByItsOrientation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(context);
        ImageLoadTask task = new ImageLoadTask(context, view, new MediaItem(context, 90, file.getPath()), false, 100);
        // The wait loop below watches for this AsyncDrawable to be replaced, so it has to be on
        // the view before the task runs.
        view.setImageDrawable(new ImageLoadTask.AsyncDrawable(context.getResources(), photo, task));
        task.execute(1L);
        // This allows up to 500 rounds of 10 ms, about 5 seconds. The result arrives through the
        // main looper, which Robolectric runs only when it is idled.
        for (int i = 0; i < 500 && view.getDrawable() instanceof ImageLoadTask.AsyncDrawable; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // Point (10, 30) exists only in the turned 20x40 bitmap. The original 40x20 picture has no
        // row 30, so this check passes only after the turn.
        assertEquals(Color.RED, shown.getPixel(10, 30));
    }
}
