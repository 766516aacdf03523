/*
 * Opens, shows and hides a sticker-picker fragment held by the activity's FragmentManager under
 * the tag "myStickerFragmentTag", and turns the stickers picked in it into StickerView children of
 * a given ViewGroup. showStickerFragment adds or re-shows the fragment and passes it the group's
 * current sticker count. restoreStickerFragment finds a fragment the manager already holds, hides
 * it and gives it the listener again. That one cached listener decodes each picked sticker, wires
 * its selection and edit-mode callbacks, selects it, adds it to the group and then hides the
 * picker. handleBackPress forwards Back to the fragment while it is visible.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bramerel.collage.musically.grid.canvas.Sticker;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.TextStickerView;
import com.bramerel.collage.musically.grid.collage.ImageUtils;

import dialog.animation.BitmapDecoder;

import light.crown.editor.R;

public class StickerController {

    /**
     * Created once by getFragmentListener and reused after that; it keeps the activity and group
     * passed on that first call.
     */
    StickerFragment.StickerFragmentListener fragmentListener;
    /**
     * Remove and scale handle bitmaps, decoded on the first pick and shared by every StickerView
     * created after it.
     */
    Bitmap removeIcon;
    Bitmap scaleIcon;
    /**
     * Last fragment found or created under the tag; null until showStickerFragment or
     * restoreStickerFragment has run.
     */
    StickerFragment stickerFragment;
    /**
     * Read each time a sticker is added, so the value from the latest showStickerFragment call is
     * the one used.
     */
    private StickerView.StickerEditModeListener editModeListener;

    /**
     * Returns a new listener for each sticker; tapping raises that view above its siblings, and
     * the sticker callback does nothing.
     */
    public static TextStickerView.SelectionListener createStickerViewListener(ViewGroup viewGroup) {
        return new TextStickerView.SelectionListener() {
            @Override
            public void onViewSelected(DecorateView stickerView) {
                stickerView.bringToFront();
                // On releases before KitKat, bringToFront does not re-lay out the parent by
                // itself, so the group is asked for a layout to apply the new child order.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    viewGroup.requestLayout();
                }
            }

            @Override
            public void onStickerSelected(Sticker sticker) {
            }
        };
    }

    /**
     * Counts only direct children that are StickerView, so other views in the group are ignored;
     * an empty group gives 0.
     */
    int countStickers(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        if (childCount <= 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < childCount; i++) {
            if (viewGroup.getChildAt(i) instanceof StickerView) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when either argument is null; otherwise it builds the listener on the first
     * call and returns that same instance afterwards, whatever later calls pass in.
     */
    StickerFragment.StickerFragmentListener getFragmentListener(final FragmentActivity activity, final ViewGroup viewGroup) {
        if (activity == null || viewGroup == null) {
            return null;
        }
        if (this.fragmentListener == null) {
            this.fragmentListener = new StickerFragment.StickerFragmentListener() {
                @Override
                public void onClose() {
                    // Hides rather than removes the fragment, so showStickerFragment later finds
                    // it by tag and only shows it again; commitAllowingStateLoss lets this run
                    // even after the activity state is saved.
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.hide(StickerController.this.stickerFragment);
                    transaction.commitAllowingStateLoss();
                }

                @Override
                public void onStickersSelected(StickerData[] stickers) {
                    StickerView stickerView;
                    // Both icons are decoded once and kept for later picks.
                    if (StickerController.this.removeIcon == null) {
                        StickerController.this.removeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
                    }
                    if (StickerController.this.scaleIcon == null) {
                        StickerController.this.scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
                    }
                    // Each sticker comes from a resource id or, with isFromFile set, from a file
                    // path; a failed decode shows a short toast and skips that sticker, and a file
                    // sticker with no path is skipped without a message.
                    for (int i = 0; i < stickers.length; i++) {
                        if (!stickers[i].isFromFile) {
                            Bitmap bitmap = BitmapDecoder.decodeResource(activity.getResources(), stickers[i].resourceId, -1);
                            if (bitmap == null) {
                                Toast.makeText(activity, activity.getString(R.string.sticker_loading_error_message), Toast.LENGTH_SHORT).show();
                                continue;
                            } else {
                                // Resource stickers carry no file path.
                                stickerView = new StickerView(activity, bitmap, null, StickerController.this.removeIcon, StickerController.this.scaleIcon, stickers[i].resourceId, null);
                            }
                        } else if (stickers[i].filePath != null) {
                            Bitmap bitmap = BitmapDecoder.decodeFile(stickers[i].filePath, -1);
                            if (bitmap == null) {
                                Toast.makeText(activity, activity.getString(R.string.sticker_loading_error_message), Toast.LENGTH_SHORT).show();
                                continue;
                            } else {
                                stickerView = new StickerView(activity, bitmap, null, StickerController.this.removeIcon, StickerController.this.scaleIcon, stickers[i].resourceId, stickers[i].filePath);
                            }
                        } else {
                            continue;
                        }
                        // Each sticker gets its own selection listener bound to this group.
                        stickerView.setTextAndStickerSelectedListener(StickerController.createStickerViewListener(viewGroup));
                        stickerView.setStickerViewEditModeListener(StickerController.this.editModeListener);
                        // Selection runs before addView so the sticker joins the group selected and
                        // the stickers already there deselected.
                        ImageUtils.setSelectedView(stickerView, viewGroup);
                        viewGroup.addView(stickerView);
                    }
                    // Runs even when no sticker was added, so an empty or fully failed pick still
                    // hides the picker.
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // After a recreation the field can be null here, so the fragment is looked up
                    // by the same tag used when it was added.
                    if (StickerController.this.stickerFragment == null) {
                        StickerController.this.stickerFragment = (StickerFragment) fragmentManager.findFragmentByTag("myStickerFragmentTag");
                    }
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(StickerController.this.stickerFragment);
                    transaction.commitAllowingStateLoss();
                }
            };
        }
        return this.fragmentListener;
    }

    /**
     * Does nothing if activity or viewGroup is null.
     */
    public void showStickerFragment(FragmentActivity activity, ViewGroup viewGroup, int containerId, StickerView.StickerEditModeListener stickerEditModeListener) {
        if (activity != null && viewGroup != null) {
            // Stored on every call, so stickers added after a recreation reach the new activity.
            this.editModeListener = stickerEditModeListener;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Looked up by tag on every call, so a fragment the manager already holds is reused
            // instead of being added twice.
            this.stickerFragment = (StickerFragment) fragmentManager.findFragmentByTag("myStickerFragmentTag");
            if (this.stickerFragment == null) {
                this.stickerFragment = new StickerFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(containerId, this.stickerFragment, "myStickerFragmentTag");
                transaction.commitAllowingStateLoss();
                // The commit is only scheduled, so the listener is set on the instance before the
                // fragment is attached.
                this.stickerFragment.setStickerFragmentListener(getFragmentListener(activity, viewGroup));
            } else {
                // An existing fragment keeps the listener it was given earlier;
                // restoreStickerFragment is what sets it again after recreation.
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.show(this.stickerFragment);
                transaction.commitAllowingStateLoss();
            }
            // Runs after either branch so the picker gets the group's current number of stickers.
            this.stickerFragment.setStickerCount(countStickers(viewGroup));
        }
    }

    public boolean handleBackPress() {
        // Back is consumed only while the fragment exists and isVisible() is true; otherwise the
        // caller handles it.
        if (this.stickerFragment == null || !this.stickerFragment.isVisible()) {
            return false;
        }
        this.stickerFragment.onBackPressed();
        return true;
    }

    /**
     * Finds a fragment the manager already holds, hides it and gives it the listener; if none
     * exists, the field just becomes null and nothing is committed.
     */
    public void restoreStickerFragment(FragmentActivity activity, ViewGroup viewGroup) {
        if (activity != null && viewGroup != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            this.stickerFragment = (StickerFragment) fragmentManager.findFragmentByTag("myStickerFragmentTag");
            if (this.stickerFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(this.stickerFragment);
                transaction.commitAllowingStateLoss();
                this.stickerFragment.setStickerFragmentListener(getFragmentListener(activity, viewGroup));
            }
        }
    }
}
