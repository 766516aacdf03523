/*
 * Shows a list of StickerData as images in a caller-chosen item layout, which must contain
 * image_view_pattern. Items with a path are decoded from the app's assets during binding; the
 * others show resourceId. As in HairColorAdapter, the view tag carries the position. A click
 * reports the item and its position, and in single-select mode moves the highlight first.
 * selectedPosition starts at -1, so nothing is highlighted at first.
 */
package editor.base.app.shared.common.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import light.crown.editor.R;

/**
 * Thumbnails of StickerData items: an asset path when the item has one, else its drawable.
 */
public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.ItemHolder> implements View.OnClickListener {

    private final List<StickerData> items;
    private final Context context;
    private final int itemLayout;
    private ItemClickListener listener;
    /**
     * Turning this off hides the highlight without changing selectedPosition.
     */
    private boolean showSelection = true;
    private boolean singleSelect;
    /**
     * -1 matches no row.
     */
    private int selectedPosition = -1;

    public PatternAdapter(List<StickerData> items, Context context, int itemLayout) {
        this.items = items;
        this.context = context;
        this.itemLayout = itemLayout;
    }

    /**
     * Whether the selected item is drawn highlighted.
     */
    public void setShowSelection(boolean showSelection) {
        // Does not rebind; it takes effect as rows are bound again.
        this.showSelection = showSelection;
    }

    /**
     * With singleSelect a click moves the selection to the clicked item.
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(this.itemLayout, parent, false);
        v.setOnClickListener(this);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        StickerData data = this.items.get(position);
        holder.itemView.setTag(position);
        // Unselected rows get a transparent background, so a recycled view drops an old highlight.
        holder.itemView.setBackgroundResource(this.showSelection && position == this.selectedPosition ? R.color.red_main : android.R.color.transparent);
        // Items built from a resource id have no path.
        if (data.getPath() == null) {
            holder.image.setImageResource(data.resourceId);
            return;
        }
        // The path is opened relative to the app's assets, and the decode happens in
        // onBindViewHolder itself. Try-with-resources closes the stream on both the success and
        // the failure path.
        try (InputStream in = this.context.getAssets().open(data.getPath())) {
            holder.image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // A missing asset clears the image, so a recycled view does not keep the previous
            // item's picture.
            holder.image.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position from the last bind.
        int position = (Integer) v.getTag();
        if (this.singleSelect) {
            setSelectedPosition(position);
        }
        if (this.listener != null) {
            this.listener.onItemClick(this.items.get(position), position);
        }
    }

    public interface ItemClickListener {
        void onItemClick(StickerData data, int position);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ItemHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.image_view_pattern);
        }
    }
}
