/*
 * Shows a dialog whose seek bar sets the eraser brush size or hardness, drawing a preview bitmap
 * as the bar moves. Both values are ints in the private "setting" preferences under "size" and
 * "hardness", the same size key EraserStickerView reads for its stroke width. Every preview call
 * also saves its value, so the stored setting follows the bar; Close writes back the value read
 * when the dialog opened, and Done reports the stored value to the listener. Each load and save
 * goes through the static appContext that showEraserDialog sets, so that method has to run first.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import light.crown.editor.R;

public class EraserSettingsDialog {
    /**
     * Set from the activity's application context by showEraserDialog; null before that first
     * call.
     */
    static Context appContext;
    
    public enum DialogMode {
        SIZE,
        HARDNESS
    }

    public interface SizeSelectedListener {
        void onSizeSelected(int size);
    }

    /**
     * Clamps hardness to at least 1, adds 50 for the paint and saves twice the clamped value: bar
     * 20 gives paint hardness 70 and saved 40, bar 0 gives 51 and 2, and the bar's maximum of 50
     * gives 100 and 100.
     */
    public static Bitmap createHardnessBitmap(int hardness) {
        int clampedHardness = hardness < 1 ? 1 : hardness;
        int adjustedHardness = clampedHardness + 50;
        // The disc diameter is twice the saved size; with no saved size it is 2 × 50 = 100 pixels.
        int diameter = loadSettingValue(0) * 2;
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL);
        float radius = (float) (diameter / 2);
        canvas.drawCircle(radius, radius, radius, paint);
        Bitmap previewBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas previewCanvas = new Canvas(previewBitmap);
        Path path = new Path();
        path.addCircle(radius, radius, radius, Path.Direction.CW);
        previewCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        // The brush paint is DST_IN with alpha 0, so its brush-wide stroke along the rim clears
        // that band of the disc, with a blurred edge that widens as hardness falls.
        previewCanvas.drawPath(path, createBrushPaint(adjustedHardness));
        saveSettingValue(1, (adjustedHardness - 50) * 2);
        return previewBitmap;
    }

    public static Bitmap createSizeBitmap(int size) {
        // Sizes below 5 are raised to 5; the bitmap leaves 5 pixels on each side of the circle,
        // more than the half of the 5-pixel ring that lies outside it, so bar 3 gives size 5 on a
        // 15×15 bitmap.
        int clampedSize = size < 5 ? 5 : size;
        Bitmap bitmap = Bitmap.createBitmap(clampedSize + 10, clampedSize + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float) (bitmap.getWidth() / 2), (float) (bitmap.getHeight() / 2), ((float) clampedSize) / 2.0f, paint);
        saveSettingValue(0, clampedSize);
        return bitmap;
    }

    /**
     * Blur is applied only for hardness strictly between 0 and 100, with radius size × (100 −
     * hardness) × 1.8 / 200; size 50 and hardness 70 give 13.5, and hardness 100 gives no blur.
     */
    private static Paint createBrushPaint(int hardness) {
        Paint brushPaint = new Paint();
        int brushSize = loadSettingValue(0);
        brushPaint.setAlpha(0);
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth((float) brushSize);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        BlurMaskFilter blurMaskFilter = null;
        if (hardness < 100 && hardness > 0) {
            if (hardness <= 0) {
                blurMaskFilter = new BlurMaskFilter((1.8f * ((float) brushSize)) / 2.0f, BlurMaskFilter.Blur.NORMAL);
            } else {
                blurMaskFilter = new BlurMaskFilter(((((float) brushSize) * (100 - hardness)) * 1.8f) / 200.0f, BlurMaskFilter.Blur.NORMAL);
            }
        }
        brushPaint.setMaskFilter(blurMaskFilter);
        return brushPaint;
    }

    /**
     * Setting 0 maps to "size" and any other value to "hardness"; a missing key reads as 50.
     */
    private static int loadSettingValue(int setting) {
        return appContext.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt(setting == 0 ? "size" : "hardness", 50);
    }

    private static void saveSettingValue(int setting, int value) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        edit.putInt(setting == 0 ? "size" : "hardness", value);
        // commit writes to storage before returning.
        edit.commit();
    }

    public static void showEraserDialog(Activity activity, final DialogMode mode, int progress, final SizeSelectedListener listener) {
        final Dialog dialog = new Dialog(activity);
        // Window.FEATURE_NO_TITLE must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_option_eraser_sticker);
        appContext = activity.getApplicationContext();
        // Read before any preview runs, because each preview overwrites the stored value; Close
        // puts this one back.
        final int savedValue = loadSettingValue(mode == DialogMode.SIZE ? 0 : 1);
        TextView textView = (TextView) dialog.findViewById(R.id.tv_title);
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_icon);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
        // Progress is set before the change listener is attached, so this call builds no preview;
        // the first preview is built once below.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change rebuilds the preview and, through the create methods, saves the new
                // value.
                imageView.setImageBitmap(mode == DialogMode.SIZE ? EraserSettingsDialog.createSizeBitmap(seekBar.getProgress()) : EraserSettingsDialog.createHardnessBitmap(seekBar.getProgress()));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (mode == DialogMode.SIZE) {
            textView.setText(R.string.label_size);
            imageView.setImageBitmap(createSizeBitmap(seekBar.getProgress()));
        } else {
            textView.setText(R.string.label_hardness);
            imageView.setImageBitmap(createHardnessBitmap(seekBar.getProgress()));
            // The hardness bar is capped at 50, which maps to a saved hardness of 100.
            seekBar.setMax(50);
        }
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Close drops the values the previews saved.
                saveSettingValue(mode == DialogMode.SIZE ? 0 : 1, savedValue);
            }
        });
        dialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // For hardness this reports the saved, doubled value, not the bar position.
                    listener.onSizeSelected(EraserSettingsDialog.loadSettingValue(mode == DialogMode.SIZE ? 0 : 1));
                }
            }
        });
        dialog.show();
    }
}
