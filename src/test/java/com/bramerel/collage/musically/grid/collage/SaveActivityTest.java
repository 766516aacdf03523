/*
 * Exercises the screen shown after a picture is saved. start() writes a 30x10 blue PNG to external
 * storage and launches SaveActivity with the extras the editor sends. install() registers
 * activities in Robolectric's package manager so that share intents can resolve. click() presses a
 * button, runs the main looper and returns the next started intent, or null. The tests check the
 * preview image, each share button, the fullscreen viewer with back handling, and the home button.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import light.crown.editor.Host;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {
    /** SaveActivity started as the editor starts it, on a saved blue picture. */
    private static SaveActivity start() throws Exception {
        Host.installCertificate(RuntimeEnvironment.getApplication());
        Bitmap saved = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), "saved.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The tag text is expected to come back unchanged as EXTRA_TEXT of one share intent.
        // imagePath points at the file written above.
        Intent intent = new Intent().putExtra("imagePath", file.getPath()).putExtra("twitter_message", "#tag ")
                .putExtra("folder", "/Light Crown Editor/").putExtra("should_show_ads", true).putExtra("show_inter_ad", true);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    /** An activity of that package taking what the filter names: the system's chooser, or an installed app. */
    private static void install(String pkg, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent keeps a second call for the same package from duplicating the
        // component.
        packages.addActivityIfNotPresent(activity);
        // Intents passed to startActivity only match filters that list CATEGORY_DEFAULT, so every
        // filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(activity, filter);
    }

    private static Intent click(SaveActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This returns null when the click started nothing, which the missing-app checks below
        // rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheSavedImageAndSendsItToInstalledAppsOrSaysTheAppIsMissing() throws Exception {
        // With checkActivities on, starting an intent that no registered activity resolves throws
        // instead of being recorded. Only the packages installed here can therefore receive
        // shares.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The chooser is registered under the "android" package so that the ACTION_CHOOSER intent
        // from the more button can resolve.
        install("android", new IntentFilter(Intent.ACTION_CHOOSER));
        install("com.whatsapp", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        install("com.twitter.android", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        SaveActivity activity = start();
        // The 30x10 blue file should be shown as it is, and (20, 5) lies inside it.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imvSaveImage)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(20, 5));

        Intent sent = click(activity, R.id.share_image_whatsapp);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The stream extra is a Uri whose path ends with the saved file's name.
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/saved.png"));
        sent = click(activity, R.id.share_image_twitter);
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals("#tag ", sent.getStringExtra(Intent.EXTRA_TEXT));
        // No activity is installed for this button's target, so nothing starts and a toast names
        // the missing app. The instagram button below is handled the same way.
        assertNull(click(activity, R.id.share_image_facebook));
        assertEquals(activity.getString(R.string.no_face_app), ShadowToast.getTextOfLatestToast());
        assertNull(click(activity, R.id.share_image_instagram));
        assertEquals(activity.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());
        Intent chooser = click(activity, R.id.share_image_more);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and that inner intent still carries
        // the saved file as its stream.
        assertTrue(((Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/saved.png"));
    }

    @Test
    public void previewOpensTheViewerBackClosesItThenFinishesAndHomeReturnsHome() throws Exception {
        SaveActivity activity = start();
        click(activity, R.id.btn_freestyle);
        // btn_freestyle is expected to show the fullscreen viewer fragment.
        assertTrue(FragmentHelper.findFullscreenFragment(activity).isVisible());
        // The first back only removes the viewer, once the looper runs, and leaves the activity
        // open. The second back then finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FragmentHelper.findFullscreenFragment(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        Intent home = click(activity, R.id.menu_home);
        assertEquals(MainCollageActivity.class.getName(), home.getComponent().getClassName());
        // The home intent targets MainCollageActivity and must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
