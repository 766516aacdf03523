package com.bramerel.collage.musically.grid.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;

import java.util.Arrays;

/**
 * Photo picker behind Grids, Create and Shapes: opens CustomPhotoGalleryActivity each time it is
 * added or shown again, and hands the photos picked there to the callback.
 */
public class GalleryFragment extends Fragment {
    public static int MODE_DEFAULT = 0;
    private static final int PICK_PHOTOS = 1;
    private BackCallback backCallback;
    /** Shapes: only the first photo picked is used. */
    private boolean singlePhoto;
    private boolean scrapBook;
    private boolean shape;

    public void setBackCallback(BackCallback backCallback) {
        this.backCallback = backCallback;
    }

    public void setSinglePhoto(boolean singlePhoto) {
        this.singlePhoto = singlePhoto;
    }

    public void setScrapBook(boolean scrapBook) {
        this.scrapBook = scrapBook;
    }

    public void setShape(boolean shape) {
        this.shape = shape;
    }

    /** The picker has one mode only. */
    public void setMode(int mode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened on first creation only, so recreating the fragment does not open a second picker.
        if (savedInstanceState == null) {
            openPicker();
        }
    }

    /** An empty view of its own, so that isVisible() tells the home screen's Back that the gallery is open. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the hidden fragment again is the other way the picker opens.
        if (!hidden) {
            openPicker();
        }
    }

    private void openPicker() {
        startActivityForResult(new Intent(getActivity(), CustomPhotoGalleryActivity.class), PICK_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTOS) {
            return;
        }
        // Cancel, a missing result or no callback skip openArt, but the gallery still closes
        // below.
        if (resultCode == Activity.RESULT_OK && data != null && this.backCallback != null) {
            long[] ids = data.getLongArrayExtra("photoId");
            int[] orientations = data.getIntArrayExtra("photoOri");
            // copyOf pads with zeros, so an empty pick becomes one id 0 with orientation 0.
            if (this.singlePhoto) {
                ids = Arrays.copyOf(ids, 1);
                orientations = Arrays.copyOf(orientations, 1);
            }
            this.backCallback.openArt(ids, orientations, this.scrapBook, this.shape);
        }
        // Runs after every result of this request, so onBack follows openArt, or comes alone on
        // cancel.
        closeGallery();
    }

    public void closeGallery() {
        if (this.backCallback != null) {
            this.backCallback.onBack();
        }
    }

    public interface BackCallback {
        void onBack();

        void openArt(long[] ids, int[] orientations, boolean isScrapBook, boolean isShape);
    }
}
