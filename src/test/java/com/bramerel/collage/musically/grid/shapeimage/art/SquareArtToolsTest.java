/*
 * Exercises the square-art editor's tool panels: the blur brush, effects and frames, text,
 * stickers and the sticker edit panel. It works on a 400x300 all-blue photo and checks pixels of
 * the source bitmap, the overlay bitmap, the sticker layer and the saved image. The @Before method
 * writes the photo, installs the Host certificate, builds the activity with setup() and keeps the
 * controller so one test can recreate it. Clicks go straight to the activity's handlers and then
 * idle the main looper. drag() replays a ten-step one-finger move and draws a frame, and save()
 * polls for the started SaveActivity intent and decodes the file it names. Colours are compared by
 * near(), a summed channel difference under 40, and counted by count() over every second pixel.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.bramerel.collage.musically.grid.canvas.FontCatalog;
import com.bramerel.collage.musically.grid.canvas.TextItem;
import com.bramerel.collage.musically.grid.canvas.TextStickerView;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.collage.musically.grid.stickerlibrary.eraser.EraserStickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import light.crown.editor.Host;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-11 of the square-art editor, opened as the home screen opens it with a blue photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareArtToolsTest {
    /**
     * Kept so a test can recreate the activity; after recreation, activity and layer must be
     * looked up again.
     */
    ActivityController<SquareArtActivity> controller;
    SquareArtActivity activity;
    ViewGroup layer;

    @Before
    public void openWithAPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Host.installCertificate(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SquareArtActivity.class)
                .putExtra("selectedImagePath", file.getPath()).putExtra("MAX_SIZE", 1024).putExtra("orientationImage", 0);
        controller = Robolectric.buildActivity(SquareArtActivity.class, intent).setup();
        activity = controller.get();
        // The layer that sticker and text views are added to as children; the touch tests dispatch
        // their events to it.
        layer = (ViewGroup) activity.findViewById(R.id.sticker_view_container);
        // Idles once so work posted during setup has run before any test begins.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Passes the view to the activity's click handler instead of calling performClick. Only
        // myClickHandler's dispatch on the view is exercised.
        activity.myClickHandler(activity.findViewById(id));
        idle();
    }

    private void edit(int id) {
        // Same pattern as click(), but through the sticker edit panel's handler.
        activity.onEditStickerBtnClick(activity.findViewById(id));
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Uses downTime and eventTime 0 and no meta state: a single-pointer event in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A one-finger drag, then one frame drawn (the brush views commit strokes while drawing). */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Moves in ten equal steps, with step i at start + (end - start) * i / 10. A drag from x
        // 20 to 200 advances 18 px per step.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        frame(view);
    }

    private static void frame(View view) {
        // Draws into a throwaway bitmap the size of the view. The view must already have a nonzero
        // width and height, since createBitmap throws otherwise.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void userSets(SeekBar bar, int progress) {
        // setProgress alone reports a change with fromUser false. The stop-tracking callback is
        // called too, so code that applies values when the finger lifts also runs.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Save, then the file that SaveActivity is opened with. */
    private Bitmap save() throws Exception {
        click(R.id.button_save_square_image);
        Intent next = null;
        // Waits up to 200 polls of 20 ms, about 4 s, idling the looper each time until an activity
        // start shows up. If none appears, next stays null and reading the extra below throws
        // NullPointerException.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return BitmapFactory.decodeFile(next.getStringExtra("imagePath"));
    }

    private static boolean near(int p, int color) {
        // The summed absolute difference over red, green, blue and alpha must stay under 40. A
        // pixel of (0, 0, 250, 255) against opaque blue differs by 5 and counts as near.
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                + Math.abs(Color.blue(p) - Color.blue(color)) + Math.abs(Color.alpha(p) - Color.alpha(color)) < 40;
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        // Steps of 2 in both directions, so a count samples about a quarter of the pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                n += near(bitmap.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    private static float[] centre(View view, float x, float y) {
        // Maps a point of the sticker's own bitmap through its matrix into layer coordinates. The
        // tests use (32, 32) as the sticker's centre and (0, 0) and (64, 64) as its corners.
        float[] point = {x, y};
        ((StickerView) view).getStickerData().getMatrix().mapPoints(point);
        return point;
    }

    @Test
    public void blurBrushRedrawsUndoesErasesSavesAndCancels() {
        // The sticker picker opened at launch is closed first.
        activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag").getView().findViewById(R.id.sticker_close).performClick();
        click(R.id.button_square_blur);
        Fragment blur = activity.getSupportFragmentManager().findFragmentByTag("blur_fragment");
        View panel = blur.getView();
        ViewGroup canvas = (ViewGroup) panel.findViewById(R.id.linear);
        // The last child of the panel's canvas group is the view that brush strokes are dispatched
        // to.
        View mask = canvas.getChildAt(canvas.getChildCount() - 1);
        View undo = panel.findViewById(R.id.btn_eraser_undo_cut);
        View redo = panel.findViewById(R.id.btn_eraser_redo_cut);
        ((SeekBar) panel.findViewById(R.id.seekbar_size_cut)).setProgress(20);
        ((SeekBar) panel.findViewById(R.id.seekbar_hardness_cut)).setProgress(100);
        // RenderScript leaves the blurred layer blank on this host, so the inverted picture starts
        // empty and only what the redraw strokes bring back of the photo shows.
        panel.findViewById(R.id.btn_toggle).performClick();
        panel.findViewById(R.id.layout_redraw).performClick();
        // Before any stroke there is nothing to redo. After one stroke, undo becomes enabled.
        frame(mask);
        assertFalse(redo.isEnabled());
        drag(mask, 20, 100, 200, 100);
        assertTrue(undo.isEnabled());
        // Undo and redo are each followed by a frame, because the brush views commit strokes while
        // drawing.
        undo.performClick();
        frame(mask);
        assertTrue(redo.isEnabled());
        redo.performClick();
        frame(mask);
        // The eraser stroke runs at y 110, just below the redraw stroke at y 100.
        panel.findViewById(R.id.layout_eraser).performClick();
        drag(mask, 20, 110, 200, 110);
        // Saving writes the panel's result into sourceBitmap and removes the blur fragment.
        panel.findViewById(R.id.btnSave).performClick();
        idle();

        Bitmap photo = activity.sourceBitmap;
        // The panel shows the photo 13 px below its top: the redrawn band is rows 77-97, the erased one 97-107.
        assertTrue(near(photo.getPixel(100, 80), Color.BLUE));
        assertEquals(0, Color.alpha(photo.getPixel(100, 95)));
        // Row 60 lies outside both strokes, so it keeps the transparent starting state.
        assertEquals(0, Color.alpha(photo.getPixel(100, 60)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));

        click(R.id.button_square_blur);
        // Back on a freshly opened blur panel closes it without saving. sourceBitmap is still the
        // very same object.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
        assertTrue(photo == activity.sourceBitmap);
    }

    @Test
    public void effectsDrawOverThePhotoAndApplyOrCancelReturnToTheFooter() {
        ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.square_view_flipper);
        click(R.id.button_square_adj);
        // The adjust button opens flipper page 3 with the effect items.
        assertEquals(3, pages.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lib_fx_items).getVisibility());
        click(R.id.lib_fx_invert);
        // Inverting blue gives yellow. The overlay bitmap extraBitmap shows it at the photo's
        // centre, (200, 150).
        assertTrue(near(activity.collageView.extraBitmap.getPixel(200, 150), Color.YELLOW));
        click(R.id.button_apply_filter);
        // Apply returns to the footer on page 6, and the inverted overlay stays.
        assertEquals(6, pages.getDisplayedChild());

        click(R.id.button_square_frame);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lib_frame_items).getVisibility());
        click(R.id.lib_frame_black);
        // The black frame paints the overlay's corner at (2, 2).
        assertTrue(near(activity.collageView.extraBitmap.getPixel(2, 2), Color.BLACK));
        click(R.id.button_lib_cancel);
        assertEquals(6, pages.getDisplayedChild());
        // Cancel drops the frame: the corner returns to the yellow left by the applied invert.
        assertTrue(near(activity.collageView.extraBitmap.getPixel(2, 2), Color.YELLOW));
    }

    @Test
    public void textIsAddedMovedSavedEditedAndDeleted() throws Exception {
        String tag = "textEditorFragmentTag";
        // The text button opens the editor fragment tagged textEditorFragmentTag. The text, font
        // 1, text colour 3 and background colour 5 are chosen in it.
        click(R.id.button_mirror_text);
        View panel = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ((EditText) panel.findViewById(R.id.text_lib_edittext)).setText("Hello");
        ((AdapterView<?>) panel.findViewById(R.id.gridview_font)).performItemClick(null, 1, 1);
        ((AdapterView<?>) panel.findViewById(R.id.gridViewColor)).performItemClick(null, 3, 3);
        ((AdapterView<?>) panel.findViewById(R.id.gridViewBackgroundColor)).performItemClick(null, 5, 5);
        // One press on the align button is expected to set the alignment to CENTER.
        panel.findViewById(R.id.text_lib_align).performClick();
        // OK removes the editor fragment and adds a TextStickerView as the last child of the
        // layer.
        panel.findViewById(R.id.text_lib_ok).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        TextStickerView view = (TextStickerView) layer.getChildAt(layer.getChildCount() - 1);
        TextItem item = view.getTextData();
        assertEquals("Hello", item.text);
        assertEquals(FontCatalog.fonts[1], item.getFont());
        assertEquals(Paint.Align.CENTER, item.paint.getTextAlign());
        int background = item.getBackgroundColor();
        Bitmap screen = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(screen));
        // The layer's own drawing is expected to contain pixels of the background colour.
        assertTrue(count(screen, background) > 0);

        // Grabs a point just inside the text: 4 px right of its x and 4 px above its baseline y.
        float[] point = {item.x + 4, item.y - 4};
        drag(layer, point[0], point[1], point[0] + 30, point[1] + 20);
        float[] values = new float[9];
        item.getMatrix().getValues(values);
        // After the drag, the item's matrix translation is expected to be the drag distance, 30
        // and 20, within 1 px.
        assertEquals(30, values[Matrix.MTRANS_X], 1);
        assertEquals(20, values[Matrix.MTRANS_Y], 1);
        assertTrue(count(save(), background) > 10);

        // A tap on the moved text reopens the editor fragment. OK with "Bye" changes the same item
        // in place, and its view stays in the layer.
        touch(layer, MotionEvent.ACTION_DOWN, point[0] + 30, point[1] + 20);
        touch(layer, MotionEvent.ACTION_UP, point[0] + 30, point[1] + 20);
        idle();
        panel = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ((EditText) panel.findViewById(R.id.text_lib_edittext)).setText("Bye");
        panel.findViewById(R.id.text_lib_ok).performClick();
        idle();
        assertEquals("Bye", item.text);
        assertTrue(view.getParent() == layer);

        // x with the baseline plus ascent, which is negative, gives the text's top-left corner. It
        // is mapped through the matrix, and a touch down there is expected to remove the view from
        // the layer.
        float[] corner = {item.x, item.y + item.paint.ascent()};
        item.getMatrix().mapPoints(corner);
        touch(layer, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        assertNull(view.getParent());
    }

    /** Chooses stickers in the picker (category, position pairs) and confirms. */
    private void chooseStickers(int... choices) {
        // Exactly two sticker categories are expected. Each pair of values selects a category,
        // then a grid position within it.
        click(R.id.button_mirror_sticker);
        View panel = activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag").getView();
        AdapterView<?> categories = (AdapterView<?>) panel.findViewById(R.id.sticker_nav_list);
        AdapterView<?> grid = (AdapterView<?>) panel.findViewById(R.id.sticker_grid);
        assertEquals(2, categories.getCount());
        for (int i = 0; i < choices.length; i += 2) {
            categories.performItemClick(null, choices[i], choices[i]);
            grid.performItemClick(null, choices[i + 1], choices[i + 1]);
        }
        panel.findViewById(R.id.sticker_ok).performClick();
        idle();
    }

    @Test
    public void stickersOfBothCategoriesAreMovedScaledSavedAndDeleted() throws Exception {
        chooseStickers(0, 0, 1, 0);
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag").isVisible());
        // One sticker from each category means two children, in the order chosen. Their centre
        // pixels differ, so each can be counted separately in the saved image.
        assertEquals(2, layer.getChildCount());
        StickerView first = (StickerView) layer.getChildAt(0);
        StickerView second = (StickerView) layer.getChildAt(1);
        int firstColour = first.getSavedStickerBitmap().getPixel(32, 32);
        int secondColour = second.getSavedStickerBitmap().getPixel(32, 32);
        assertNotEquals(firstColour, secondColour);

        float[] centre = centre(second, 32, 32);
        // Dragging from the second sticker's centre moves it 80 px to the right.
        drag(layer, centre[0], centre[1], centre[0] + 80, centre[1]);
        assertEquals(centre[0] + 80, centre(second, 32, 32)[0], 1);
        float[] corner = centre(second, 64, 64);
        // Dragging the (64, 64) corner by 32 px on both axes acts as a scale handle. The mapped
        // width from corner (0, 0) to (64, 64) is expected to be 128 within 2 px afterwards.
        drag(layer, corner[0], corner[1], corner[0] + 32, corner[1] + 32);
        assertEquals(128, centre(second, 64, 64)[0] - centre(second, 0, 0)[0], 2);

        Bitmap saved = save();
        assertTrue(count(saved, firstColour) > 10);
        assertTrue(count(saved, secondColour) > 10);

        // A tap selects the second sticker. A touch down on its (0, 0) corner is then expected to
        // remove it, leaving one child.
        touch(layer, MotionEvent.ACTION_DOWN, centre(second, 32, 32)[0], centre(second, 32, 32)[1]);
        touch(layer, MotionEvent.ACTION_UP, centre(second, 32, 32)[0], centre(second, 32, 32)[1]);
        float[] remove = centre(second, 0, 0);
        touch(layer, MotionEvent.ACTION_DOWN, remove[0], remove[1]);
        assertEquals(1, layer.getChildCount());
    }

    /**
     * Compares every fourth pixel in each direction and returns at the first difference. before
     * must be at least as large as the new bitmap, or getPixel throws.
     */
    private static boolean changed(Bitmap before, StickerView sticker) {
        Bitmap after = sticker.getSavedStickerBitmap();
        for (int y = 0; y < after.getHeight(); y += 4) {
            for (int x = 0; x < after.getWidth(); x += 4) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void stickerEditPanelChangesTheStickerAsDrawnAndSaved() throws Exception {
        chooseStickers(0, 0);
        StickerView sticker = (StickerView) layer.getChildAt(0);
        // Adding a sticker is expected to show the sticker edit panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_sticker_edit).getVisibility());
        int colour = sticker.getSavedStickerBitmap().getPixel(32, 32);

        edit(R.id.btn_sticker_eraser);
        ViewGroup eraserLayer = (ViewGroup) activity.findViewById(R.id.fl_eraser_sticker);
        EraserStickerView eraser = (EraserStickerView) eraserLayer.getChildAt(0);
        // The size dialog set to 20 gives an eraser stroke width of 20.
        edit(R.id.btn_sticker_eraser_size);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(20);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        assertEquals(20, eraser.getStrokeWidth(), 0);
        // The hardness dialog confirmed unchanged leaves the blur radius at 50. With its bar at
        // 50, the radius becomes 100.
        edit(R.id.btn_sticker_eraser_hardness);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        assertEquals(50, eraser.getBlurRadius(), 0);
        edit(R.id.btn_sticker_eraser_hardness);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(50);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        assertEquals(100, eraser.getBlurRadius(), 0);
        float[] middle = centre(sticker, 32, 32);
        // A 40 px stroke across the sticker's centre clears the eraser's source bitmap at (32, 32)
        // to alpha 0. Undo brings back the original colour there.
        drag(eraser, middle[0] - 20, middle[1], middle[0] + 20, middle[1]);
        assertEquals(0, Color.alpha(eraser.getSourceBitmap().getPixel(32, 32)));
        edit(R.id.btn_eraser_undo);
        frame(eraser);
        assertEquals(colour, eraser.getSourceBitmap().getPixel(32, 32));
        edit(R.id.btn_eraser_redo);
        frame(eraser);
        // Done removes the eraser view and keeps the erased result. The sticker's centre is
        // transparent, while (32, 4) near its top edge keeps the original colour.
        edit(R.id.btn_eraser_sticker_done);
        assertEquals(0, eraserLayer.getChildCount());
        assertEquals(0, Color.alpha(sticker.getSavedStickerBitmap().getPixel(32, 32)));
        assertEquals(colour, sticker.getSavedStickerBitmap().getPixel(32, 4));

        Bitmap before = sticker.getSavedStickerBitmap();
        edit(R.id.btn_frame_hair_color);
        RecyclerView colours = (RecyclerView) activity.findViewById(R.id.rcv_frame_hair_color);
        // Choosing colour 3 sets the sticker's colour index to 3 and changes its bitmap.
        colours.findViewHolderForLayoutPosition(3).itemView.performClick();
        assertEquals(3, sticker.getColorStickerIndex());
        assertTrue(changed(before, sticker));
        edit(R.id.btn_frame_hair_color_back);
        // Tint (hair colour) replaces the sticker's colour in the saved image.
        int tinted = sticker.getSavedStickerBitmap().getPixel(32, 4);
        Bitmap saved = save();
        assertTrue(count(saved, tinted) > 10);
        // Not one sampled pixel of the untinted colour is expected in the saved image.
        assertEquals(0, count(saved, colour));

        // The tap lands 26 px above the centre, off the erased middle, and selects the sticker
        // again for the next tools.
        touch(layer, MotionEvent.ACTION_DOWN, middle[0], middle[1] - 26);
        touch(layer, MotionEvent.ACTION_UP, middle[0], middle[1] - 26);
        edit(R.id.btn_sticker_transparent);
        ((SeekBar) activity.findViewById(R.id.seekbar_sticker_opacity)).setProgress(128);
        edit(R.id.btn_transparent_sticker_done);
        // Opacity 128 on the bar is expected to become the sticker's bitmap alpha.
        assertEquals(128, sticker.getBitmapAlpha());
        before = sticker.getSavedStickerBitmap();
        edit(R.id.btn_sticker_motion_blur);
        // The motion-blur and focal-zoom bars are set through userSets, so their release callbacks
        // run before the bitmap is compared.
        userSets((SeekBar) activity.findViewById(R.id.seekbar_sticker_motion_blur_distance), 30);
        assertTrue(changed(before, sticker));
        edit(R.id.btn_motion_blur_sticker_done);
        before = sticker.getSavedStickerBitmap();
        edit(R.id.btn_sticker_focal_zoom);
        userSets((SeekBar) activity.findViewById(R.id.seekbar_sticker_focal_zoom_horizontal), 60);
        assertTrue(changed(before, sticker));
        edit(R.id.btn_focal_zoom_sticker_done);
        before = sticker.getSavedStickerBitmap();
        edit(R.id.btn_sticker_blur);
        ((SeekBar) activity.findViewById(R.id.seekbar_sticker_blur)).setProgress(40);
        assertTrue(changed(before, sticker));
        edit(R.id.btn_blur_sticker_done);
    }

    @Test
    public void aStickerAddedAfterRecreationStillOpensTheEditPanel() {
        // After recreation, the old activity and layer references belong to the destroyed
        // instance, so both are fetched anew.
        activity = controller.recreate().get();
        layer = (ViewGroup) activity.findViewById(R.id.sticker_view_container);
        idle();
        // Category 1, position 2 is added to the new instance, and the edit panel is still
        // expected to appear.
        chooseStickers(1, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_sticker_edit).getVisibility());
    }
}
