/*
 * Drives the collage flow on Robolectric. setUp writes three 60 by 40 JPEGs into DCIM, one tagged
 * to rotate 90, makes AsyncTasks run inline, and launches the home screen. openPicker taps a home
 * button, grants storage if asked, and builds the picker from the intent home started. choose
 * ticks cells, confirms, and feeds the picker's result back to home; art builds the ArtActivity it
 * starts. The tests check intent extras and sample collage pixels. They also cover recycled grid
 * cells, saving, backing out, and confirming with nothing ticked.
 */
package light.crown.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.collage.ArtActivity;
import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.gallery.GalleryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: Grids, Create and Shapes from the home screen, through the photo picker, to the collage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollagePickTest {
    /**
     * The screen every test starts from and the one that receives picker results.
     */
    private Activity home;
    /**
     * Set by openPicker. choose and the back test pass it to receiveResult, which matches a result
     * to the intent home started for it.
     */
    private Intent pickerIntent;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // photo0 is red, photo1 blue and photo2 green. The third, index 2, is the one later
        // rotated and half painted white.
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
        for (int i = 0; i < colours.length; i++) {
            Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colours[i]);
            if (i == 2) {
                // The third photo's right half is white
                Canvas half = new Canvas(photo);
                half.clipRect(30, 0, 60, 40);
                half.drawColor(Color.WHITE);
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "photo" + i + ".jpg"))) {
                // JPEG at quality 95 is lossy, so colour checks go through assertNear's tolerance
                // instead of exact equality.
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        // The camera turned the third photo: its EXIF says 90 degrees
        ExifInterface exif = new ExifInterface(new File(dir, "photo2.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Every AsyncTask now runs at once on the calling thread, so thumbnails and photo loads
        // finish before a test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.home = Host.launch();
    }

    /** Taps a home button, allows storage when asked, and returns the picker the gallery fragment opens. */
    private Activity openPicker(int button) {
        this.home.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(this.home).getLastRequestedPermission();
        // There is a request only if the click asked for a permission. Granting it and calling
        // back lets the flow go on to the picker.
        if (request != null) {
            shadowOf(this.home.getApplication()).grantPermissions(request.requestedPermissions);
            this.home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Runs work posted by the click or the permission callback, such as starting the picker.
        shadowOf(Looper.getMainLooper()).idle();
        this.pickerIntent = shadowOf(this.home).getNextStartedActivity();
        // Clearing keeps this start from being returned again, so choose's getNextStartedActivity
        // yields only what the picker result starts.
        shadowOf(this.home).clearNextStartedActivities();
        assertEquals(CustomPhotoGalleryActivity.class.getName(), this.pickerIntent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomPhotoGalleryActivity.class, this.pickerIntent).setup().get();
    }

    private static ImageView thumbnail(Activity picker, int cell) {
        // Each grid cell is a ViewGroup whose first child is the thumbnail. getChildAt counts
        // laid-out children, so the cell must be on screen.
        return (ImageView) ((ViewGroup) ((GridView) picker.findViewById(R.id.grdImages)).getChildAt(cell)).getChildAt(0);
    }

    /** Ticks the cells, confirms, hands the picker's result to the home screen and returns what that starts. */
    private Intent choose(Activity picker, int... cells) {
        for (int cell : cells) {
            thumbnail(picker, cell).performClick();
        }
        picker.findViewById(R.id.btnSelect).performClick();
        // Hands the picker's result code and data to home as if the picker had finished for this
        // request.
        shadowOf(this.home).receiveResult(this.pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(this.home).getNextStartedActivity();
    }

    private static ArtActivity art(Intent intent) {
        assertEquals(ArtActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ArtActivity.class, intent).setup().get();
    }

    private static Bitmap collage(ArtActivity art) {
        return ((BitmapDrawable) ((ImageView) art.findViewById(R.id.art_image)).getDrawable()).getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Each RGB channel may differ by at most 39, and alpha is ignored. For example, expected
     * 0x00FF00 and actual 0x10F00A differ by 16, 15 and 10, so they pass. The failure message is
     * the actual pixel in hex.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void gridsShowsEachChosenPhotoInItsCell() {
        Activity picker = openPicker(R.id.btn_grids);
        // setUp wrote three photos, so the picker lists three.
        assertEquals(3, ((GridView) picker.findViewById(R.id.grdImages)).getCount());
        int first = centre(((BitmapDrawable) thumbnail(picker, 0).getDrawable()).getBitmap());
        Intent intent = choose(picker, 0, 2);
        assertEquals(2, intent.getLongArrayExtra("photo_id_list").length);
        // Orientations come back in tick order: 0 for cell 0, and 90 for cell 2, the photo whose
        // EXIF says rotate 90.
        assertArrayEquals(new int[]{0, 90}, intent.getIntArrayExtra("photo_orientation_list"));
        Bitmap collage = collage(art(intent));
        // The left cell is sampled at a quarter of the width and half the height. The right cell
        // is sampled at 7/8 and 5/8 of the width, in the upper and lower quarters.
        assertNear(first, collage.getPixel(collage.getWidth() / 4, collage.getHeight() / 2));
        // Turned upright, the third photo's green half is on top and its white half below
        assertNear(Color.GREEN, collage.getPixel(collage.getWidth() * 7 / 8, collage.getHeight() / 4));
        assertNear(Color.WHITE, collage.getPixel(collage.getWidth() * 5 / 8, collage.getHeight() * 3 / 4));
    }

    @Test
    public void aRecycledCellShowsOnlyItsOwnPhoto() {
        Activity picker = openPicker(R.id.btn_grids);
        int second = centre(((BitmapDrawable) thumbnail(picker, 1).getDrawable()).getBitmap());
        GridView grid = picker.findViewById(R.id.grdImages);
        List<Runnable> loads = new ArrayList<>();
        // From here AsyncTasks are queued in loads instead of run, so the test picks which load
        // finishes first.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Position 0's view is built fresh, then passed as convertView for position 1, the way a
        // GridView reuses a scrolled-off cell.
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.getAdapter().getView(1, cell, grid);
        // The first photo's load ends last
        loads.get(1).run();
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The cell was last bound to position 1, so after both loads it must show the second
        // thumbnail's centre colour, not the late first photo.
        assertEquals(second, centre(((BitmapDrawable) ((ImageView) ((ViewGroup) cell).getChildAt(0)).getDrawable()).getBitmap()));
    }

    @Test
    public void createOpensTheCollageOfTheChosenPhotos() {
        Intent intent = choose(openPicker(R.id.btn_create), 1, 2);
        assertEquals(2, intent.getLongArrayExtra("photo_id_list").length);
        // The default here is true, so the check passes only if the intent explicitly carries
        // false.
        assertFalse(intent.getBooleanExtra("is_shape", true));
    }

    @Test
    public void shapesCutsThePhotoToTheShape() {
        Activity picker = openPicker(R.id.btn_shapes);
        int photo = centre(((BitmapDrawable) thumbnail(picker, 1).getDrawable()).getBitmap());
        Bitmap collage = collage(art(choose(picker, 1)));
        assertNear(photo, centre(collage));
        // The centre keeps the photo's colour, while the corner at 0, 0 must be exactly white
        // rather than photo.
        assertEquals(Color.WHITE, collage.getPixel(0, 0));
    }

    @Test
    public void savingWritesAJpegThatShowsInMyCollages() throws Exception {
        ArtActivity art = art(choose(openPicker(R.id.btn_grids), 0, 1));
        ((ViewGroup) art.findViewById(R.id.art_image).getParent()).getChildAt(1).performClick();
        Intent save = shadowOf(art).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        String path = save.getStringExtra("imagePath");
        // The saved file must lie in the app's directory string under external storage.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + art.getString(R.string.directory)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, which is enough for outMimeType without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        // Counts the cursors already in MediaStoreStandIn.CURSORS. The loop below then checks only
        // those opened by the My Collages screen, and each must be closed.
        int queries = MediaStoreStandIn.CURSORS.size();
        this.home.findViewById(R.id.btn_mycollages).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView collection = this.home.findViewById(R.id.rcv_collection);
        // The one collage saved in this test must show as one item.
        assertEquals(1, collection.getAdapter().getItemCount());
        assertTrue(MediaStoreStandIn.CURSORS.size() > queries);
        for (int i = queries; i < MediaStoreStandIn.CURSORS.size(); i++) {
            assertTrue(MediaStoreStandIn.CURSORS.get(i).isClosed());
        }
    }

    @Test
    public void backingOutOfThePickerReturnsHome() {
        Activity picker = openPicker(R.id.btn_grids);
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        // The result carries whatever code the back press set and no data. Home must start
        // nothing, hide the gallery fragment and stay open.
        shadowOf(this.home).receiveResult(this.pickerIntent, shadowOf(picker).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(this.home).getNextStartedActivity());
        GalleryFragment gallery = (GalleryFragment) ((FragmentActivity) this.home)
                .getSupportFragmentManager().findFragmentByTag("GalleryFragmentTag");
        assertTrue(gallery.isHidden());
        assertFalse(this.home.isFinishing());
        // Opening the picker again shows the home buttons still work after the cancelled pick.
        openPicker(R.id.btn_grids);
    }

    @Test
    public void confirmingWithNoPhotoAsksForOne() {
        Activity picker = openPicker(R.id.btn_grids);
        picker.findViewById(R.id.btnSelect).performClick();
        // With nothing ticked, confirming only shows this toast and the picker stays open.
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }
}
