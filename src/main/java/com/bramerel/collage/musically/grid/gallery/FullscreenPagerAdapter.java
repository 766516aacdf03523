/*
 * Supplies one page per MediaItem for the fullscreen ViewPager. Each page inflates a layout and
 * loads its image through ImageLoadTask, showing a placeholder until the image arrives. Pages are
 * tracked by their root view, which instantiateItem adds and destroyItem removes.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.loader.ImageLoadTask;
import light.crown.editor.R;
import com.bramerel.collage.musically.grid.collage.ImageUtils;

public class FullscreenPagerAdapter extends PagerAdapter {
    private final Context context;
    private ArrayList<MediaItem> items;
    private Bitmap placeholder;
    private int thumbnailSize;

    public FullscreenPagerAdapter(Context context, ArrayList<MediaItem> items) {
        this.context = context;
        this.items = items;
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
        // Same size computation as the grid adapter, done once per adapter.
        this.thumbnailSize = ImageUtils.getThumbnailSize(context, 1, 1500.0F);
    }

    private void loadImage(long imageId, ImageView imageView, MediaItem currentItem) {
        if (ImageLoadTask.cancelPotentialWork(imageId, imageView)) {
            // Passes true where the grid adapter passes false, and the page position is the key
            // given to cancelPotentialWork and to execute.
            ImageLoadTask bitmapWorkerTask = new ImageLoadTask(this.context, imageView, currentItem, true, this.thumbnailSize);
            imageView.setImageDrawable(new ImageLoadTask.AsyncDrawable(this.context.getResources(), this.placeholder, bitmapWorkerTask));
            bitmapWorkerTask.execute(new Long[]{Long.valueOf(imageId)});
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        View view = layoutInflater.inflate(R.layout.layout_fullscreen, container, false);
        // For an out-of-range position, the inflated view is returned but never added to the
        // container.
        if (position < this.items.size()) {
            ImageView imageView = view.findViewById(R.id.imv_fullscreen_content);
            this.loadImage((long) position, imageView, this.items.get(position));
            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of layout_fullscreen to be a RelativeLayout; the view removed
        // is the same one returned from instantiateItem.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Comparing references works because instantiateItem returns the page view itself as its
        // key.
        return view == (RelativeLayout) object;
    }
}
