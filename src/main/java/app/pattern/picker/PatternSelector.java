/*
 * Drives a two-level pattern picker: a strip of category icons, and a RecyclerView whose adapter
 * is swapped for the page of the tapped icon. It also decodes a photo chosen through ImagePicker.
 * setup must run first: it fills the icon adapter patterns from PatternRepository, then
 * buildAdapters makes the adapters list so that icon position p opens adapters.get(p - 1). Picks
 * from any page reach the caller through PatternCallback. For photos, onActivityResult stores the
 * EXIF rotation and hands the result to the picker, and ImageRequester decodes the file with that
 * rotation into the shared bitmap field.
 */
package app.pattern.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import app.tools.UriPathUtils;
import com.bramerel.collage.musically.grid.collage.ImageUtils;
import dialog.animation.BitmapDecoder;
import dialog.animation.ImagePicker;

import java.io.IOException;
import java.util.ArrayList;

public class PatternSelector {

    /**
     * Created lazily by initPicker or onActivityResult; ImageRequester reads its imagePath.
     */
    ImagePicker picker;
    /**
     * Icon strip adapter. Its item at position p matches page adapters.get(p - 1), and position 0
     * has no page.
     */
    public CollageAdapter patterns;
    PatternCallback callback;
    LinearLayout panel;
    RecyclerView recyclerView;
    Activity activity;
    /**
     * Last decoded photo. loadBitmap recycles it before decoding the next one, so a caller holding
     * an earlier bitmap must stop using it once a new photo is picked.
     */
    public Bitmap bitmap;

    ImagePicker.UploadCallback pickerListener = new ImageRequester();
    /**
     * Pages indexed by icon position minus one; buildAdapters clears and refills this list.
     */
    ArrayList<EmptyRecyclerAdapter> adapters = new ArrayList<>();


    /**
     * The colour arguments are not kept here; setup takes them again.
     */
    public PatternSelector(FragmentActivity fragmentActivity, PatternCallback callback, LinearLayout panel, RecyclerView recyclerView, int normalColor, int selectedColor) {
        this.callback = callback;
        this.panel = panel;
        this.recyclerView = recyclerView;
        this.adapters = new ArrayList<>();
        activity = fragmentActivity;
    }

    /**
     * Recycles the previous photo first, then decodes path at half of maxSize with the rotation
     * stored by onActivityResult; with maxSize 800 the decoder gets 400. Returns null when
     * decoding gives nothing.
     */
    private Bitmap loadBitmap(String path, int maxSize) {

        int degree = rotation;
        if (bitmap != null)
            bitmap.recycle();

        Bitmap decoded = BitmapDecoder.decodeSampled(path, maxSize / 2, degree);
        if (decoded == null)
            return null;

        bitmap = decoded;
        return bitmap;
    }

    /**
     * EXIF rotation of the last picked photo, written in onActivityResult and read by loadBitmap.
     * It keeps its earlier value when a result carries no Uri.
     */
    private int rotation;

    private void buildAdapters(final Activity activity, final int normalColor, final int selectedColor) {

        adapters.clear();
        // Page 0 matches icon position 1, the color picker, and only forwards positions through
        // ItemForwarder.
        adapters.add(new CategoryAdapter(new ItemForwarder(), normalColor, selectedColor));


        // itemCount is lowered along with each removal below, so the loop bound follows the
        // shrinking list.
        int itemCount = patterns.items.size();
        for (int i = 0; i < itemCount; i++) {
            if (patterns.items.get(i).isFile) {
                // A folder icon's path leads to its folder, and listPatternFiles lists the images
                // beside that icon.
                ArrayList<PatternItem> items = PatternRepository.listPatternFiles(patterns.items.get(i).path);
                if (items != null && !items.isEmpty()) {
                    adapters.add(new CollageAdapter(items, new CollageAdapter.SelectionListener() {
                        @Override
                        public void onItemSelected(PatternItem item) {
                            if (callback != null) {

                                Bitmap bitmap = null;
                                if (item.isFile) {
                                    bitmap = BitmapFactory.decodeFile(item.path);

                                } else {
                                    bitmap = BitmapFactory.decodeResource(activity.getResources(), item.resId);
                                }
                                // Any pattern picked from a page is reported with id 0; only the
                                // no-pattern icon reports -1.
                                callback.onPatternLoaded(0, bitmap);
                            }
                        }

                        @Override
                        public void onPositionSelected(int pos) {

                        }
                    }, normalColor, selectedColor, true, true));

                } else {
                    // A folder without pattern images gets no page, so its icon goes too and each
                    // later icon keeps its page.
                    patterns.items.remove(i--);
                    // Example: with items none, picker, A, B and A's folder empty, A is removed at
                    // index 2 and i steps back, so B, now at index 2, is checked next.
                    itemCount--;
                }
            }
        }

        // Built-in pages are added after the folder pages, in patternResIds order, matching the
        // group icons at the end of the strip.
        for (int i = 0; i < PatternRepository.patternResIds.length; i++) {
            ArrayList<PatternItem> items = new ArrayList<>();
            int[] pattern = PatternRepository.patternResIds[i];
            for (int resId : pattern) {
                items.add(new PatternItem(resId));
            }


            adapters.add(new CollageAdapter(items, new CollageAdapter.SelectionListener() {
                @Override
                public void onItemSelected(PatternItem item) {
                    Bitmap bitmap = null;
                    if (item.isFile) {
                        bitmap = BitmapFactory.decodeFile(item.path);

                    } else {
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), item.resId);
                    }

                    callback.onPatternLoaded(0, bitmap);
                }

                @Override
                public void onPositionSelected(int pos) {

                }
            }, normalColor, selectedColor, true, true));

        }


        // Each icon except the no-pattern one needs a page, so the strip should have one more item
        // than adapters: two stocked folders give 10 icons and 9 pages. On any other count the
        // strip is replaced by a fresh PatternRepository list, and adapters is not rebuilt.
        if (patterns.items.size() != adapters.size() + 1) {
            patterns.setItems(PatternRepository.loadPatternItems(activity));
        }

    }

    /**
     * Removes the tagged detail fragment only while it is visible, and returns whether it did.
     * commitAllowingStateLoss lets the removal go through even after the activity's state has been
     * saved.
     */
    public static boolean dismissDetail(FragmentActivity fragmentActivity) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        PatternDetailFragment detailFragment = (PatternDetailFragment) fm.findFragmentByTag("PatternDetailFragmentTAG");

        if (detailFragment != null && detailFragment.isVisible()) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(detailFragment);
            ft.commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * Without an activity no picker is made, so ImageRequester is never registered.
     */
    public void initPicker() {
        if (activity != null) {
            picker = new ImagePicker(activity);
            picker.setUploadCallback(pickerListener);
        }
    }

    /**
     * Only RESULT_OK results reach the picker; any other result code leaves rotation and bitmap
     * untouched.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (picker == null)
                initPicker();
            // The rotation is read before handleResult so it is already set when the picker calls
            // back into loadBitmap. If it cannot be read, the image is taken as upright.
            if (data.getData() != null) {
                String path = UriPathUtils.getRealPath(activity, data.getData());
                try {
                    rotation = ImageUtils.getExifOrientation(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    rotation = 0;
                }
            }

            picker.handleResult(data);

        }
    }

    /**
     * The icon adapter must exist before buildAdapters, which reads its items and may remove some.
     * The RecyclerView shows a CategoryAdapter wired to IndexForwarder until an icon is tapped.
     */
    public void setup(FragmentActivity fragmentActivity, int normalColor, int selectedColor) {
        patterns = new CollageAdapter(PatternRepository.loadPatternItems(fragmentActivity), new PageNavigator(), normalColor, selectedColor, false, false);
        for (int i = 0; i < patterns.items.size(); i++) {
            if (patterns.items.get(i).isFile) {
            }
        }
        patterns.resetSelection();
        recyclerView.setAdapter(new CategoryAdapter(new IndexForwarder(), normalColor, selectedColor));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        buildAdapters(fragmentActivity, normalColor, selectedColor);


    }


    /**
     * onPatternLoaded gets -1 with null for the no-pattern icon, and 0 with a decoded bitmap for a
     * page pick. onPatternSelected gets a position from a category adapter, onBitmapReady gets a
     * picked photo, and onLoadStarted comes first for each icon tap.
     */
    public interface PatternCallback {
        public void onPatternLoaded(int id, Bitmap bitmap);

        public void onPatternSelected(int id);

        public void onBitmapReady(Bitmap bitmap);

        public void onLoadStarted();
    }

    class ImageRequester implements ImagePicker.UploadCallback {

        @Override
        public void onImageReady() {
            // 800 is used as is when there is no activity; otherwise ImageUtils supplies the size,
            // which loadBitmap then halves.
            int reqWidth = 800;
            if (activity != null) {
                reqWidth = ImageUtils.getThumbnailSize(activity, 1, 800f);
            }

            Bitmap bitmap = loadBitmap(picker.imagePath, reqWidth);
            // When decoding fails, no callback is made, so the caller is not told.
            if (bitmap != null) {
                callback.onBitmapReady(bitmap);
            }

        }
    }

    /**
     * Listener for the CategoryAdapter that setup puts on the RecyclerView; it forwards positions
     * only.
     */
    class IndexForwarder implements CollageAdapter.SelectionListener {
        @Override
        public void onItemSelected(PatternItem item) {

        }

        @Override
        public void onPositionSelected(int pos) {
            if (callback != null)
                callback.onPatternSelected(pos);
        }
    }

    /**
     * Behaves like IndexForwarder, but serves the category page kept at adapters index 0.
     */
    class ItemForwarder implements CollageAdapter.SelectionListener {
        @Override
        public void onItemSelected(PatternItem item) {


        }

        @Override
        public void onPositionSelected(int pos) {
            if (callback != null) {
                callback.onPatternSelected(pos);

            }
        }
    }

    /**
     * Listener for the icon strip; it maps an icon position to a page.
     */
    class PageNavigator implements CollageAdapter.SelectionListener {

        @Override
        public void onItemSelected(PatternItem item) {
        }

        @Override
        public void onPositionSelected(int pos) {
            if (callback != null) {
                callback.onLoadStarted();
                // Position 0 clears the pattern and leaves the page on show and the panel as they
                // are.
                if (pos == 0) {
                    callback.onPatternLoaded(-1, null);
                } else if (pos != 0) {
                    // onLoadStarted has already fired, so with no pages it is followed by no load.
                    if (adapters == null || adapters.isEmpty()) {
                        return;
                    }
                    // The same page tapped again only resets its selection and calls
                    // notifyDataSetChanged() on the adapter already shown, rather than swapping in
                    // the adapter again.
                    if (adapters.get(pos - 1) != recyclerView.getAdapter()) {
                        // Example: position 2 shows adapters.get(1), which is the first folder
                        // page, or the first built-in group when no folder has images.
                        recyclerView.setAdapter(adapters.get(pos - 1));
                        adapters.get(pos - 1).resetSelection();
                    } else {
                        adapters.get(pos - 1).resetSelection();
                        adapters.get(pos - 1).notifyDataSetChanged();
                    }
                    // The panel is shown after every page switch or refresh.
                    if (panel != null) panel.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
