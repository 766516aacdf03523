/*
 * Shows sticker categories in a drawer list and the current category's resource ids from
 * StickerCatalog in a grid. Grid taps toggle ids in `chosen`, which both the grid highlight and
 * the count text read. OK wraps each chosen id in a StickerData and hands the array to the
 * listener. The close button, close() and Back (when the drawer is shut) clear the selection and
 * call onClose. setStickerCount may run before onCreateView: updateCount skips while the text view
 * is null, and onCreateView calls it once the view exists.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.stickers.StickerCatalog;
import light.crown.editor.R;

/**
 * Sticker picker: the categories sit in a drawer, the chosen category's stickers in a grid.
 * Several stickers can be chosen; OK hands them to the listener, close and Back drop them.
 */
public class StickerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public interface StickerFragmentListener {
        void onClose();

        void onStickersSelected(StickerData[] stickers);
    }

    StickerFragmentListener listener;
    int stickerCount;
    /**
     * Outer index is the category, inner entries are resource ids; a nav list position is used
     * directly as the outer index.
     */
    int[][] stickerIds = StickerCatalog.getStickerResourceIds();
    int category;
    /**
     * Resource ids in tap order, without duplicates, since a second tap on the same id removes it;
     * OK builds the stickers in this order.
     */
    List<Integer> chosen = new ArrayList<>();
    CustomDrawerLayout drawerLayout;
    ListView navList;
    GridView grid;
    TextView countText;
    GridAdapter gridAdapter = new GridAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);
        this.drawerLayout = (CustomDrawerLayout) view.findViewById(R.id.sticker_drawer_layout);
        this.navList = (ListView) view.findViewById(R.id.sticker_nav_list);
        this.navList.setAdapter(new StickerNavAdapter(getActivity(), StickerCatalog.buildStickers(getActivity())));
        this.navList.setOnItemClickListener(this);
        this.grid = (GridView) view.findViewById(R.id.sticker_grid);
        this.grid.setAdapter(this.gridAdapter);
        this.grid.setOnItemClickListener(this);
        this.countText = (TextView) view.findViewById(R.id.sticker_count);
        view.findViewById(R.id.sticker_categories).setOnClickListener(this);
        view.findViewById(R.id.sticker_close).setOnClickListener(this);
        view.findViewById(R.id.sticker_ok).setOnClickListener(this);
        // Shows any count set through setStickerCount before the view existed.
        updateCount();
        return view;
    }

    public void setStickerFragmentListener(StickerFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * The number of stickers already on the photo, shown with the chosen ones.
     */
    public void setStickerCount(int count) {
        this.stickerCount = count;
        updateCount();
    }

    void updateCount() {
        // countText is null until onCreateView has run.
        if (this.countText != null) {
            this.countText.setText(getString(R.string.sticker_count, this.stickerCount + this.chosen.size()));
        }
    }

    public void onBackPressed() {
        // Back first shuts an open drawer; only a Back with the drawer shut discards the
        // selection.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        } else {
            close();
        }
    }

    void close() {
        this.chosen.clear();
        // Redraws the grid so the cleared selection loses its highlights.
        this.gridAdapter.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onClose();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.sticker_categories) {
            this.drawerLayout.openDrawer(Gravity.START);
        } else if (id == R.id.sticker_close) {
            close();
        } else if (id == R.id.sticker_ok) {
            // For chosen ids [a, b] this yields two StickerData with resourceId a and b, neither
            // marked as from a file.
            StickerData[] stickers = new StickerData[this.chosen.size()];
            for (int i = 0; i < stickers.length; i++) {
                stickers[i] = new StickerData(this.chosen.get(i));
            }
            // Cleared before the listener runs, so the picker starts empty the next time it is
            // shown.
            this.chosen.clear();
            this.gridAdapter.notifyDataSetChanged();
            if (this.listener != null) {
                this.listener.onStickersSelected(stickers);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == this.navList) {
            // `chosen` is kept when the category changes, so one selection can span several
            // categories.
            this.category = position;
            this.drawerLayout.closeDrawer(Gravity.START);
        } else {
            // Boxing matters here: remove(Object) removes the id value, while remove(int) would
            // remove by index. Example: the first tap on id 5 finds nothing to remove and adds it;
            // the second tap removes it.
            Integer resId = this.stickerIds[this.category][position];
            if (!this.chosen.remove(resId)) {
                this.chosen.add(resId);
            }
            updateCount();
        }
        // Both branches need a redraw: a new category changes every cell, and a toggle changes one
        // highlight.
        this.gridAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the fragment's category and `chosen` on every call, so notifyDataSetChanged after
     * changing either is what updates the grid.
     */
    class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stickerIds[category].length;
        }

        @Override
        public Object getItem(int position) {
            return stickerIds[category][position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled cell is reused as is; the item layout's root must be an ImageView for
            // this cast.
            ImageView imageView = (ImageView) view;
            if (imageView == null) {
                imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_grid, parent, false);
            }
            imageView.setImageResource(stickerIds[category][position]);
            // Marks the cell as selected when its id is among the chosen ones.
            imageView.setSelected(chosen.contains(stickerIds[category][position]));
            return imageView;
        }
    }
}
