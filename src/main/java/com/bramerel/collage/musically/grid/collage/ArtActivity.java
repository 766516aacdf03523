/*
 * Builds the collage once in onCreate from the intent's parallel id and orientation arrays, keeps
 * the bitmap in a field and shows it. saveCollage, a click handler, later compresses that same
 * bitmap. Each photo is centre-cropped into its own cell bitmap, which is then copied onto the
 * white square grid.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.drawing.RoundedSquareIcon;
import app.storage.StoragePaths;
import light.crown.editor.R;

/**
 * The photos picked in the gallery, in equal cells on a square; with is_shape each photo is cut to
 * the rounded-square icon. Save writes the collage as a JPEG and opens the save screen.
 */
public class ArtActivity extends Activity {
    private Bitmap collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_art);
        long[] ids = getIntent().getLongArrayExtra("photo_id_list");
        int[] orientations = getIntent().getIntArrayExtra("photo_orientation_list");
        boolean shape = getIntent().getBooleanExtra("is_shape", false);
        int side = ImageUtils.getMaxImageSize(this, 1500f);
        // Columns are the rounded-up square root of the count, and rows are just enough to hold
        // every photo. For example, 5 photos give 3 columns and 2 rows, and 9 give 3 by 3.
        int columns = (int) Math.ceil(Math.sqrt(ids.length));
        int rows = (ids.length + columns - 1) / columns;
        // Integer division can leave a thin white strip on the right and bottom: a side of 1000
        // with 3 columns gives 333-pixel cells covering 999 pixels.
        int cellWidth = side / columns;
        int cellHeight = side / rows;
        this.collage = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.collage);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (shape) {
            // The icon is drawn first and the photo only where it covers
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        for (int i = 0; i < ids.length; i++) {
            Bitmap photo = ImageUtils.loadMediaBitmap(this, ids[i], orientations[i], Math.max(cellWidth, cellHeight), false);
            // A photo that loads as null leaves its cell white, and later photos keep their
            // positions because i still advances.
            if (photo == null) {
                continue;
            }
            // A new cell starts fully transparent. In shape mode the photo then shows only over
            // the icon, and the rest of the cell stays transparent so the white square shows
            // through.
            Bitmap cell = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
            Canvas cellCanvas = new Canvas(cell);
            if (shape) {
                new RoundedSquareIcon().draw(cellCanvas, cellWidth, cellHeight, 0, 0, false);
            }
            // Centre crop to the cell's aspect
            float scale = Math.min((float) photo.getWidth() / cellWidth, (float) photo.getHeight() / cellHeight);
            // Takes the largest rectangle with the cell's aspect that fits the photo. For a
            // 1200x800 photo in a 300x300 cell, scale is min(4, 2.67) = 2.67, giving an 800x800
            // source rectangle at left 200, top 0.
            int width = (int) (cellWidth * scale);
            int height = (int) (cellHeight * scale);
            int left = (photo.getWidth() - width) / 2;
            int top = (photo.getHeight() - height) / 2;
            cellCanvas.drawBitmap(photo, new Rect(left, top, left + width, top + height), new Rect(0, 0, cellWidth, cellHeight), paint);
            // Cells fill row by row: with 3 columns, index 4 lands in column 1, row 1.
            canvas.drawBitmap(cell, (i % columns) * cellWidth, (i / columns) * cellHeight, null);
            // Both bitmaps are recycled each pass, so only one photo and one cell are held at a
            // time.
            photo.recycle();
            cell.recycle();
        }
        ((ImageView) findViewById(R.id.art_image)).setImageBitmap(this.collage);
    }

    public void saveCollage(View view) {
        // The file is named by the current time in milliseconds and appended directly to the
        // storage directory path, so that path must end with a separator.
        File file = new File(StoragePaths.getDirectoryPath(this) + System.currentTimeMillis() + ".jpg");
        // If the folder cannot be made, the stream below fails with a FileNotFoundException, which
        // is caught as an IOException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            this.collage.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On failure the save screen is not opened.
            Toast.makeText(this, R.string.art_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The save screen gets the written file's absolute path.
        startActivity(new Intent(this, SaveActivity.class).putExtra("imagePath", file.getAbsolutePath()));
    }
}
