/*
 * Shows a list of pattern icons, one per PatternItem, and reports taps on them to a
 * SelectionListener. onCreateViewHolder makes this adapter the click handler of every row, and
 * onBindViewHolder colours each row from selectedPosition. onClick clears the old highlight, tells
 * the listener, and when keepSelection is set records and highlights the tapped row. onClick needs
 * the RecyclerView saved in onAttachedToRecyclerView, so it works only after the adapter is
 * attached.
 */
package app.pattern.picker;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import light.crown.editor.R;

@SuppressLint("InflateParams")
public class CollageAdapter extends EmptyRecyclerAdapter<CollageAdapter.IconViewHolder> implements View.OnClickListener
{
    public ArrayList<PatternItem> items;
    SelectionListener listener;
    RecyclerView recyclerView;
    /**
     * Starts at 0, so the first row is drawn selected until resetSelection sets it to -1, which
     * matches no row.
     */
    int selectedPosition;
    View selectedView;
    int normalColor;
    int selectedColor;
    boolean centerCropIcons = false;
    boolean keepSelection = true;

    public CollageAdapter(ArrayList<PatternItem> items_, SelectionListener listener_, int normalColor_, int selectedColor_, boolean centerCropIcons_, boolean keepSelection_)
    {
        items = items_;
        listener = listener_;
        normalColor = normalColor_;
        selectedColor = selectedColor_;
        centerCropIcons = centerCropIcons_;
        keepSelection = keepSelection_;
    }

    @Override
    public CollageAdapter.IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with no parent, so the item root's layout_ attributes are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_view, null);
        IconViewHolder vh = new IconViewHolder(v, centerCropIcons);
        v.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, final int position)
    {
        holder.bindItem(items.get(position));
        // Every bind sets one of the two colours, so a recycled view never keeps a highlight from
        // another row.
        if (selectedPosition == position)
        {
            holder.itemView.setBackgroundColor(selectedColor);
        } else
        {
            holder.itemView.setBackgroundColor(normalColor);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onClick(View v)
    {
        int position = recyclerView.getChildAdapterPosition(v);
        // This is null when the old row is off screen, and that row then gets its normal colour
        // when it is bound again.
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForLayoutPosition(selectedPosition);
        if (vh != null)
        {
            if (vh.itemView != null)
            {
                vh.itemView.setBackgroundColor(normalColor);
            }
        }

        // The same flag that center-crops icons decides which callback runs: the item itself, or
        // just its position.
        if (centerCropIcons)
        {
            listener.onItemSelected(items.get(position));
        } else
        {
            listener.onPositionSelected(position);
        }
        // With keepSelection false, the old highlight is cleared but no new one is drawn.
        if (keepSelection)
        {
            selectedPosition = position;
            v.setBackgroundColor(selectedColor);
            selectedView = v;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv)
    {
        recyclerView = rv;
    }

    /**
     * No change is notified, so rows already on screen keep their colours until they are bound
     * again.
     */
    @Override
    public void resetSelection()
    {
        selectedView = null;
        selectedPosition = -1;
    }

    public void setItems(ArrayList<PatternItem> list)
    {
        // The adapter keeps the caller's list reference, and all rows are rebound from it.
        items = list;
        notifyDataSetChanged();
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView iconView;

        public IconViewHolder(View itemView, boolean centerCrop_)
        {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.image_view_collage_icon);
            if (centerCrop_)
            {
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        public void bindItem(PatternItem item)
        {
            // The file is decoded at full size on the calling thread; when decoding fails the view
            // is given null and shows no image.
            if (item.isFile)
            {
                iconView.setImageBitmap(BitmapFactory.decodeFile(item.path));
            } else
            {
                iconView.setImageResource(item.resId);
            }
        }
    }

    public interface SelectionListener
    {
        void onPositionSelected(int position);

        void onItemSelected(PatternItem item);
    }
}
