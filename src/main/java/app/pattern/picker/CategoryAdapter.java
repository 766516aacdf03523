/*
 * Binds one swatch row per palette entry, storing the row's position as its view tag. A click
 * reads that tag back, remembers the position, reports the colour to the listener and rebinds
 * every row so that only the chosen row shows selectedColor as its background.
 */
package app.pattern.picker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.storage.ColorPalette;
import light.crown.editor.R;

/**
 * Colour swatches of ColorPalette.PALETTE; a click reports the colour itself, not its position.
 */
public class CategoryAdapter extends EmptyRecyclerAdapter<CategoryAdapter.SwatchHolder> implements View.OnClickListener
{
    CollageAdapter.SelectionListener listener;
    int normalColor;
    int selectedColor;
    /**
     * -1 means no row is highlighted.
     */
    int selectedPosition = -1;

    public CategoryAdapter(CollageAdapter.SelectionListener listener_, int normalColor_, int selectedColor_)
    {
        listener = listener_;
        normalColor = normalColor_;
        selectedColor = selectedColor_;
    }

    @Override
    public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_swatch, parent, false);
        v.setOnClickListener(this);
        return new SwatchHolder(v);
    }

    @Override
    public void onBindViewHolder(SwatchHolder holder, int position)
    {
        // Read back in onClick; a recycled view gets the tag of its new position at each bind.
        holder.itemView.setTag(position);
        // The row background marks the selection, while the inner swatch shows the palette colour.
        holder.itemView.setBackgroundColor(position == selectedPosition ? selectedColor : normalColor);
        holder.itemView.findViewById(R.id.color_swatch).setBackgroundColor(ColorPalette.PALETTE[position]);
    }

    @Override
    public int getItemCount()
    {
        return ColorPalette.PALETTE.length;
    }

    @Override
    public void onClick(View v)
    {
        // The tag holds the boxed position set during binding.
        selectedPosition = (Integer) v.getTag();
        listener.onPositionSelected(ColorPalette.PALETTE[selectedPosition]);
        // Rebinds all rows, so the previously chosen row loses its highlight as well.
        notifyDataSetChanged();
    }

    @Override
    public void resetSelection()
    {
        // Only clears the index; rows lose their highlight the next time they are bound.
        selectedPosition = -1;
    }

    static class SwatchHolder extends RecyclerView.ViewHolder
    {
        SwatchHolder(View itemView)
        {
            super(itemView);
        }
    }
}
