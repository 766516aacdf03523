/*
 * Shows every image in the device's external media store as a grid of thumbnails with check boxes
 * and returns the ticked ones to the caller. onCreate reads the whole store once into parallel
 * arrays (paths, ids, orientations) indexed by cursor position, and the adapter, the click
 * listeners and the select button all share those arrays and the selected flags at the same index.
 * Thumbnails are fetched off the main thread per cell. Pressing select puts the ids and
 * orientations of the ticked images, in ascending id order, into the result intent as "photoId"
 * and "photoOri"; back returns a cancelled result.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import light.crown.editor.R;

public class CustomPhotoGalleryActivity extends Activity {
    private ImageAdapter adapter;
    private GridView gridView;
    private String[] imagePaths;
    private int imageCount;
    private int[] imageIds;
    private int[] orientations;
    /**
     * One flag per image, same index as imageIds and orientations; it is the source of truth for
     * ticks, since grid cells are recycled and their check boxes are rebound from it.
     */
    private boolean[] selected;
    private Button selectButton;

    /**
     * Cached child views of one recycled grid cell, stored in the cell's tag so getView skips
     * findViewById on reuse.
     */
    class ViewHolder {
        ImageView image;
        CheckBox checkBox;
        int position;
    }

    /**
     * Binds grid position i to image i of the activity's arrays; getItem and getItemId both return
     * the position itself.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return imageCount;
        }

        ImageAdapter() {
            inflater = (LayoutInflater) CustomPhotoGalleryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.custom_gallery_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imgThumb);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The check box id is set to the position on every bind, so its listener reads the
            // current index from the view instead of a captured value that would go stale when the
            // cell is recycled.
            holder.checkBox.setId(position);
            holder.image.setId(position);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    int i = checkBox.getId();
                    if (selected[i]) {
                        checkBox.setChecked(false);
                        selected[i] = false;
                    } else {
                        checkBox.setChecked(true);
                        selected[i] = true;
                    }
                }
            });
            // Tapping the thumbnail toggles the same flag as the check box; it reads the index
            // from holder.checkBox, which always carries the position of the latest bind.
            holder.image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int i = holder.checkBox.getId();
                    if (selected[i]) {
                        holder.checkBox.setChecked(false);
                        selected[i] = false;
                    } else {
                        holder.checkBox.setChecked(true);
                        selected[i] = true;
                    }
                }
            });
            try {
                // Uses the image view's own tag for the pending task, which is separate from the
                // cell's tag that holds the ViewHolder.
                CustomPhotoGalleryActivity.this.loadThumbnail(holder.image, imageIds[position]);
            } catch (Throwable e) {
                // a thumbnail that cannot be loaded is left empty
            }
            // Restores the tick from the selected array, so a recycled cell never shows the
            // previous image's state.
            holder.checkBox.setChecked(selected[position]);
            holder.position = position;
            return convertView;
        }
    }

    /**
     * Fetches the media store thumbnail off the main thread. A recycled cell is cleared and its
     * earlier load, kept in the image view's tag, is cancelled, so only its own photo lands.
     */
    private void loadThumbnail(final ImageView imageView, final int imageId) {
        imageView.setImageBitmap(null);
        if (imageView.getTag() instanceof AsyncTask) {
            ((AsyncTask) imageView.getTag()).cancel(false);
        }
        imageView.setTag(new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap doInBackground(Void... params) {
                return MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }

            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                imageView.setImageBitmap(result);
            }
        }.execute());
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed(), which finishes the activity, so the caller sees
        // RESULT_CANCELED rather than a default.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.custom_gallery);
        gridView = (GridView) findViewById(R.id.grdImages);
        selectButton = (Button) findViewById(R.id.btnSelect);
        String[] storeColumns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};
        // Sorted by _ID ascending; cursor position i becomes index i in every array below.
        Cursor primaryCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, storeColumns, null, null, MediaStore.Images.Media._ID);
        int columnIndex_id = primaryCursor.getColumnIndex(MediaStore.Images.Media._ID);
        imageCount = primaryCursor.getCount();
        imagePaths = new String[imageCount];
        imageIds = new int[imageCount];
        orientations = new int[imageCount];
        selected = new boolean[imageCount];
        // Copies all rows up front so the cursor can be closed right after the adapter is set.
        for (int i = 0; i < imageCount; i++) {
            primaryCursor.moveToPosition(i);
            imageIds[i] = primaryCursor.getInt(columnIndex_id);
            orientations[i] = primaryCursor.getInt(primaryCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            imagePaths[i] = primaryCursor.getString(primaryCursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        primaryCursor.close();
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // selectedCount counts the ticked images and is used only to reject an empty
                // selection.
                int selectedCount = 0;
                int count = selected.length;
                ArrayList<Long> imageIdsList = new ArrayList<>();
                ArrayList<Integer> orientationList = new ArrayList<>();
                String joinedPaths = "";
                // Walks the flags in index order, so e.g. with selected[1] and selected[3] true
                // the lists become {imageIds[1], imageIds[3]} and {orientations[1],
                // orientations[3]}.
                for (int i = 0; i < count; i++) {
                    if (selected[i]) {
                        imageIdsList.add(Long.valueOf((long) imageIds[i]));
                        orientationList.add(Integer.valueOf(orientations[i]));
                        selectedCount++;
                        joinedPaths += (imagePaths[i] + "|");
                    }
                }
                if (selectedCount == 0) {
                    Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent();
                // Unboxes the lists into primitive arrays, the form putExtra stores as long[] and
                // int[]; both have one entry per ticked image in the same order.
                long[] photoId = new long[imageIdsList.size()];
                for (int i = 0; i < imageIdsList.size(); i++) {
                    photoId[i] = imageIdsList.get(i);
                }
                int photoOri[] = new int[orientationList.size()];
                for (int j = 0; j < orientationList.size(); j++) {
                    photoOri[j] = orientationList.get(j);
                }
                intent.putExtra("photoId", photoId);
                intent.putExtra("photoOri", photoOri);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
