/*
 * Owns the single text editor fragment, found by EDITOR_TAG, and the text views inside a sticker
 * layer. openEditor records editedView and attaches a listener from createListener. When the user
 * confirms, the listener either updates that view's TextItem or adds a new TextStickerView, then
 * clears editedView and removes the fragment. Across recreation, saveState and restoreState carry
 * the layer's TextItems, and restore gives a surviving fragment a fresh listener. drawText and
 * getTextBounds are static, so export code can draw a TextItem without any view.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import light.crown.editor.R;

/**
 * Controller of the text layer: opens TextEditorFragment, adds a text view to the layer or
 * updates the edited one on OK, closes the editor on Back, keeps the layer's texts across
 * recreation and draws a text item for the export.
 */
public class FontCatalog {
    /** Font assets offered by the editor's font grid. */
    public static String[] fonts = {"fonts/DejaVuSerif.ttf", "fonts/DejaVuSansMono.ttf", "fonts/GreatVibes-Regular.ttf"};
    /**
     * Every lookup of the editor fragment goes through this tag.
     */
    static final String EDITOR_TAG = "textEditorFragmentTag";
    /**
     * Bundle key for the list of TextItems.
     */
    static final String STATE_KEY = "text_items";

    /**
     * Decoded on the first addTextView and shared by every text view.
     */
    Bitmap removeIcon;
    Bitmap scaleIcon;
    /**
     * View being edited, or null for new text; the confirm listener reads it.
     */
    TextStickerView editedView;
    /**
     * Remembered so a tap on a text view can reopen the editor in the same container.
     */
    int containerId;

    public void applyToStickerLayer(FragmentActivity activity, ViewGroup layer, int containerId) {
        openEditor(activity, layer, containerId, null);
    }

    /**
     * Opens the editor on a new text (view null) or on the text of the given view.
     */
    void openEditor(FragmentActivity activity, ViewGroup layer, int containerId, TextStickerView view) {
        this.editedView = view;
        this.containerId = containerId;
        TextEditorFragment fragment = new TextEditorFragment();
        Bundle args = new Bundle();
        if (view != null) {
            // Only an edit passes text_data; a new text gets arguments without it.
            args.putSerializable("text_data", view.getTextData());
        }
        fragment.setArguments(args);
        fragment.setListener(createListener(activity, layer));
        // Removes any earlier editor first, so at most one fragment carries the tag.
        // commitAllowingStateLoss lets the change go through even after the state has been saved.
        closeEditor(activity);
        activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, EDITOR_TAG).commitAllowingStateLoss();
    }

    TextEditorFragment.TextConfirmListener createListener(final FragmentActivity activity, final ViewGroup layer) {
        return new TextEditorFragment.TextConfirmListener() {
            @Override
            public void onTextConfirmed(TextItem textItem) {
                // If the edited view has since left the layer, for example through its remove
                // handle, the confirmed text becomes a new view.
                if (editedView != null && editedView.getParent() == layer) {
                    editedView.getTextData().copyFrom(textItem);
                    editedView.invalidate();
                } else {
                    // Copies into a fresh item so the view does not share the fragment's TextItem.
                    TextItem item = new TextItem();
                    item.copyFrom(textItem);
                    addTextView(activity, layer, item);
                }
                // Cleared so that a later confirm from a fresh open adds new text.
                editedView = null;
                closeEditor(activity);
            }
        };
    }

    void addTextView(final FragmentActivity activity, final ViewGroup layer, TextItem item) {
        if (this.removeIcon == null) {
            this.removeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
            this.scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
        }
        final TextStickerView view = new TextStickerView(activity, item, this.removeIcon, this.scaleIcon);
        view.setTextAndStickerSelectedListener(new TextStickerView.SelectionListener() {
            @Override
            public void onViewSelected(DecorateView selected) {
                // Moves the view to the end of the layer's children, so it draws above the others.
                selected.bringToFront();
            }

            @Override
            public void onStickerSelected(Sticker sticker) {
                // A tap on the already selected text opens it in the editor.
                openEditor(activity, layer, containerId, view);
            }
        });
        // Deselects the existing layers so the new view is the only one selected.
        consumeBack(layer);
        layer.addView(view);
        view.setDecorateViewSelected(true);
    }

    /**
     * Back while a font or colour grid is open goes back to the keyboard page.
     */
    public boolean dismissPanel(FragmentActivity activity) {
        TextEditorFragment fragment = (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        // A null fontGrid means the fragment's views do not exist yet.
        if (fragment == null || !fragment.isVisible() || fragment.fontGrid == null) {
            return false;
        }
        if (fragment.fontGrid.getVisibility() == View.VISIBLE || fragment.colorContainer.getVisibility() == View.VISIBLE
                || fragment.backgroundColorContainer.getVisibility() == View.VISIBLE) {
            fragment.selectTab(fragment.keyboardTab);
            return true;
        }
        return false;
    }

    /**
     * True when an editor was found; removal is committed asynchronously.
     */
    public boolean closeEditor(FragmentActivity activity) {
        TextEditorFragment fragment = (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (fragment == null) {
            return false;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        return true;
    }

    /**
     * Deselects every layer; true when one was selected.
     */
    public static boolean consumeBack(ViewGroup layer) {
        boolean consumed = false;
        for (int i = 0; i < layer.getChildCount(); i++) {
            View child = layer.getChildAt(i);
            // Reads the package-visible field directly, so no getter is needed.
            if (child instanceof DecorateView && ((DecorateView) child).selected) {
                ((DecorateView) child).setDecorateViewSelected(false);
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * After recreation an editor restored by the fragment manager gets its listener back.
     */
    public void restore(FragmentActivity activity, ViewGroup layer, int containerId) {
        this.containerId = containerId;
        TextEditorFragment fragment = (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (fragment != null) {
            fragment.setListener(createListener(activity, layer));
        }
    }

    /**
     * Items are collected in child order, which is also drawing order, so restoring keeps the
     * stacking. The list goes into the Bundle as a Serializable.
     */
    public void saveState(Bundle outState, ViewGroup layer, Matrix matrix) {
        ArrayList<TextItem> items = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof TextStickerView) {
                items.add(((TextStickerView) layer.getChildAt(i)).getTextData());
            }
        }
        outState.putSerializable(STATE_KEY, items);
    }

    @SuppressWarnings("unchecked")
    public void restoreState(FragmentActivity activity, Bundle state, ViewGroup layer, int containerId, Matrix matrix) {
        // Null when nothing was saved under the key.
        ArrayList<TextItem> items = (ArrayList<TextItem>) state.getSerializable(STATE_KEY);
        if (items != null) {
            for (TextItem item : items) {
                addTextView(activity, layer, item);
            }
            // addTextView leaves the last added view selected; this clears it so the layer is
            // restored with nothing selected.
            consumeBack(layer);
        }
        // Runs even without saved items, so an editor left open still gets its listener.
        restore(activity, layer, containerId);
    }

    /**
     * Bounds of the text block before the matrix: x is its left edge and y the first baseline.
     */
    static RectF getTextBounds(TextItem item) {
        // Java's split drops trailing empty strings, so "a\n\n" counts as one line; "" still gives
        // one line.
        String[] lines = item.text.split("\n");
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, item.paint.measureText(line));
        }
        // ascent is negative, so top lies above the first baseline. With y 100, ascent -30, three
        // lines and a spacing of 40, the bounds run from 70 to 190.
        float top = item.y + item.paint.ascent();
        return new RectF(item.x, top, item.x + width, top + lines.length * item.paint.getFontSpacing());
    }

    /**
     * Draws the background, then each line aligned inside the block as the paint's alignment
     * says.
     */
    public static void drawText(Canvas canvas, TextItem item, int viewWidth) {
        RectF bounds = getTextBounds(item);
        // A colour of 0 means no background.
        if (item.getBackgroundColor() != 0) {
            Paint background = new Paint();
            background.setColor(item.getBackgroundColor());
            canvas.drawRect(bounds, background);
        }
        // Offsets the x from the left edge by half the width per alignment step. With left 50 and
        // width 200, a value of 1 gives 150, the centre, and 2 gives 250, the right edge.
        float lineX = bounds.left + bounds.width() * TextAlignResolver.getAlignment(item.paint) / 2f;
        String[] lines = item.text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Each line's baseline lies one font spacing below the one before, matching the height
            // used in getTextBounds.
            canvas.drawText(lines[i], lineX, item.y + i * item.paint.getFontSpacing(), item.paint);
        }
    }
}
