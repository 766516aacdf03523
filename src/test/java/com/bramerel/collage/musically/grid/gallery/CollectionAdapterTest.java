/*
 * Checks that the collection adapter, attached to a two-column grid in a RecyclerView, binds each
 * saved item and passes taps on a row's delete and share buttons to its listener. The listener
 * writes every callback into one list as a string, so the order of the calls, their positions and
 * their paths are compared in a single assertion at the end. The adapter gets a mutable list of
 * two MediaItems with different paths, so each recorded path shows which row it came from.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.loader.ImageLoadTask;
import light.crown.editor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectionAdapterTest {
    @Test
    public void bindsEachItemAndHandsDeleteAndShareOfItsRowToTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        // The list is a new ArrayList copy, not the fixed-size Arrays.asList view, so the adapter
        // holds a list that can grow or shrink.
        CollectionAdapter adapter = new CollectionAdapter(context, new ArrayList<>(Arrays.asList(
                new MediaItem(context, 0, "/saved/a.jpg"), new MediaItem(context, 0, "/saved/b.jpg"))));
        final List<String> calls = new ArrayList<>();
        adapter.setListener(new CollectionAdapter.OnItemActionListener() {
            public void onDelete(View view, int position, String path) {
                calls.add("delete " + position + " " + path);
            }

            public void onItemClick(View view, int position) {
                calls.add("open " + position);
            }

            public void onShare(View view, int position, String path) {
                calls.add("share " + position + " " + path);
            }
        });
        RecyclerView recyclerView = new RecyclerView(context, null);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(adapter);

        // Row 1 holds /saved/b.jpg. Right after binding, its thumbnail is expected to carry an
        // ImageLoadTask.AsyncDrawable rather than a finished bitmap.
        View second = recyclerView.findViewHolderForLayoutPosition(1).itemView;
        assertTrue(((ImageView) second.findViewById(R.id.item_collection_thumbnail)).getDrawable() instanceof ImageLoadTask.AsyncDrawable);
        second.findViewById(R.id.imb_collection_delete).performClick();
        // Delete is tapped on row 1 before share on row 0, so the expected list names delete
        // first. No item tap happens, so no "open" entry may appear.
        recyclerView.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.imb_collection_share).performClick();
        assertEquals(Arrays.asList("delete 1 /saved/b.jpg", "share 0 /saved/a.jpg"), calls);
    }
}
