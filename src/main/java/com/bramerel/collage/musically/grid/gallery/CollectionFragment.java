/*
 * Shows the images found under the app's output directory as a two-column grid and lets the user
 * open one fullscreen, share it or delete it, with a banner ad below. onAttach stores the
 * activity, and onCreateView builds the grid, the dialog builder and the banner. Each onResume
 * then queries MediaStore again, groups the rows into Album objects by bucket and installs a fresh
 * CollectionAdapter over the first album's items. openFullscreen passes that same list to the
 * pager and deletions remove from it, so grid positions and fullscreen indexes stay aligned. A
 * back press closes a visible FullscreenFragment first and otherwise goes to the BackCallback.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ads.AdManager;
import app.ads.AdUnitIds;
import light.crown.editor.R;
import com.bramerel.collage.musically.grid.collage.FragmentHelper;
import com.bramerel.collage.musically.grid.collage.ImageUtils;

public class CollectionFragment extends Fragment {
    View backButton;
    Activity activity;
    BackCallback backCallback;
    View.OnClickListener backClickListener;
    /**
     * Filled by loadAlbums with one Album per bucket, newest first, followed by one trailing Album
     * whose items are the bucket covers.
     */
    List<Album> albums;
    CollectionAdapter adapter;
    /**
     * Layout manager state captured in onResume before the adapter is replaced, so the scroll
     * position can be put back after the reload.
     */
    Parcelable scrollState;
    private RecyclerView recyclerView;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private AdManager adHelper;
    private LinearLayout bannerContainer;
    private GridLayoutManager layoutManager;

    public CollectionFragment() {
        this.backClickListener = new BackClickListener();
        this.adHelper = new AdManager();
    }

    /**
     * Removes MediaStore rows whose _data column equals the file's path. The canonical form is
     * tried first because it resolves symbolic links and relative segments. If no row matched and
     * the absolute form is spelled differently, that form is tried too.
     */
    private void deleteFromMediaStore(ContentResolver resolver, File photoFile) {
        String canonicalPath;
        try {
            canonicalPath = photoFile.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = photoFile.getAbsolutePath();
        }

        Uri filesUri = MediaStore.Files.getContentUri("external");
        int count = resolver.delete(filesUri, "_data=?", new String[]{canonicalPath});
        // Nothing matched the canonical path: retry with the absolute path if it differs
        if (count == 0) {
            String absolutePath = photoFile.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                resolver.delete(filesUri, "_data=?", new String[]{absolutePath});
            }
        }

    }

    /**
     * Turns one album's parallel mediaIds, orientations and paths lists into MediaItem entries. It
     * relies on loadAlbums adding to all three lists for every row, so index i refers to the same
     * image in each list.
     */
    private List<MediaItem> buildAlbumItems(int albumIndex) {
        List<MediaItem> outList = new ArrayList();
        Album currentAlbum = this.albums.get(albumIndex);
        List<Long> ids = currentAlbum.mediaIds;
        List<Integer> orientations = currentAlbum.orientations;
        List<String> paths = currentAlbum.paths;

        for (int i = 0; i < ids.size(); ++i) {
            outList.add(new MediaItem(this.activity, "", 0, false, ids.get(i), orientations.get(i), paths.get(i)));
        }

        return outList;
    }

    private boolean loadAlbums() {
        this.albums = new ArrayList();
        List<Integer> bucketIds = new ArrayList();
        ContentResolver resolver = this.activity.getContentResolver();
        // Selects images whose path contains the app's directory string anywhere, newest
        // modification first, so the first row of each bucket is its most recent image.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "bucket_display_name", "bucket_id", "_id", "orientation", "_data"}, "_data like ? ", new String[]{"%" + this.getString(R.string.directory) + "%"}, "date_modified DESC");
        if (cursor != null && cursor.moveToFirst()) {
            int displayNameColumn = cursor.getColumnIndex("bucket_display_name");
            int idColumn = cursor.getColumnIndex("bucket_id");
            int mediaIDColumn = cursor.getColumnIndex("_id");
            int orientationColumn = cursor.getColumnIndex("orientation");
            int pathColumn = cursor.getColumnIndex("_data");

            String bucketName;
            int bucketId;
            long mediaID;
            // Worked case: rows in buckets A, B, A give bucketIds [A, B] and albums [A with two
            // ids, B with one id]. The Album made at the top of the loop is discarded when its
            // bucket already exists.
            do {
                Album album = new Album();
                bucketId = cursor.getInt(idColumn);
                album.bucketId = bucketId;
                // bucketIds mirrors albums by index, so indexOf finds the album already made for
                // this bucket.
                if (bucketIds.contains(album.bucketId)) {
                    album = this.albums.get(bucketIds.indexOf(album.bucketId));
                    mediaID = cursor.getLong(mediaIDColumn);
                    album.mediaIds.add(mediaID);
                } else {
                    bucketName = cursor.getString(displayNameColumn);
                    bucketIds.add(bucketId);
                    album.name = bucketName;
                    album.coverId = cursor.getLong(mediaIDColumn);
                    album.mediaIds.add(album.coverId);
                    this.albums.add(album);
                }

                // Runs in both branches, so orientations and paths grow by one alongside mediaIds
                // for every row.
                album.orientations.add(cursor.getInt(orientationColumn));
                album.paths.add(cursor.getString(pathColumn));
            } while (cursor.moveToNext());
            cursor.close();

            List<MediaItem> coverList = new ArrayList();

            int i;
            for (i = 0; i < this.albums.size(); ++i) {
                // orientations.get(0) belongs to the cover, because the cover row was the first
                // one added to each album; every album built above has at least one row, so the
                // index exists.
                coverList.add(new MediaItem(this.activity, this.albums.get(i).name, this.albums.get(i).mediaIds.size(), true, this.albums.get(i).coverId, this.albums.get(i).orientations.get(0)));
            }

            // The trailing album holds one cover item per bucket
            this.albums.add(new Album());
            this.albums.get(this.albums.size() - 1).items = coverList;

            // The bound stops before the trailing cover album, whose items were just set above.
            for (i = 0; i < this.albums.size() - 1; ++i) {
                this.albums.get(i).items = this.buildAlbumItems(i);
            }

            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no rows, albums is still empty here, so this leaves a single trailing album
            // holding an empty cover list, and both loops do nothing.
            List<MediaItem> coverList = new ArrayList();

            int i;
            for (i = 0; i < this.albums.size(); ++i) {
                coverList.add(new MediaItem(this.activity, this.albums.get(i).name, this.albums.get(i).mediaIds.size(), true, this.albums.get(i).coverId, this.albums.get(i).orientations.get(0)));
            }

            this.albums.add(new Album());
            this.albums.get(this.albums.size() - 1).items = coverList;

            for (i = 0; i < this.albums.size() - 1; ++i) {
                this.albums.get(i).items = this.buildAlbumItems(i);
            }

            // Both branches return true, and onResume ignores the result.
            return true;
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, rounded; for example,
     * 10 dp at density 2.0 gives 20 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    private void setupAdapter() {
        // After loadAlbums the list always holds at least the trailing cover album. Index 0 is
        // therefore the newest bucket when images exist and the empty cover album when none do.
        if (this.albums.size() > 0) {
            this.adapter = new CollectionAdapter(this.getActivity(), this.albums.get(0).items);
        } else {
            this.adapter = new CollectionAdapter(this.getActivity(), new ArrayList());
        }

        // A new adapter is built on every resume, so the listener has to be attached each time.
        this.adapter.setListener(new AdapterListener());
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onDestroyView() {
        if (this.adHelper != null) {
            this.adHelper.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (this.adHelper != null) {
            this.adHelper.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        int firstVisible = this.layoutManager.findFirstVisibleItemPosition();
        if (this.layoutManager != null) {
            try {
                // Saved before setupAdapter replaces the adapter, because the new adapter would
                // otherwise send the grid back to the top. If saving throws, whatever state was
                // saved earlier is kept.
                this.scrollState = this.layoutManager.onSaveInstanceState();
            } catch (Exception e) {
                ;
            }
        }

        this.loadAlbums();
        this.setupAdapter();
        if (this.albums != null && firstVisible > 0 && this.recyclerView != null) {
            // Posted so the restore runs after the new adapter has been attached and laid out; it
            // is skipped when the grid was showing its first item.
            this.recyclerView.post(new ScrollRestoreTask());
        }

        this.adapter.notifyDataSetChanged();
        if (this.adHelper != null) {
            this.adHelper.resume();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);
        // One builder is kept for the fragment's view, and onDelete sets its positive button on
        // each request before creating the dialog. The negative button only dismisses the dialog.
        this.dialogBuilder = new AlertDialog.Builder(this.getActivity());
        this.dialogBuilder.setMessage(R.string.collage_lib_delete_message);
        this.dialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        this.backButton = view.findViewById(R.id.gallery_header_back_button);
        this.backButton.setOnClickListener(this.backClickListener);
        this.recyclerView = view.findViewById(R.id.rcv_collection);
        // Two columns, matching the span count given to GridSpacingItemDecoration with 10 dp
        // spacing.
        this.layoutManager = new GridLayoutManager(this.getActivity(), 2);
        this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, this.dpToPx(10), true));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.bannerContainer = view.findViewById(R.id.ll_collection_sp);
        this.adHelper.addBannerAd(this.getActivity(), this.bannerContainer, 1, AdUnitIds.getPrimaryAdUnitId(this.getActivity()));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity supplies the ContentResolver for loadAlbums and the context for
        // every MediaItem and share URI.
        this.activity = this.getActivity();
    }

    private void openFullscreen(int itemIndex) {
        // Passes the same list the grid adapter shows, so the tapped adapter position is also the
        // pager index. The cast holds because buildAlbumItems and loadAlbums both create ArrayList
        // instances.
        FragmentHelper.showFullscreenFragment(this.getActivity(), R.id.fml_collection_fullscreen, (ArrayList) this.albums.get(0).items, itemIndex);
    }

    public void setBackCallback(BackCallback backCallback) {
        this.backCallback = backCallback;
    }

    /**
     * Always returns true, so the back press counts as handled even when no fullscreen view is
     * shown and no callback is set.
     */
    boolean handleBack() {
        FullscreenFragment fullscreenFragment = FragmentHelper.findFullscreenFragment(this.getActivity());
        if (fullscreenFragment != null && fullscreenFragment.isVisible()) {
            fullscreenFragment.closeFragment();
        } else if (this.backCallback != null) {
            this.backCallback.onBack();
        }

        return true;
    }

    public boolean onBackPressed() {
        return this.handleBack();
    }

    public interface BackCallback {
        void onBack();
    }

    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        public void onClick(View v) {
            // Only the header back button, checked by its id, triggers back handling.
            if (v.getId() == R.id.gallery_header_back_button) {
                CollectionFragment.this.handleBack();
            }

        }
    }

    class AdapterListener implements CollectionAdapter.OnItemActionListener {
        AdapterListener() {
        }

        public void onItemClick(View view, int position) {
            CollectionFragment.this.openFullscreen(position);
        }

        /**
         * A null path makes this do nothing. Any exception while building the URI or starting the
         * chooser shows the no-share toast instead.
         */
        public void onShare(View view, final int position, final String path) {
            try {
                Intent share = new Intent("android.intent.action.SEND");
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.setType("image/jpeg");
                if (path != null) {
                    final File photoFile = new File(path);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On Android N and later the receiving app is granted read access to the
                        // shared URI through this flag.
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    Uri photoURI = ImageUtils.getFileUri(CollectionFragment.this.activity, photoFile, false);
                    share.putExtra("android.intent.extra.STREAM", photoURI);
                    CollectionFragment.this.startActivity(Intent.createChooser(share, "Share"));
                }
            } catch (Exception e) {
                Toast.makeText(CollectionFragment.this.getActivity(), CollectionFragment.this.getString(R.string.no_share_intent), Toast.LENGTH_LONG).show();
            }

        }

        public void onDelete(View view, final int position, final String path) {
            // The builder is shared, so the positive button is replaced on every call, which ties
            // each dialog to this position and path.
            CollectionFragment.this.dialogBuilder.setPositiveButton(R.string.collage_lib_context_button_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    File photoFile = new File(path);
                    // When the file no longer exists, confirming leaves both MediaStore and the
                    // list unchanged.
                    if (photoFile.exists()) {
                        CollectionFragment.this.deleteFromMediaStore(CollectionFragment.this.getActivity().getContentResolver(), photoFile);
                        // The adapter holds albums.get(0).items by reference, so this also shrinks
                        // the list that openFullscreen later passes to the pager.
                        CollectionFragment.this.adapter.removeItem(position);
                        CollectionFragment.this.adapter.notifyDataSetChanged();
                    }

                }
            });
            CollectionFragment.this.dialog = CollectionFragment.this.dialogBuilder.create();
            CollectionFragment.this.dialog.show();
        }
    }

    class ScrollRestoreTask implements Runnable {
        ScrollRestoreTask() {
        }

        public void run() {
            // scrollState is still null when saving failed on the first resume, and then nothing
            // is restored.
            if (CollectionFragment.this.scrollState != null) {
                CollectionFragment.this.layoutManager.onRestoreInstanceState(CollectionFragment.this.scrollState);
            }

        }
    }
}
