/*
 * Binds a list of MediaItem entries to grid cells. Each cell shows a thumbnail that loads in the
 * background, plus a share button and a delete button, and routes taps on the image and both
 * buttons to one OnItemActionListener. The list is held by reference, so removeItem changes the
 * caller's list, and the caller must notify the adapter afterwards. Loading is handed to
 * ImageLoadTask, which shows the shared placeholder bitmap until the image arrives.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

import app.loader.ImageLoadTask;
import light.crown.editor.R;
import com.bramerel.collage.musically.grid.collage.ImageUtils;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {
    /**
     * Decoded once per adapter and shared by every pending cell as the image shown while its load
     * runs.
     */
    private final Bitmap placeholder;
    private Context context;
    private OnItemActionListener listener;
    private List<MediaItem> items;
    private int thumbnailSize;

    public CollectionAdapter(Context context, List<MediaItem> items) {
        this.items = items;
        this.context = context;
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
        // Target size handed to every ImageLoadTask; it is computed once so binding a row does not
        // recompute it.
        thumbnailSize = ImageUtils.getThumbnailSize(context, 1, 1500.0F);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void loadThumbnail(long imageId, ImageView imageView, MediaItem currentItem) {
        // Starts a load only when cancelPotentialWork says the view needs one, so rebinding a recycled
        // row does not queue duplicate work.
        if (ImageLoadTask.cancelPotentialWork(imageId, imageView)) {
            ImageLoadTask bitmapWorkerTask = new ImageLoadTask(this.context, imageView, currentItem, false, thumbnailSize);
            imageView.setImageDrawable(new ImageLoadTask.AsyncDrawable(this.context.getResources(), this.placeholder, bitmapWorkerTask));
            bitmapWorkerTask.execute(new Long[]{Long.valueOf(imageId)});
        }
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        // The row position, not a media id, is the key given to cancelPotentialWork and to
        // execute; the MediaItem for that row is passed alongside it.
        loadThumbnail((long) position, holder.thumbnail, this.items.get(position));
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CollectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false));
    }

    /**
     * Only changes the backing list and sends no notify call, so the caller must refresh the view,
     * as the delete dialog does with notifyDataSetChanged.
     */
    public void removeItem(int index) {
        this.items.remove(index);
    }

    public interface OnItemActionListener {
        void onDelete(View view, int position, String path);

        void onItemClick(View view, int position);

        void onShare(View view, int position, String path);
    }

    public class CollectionViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageButton shareButton;
        ImageButton deleteButton;

        /**
         * The click handlers read the adapter's listener field at click time, so setListener may
         * be called after holders exist; with no listener, taps do nothing.
         */
        public CollectionViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.item_collection_thumbnail);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
            shareButton = view.findViewById(R.id.imb_collection_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // getAdapterPosition returns -1 (NO_POSITION) while the holder is detached
                        // or its data is pending, and the list may have shrunk after a delete, so
                        // both bounds are checked before items.get.
                        if (position >= 0 && position < items.size()) {
                            listener.onShare(v, getAdapterPosition(), items.get(position).getPath());
                        }
                    }
                }
            });
            deleteButton = view.findViewById(R.id.imb_collection_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position >= 0 && position < items.size()) {
                            listener.onDelete(v, getAdapterPosition(), items.get(position).getPath());
                        }
                    }
                }
            });
        }
    }
}
