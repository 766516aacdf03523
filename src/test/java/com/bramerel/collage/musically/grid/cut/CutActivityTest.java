/*
 * Drives the cut screen end to end. start() writes a 640x480 photo (left half red, right half
 * blue) and launches CutActivity with a path and a from code. The helpers turn bitmap points into
 * touches through CutActivity.transformMatrix. Tracing a closed outline replaces the tracing
 * PathCutView with a FensaZoView eraser and shows tabs and seek bars. The tests then cover
 * erasing, redrawing, undo and redo, zoom and pan, the feather tab, back handling, and saving
 * under from codes -2 to -5, as well as failed saves and unreadable photos.
 */
package com.bramerel.collage.musically.grid.cut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.fensazo.BlurCutFragment;
import app.fensazo.EraserCutFragment;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import light.crown.editor.Host;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cut screen started as the editor starts it: a photo 640x480, left half red, right half blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutActivityTest {
    /**
     * This holds the activity under test so that the helpers can reach its views. Each call to
     * start() replaces it.
     */
    private CutActivity cut;
    /**
     * The -4 save test reuses this file as the picture handed back to the screen.
     */
    private File photo;

    private CutActivity start(int from) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // This fills columns 320 to 639 with blue. After the photo is scaled to the screen width
        // W, the split falls at W/2.
        new Canvas(bitmap).drawRect(320, 0, 640, 480, blue);
        photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        // The same picture is also written to temp.png in the app's private files. The -2 save
        // test reads the cut back from that name.
        try (OutputStream out = new FileOutputStream(photo); OutputStream temp = RuntimeEnvironment.getApplication().openFileOutput("temp.png", 0)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, temp);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutActivity.class).putExtra("path", photo.getPath()).putExtra("from", from);
        cut = Robolectric.buildActivity(CutActivity.class, intent).setup().get();
        return cut;
    }

    /**
     * The cut views live as the first child of R.id.linear. Which view sits there changes as the
     * screen moves from tracing to the tools.
     */
    private View shown() {
        ViewGroup container = cut.findViewById(R.id.linear);
        return container.getChildAt(0);
    }

    /** Draws the shown view as the screen does, and returns it. */
    private View drawn() {
        View view = shown();
        // This runs the view's draw pass once. The 1x1 bitmap only supplies a Canvas, and whatever
        // is drawn into it is thrown away.
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** One finger along the given photo points, placed on screen through the view's matrix. */
    private void stroke(float... xy) {
        View view = drawn();
        for (int i = 0; i < xy.length; i += 2) {
            float[] p = {xy[i], xy[i + 1]};
            // mapPoints rewrites p in place with its screen position.
            CutActivity.transformMatrix.mapPoints(p);
            // The first pair becomes DOWN, the last pair UP, and any pairs between become MOVE.
            // For example, stroke(80, 100, 120, 100) sends DOWN at (80,100) and then UP at
            // (120,100).
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, p[0], p[1]);
        }
        idle();
    }

    private void trace() {
        // This traces a closed box from (60,60) to (200,180) in fitted-bitmap points, ending where
        // it began. The assertions read x = 100 as red and x = 180 as blue, so the fitted colour
        // split falls inside the box.
        stroke(60, 60, 200, 60, 200, 180, 60, 180, 60, 60);
    }

    private static void idle() {
        // Clicks and touches post work to the main looper, and Robolectric's paused looper runs
        // that work only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        cut.findViewById(id).performClick();
        idle();
    }

    private Bitmap eraser() {
        // The cast only holds once the eraser view is showing.
        return ((FensaZoView) drawn()).getCropBitmap();
    }

    private void awaitSave() throws InterruptedException {
        // The loop stops at whichever comes first: the screen finishing, a started activity, the
        // save-failed toast, or 500 rounds of 10 ms. Between checks it sleeps and idles so that
        // results posted to the main looper are run.
        for (int i = 0; i < 500 && !cut.isFinishing() && shadowOf(cut).peekNextStartedActivity() == null && !ShadowToast.showedToast(cut.getString(R.string.art_save_failed)); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void opensWithThePhotoFittedToTheScreenAndTheDrawToast() throws Exception {
        start(-2);
        Bitmap shown = ((PathCutView) shown()).sourceBitmap;
        int width = cut.getWindowManager().getDefaultDisplay().getWidth();
        // The 640x480 photo is scaled to the display width W, which gives a height of 480/640 of
        // W. For example, W = 320 gives 240.
        assertEquals(width, shown.getWidth());
        assertEquals(width * 3 / 4, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(10, 10));
        // The point W − 10 falls in the scaled blue half.
        assertEquals(Color.BLUE, shown.getPixel(width - 10, 10));
        assertEquals(cut.getString(R.string.toast_draw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tracingAnOutlineKeepsTheInsideAndShowsTheTools() throws Exception {
        start(-2);
        trace();
        Bitmap kept = eraser();
        // Points (100,120) and (180,120) lie inside the box, one on each side of the colour split.
        // Points (20,20) and (250,200) lie outside it and are expected to be fully transparent.
        assertEquals(Color.RED, kept.getPixel(100, 120));
        assertEquals(Color.BLUE, kept.getPixel(180, 120));
        assertEquals(0, Color.alpha(kept.getPixel(20, 20)));
        assertEquals(0, Color.alpha(kept.getPixel(250, 200)));
        // Closing the outline is expected to show the tab bar, the eraser fragment in R.id.content
        // and the size bar.
        assertTrue(cut.tabLayout.isShown());
        assertTrue(cut.getSupportFragmentManager().findFragmentById(R.id.content) instanceof EraserCutFragment);
        assertTrue(cut.findViewById(R.id.seekbar_size_cut).isShown());
    }

    @Test
    public void eraseRedrawSizeHardnessUndoAndRedo() throws Exception {
        start(-2);
        trace();
        // The stroke crosses the box at y = 100. An alpha below 60 allows for a soft brush and
        // does not demand a zero pixel.
        stroke(80, 100, 120, 100);
        assertTrue(Color.alpha(eraser().getPixel(100, 100)) < 60);
        assertTrue(cut.findViewById(R.id.btn_eraser_undo_cut).isEnabled());
        click(R.id.btn_eraser_undo_cut);
        // Undo brings back exactly RED, and redo clears the pixel again.
        assertEquals(Color.RED, eraser().getPixel(100, 100));
        click(R.id.btn_eraser_redo_cut);
        assertTrue(Color.alpha(eraser().getPixel(100, 100)) < 60);

        // layout_redraw makes the same stroke paint the photo back. The check allows a soft brush,
        // asking only for alpha and red above 200 and no blue.
        click(R.id.layout_redraw);
        stroke(80, 100, 120, 100);
        int redrawn = eraser().getPixel(100, 100);
        assertTrue(Color.alpha(redrawn) > 200 && Color.red(redrawn) > 200 && Color.blue(redrawn) == 0);
        // Undo after a redraw returns to the erased state, not to the original red.
        click(R.id.btn_eraser_undo_cut);
        assertTrue(Color.alpha(eraser().getPixel(100, 100)) < 60);
        FensaZoView redraw = (FensaZoView) shown();
        // This makes historyMax + 1 strokes, one more than the limit, after which redoStates is
        // expected to hold exactly historyMax entries.
        for (int i = 0; i <= redraw.historyMax; i++) {
            stroke(80, 100, 120, 100);
        }
        assertEquals(redraw.historyMax, redraw.redoStates.size());

        ((SeekBar) cut.findViewById(R.id.seekbar_size_cut)).setProgress(30);
        ((SeekBar) cut.findViewById(R.id.seekbar_hardness_cut)).setProgress(60);
        FensaZoView view = (FensaZoView) shown();
        assertEquals(30, view.getStrokeWidth(), 0);
        assertEquals(60, view.getBlurRadius(), 0);
        assertEquals(30, cut.getSharedPreferences("setting", 0).getInt("size", 0));
        assertEquals(60, cut.getSharedPreferences("setting", 0).getInt("hardness", 0));
    }

    /**
     * Builds a two-finger event with both fingers at y = 150. Pointer 1 gets id 1 so that each
     * finger keeps its identity across events.
     */
    private static MotionEvent pinch(long time, int action, float left, float right) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = left;
        coords[1].x = right;
        coords[0].y = coords[1].y = 150;
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomMovesTheViewAndTheEraserWorksAtTheNewZoom() throws Exception {
        start(-2);
        trace();
        click(R.id.layout_zoom);
        View zoom = drawn();
        assertTrue(zoom instanceof PathCutView);
        // The fingers start 180 px apart (70 and 250) and end 300 px apart (10 and 310). That is a
        // spread of 300/180, about 1.67, so the scale is expected to exceed 1.2.
        touch(zoom, MotionEvent.ACTION_DOWN, 70, 150);
        // POINTER_DOWN with index 1 shifted into the pointer-index bits marks the second finger
        // landing. POINTER_UP below marks it lifting.
        zoom.dispatchTouchEvent(pinch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 250));
        zoom.dispatchTouchEvent(pinch(20, MotionEvent.ACTION_MOVE, 40, 280));
        zoom.dispatchTouchEvent(pinch(30, MotionEvent.ACTION_MOVE, 10, 310));
        zoom.dispatchTouchEvent(pinch(40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
        touch(zoom, MotionEvent.ACTION_UP, 10, 150);
        float[] zoomed = new float[9];
        CutActivity.transformMatrix.getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > 1.2f);
        // A one-finger drag by (+40, +20) screen pixels must shift the matrix translation by
        // exactly that amount.
        touch(zoom, MotionEvent.ACTION_DOWN, 150, 150);
        touch(zoom, MotionEvent.ACTION_MOVE, 190, 170);
        touch(zoom, MotionEvent.ACTION_UP, 190, 170);
        float[] moved = new float[9];
        CutActivity.transformMatrix.getValues(moved);
        assertEquals(zoomed[Matrix.MTRANS_X] + 40, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(zoomed[Matrix.MTRANS_Y] + 20, moved[Matrix.MTRANS_Y], 0.01f);

        click(R.id.layout_eraser);
        // The stroke is mapped through the zoomed and moved matrix, so bitmap point (140,100) is
        // cleared. Point (100,150), off the stroke, stays red.
        stroke(130, 100, 150, 100);
        assertTrue(Color.alpha(eraser().getPixel(140, 100)) < 60);
        assertEquals(Color.RED, eraser().getPixel(100, 150));
    }

    @Test
    public void featherTabAndBackThenTabsAgain() throws Exception {
        start(-2);
        trace();
        cut.tabLayout.getTabAt(1).select();
        idle();
        assertTrue(cut.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BlurCutFragment);
        ((SeekBar) cut.findViewById(R.id.seekbar_blur_cut)).setProgress(40);
        // Point (64,120) lies 4 px inside the traced left edge at x = 60, so feathering leaves it
        // partly transparent. Point (130,120), deep inside the box, stays fully red.
        int edge = cut.currentBitmap.getPixel(64, 120);
        assertTrue(Color.alpha(edge) > 0 && Color.alpha(edge) < 200);
        assertEquals(Color.RED, cut.currentBitmap.getPixel(130, 120));

        cut.tabLayout.getTabAt(0).select();
        idle();
        assertTrue(cut.getSupportFragmentManager().findFragmentById(R.id.content) instanceof EraserCutFragment);
        // The feathered edge carries over into the eraser bitmap when the first tab is picked
        // again.
        assertTrue(Color.alpha(eraser().getPixel(64, 120)) < 200);
        // Back from the tools returns the screen to tracing, so the outline has to be traced
        // again.
        cut.onBackPressed();
        trace();
        cut.tabLayout.getTabAt(1).select();
        idle();
        assertTrue(shown() instanceof PathCutView);
        cut.tabLayout.getTabAt(0).select();
        idle();
        // Going back to the first tab must leave a single child in R.id.content rather than
        // stacking a second fragment.
        assertEquals(1, ((ViewGroup) cut.findViewById(R.id.content)).getChildCount());
        assertTrue(cut.findViewById(R.id.seekbar_size_cut).isShown());
        assertEquals(Color.RED, eraser().getPixel(130, 120));
    }

    @Test
    public void saveCropsToTheOutlineAndAnswersTheEditor() throws Exception {
        start(-2);
        trace();
        click(R.id.btnSave);
        awaitSave();
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        Bitmap saved = BitmapFactory.decodeStream(cut.openFileInput("temp.png"));
        // The cut is cropped to the traced box: 200 − 60 = 140 wide and 180 − 60 = 120 tall, with
        // 2 px of slack.
        assertEquals(140, saved.getWidth(), 2);
        assertEquals(120, saved.getHeight(), 2);
        // Crop point (20,60) is bitmap point (80,120), on the red side. Crop point (120,60) is
        // (180,120), on the blue side.
        assertEquals(Color.RED, saved.getPixel(20, 60));
        assertEquals(Color.BLUE, saved.getPixel(120, 60));
    }

    @Test
    public void saveHandsTheCutToTheEditorAsASticker() throws Exception {
        start(-3);
        trace();
        click(R.id.btnSave);
        awaitSave();
        Intent editor = shadowOf(cut).getNextStartedActivity();
        // Code -3 is handed on to the editor as the fromFrame extra.
        assertEquals(-3, editor.getIntExtra("fromFrame", 0));
        assertCutSticker(editor);

        // This second launch replaces cut and photo. Code -4 first asks for a picture with request
        // code 999 and goes on to the editor only after a result comes back.
        start(-4);
        trace();
        click(R.id.btnSave);
        awaitSave();
        assertEquals(999, shadowOf(cut).peekNextStartedActivityForResult().requestCode);
        // The photo file is returned as the picked picture, and the editor intent is then expected
        // to follow.
        shadowOf(cut).receiveResult(shadowOf(cut).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertCutSticker(shadowOf(cut).getNextStartedActivity());
    }

    private static void assertCutSticker(Intent editor) {
        // The newest child of the editor's sticker container is taken to be the cut, and it should
        // keep the 140 px crop width.
        Host.installCertificate(RuntimeEnvironment.getApplication());
        Activity art = Robolectric.buildActivity(SquareArtActivity.class, editor).setup().get();
        FrameLayout stickers = art.findViewById(R.id.sticker_view_container);
        Bitmap sticker = ((StickerView) stickers.getChildAt(stickers.getChildCount() - 1)).getSavedStickerBitmap();
        assertEquals(140, sticker.getWidth(), 2);
        assertEquals(Color.RED, sticker.getPixel(20, 60));
    }

    @Test
    public void saveIntoTheFolderOpensTheSaveScreen() throws Exception {
        Host.installCertificate(RuntimeEnvironment.getApplication());
        start(-5);
        trace();
        click(R.id.btnSave);
        awaitSave();
        Intent save = shadowOf(cut).getNextStartedActivity();
        // The save intent names the written file in imagePath, the same extra that start() in the
        // save-screen tests supplies.
        Bitmap saved = BitmapFactory.decodeFile(save.getStringExtra("imagePath"));
        assertEquals(140, saved.getWidth(), 2);
        assertFalse(Robolectric.buildActivity(SaveActivity.class, save).setup().get().isFinishing());
    }

    @Test
    public void aFailedSaveStaysOnTheScreenWithAMessage() throws Exception {
        start(-5);
        trace();
        // A plain file named LightCrownEditor at the root of external storage takes that name.
        // With it in place, the save is expected to fail.
        new File(Environment.getExternalStorageDirectory(), "LightCrownEditor").createNewFile();
        click(R.id.btnSave);
        awaitSave();
        assertTrue(ShadowToast.showedToast(cut.getString(R.string.art_save_failed)));
        assertFalse(cut.isFinishing());
        // After a failed save, the screen neither finishes nor starts another screen.
        assertEquals(null, shadowOf(cut).getNextStartedActivity());
    }

    @Test
    public void aPhotoThatCannotBeReadClosesTheScreenWithAMessage() throws Exception {
        File text = new File(Environment.getExternalStorageDirectory(), "note.png");
        try (OutputStream out = new FileOutputStream(text)) {
            // This file has a .png name but holds only text, so reading it as a picture fails.
            out.write("not an image".getBytes());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutActivity.class).putExtra("path", text.getPath()).putExtra("from", -2);
        cut = Robolectric.buildActivity(CutActivity.class, intent).setup().get();
        assertTrue(cut.isFinishing());
        assertEquals(cut.getString(R.string.square_lib_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToTracingThenFinishes() throws Exception {
        start(-2);
        trace();
        // btnBack is expected to show the full photo for tracing again. Point (20,20), which lay
        // outside the earlier outline, is red once more.
        click(R.id.btnBack);
        Bitmap tracing = ((PathCutView) drawn()).sourceBitmap;
        assertEquals(Color.RED, tracing.getPixel(20, 20));
        assertFalse(cut.tabLayout.isShown());
        assertFalse(cut.isFinishing());
        // With the tools gone, back now finishes the activity.
        cut.onBackPressed();
        assertTrue(cut.isFinishing());
    }
}
