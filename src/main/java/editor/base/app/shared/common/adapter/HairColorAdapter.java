/*
 * Lists one "no tint" swatch followed by one swatch per ColorPalette.PALETTE entry. Each item view
 * carries its position in its tag, so a single click listener serves every row. A click reports
 * that index to the listener and, with autoSelect, first moves the red highlight. Index 0 means no
 * tint and index i means PALETTE[i - 1].
 */
package editor.base.app.shared.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.storage.ColorPalette;
import light.crown.editor.R;

/**
 * Tint list for a sticker: item 0 is no tint, item i is ColorPalette.PALETTE[i - 1].
 */
public class HairColorAdapter extends RecyclerView.Adapter<HairColorAdapter.SwatchHolder> implements View.OnClickListener {

    private final Context context;
    private ColorSelectListener listener;
    private boolean autoSelect;
    /**
     * Starts at 0, so the no-tint item is highlighted until another index is set.
     */
    private int selectedIndex;

    public HairColorAdapter(Context context) {
        this.context = context;
    }

    /**
     * With autoSelect a click also moves the highlight to the clicked item.
     */
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setOnColorSelectedListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // Rebinds every row so the previously highlighted one is redrawn plain.
        notifyDataSetChanged();
    }

    @Override
    public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.item_color_swatch, parent, false);
        // Attached once per created view; the position comes from the tag set on each bind, so a
        // recycled view reports its current row.
        v.setOnClickListener(this);
        return new SwatchHolder(v);
    }

    @Override
    public void onBindViewHolder(SwatchHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setBackgroundResource(position == this.selectedIndex ? R.color.red_main : R.color.item_view_flipper_background);
        View swatch = holder.itemView.findViewById(R.id.color_swatch);
        if (position == 0) {
            swatch.setBackgroundResource(R.drawable.no_pattern);
        } else {
            swatch.setBackgroundColor(ColorPalette.PALETTE[position - 1]);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for no tint: a 12-colour palette gives 13 rows.
        return ColorPalette.PALETTE.length + 1;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (this.autoSelect) {
            // The highlight moves before the listener runs.
            setSelectedIndex(index);
        }
        if (this.listener != null) {
            this.listener.onColorSelected(index);
        }
    }

    public interface ColorSelectListener {
        void onColorSelected(int index);
    }

    static class SwatchHolder extends RecyclerView.ViewHolder {
        SwatchHolder(View itemView) {
            super(itemView);
        }
    }
}
