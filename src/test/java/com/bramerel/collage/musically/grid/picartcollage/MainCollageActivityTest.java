/*
 * Drives the home screen activity: the title and launcher buttons, the storage permission request
 * with its rationale dialog, the gallery or camera chooser that opens the square-art editor, the
 * saved-collage list, the store link and the back-key sequence. Static helpers write small JPEGs
 * with chosen modification times and grant storage on the shadow application. After each click or
 * back press they idle the main looper, so posted work and fragment transactions finish before the
 * assertions. Each test starts from Host.launch() and reads its results from shadow intents, alert
 * dialogs and toasts.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.collage.FragmentHelper;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import light.crown.editor.Host;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainCollageActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Writes an 8x8 JPEG at quality 90 to the given file, creating its parent folders first. It
     * then sets the last-modified time, so a test controls which file counts as newer.
     */
    private static File jpeg(File file, long modified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE on the shadow application. A test that calls this before
     * launch starts with the permission already held.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * A click can leave runnables posted to the main looper. Idling the looper runs them, so the
     * assertions see the finished state.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTitleAndButtonsAndHidesTheEmptyAdBox() throws Exception {
        Activity activity = Host.launch();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.txt_fragment_main_title)).getText().toString());
        for (int id : new int[]{R.id.btn_grids, R.id.btn_templates, R.id.btn_shapes, R.id.btn_mycollages, R.id.btn_create, R.id.btn_store}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The native ad box is expected to be GONE, taking no space, not merely invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.rlt_home_ads_native).getVisibility());
    }

    @Test
    public void templatesAsksStorageWithRationaleThenGalleryAndCameraOpenTheEditor() throws Exception {
        Activity activity = Host.launch();
        // With the rationale flag set, the gallery tap is routed through an alert dialog. The
        // dialog's positive button is what issues the permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.findViewById(R.id.btn_templates).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_image_container).getVisibility());
        // The gallery option is expected to carry an animation while the chooser shows.
        assertNotNull(activity.findViewById(R.id.select_dialog_button_gallery).getAnimation());
        click(activity, R.id.select_dialog_button_gallery);
        // Once a source is chosen, the chooser is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.select_image_container).getVisibility());

        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The request is expected under code 5. The onRequestPermissionsResult call below uses the
        // same code to resume the gallery pick.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The shadow grant comes first, so the package's permission state agrees with the
        // PERMISSION_GRANTED result delivered next.
        grantStorage();
        activity.onRequestPermissionsResult(5, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"), 1000L);
        // Returning a file Uri with RESULT_OK is expected to start SquareArtActivity with that
        // file's path, a positive MAX_SIZE and orientation 0 for this freshly written JPEG.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(SquareArtActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked.getPath(), editor.getStringExtra("selectedImagePath"));
        assertTrue(editor.getIntExtra("MAX_SIZE", 0) > 0);
        assertEquals(0, editor.getIntExtra("orientationImage", -1));

        // In the second round the permission is already held. The camera option starts
        // ACTION_IMAGE_CAPTURE directly, with an EXTRA_OUTPUT Uri.
        click(activity, R.id.btn_templates);
        click(activity, R.id.select_dialog_button_camera);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera result intent carries no data. The editor is expected to receive the path
        // pic.jpg at the storage root, so the file is written there before the result is
        // delivered.
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "pic.jpg"), 2000L);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("selectedImagePath"));
    }

    @Test
    public void myCollagesListsTheSaveFolderNewestFirstToShareViewAndDelete() throws Exception {
        // The save folder is the external storage root followed by the string resource
        // R.string.directory. The times of 1,000,000 and 2,000,000 ms make 2.jpg the newest, so it
        // is row 0.
        File folder = new File(Environment.getExternalStorageDirectory() + RuntimeEnvironment.getApplication().getString(R.string.directory));
        File older = jpeg(new File(folder, "1.jpg"), 1000000L);
        File newer = jpeg(new File(folder, "2.jpg"), 2000000L);
        grantStorage();
        MainCollageActivity activity = (MainCollageActivity) Host.launch();
        click(activity, R.id.btn_mycollages);
        RecyclerView list = activity.findViewById(R.id.rcv_collection);
        assertEquals(2, list.getAdapter().getItemCount());

        // Share on row 0 starts a chooser. Its inner ACTION_SEND intent carries the newest file,
        // 2.jpg, as EXTRA_STREAM.
        tap(list.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.imb_collection_share));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/2.jpg"));

        // Tapping the thumbnail of row 1 opens the fullscreen fragment. One back press removes
        // that fragment while the list stays open.
        tap(list.findViewHolderForLayoutPosition(1).itemView.findViewById(R.id.item_collection_thumbnail));
        assertTrue(FragmentHelper.findFullscreenFragment(activity).isVisible());
        back(activity);
        assertNull(FragmentHelper.findFullscreenFragment(activity));

        // Delete first shows a confirmation dialog. Only after its positive button is 2.jpg gone
        // from storage and the adapter down to one item; 1.jpg is untouched.
        tap(list.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.imb_collection_delete));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // With no dialog or fullscreen view left open, back removes the collection fragment
        // itself.
        back(activity);
        assertNull(FragmentHelper.findCollectionFragment(activity));
    }

    @Test
    public void storeSendsTheMarketIntentFallsBackToTheWebPageOrShowsItsToast() throws Exception {
        Activity activity = Host.launch();
        // With checkActivities on, starting an activity that nothing resolves fails. With no
        // handler installed at all, the store button falls through to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.btn_store);
        assertEquals("Can't open browser to go to store", ShadowToast.getTextOfLatestToast());

        // A browser registered for https lets the web-page fallback resolve, while the market
        // intent still has no handler.
        ComponentName browser = new ComponentName("a.browser", "a.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        click(activity, R.id.btn_store);
        assertEquals("https://play.google.com/store/apps/details?id=light.crown.editor", shadowOf(activity).getNextStartedActivity().getDataString());

        // This filter object was registered above. Adding the market scheme to it is expected to
        // let the market intent resolve, and the store button then opens the market URL instead of
        // the web page.
        web.addDataScheme("market");
        click(activity, R.id.btn_store);
        assertEquals("market://details?id=light.crown.editor", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesChooserGalleryAndListThenASecondPressFinishes() throws Exception {
        // Storage is granted before launch. The assertions below expect the chooser, gallery and
        // list to open straight from their buttons.
        grantStorage();
        MainCollageActivity activity = (MainCollageActivity) Host.launch();
        click(activity, R.id.btn_templates);
        // Each back press closes only the topmost thing. The chooser becomes invisible, the
        // gallery fragment stays but is hidden, and the collection fragment is removed.
        back(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.select_image_container).getVisibility());
        click(activity, R.id.btn_grids);
        assertTrue(FragmentHelper.findGalleryFragment(activity).isVisible());
        back(activity);
        assertFalse(FragmentHelper.findGalleryFragment(activity).isVisible());
        click(activity, R.id.btn_mycollages);
        back(activity);
        assertNull(FragmentHelper.findCollectionFragment(activity));

        // With nothing open, the first back press only shows the press-back-again toast and leaves
        // the activity running. The second press finishes it.
        back(activity);
        assertEquals(activity.getString(R.string.save_image_lib_press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
