package com.bramerel.collage.musically.grid.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import light.crown.editor.Host;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {
    @Test
    public void showsTheSavedImageAndSendsItToWhatsApp() throws Exception {
        Host.installCertificate(RuntimeEnvironment.getApplication());
        Bitmap saved = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), "saved.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, new Intent().putExtra("imagePath", file.getPath())).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imvSaveImage)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(20, 5));

        activity.findViewById(R.id.share_image_whatsapp).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/saved.png"));
    }
}
