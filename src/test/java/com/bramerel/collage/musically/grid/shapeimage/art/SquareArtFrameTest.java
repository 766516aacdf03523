/*
 * Exercises the square-art editor launched with a generated 200x100 JPEG, red on the left half and
 * blue on the right, and checks the picture as it is actually drawn. open() writes that photo,
 * installs the Host certificate and builds the activity with the same extras the home screen
 * sends. pixel() maps a point given in photo pixels through collageView.transform and reads it
 * from a bitmap rendered by drawing collageView, so colour checks follow the photo wherever a
 * gesture or button has moved it. photoBounds() maps the whole photo rectangle the same way.
 * touch() builds multi-pointer MotionEvents so drags, pinches and rotations can be replayed.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.storage.ColorPalette;
import app.tools.EditorPrefs;
import light.crown.editor.Host;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-6 of the square-art editor, opened as the home screen opens it with a 200 x 100 photo: left half red, right half blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareArtFrameTest {

    /**
     * Fills the whole bitmap with left, then clips to the right half, from width/2 to width, and
     * fills that with right. For 200x100 the split falls at x = 100. The file is written at
     * quality 100 to the storage root.
     */
    private static File image(String name, int width, int height, int left, int right, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(left);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private static SquareArtActivity open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.installCertificate(context);
        File photo = image("photo.jpg", 200, 100, Color.RED, Color.BLUE, Bitmap.CompressFormat.JPEG);
        Intent intent = new Intent(context, SquareArtActivity.class).putExtra("selectedImagePath", photo.getPath())
                .putExtra("MAX_SIZE", 1500).putExtra("orientationImage", 0);
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and are attached when the tests read them.
        return Robolectric.buildActivity(SquareArtActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike click(), this does not idle the main looper. The assertions that follow read the
     * result straight after the click.
     */
    private static void clickItem(RecyclerView list, int position) {
        list.findViewHolderForLayoutPosition(position).itemView.performClick();
    }

    /** The editor's picture as drawn, read at a point given in the photo's own pixels. */
    private static int pixel(SquareArtActivity activity, float x, float y) {
        float[] point = {x, y};
        // The mapped point is truncated to int for getPixel. It must land inside the rendered
        // bitmap, or getPixel throws.
        activity.collageView.transform.mapPoints(point);
        return screen(activity).getPixel((int) point[0], (int) point[1]);
    }

    private static Bitmap screen(SquareArtActivity activity) {
        // The render is viewWidth wide and bottomBound tall. Photo points that map below
        // bottomBound, such as parts of the view under it, cannot be read.
        Bitmap screen = Bitmap.createBitmap(activity.collageView.viewWidth, activity.collageView.bottomBound, Bitmap.Config.ARGB_8888);
        activity.collageView.draw(new Canvas(screen));
        return screen;
    }

    private static RectF photoBounds(SquareArtActivity activity) {
        RectF bounds = new RectF(0, 0, activity.collageView.imageWidth, activity.collageView.imageHeight);
        activity.collageView.transform.mapRect(bounds);
        return bounds;
    }

    /** Fingers 0, 1... at the given x, y pairs; the action's pointer index is the last finger. */
    private static void touch(View view, int action, float... xy) {
        // Two floats per finger. With an odd number of values, the integer division drops the last
        // one.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // For pointer down and up, the index bits name the last finger. With two fingers the
        // action becomes ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, telling the view
        // that finger 1 went down.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // The event has downTime 0, the current uptime, no meta or button state, precision 1 on
        // both axes, and zero for device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void opensWithThePhotoOverItsBlurredCopyAndThePickerWhileTheCounterIsUnderFive() throws Exception {
        SquareArtActivity activity = open();
        // Child 6 of the flipper is the footer shown while no tool page is open.
        assertEquals(6, activity.viewFlipper.getDisplayedChild());
        // With no page open, the flipper and the footer below it leave the square frame uncovered.
        assertTrue(activity.collageView.offsetY + activity.collageView.cropHeight <= activity.viewFlipper.getTop());
        // The picker fragment appears on open while the EditorPrefs counter stays under five. The
        // first open records 1. After the counter is set to 4, the next open reaches 5 and no
        // picker fragment is added.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag").isVisible());
        assertEquals(1, EditorPrefs.getOpenEditor(activity));
        // Photo point (50, 50) lies in the red half and (150, 50) in the blue half, so each has a
        // strong channel above 200.
        assertTrue(Color.red(pixel(activity, 50, 50)) > 200);
        assertTrue(Color.blue(pixel(activity, 150, 50)) > 200);
        // Above the photo, inside the square frame: the blurred copy mixes red and blue in the middle.
        int backdrop = pixel(activity, 100, -20);
        // Above 60 on both red and blue means the backdrop is neither pure red nor pure blue but a
        // mix of the two.
        assertTrue(Color.red(backdrop) > 60 && Color.blue(backdrop) > 60);

        EditorPrefs.setOpenEditor(activity, 4);
        assertNull(open().getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag"));
    }

    /** The point of the photo (in its own pixels) under the centre of a sticker. */
    private static float[] stickerOnPhoto(SquareArtActivity activity, StickerView sticker) {
        // Takes the centre of the sticker's own bitmap and maps it through the sticker's matrix
        // into stickerContainer coordinates. It shifts that by the container's left and top, then
        // maps through the inverse photo transform back to photo pixels.
        Bitmap art = sticker.getSavedStickerBitmap();
        float[] point = {art.getWidth() / 2f, art.getHeight() / 2f};
        sticker.getStickerData().getMatrix().mapPoints(point);
        point[0] += activity.stickerContainer.getLeft();
        point[1] += activity.stickerContainer.getTop();
        Matrix toPhoto = new Matrix();
        // invert leaves toPhoto as the identity if the transform cannot be inverted, for example
        // after a zero scale. The point would then come back unconverted.
        activity.collageView.transform.invert(toPhoto);
        toPhoto.mapPoints(point);
        return point;
    }

    @Test
    public void dragPinchAndRotationMoveThePhotoWithItsStickersAndRotationSnaps() throws Exception {
        SquareArtActivity activity = open();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("myStickerFragmentTag");
        ((GridView) picker.getView().findViewById(R.id.sticker_grid)).performItemClick(null, 0, 0);
        // After the first sticker is chosen and confirmed, the looper runs 50 ms of posted work,
        // so the sticker is present as child 0 of stickerContainer.
        picker.getView().findViewById(R.id.sticker_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        StickerView sticker = (StickerView) activity.stickerContainer.getChildAt(0);
        // Records where on the photo the sticker sits, to check at the end that the drag, pinch
        // and rotation carry the sticker with the photo.
        float[] pinned = stickerOnPhoto(activity, sticker);
        touch(activity.stickerContainer, MotionEvent.ACTION_DOWN, sticker.getWidth() / 2f, sticker.getHeight() / 2f);
        touch(activity.stickerContainer, MotionEvent.ACTION_UP, sticker.getWidth() / 2f, sticker.getHeight() / 2f);

        View photo = activity.collageView;
        RectF start = photoBounds(activity);
        float x = start.centerX(), y = start.centerY();
        // A one-finger drag by (30, 20) is expected to shift the photo's mapped bounds by the same
        // 30 px to the right.
        touch(photo, MotionEvent.ACTION_DOWN, x, y);
        touch(photo, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(photo, MotionEvent.ACTION_UP, x + 30, y + 20);
        assertEquals(start.left + 30, photoBounds(activity).left, 0.01f);
        x += 30;
        y += 20;
        // In the pinch, the finger span goes 200, 300, then 400 px. The expected width is 4/3 of
        // the start, which is the ratio of the last two spans, 400 / 300, rather than 400 / 200
        // from the pointer-down span.
        touch(photo, MotionEvent.ACTION_DOWN, x - 100, y);
        touch(photo, MotionEvent.ACTION_POINTER_DOWN, x - 100, y, x + 100, y);
        touch(photo, MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y);
        touch(photo, MotionEvent.ACTION_MOVE, x - 200, y, x + 200, y);
        touch(photo, MotionEvent.ACTION_POINTER_UP, x - 200, y, x + 200, y);
        touch(photo, MotionEvent.ACTION_UP, x - 200, y);
        assertEquals(start.width() * 4 / 3, photoBounds(activity).width(), 0.5f);
        // The second finger turns clockwise around the first: 30, 60, then 88 degrees, which snaps to 90.
        x = photoBounds(activity).centerX();
        y = photoBounds(activity).centerY();
        touch(photo, MotionEvent.ACTION_DOWN, x, y);
        touch(photo, MotionEvent.ACTION_POINTER_DOWN, x, y, x + 100, y);
        for (int degrees : new int[]{30, 60, 88}) {
            double angle = Math.toRadians(degrees);
            touch(photo, MotionEvent.ACTION_MOVE, x, y, x + 100 * (float) Math.cos(angle), y + 100 * (float) Math.sin(angle));
        }
        // A clockwise turn on screen, where y grows downward, reads as -90 from getRotationAngle.
        // The tolerance is 0 because the snap leaves an exact quarter turn.
        assertEquals(-90, activity.collageView.getRotationAngle(activity.collageView.transform), 0);
        // Within half a pixel, the sticker still covers the same photo point after all three
        // gestures.
        float[] now = stickerOnPhoto(activity, sticker);
        assertEquals(pinned[0], now[0], 0.5f);
        assertEquals(pinned[1], now[1], 0.5f);
    }

    @Test
    public void layoutPageFitsFillsRotatesAndFlips() throws Exception {
        SquareArtActivity activity = open();
        // The layout button opens flipper page 0.
        click(activity, R.id.button_square_layout);
        assertEquals(0, activity.viewFlipper.getDisplayedChild());
        int frame = activity.collageView.cropWidth;
        // Centre scales the photo to cover the square frame: the 2:1 photo's height then equals
        // the frame side. Fit instead makes the width equal the frame side, so the whole photo
        // fits inside.
        click(activity, R.id.nocrop_center);
        assertEquals(frame, photoBounds(activity).height(), 0.01f);
        click(activity, R.id.nocrop_fit);
        assertEquals(frame, photoBounds(activity).width(), 0.01f);
        // Rotate right gives -90. Two rotate-lefts from there add 180 degrees and end at +90.
        click(activity, R.id.button_straighten_rotate_right);
        assertEquals(-90, activity.collageView.getRotationAngle(activity.collageView.transform), 0);
        click(activity, R.id.button_straighten_rotate_left);
        click(activity, R.id.button_straighten_rotate_left);
        assertEquals(90, activity.collageView.getRotationAngle(activity.collageView.transform), 0);
        // Fit is pressed again so the photo is placed in a known way before the screen spot of red
        // photo point (50, 50) is taken. After the horizontal flip, blue is expected on that spot.
        click(activity, R.id.nocrop_fit);
        float[] redSpot = {50, 50};
        activity.collageView.transform.mapPoints(redSpot);
        click(activity, R.id.button_straighten_flip_horizontal);
        assertTrue(Color.blue(screen(activity).getPixel((int) redSpot[0], (int) redSpot[1])) > 200);
        click(activity, R.id.nocrop_fit);
        // After fit and a vertical flip, the matrix's x scale is expected positive and its y scale
        // negative, so the picture is mirrored top to bottom.
        click(activity, R.id.button_straighten_flip_vertical);
        float[] values = new float[9];
        activity.collageView.transform.getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 0 && values[Matrix.MSCALE_Y] < 0);
    }

    @Test
    public void cropReplacesThePhotoByTheLockedFrameAndCancelCloses() throws Exception {
        SquareArtActivity activity = open();
        click(activity, R.id.button_crop);
        // The crop tool is a fragment found by the tag crop_fragment.
        Fragment crop = activity.getSupportFragmentManager().findFragmentByTag("crop_fragment");
        assertTrue(crop.isVisible());
        // button2 selects the 1:1 ratio. Applying then removes the crop fragment and replaces
        // sourceBitmap with the cropped picture.
        crop.getView().findViewById(R.id.button2).performClick();
        crop.getView().findViewById(R.id.button_apply_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // 1:1 takes the middle square: its left half red, its right half blue.
        assertEquals(100, activity.sourceBitmap.getWidth());
        assertEquals(100, activity.sourceBitmap.getHeight());
        // In the 100x100 crop the colour split falls at x = 50, so (20, 50) is red and (80, 50) is
        // blue.
        assertTrue(Color.red(pixel(activity, 20, 50)) > 200);
        assertTrue(Color.blue(pixel(activity, 80, 50)) > 200);

        click(activity, R.id.button_crop);
        // Cancel also removes the fragment but leaves sourceBitmap as the earlier 100-wide crop.
        activity.getSupportFragmentManager().findFragmentByTag("crop_fragment").getView().findViewById(R.id.button_cancel_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        assertEquals(100, activity.sourceBitmap.getWidth());
    }

    @Test
    public void frameRatioButtonSwitchesBetweenSquareAndThePhotoRatio() throws Exception {
        SquareArtActivity activity = open();
        Button button = (Button) activity.findViewById(R.id.button_square_screen_mode);
        click(activity, R.id.button_square_screen_mode);
        // The first press gives the frame the photo's 2:1 ratio, with cropWidth twice cropHeight
        // within 1 px. The button then offers the square mode: it shows the instagram label and
        // icon, and the toast names the original mode.
        assertEquals(2 * activity.collageView.cropHeight, activity.collageView.cropWidth, 1);
        assertEquals(activity.getString(R.string.instagram), button.getText().toString());
        // Comparing constant states checks that the top compound drawable comes from that
        // resource, since separate getDrawable calls return separate objects.
        assertSame(activity.getDrawable(R.drawable.square_mode_instagram).getConstantState(), button.getCompoundDrawables()[1].getConstantState());
        assertEquals(activity.getString(R.string.hdr_fx_original), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.button_square_screen_mode);
        // The second press returns to a square frame. The button then offers the original ratio,
        // and the toast reads the instagram label plus " 1:1".
        assertEquals(activity.collageView.cropHeight, activity.collageView.cropWidth);
        assertEquals(activity.getString(R.string.hdr_fx_original), button.getText().toString());
        assertSame(activity.getDrawable(R.drawable.collage_mode_original_pink).getConstantState(), button.getCompoundDrawables()[1].getConstantState());
        assertEquals(activity.getString(R.string.instagram) + " 1:1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundPageSetsNoneColourPatternAndGalleryImageThenBlurAndCascade() throws Exception {
        SquareArtActivity activity = open();
        click(activity, R.id.button_square_background);
        // The background button opens flipper page 1. There, one list holds the categories and the
        // other holds the items of the selected category.
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.recyclerView_pattern);
        RecyclerView page = (RecyclerView) activity.findViewById(R.id.recyclerView_color);
        clickItem(categories, 0);
        // Photo point (100, -20) or (80, -20) lies above the photo but inside the square frame, so
        // it shows only the backdrop. Category 0 leaves that backdrop white.
        assertEquals(Color.WHITE, pixel(activity, 80, -20));
        clickItem(categories, 1);
        assertEquals(View.VISIBLE, activity.colorContainer.getVisibility());
        clickItem(page, 3);
        // Palette entry 3 is expected on screen with its alpha forced opaque by OR-ing 0xff000000.
        assertEquals(ColorPalette.PALETTE[3] | 0xff000000, pixel(activity, 80, -20));
        clickItem(categories, 2);
        clickItem(page, 0);
        Bitmap pattern = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pattern_g1_01);
        // With the pattern category, item 0 draws pattern_g1_01. The backdrop pixel is expected to
        // equal that pattern's centre pixel.
        assertEquals(pattern.getPixel(pattern.getWidth() / 2, pattern.getHeight() / 2), pixel(activity, 80, -20));

        // A gallery image, left half green, right half yellow: the backdrop is its blurred copy.
        File picked = image("picked.png", 100, 100, Color.GREEN, Color.YELLOW, Bitmap.CompressFormat.PNG);
        click(activity, R.id.button_collage_pattern_image);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Returning a gallery image with RESULT_OK switches the flipper to page 2, the blur page.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, activity.viewFlipper.getDisplayedChild());
        // Yellow carries red and green carries none, so red above 60 at this point shows the
        // yellow half blurred into the green side. With blur set to 0, the same point reads pure
        // green.
        assertTrue(Color.red(pixel(activity, 96, -20)) > 60);
        SeekBar blur = (SeekBar) activity.findViewById(R.id.nocrop_blur_seek_bar);
        blur.setProgress(0);
        // setProgress alone only reports a change with fromUser false. The stop-tracking callback
        // is called as well, so the value is applied as it would be when a finger is released.
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        assertEquals(Color.GREEN, pixel(activity, 96, -20));

        click(activity, R.id.button_square_cascade);
        // Cascade is flipper page 4.
        assertEquals(4, activity.viewFlipper.getDisplayedChild());
        SeekBar number = (SeekBar) activity.findViewById(R.id.seekbar_square_cascade_number);
        SeekBar cascadeBlur = (SeekBar) activity.findViewById(R.id.seekbar_square_cascade_blur);
        number.setProgress(1);
        cascadeBlur.setProgress(100);
        shadowOf(cascadeBlur).getOnSeekBarChangeListener().onStopTrackingTouch(cascadeBlur);
        // The screen is drawn once before mode, radius and cellRects are read, so these are
        // checked as they stand after a frame.
        screen(activity);
        assertEquals(2, activity.collageView.mode);
        // Cascade blur at 100 is expected to give pattern radius 25 and to be copied into the
        // background page's blur bar.
        assertEquals(25, activity.collageView.patternRenderer.getRadius());
        assertEquals(100, blur.getProgress());
        // step is a twelfth of the frame side. For a 600 px frame, step is 50 and the inner cell
        // runs from offsetX + 100 to offsetX + 500.
        float step = activity.collageView.cropWidth / 4f / 3;
        RectF inner = activity.collageView.cellRects[1];
        assertEquals(activity.collageView.offsetX + 2 * step, inner.left, 0.5f);
        assertEquals(activity.collageView.offsetX + activity.collageView.cropWidth - 2 * step, inner.right, 0.5f);
    }
}
