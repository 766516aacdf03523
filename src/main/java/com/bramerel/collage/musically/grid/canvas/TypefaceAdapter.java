/*
 * Backs a font chooser list. The constructor loads every font asset up front through
 * TypefaceLoader, in the same order as the path array. getView then labels each recycled row with
 * the file name and sets that row's typeface. Items are the asset path strings and ids are
 * positions.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Font grid: one row per font asset, showing the font's name in that font.
 */
public class TypefaceAdapter extends BaseAdapter {
    Context context;
    int rowLayout;
    String[] fonts;
    List<Typeface> typefaces = new ArrayList<>();

    public TypefaceAdapter(Context context, int rowLayout, String[] fonts) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.fonts = fonts;
        // One entry per path, null where the asset fails to load, so list positions stay aligned
        // with fonts.
        for (String font : fonts) {
            this.typefaces.add(TypefaceLoader.load(context, font));
        }
    }

    @Override
    public int getCount() {
        return this.fonts.length;
    }

    @Override
    public Object getItem(int position) {
        return this.fonts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The row layout must inflate to a TextView, as the cast below assumes.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false);
        }
        TextView textView = (TextView) view;
        String name = this.fonts[position];
        // Drops the folder and the extension, so fonts/Sample.ttf shows as Sample. The name needs
        // a dot after its last slash.
        textView.setText(name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')));
        Typeface typeface = this.typefaces != null ? this.typefaces.get(position) : null;
        // A null typeface gives the default font, so a font that failed to load still shows its
        // name.
        textView.setTypeface(typeface);
        return view;
    }
}
