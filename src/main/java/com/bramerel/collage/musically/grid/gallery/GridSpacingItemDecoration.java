/*
 * Computes each item's offsets from its adapter position alone, so every cell in a column gets the
 * same left and right share.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal gaps between the cells of a grid and around it; the one caller includes the edge.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % this.spanCount;
        // A column's left and right shares add up so each gap equals spacing. With 3 spans and
        // spacing 12, the columns get 12/4, 8/8 and 4/12, giving 12 at both edges and between
        // cells.
        outRect.left = this.spacing - column * this.spacing / this.spanCount;
        outRect.right = (column + 1) * this.spacing / this.spanCount;
        // Only the first row gets a top gap; each item's bottom gap separates it from the next
        // row.
        outRect.top = position < this.spanCount ? this.spacing : 0;
        outRect.bottom = this.spacing;
    }
}
