/*
 * Static helpers that show, find and dismiss three fragments in a host activity, each identified
 * by a fixed tag in the support fragment manager. A show call looks the fragment up by its tag
 * first, adds a new one into the given container only when none exists, and otherwise just
 * un-hides the existing one, so repeated calls reuse a single instance. The back callbacks built
 * here are attached to newly added fragments: the collection one removes its fragment, so the next
 * show creates a fresh one, while the gallery one only hides it, so its state survives until shown
 * again. Both callbacks then ask the ad manager to show an interstitial with no follow-up action.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bramerel.collage.musically.grid.gallery.CollectionFragment;
import com.bramerel.collage.musically.grid.gallery.FullscreenFragment;
import com.bramerel.collage.musically.grid.gallery.GalleryFragment;
import com.bramerel.collage.musically.grid.gallery.MediaItem;

import java.util.ArrayList;

import app.ads.AdManager;

public class FragmentHelper {
    /**
     * Builds the back handler for one specific collection fragment; removing it drops the tag, so
     * findCollectionFragment returns null afterwards.
     */
    public static CollectionFragment.BackCallback createCollectionCallback
            (final FragmentActivity activity, final CollectionFragment fragment, final AdManager shareManager) {
        return new CollectionFragment.BackCallback() {
            @Override
            public void onBack() {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                // commitAllowingStateLoss lets this run even after the activity saved its state,
                // at the cost of the change possibly not being restored.
                transaction.commitAllowingStateLoss();
                shareManager.showInterstitialAd(activity, null);
            }
        };
    }

    public static CollectionFragment findCollectionFragment(FragmentActivity activity) {
        return ((CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("CollectionFragmentTag"));
    }

    /**
     * Returns the existing tagged fragment or a newly added one; only a new one gets a back
     * callback and has its container brought to the front.
     */
    public static CollectionFragment showCollectionFragment
            (final FragmentActivity activity, int viewId, AdManager shareManager) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        CollectionFragment fragment = ((CollectionFragment) fragmentManager.findFragmentByTag("CollectionFragmentTag"));
        if (fragment == null) {
            fragment = new CollectionFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(viewId, fragment, "CollectionFragmentTag");
            transaction.commitAllowingStateLoss();
            // The commit is only scheduled, so the callback can still be attached here before the
            // fragment is attached to the activity.
            fragment.setBackCallback(createCollectionCallback(activity, fragment, shareManager));
            activity.findViewById(viewId).bringToFront();
        } else {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * items and position are used only when no fullscreen fragment exists yet; an existing one is
     * simply shown again with whatever it already holds.
     */
    public static FullscreenFragment showFullscreenFragment
            (FragmentActivity activity, int viewId, ArrayList<MediaItem> items,
             int position) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FullscreenFragment fragment = (FullscreenFragment) fragmentManager.findFragmentByTag("FullscreenFragmentTag");
        FragmentTransaction transaction;
        if (fragment == null) {
            fragment = FullscreenFragment.newInstance(items, position);
            // Here the container is raised before the transaction, unlike the other show methods,
            // which raise it after committing.
            activity.findViewById(viewId).bringToFront();
            transaction = fragmentManager.beginTransaction();
            transaction.add(viewId, fragment, "FullscreenFragmentTag");
        } else {
            transaction = fragmentManager.beginTransaction();
            transaction.show(fragment);
        }
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    /**
     * Back hides rather than removes, so showGalleryFragment later finds the same instance by tag
     * and only un-hides it.
     */
    public static GalleryFragment.BackCallback
    createGalleryCallback(final FragmentActivity activity,
                          final GalleryFragment fragment,
                          final AdManager shareManager) {
        return new GalleryFragment.BackCallback() {
            @Override
            public void onBack() {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.hide(fragment);
                transaction.commitAllowingStateLoss();
                shareManager.showInterstitialAd(activity, null);
            }

            @Override
            public void openArt(long[] ids, int[] orientations, boolean scrapBook, boolean shape) {
                Intent collectionArt = new Intent(activity, ArtActivity.class);
                collectionArt.putExtra("photo_id_list", ids);
                collectionArt.putExtra("photo_orientation_list", orientations);
                collectionArt.putExtra("is_scrap_book", scrapBook);
                collectionArt.putExtra("is_shape", shape);
                activity.startActivity(collectionArt);
            }
        };
    }

    public static FullscreenFragment findFullscreenFragment(FragmentActivity activity) {
        return (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("FullscreenFragmentTag");
    }

    /**
     * Same find-or-add pattern as showCollectionFragment, but with the gallery tag and callback.
     */
    public static GalleryFragment showGalleryFragment
            (final FragmentActivity activity, int viewId, AdManager shareManager) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        GalleryFragment fragment = (GalleryFragment) fragmentManager.findFragmentByTag("GalleryFragmentTag");
        if (fragment == null) {
            fragment = new GalleryFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(viewId, fragment, "GalleryFragmentTag");
            transaction.commitAllowingStateLoss();
            fragment.setBackCallback(createGalleryCallback(activity, fragment, shareManager));
            activity.findViewById(viewId).bringToFront();
        } else {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
         return fragment;
    }

    public static GalleryFragment findGalleryFragment(FragmentActivity activity) {
        return (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("GalleryFragmentTag");
    }
}
