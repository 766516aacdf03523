/*
 * Keeps two pairs of choices. fx and frame change as buttons are tapped, while appliedFx and
 * appliedFrame change only on apply; cancel and canGoBack copy the applied pair back. With preview
 * on, each tap redraws through deliver; with it off, only apply redraws. showState mirrors the tab
 * and the selection into the views whenever the layout exists.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import light.crown.editor.R;

/**
 * Effect panel with an fx tab (index 0) and a frame tab (index 1). Its buttons call the activity's
 * myClickHandler, which passes their ids to highlightItem. The chosen effect and frame are drawn
 * from the set bitmap and handed to the BitmapCallback; null when neither is chosen.
 */
public class SquareLibraryFragment extends Fragment {

    /**
     * The index in each array is the value kept in fx or frame. One loop walks the fx and frame
     * arrays together, so both must keep the same length.
     */
    private static final int[] FX_IDS = {R.id.lib_fx_none, R.id.lib_fx_grey, R.id.lib_fx_sepia, R.id.lib_fx_invert};
    private static final int[] FRAME_IDS = {R.id.lib_frame_none, R.id.lib_frame_white, R.id.lib_frame_black, R.id.lib_frame_pink};
    /**
     * Border colours by frame index. Entry 0 is never read, because deliver strokes a border only
     * when frame is above 0.
     */
    private static final int[] FRAME_COLORS = {0, 0xFFFFFFFF, 0xFF000000, 0xFFE91E63};

    private View rootView;
    private Bitmap bitmap;
    private BitmapCallback callback;
    private boolean previewEnabled;
    private boolean animated;
    private int selectedIndex;
    private int fx;
    private int frame;
    private int appliedFx;
    private int appliedFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_square_library, container, false);
        // Applies a tab or choice set before the view existed, since showState does nothing while
        // rootView is null.
        showState();
        return this.rootView;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmapCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Shows the fx tab for 0 and the frame tab for 1.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        showState();
        // Fades the whole panel in on a tab change, but only once the view exists.
        if (this.animated && this.rootView != null) {
            this.rootView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
    }

    /**
     * Back to the start of the panel: the fx tab.
     */
    public void reset() {
        setSelectedIndex(0);
    }

    /**
     * Draws the current choice again from the bitmap set last.
     */
    public void refresh() {
        deliver();
    }

    /**
     * Chooses the effect or frame of the clicked button; cancel returns to the last applied
     * choice, apply keeps the current one.
     */
    public void highlightItem(int viewId) {
        if (viewId == R.id.button_lib_cancel) {
            // Restores the applied pair and redraws, so the callback gets the last applied result,
            // or null if nothing was applied.
            this.fx = this.appliedFx;
            this.frame = this.appliedFrame;
            deliver();
        } else if (viewId == R.id.button_apply_filter) {
            this.appliedFx = this.fx;
            this.appliedFrame = this.frame;
            // With preview on, the current choice was already delivered when it was tapped, so
            // apply only records it.
            if (!this.previewEnabled) {
                deliver();
            }
        } else {
            // The id is checked against both arrays at each index, and an id found in neither
            // changes nothing. For example, the grey button sets fx to 1 and keeps frame.
            for (int i = 0; i < FX_IDS.length; i++) {
                if (viewId == FX_IDS[i]) {
                    this.fx = i;
                } else if (viewId == FRAME_IDS[i]) {
                    this.frame = i;
                }
            }
            // Without preview a tapped choice is only highlighted until apply.
            if (this.previewEnabled) {
                deliver();
            }
        }
        // Runs after every branch so the selected states follow the new choice.
        showState();
    }

    /**
     * Back inside the panel drops a choice not yet applied; false when there is none.
     */
    public boolean canGoBack() {
        // When the current pair equals the applied one, Back is left to the caller.
        if (this.fx == this.appliedFx && this.frame == this.appliedFrame) {
            return false;
        }
        // Cancelling also redraws the applied choice and reports it to the callback.
        highlightItem(R.id.button_lib_cancel);
        return true;
    }

    private void showState() {
        if (this.rootView == null) {
            return;
        }
        this.rootView.findViewById(R.id.lib_fx_items).setVisibility(this.selectedIndex == 0 ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.lib_frame_items).setVisibility(this.selectedIndex == 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < FX_IDS.length; i++) {
            this.rootView.findViewById(FX_IDS[i]).setSelected(i == this.fx);
            this.rootView.findViewById(FRAME_IDS[i]).setSelected(i == this.frame);
        }
    }

    private void deliver() {
        // Nothing is drawn until both callback and bitmap are set; calling refresh after setBitmap
        // draws again.
        if (this.callback == null || this.bitmap == null) {
            return;
        }
        if (this.fx == 0 && this.frame == 0) {
            // With no effect and no frame, the callback gets null and no new bitmap is made.
            this.callback.onBitmapReady(null);
            return;
        }
        // Makes a new bitmap on every call; the set bitmap is only read.
        Bitmap out = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        // Grey and sepia both start by removing all saturation.
        if (this.fx == 1 || this.fx == 2) {
            matrix.setSaturation(0);
        }
        if (this.fx == 2) {
            // Sepia then scales the grey's red, green and blue by 1.07, 0.95 and 0.78. A mid grey
            // of 128 becomes about 137, 122 and 100.
            matrix.postConcat(new ColorMatrix(new float[]{1.07f, 0, 0, 0, 0, 0, 0.95f, 0, 0, 0, 0, 0, 0.78f, 0, 0, 0, 0, 0, 1, 0}));
        } else if (this.fx == 3) {
            // Invert replaces the whole matrix so each colour channel becomes 255 minus itself and
            // alpha is kept. With fx 0 and a frame, the matrix stays the identity.
            matrix.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
        }
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(this.bitmap, 0, 0, paint);
        if (this.frame > 0) {
            Paint border = new Paint();
            border.setColor(FRAME_COLORS[this.frame]);
            border.setStyle(Paint.Style.STROKE);
            // The stroke is a twelfth of the shorter side, centred on a rectangle inset by half of
            // it. A 600x900 bitmap therefore gets a 50-pixel border covering the outer 50 pixels
            // of every side.
            float width = Math.min(out.getWidth(), out.getHeight()) / 12.0f;
            border.setStrokeWidth(width);
            canvas.drawRect(width / 2, width / 2, out.getWidth() - width / 2, out.getHeight() - width / 2, border);
        }
        // The callback gets a new bitmap on every delivery that draws one.
        this.callback.onBitmapReady(out);
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}
