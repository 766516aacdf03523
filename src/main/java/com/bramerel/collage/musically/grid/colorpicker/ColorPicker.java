/*
 * Draws a palette as a strip of equal cells and lets touch pick one. Orientation 0 lays the cells
 * along the width, and any other value lays them along the height. onSizeChanged and setColors
 * recompute cellSize, which colorAt uses to map a touch to a cell and the draw methods use for
 * layout. setSelectedColor is the one path that changes the selection, redrawing and notifying the
 * listener. The selection survives recreation through SavedState, but the palette does not.
 */
package com.bramerel.collage.musically.grid.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import light.crown.editor.R;

public class ColorPicker extends View {
	
	/**
	 * At runtime this is a single 0 until the colors attribute or setColors supplies a palette.
	 */
	int[] colors;
    /**
     * While false, no cell is drawn at full thickness, and the first pick always notifies even
     * when it matches the default.
     */
    boolean hasSelection;
    private int orientation;
    private int selectedColor;
    /**
     * Set on ACTION_DOWN and cleared on cancel or outside, so ACTION_UP clicks only for a gesture
     * that began here.
     */
    private boolean pressed;
    
    private OnColorChangedListener listener;
    
    private RectF rect;
    private Paint paint;
    /**
     * Length of one cell along the strip; it is 0 until the view has a size.
     */
    private float cellSize;
    private int width;
    private int height;

	public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor gets the material palette so cells show in preview.
        if (isInEditMode()) {
            colors = ColorPalette.MATERIAL_COLORS;
        }
        else {
            colors = new int[1];
        }
        rect = new RectF();
        hasSelection = false;
        selectedColor = colors[0];
        orientation = 0;
        pressed = false;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        
        final TypedArray a = context.getTheme().obtainStyledAttributes(
	            attrs,
	            R.styleable.ColorPicker,
	            0, 0);
        
	    try {
	        orientation = a.getInteger(R.styleable.ColorPicker_orientation, 0);
	        if (!isInEditMode()) {
	            int colorsResourceId = a.getResourceId(R.styleable.ColorPicker_colors, -1);
	            if (colorsResourceId > 0) {
	                setColors(context.getResources().getIntArray(colorsResourceId));
	            }
	        }
	       
	        // Applied only when it indexes the current palette, becoming the initial selection
	        // before any listener can be set.
	        int defaultPosition = a.getInteger(R.styleable.ColorPicker_selected, -1);
	        int[] currentColors = getColors();
	        if (defaultPosition != -1 && defaultPosition < (currentColors != null ? currentColors.length : 0)) {
	            setSelectedColorPosition(defaultPosition);
	        }
	        a.recycle();
	    }
	    catch (Throwable e) {
	        // Errors while reading the attributes are ignored
	        a.recycle();
	    }
    }
	
	/**
	 * Divides the strip length by the color count: 600 px wide with 12 colors gives 50.
	 */
	private float updateCellSize() {
        float size;
        if (orientation == 0) {
            size = width;
        }
        else {
            size = height;
        }
        cellSize = size / (colors.length * 1.0f);
        return cellSize;
    }
	
	/**
	 * Walks the cells adding cellSize each step. Edges are inclusive, so a shared edge picks the
	 * earlier cell. With cellSize 50, x = 120 lands in the third cell (100 to 150). Points past
	 * the strip return the current selection, which setSelectedColor treats as no change.
	 */
	private int colorAt(float x, float y) {
        float start = 0;
        if (orientation == 0) {
            for (int color : colors) {
                float end = start + cellSize;
                if (start <= x && end >= x)
                    return color;
                start = end;
            }
        }
        else {
            for (int color : colors) {
                float end = start + cellSize;
                if (y >= start && y <= end)
                    return color;
                start = end;
            }
        }
        return selectedColor;
    }
	
	private void notifyColorChanged(int color) {
        if (null != listener) {
            listener.onColorChanged(color);
        }
    }

	/**
	 * Drawn for orientation 0: each cell starts where the previous one ended along x. Unselected
	 * cells are inset by 8% of the height top and bottom, so 100 px tall gives 8 to 92, while the
	 * selected color spans the full height. Cells match by value, so a color listed twice is drawn
	 * selected in both places.
	 */
	private void drawVertical(Canvas canvas) {
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = canvas.getHeight();
        int borderSize = Math.round(canvas.getHeight() * 0.08f);
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            rect.left = rect.right;
            rect.right = rect.left + cellSize;
            if (hasSelection && colors[i] == selectedColor) {
                rect.top = 0;
                rect.bottom = canvas.getHeight();
            }
            else {
                rect.top = borderSize;
                rect.bottom = canvas.getHeight() - borderSize;
            }
            canvas.drawRect(rect, paint);
        }
    }

    private boolean containsColor(int[] array, int key) {
        for (int x : array) {
            if (x == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors drawVertical along y, taking the 8% inset from the width on the left and right.
     */
    private void drawHorizontal(Canvas canvas) {
        rect.left = 0;
        rect.top = 0;
        rect.right = canvas.getWidth();
        rect.bottom = 0;
        int borderSize = Math.round(canvas.getWidth() * 0.08f);
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            rect.top = rect.bottom;
            rect.bottom = rect.top + cellSize;
            if (hasSelection && colors[i] == selectedColor) {
                rect.left = 0;
                rect.right = canvas.getWidth();
            }
            else {
                rect.left = borderSize;
                rect.right = canvas.getWidth() - borderSize;
            }
            canvas.drawRect(rect, paint);
        }
    }
	
	public int getColor() {
        return selectedColor;
    }

	public int[] getColors() {
        return colors;
    }

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 0) {
       		drawVertical(canvas);
       	}
       	else {
       	   drawHorizontal(canvas);
       	}
    }
	
	/**
	 * Only the selection is restored; the palette has to be supplied again.
	 */
	@Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            selectedColor = ss.selectedColor;
            hasSelection = ss.hasSelection;
        } else {
            super.onRestoreInstanceState(state);
        }
    }
	
	@Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.selectedColor = selectedColor;
        ss.hasSelection = hasSelection;
        return ss;
    }

	/**
	 * Written and read in the same order, selectedColor then hasSelection as 1 or 0, so both sides
	 * must change together.
	 */
	static class SavedState extends BaseSavedState {

        int selectedColor;
        boolean hasSelection;
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedColor = in.readInt();
            hasSelection = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);
            out.writeInt(selectedColor);
            out.writeInt(hasSelection ? 1 : 0);
        }

        static class SavedStateCreator implements Parcelable.Creator<SavedState> {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        }
    }
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored before updateCellSize, which reads it.
        width = w;
        height = h;
        updateCellSize();
        super.onSizeChanged(w, h, oldw, oldh);
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps getting the rest of the gesture after ACTION_DOWN.
        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	            pressed = true;
	            break;
	        }

	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_OUTSIDE: {
	            pressed = false;
	            break;
	        }

	        case MotionEvent.ACTION_UP: {
	            // The selection is applied before the click, so click handlers see the new color.
	            setSelectedColor(colorAt(event.getX(), event.getY()));
	            if (pressed) {
	                performClick();
	            }
	            break;
	        }

	        case MotionEvent.ACTION_MOVE: {
	            // Dragging updates the selection continuously, notifying once each time the cell
	            // changes.
	            setSelectedColor(colorAt(event.getX(), event.getY()));
	            break;
	        }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
	
	/**
	 * The array must be non-empty. If the current selection is absent, selection falls back to the
	 * first color without notifying and without clearing hasSelection.
	 */
	public void setColors(int[] colors) {
        this.colors = colors;
        if (!containsColor(colors, selectedColor))
            selectedColor = colors[0];
        updateCellSize();
        invalidate();
    }

	public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
	
	/**
	 * Colors not in the palette are ignored. A first pick or a real change redraws and notifies,
	 * while repeating the current color does nothing.
	 */
	public void setSelectedColor(int color) {
        if (!containsColor(colors, color))
            return;
        if (!hasSelection || selectedColor != color) {
            selectedColor = color;
            hasSelection = true;
            invalidate();
            notifyColorChanged(color);
        }
    }

	/**
	 * position must index colors, or the array access throws.
	 */
	public void setSelectedColorPosition(int position) {
        setSelectedColor(colors[position]);
    }
}
