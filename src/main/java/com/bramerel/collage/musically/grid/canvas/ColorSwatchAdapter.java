/*
 * Supplies a list or grid with plain coloured views. Positions are shifted by one so that item 0
 * holds the constructor's colour and position n holds GRADIENT_COLORS[n - 1]; getView reads the
 * colour through getItem.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.bramerel.collage.musically.grid.colorpicker.ColorPalette;

/**
 * Colour grid: item 0 is the given first colour, then the colour picker's gradient palette.
 */
public class ColorSwatchAdapter extends BaseAdapter {
    Context context;
    int firstColor;

    public ColorSwatchAdapter(Context context, int firstColor) {
        this.context = context;
        this.firstColor = firstColor;
    }

    @Override
    public int getCount() {
        // One more than the palette for the first colour.
        return ColorPalette.GRADIENT_COLORS.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // For example, position 3 gives GRADIENT_COLORS[2].
        return position == 0 ? this.firstColor : ColorPalette.GRADIENT_COLORS[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = new View(this.context);
            // A 40 dp row height; at density 2 that is 80 pixels. Recycled views keep their size
            // and only get a new colour.
            int size = (int) (40 * this.context.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        // Unboxes the Integer that getItem returns.
        view.setBackgroundColor((Integer) getItem(position));
        return view;
    }
}
