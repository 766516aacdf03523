/*
 * Loads a MediaItem's bitmap on a worker thread and sets it on an ImageView. Each view carries an
 * AsyncDrawable that holds a weak link back to the task bound to that view. cancelPotentialWork
 * reads that link: it returns true when the view has no task or its task was just cancelled, and
 * false when the task is already loading the same id. onPostExecute sets the bitmap only if the
 * view still exists and its drawable still points at this task.
 */
package app.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.bramerel.collage.musically.grid.gallery.MediaItem;

import java.lang.ref.WeakReference;

import light.crown.editor.R;

public class ImageLoadTask extends ThreadPoolAsyncTask<Long, Void, Bitmap> {
    /**
     * Assigned from the first execute parameter only once doInBackground starts; until then it is
     * 0, which cancelPotentialWork never treats as a match.
     */
    private long bitmapId = 0;
    private Context context;
    /**
     * Weak so that a pending load does not keep a discarded view alive; get may return null by the
     * time onPostExecute runs.
     */
    private final WeakReference<ImageView> imageViewReference;
    private MediaItem imageSource;
    private boolean preferThumbnail;
    private int thumbnailSize;

    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable does not keep its task alive; getTask returns null once the task
         * has been collected.
         */
        private final WeakReference<ImageLoadTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ImageLoadTask bitmapWorkerTask) {
            super(res, bitmap);
            this.bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
        }

        public ImageLoadTask getTask() {
            return this.bitmapWorkerTaskReference.get();
        }
    }

    public ImageLoadTask(Context context, ImageView imageView, MediaItem imageSource, boolean preferThumbnail, int thumbnailSize) {
        this.imageViewReference = new WeakReference(imageView);
        this.imageSource = imageSource;
        this.preferThumbnail = preferThumbnail;
        this.context = context;
        this.thumbnailSize = thumbnailSize;
    }

    private static ImageLoadTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    public static boolean cancelPotentialWork(long bitmapId, ImageView imageView) {
        ImageLoadTask bitmapWorkerTask = getBitmapTask(imageView);
        if (bitmapWorkerTask == null) {
            return true;
        }
        // Example: if the view's task is loading id 42, a request for 42 returns false and leaves
        // that task running. A request for 43 cancels it and returns true.
        if (bitmapWorkerTask.bitmapId != 0 && bitmapWorkerTask.bitmapId == bitmapId) {
            return false;
        }
        bitmapWorkerTask.cancel(true);
        return true;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {
        this.bitmapId = params[0];
        Bitmap bitmap;
        try {
            // The full bitmap is loaded when thumbnails are not preferred or the item has no
            // thumbnail source.
            if (this.preferThumbnail && this.imageSource.getThumbnailSource() != null) {
                bitmap = this.imageSource.loadThumbnail(this.thumbnailSize);
            } else {
                bitmap = this.imageSource.loadBitmap();
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            bitmap = null;
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap means doInBackground caught a failure; the message text comes from the
        // string resources through the stored context.
        if (bitmap == null) {
            Context context = this.context;
            Toast.makeText(context, context.getString(R.string.exception_load_bitmap), Toast.LENGTH_SHORT).show();
        }
        if (isCancelled()) {
            bitmap = null;
        }
        if (this.imageViewReference != null && bitmap != null && !bitmap.isRecycled()) {
            ImageView imageView = this.imageViewReference.get();
            // Comparing against the view's current task drops results for views that have since
            // been bound to a different load.
            if (this == getBitmapTask(imageView) && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
