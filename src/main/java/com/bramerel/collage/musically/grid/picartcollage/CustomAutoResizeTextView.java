/*
 * Shrinks the text to the largest whole-pixel size that fits the view's padded area. The search
 * runs between a minimum size (12sp by default) and the last size given to setTextSize. Size
 * changes, text changes and the line-limit, caps and typeface setters call resizeText, which
 * records the available box and passes it to applyTextSize. That method runs a binary search whose
 * probe, TextFitChecker, lays the text out with a private copy of the paint, using the line limit
 * and spacing kept in this class's own fields. A listener is told each size that gets applied.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

public class CustomAutoResizeTextView extends AppCompatTextView {
    /**
     * Padded content width from the last resize; the checker wraps multi-line text to this width.
     */
    private int availableWidth;
    /**
     * Box the text must fit in; its left and top stay 0, and only right and bottom are set, in
     * resizeText.
     */
    private final RectF textBounds;
    private TextSizeListener listener;
    /**
     * Line limit seen by the checker: -1 means no limit, and 1 switches to single-line measuring
     * instead of a wrapped layout.
     */
    private int maxLines;
    private final SizeTester sizeTester;
    private float lineSpacingMultiplier;
    private float lineSpacingExtra;
    /**
     * Starts false, so overridden setters and callbacks that reach resizeText while the superclass
     * constructor runs do nothing; at that point sizeTester and textBounds are still null.
     */
    private boolean initialized;
    /**
     * Scratch paint that the checker resizes on every probe, so trial sizes never touch the paint
     * the view draws with.
     */
    private TextPaint textPaint;
    private float minTextSize;
    /**
     * Upper bound in pixels; the search treats it as exclusive, so 40.0 tries sizes up to 39.
     */
    private float maxTextSize;

    public CustomAutoResizeTextView(final Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public CustomAutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CustomAutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.lineSpacingMultiplier = 1.0f;
        this.lineSpacingExtra = 0.0f;
        this.textBounds = new RectF();
        this.initialized = false;
        final int minTextSizeScaledPx = 12;
        // 12sp converted to pixels, for example 24 px at a scaled density of 2.
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSizeScaledPx, this.getResources().getDisplayMetrics());
        // The size from attributes or style, already in pixels, becomes the starting upper bound.
        this.maxTextSize = this.getTextSize();
        this.textPaint = new TextPaint(this.getPaint());
        // The field has no initializer, so a value stored by setMaxLines or setLines while the
        // superclass constructor ran is kept; only when none was set does it become -1.
        if (this.maxLines == 0) {
            this.maxLines = -1;
        }
        this.sizeTester = new TextFitChecker(this);
        // From here on, resizeText actually resizes.
        this.initialized = true;
    }

    // Binary search over the sizes from start to end - 1 for one that fits the available space.
    private int searchTextSize(int start, final int end, final SizeTester sizeTester, final RectF availableSpace) {
        // If end is not above start, the loop never runs and start comes back, even if that size
        // does not fit.
        int lastBest = start;
        int last = -1 + end;
        // Trace with start 12, end 40, and sizes up to 20 fitting: 25 fails (last 24), 18 fits
        // (start 19), 21 fails (last 20), then 19 and 20 fit, and 20 is returned.
        while (start <= last) {
            // Parsed as (start + last) >>> 1. The unsigned shift keeps the midpoint non-negative
            // even if the sum overflows.
            final int middle = start + last >>> 1;
            // TextFitChecker only returns -1 or 1, so with it the loop always runs until start
            // passes last and never takes the early return.
            final int midValCmp = sizeTester.fits(middle, availableSpace);
            if (midValCmp < 0) {
                // When the loop ends through this branch, start equalled middle, so the value
                // stored is the size just confirmed to fit.
                lastBest = start;
                start = middle + 1;
            }
            else {
                if (midValCmp <= 0) {
                    return middle;
                }
                last = middle - 1;
                // When the loop ends through this branch, last has dropped to start - 1. That is
                // the largest size already known to fit, or one below the minimum if none did, for
                // example 11 for a start of 12.
                lastBest = last;
            }
        }
        return lastBest;
    }

    private void applyTextSize(final int minSize) {
        // The truncated maximum is the exclusive end, so the largest size tried is one below it.
        final int textSize = this.searchTextSize(minSize, (int)this.maxTextSize, this.sizeTester, this.textBounds);
        // Calling super sets the real paint size; the overrides below would only move maxTextSize
        // and search again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (this.listener != null) {
            // The listener gets the whole-pixel size just applied.
            this.listener.onTextSizeChanged(textSize);
        }
    }

    private void resizeText() {
        if (this.initialized) {
            // Truncated to whole pixels, for example 24.5 becomes 24.
            final int minSize = (int)this.minTextSize;
            // If this is zero or negative, the box is empty, RectF.contains rejects every size,
            // and the search returns one below the minimum.
            final int heightLimit = this.getMeasuredHeight() - this.getCompoundPaddingBottom() - this.getCompoundPaddingTop();
            this.availableWidth = this.getMeasuredWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
            // Zero or negative widths, as before the first layout, skip the resize entirely.
            if (this.availableWidth > 0) {
                // A fresh copy on each resize so a typeface newly set on the view reaches the
                // probe paint.
                this.textPaint = new TextPaint(this.getPaint());
                this.textBounds.right = this.availableWidth;
                this.textBounds.bottom = heightLimit;
                this.applyTextSize(minSize);
            }
        }
    }

    public boolean isBreakChar(final char prevChar, final char currentChar) {
        // Only the character before the break is examined; a line that ends after a space or
        // hyphen counts as a word break.
        return prevChar == ' ' || prevChar == '-';
    }

    @Override
    public int getMaxLines() {
        // Returns this class's tracked value rather than the superclass's, so the checker sees -1
        // when there is no limit.
        return this.maxLines;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips layout passes where the size did not actually change.
        if (w != oldw || h != oldh) {
            this.resizeText();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        this.resizeText();
    }

    @Override
    public void setAllCaps(final boolean allCaps) {
        super.setAllCaps(allCaps);
        this.resizeText();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the checker's StaticLayout; no resize runs here, so new spacing takes effect
        // on the next resize.
        this.lineSpacingMultiplier = mult;
        this.lineSpacingExtra = add;
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        // The fixed line count also becomes the limit used for fitting.
        this.maxLines = lines;
        this.resizeText();
    }

    public void setListener(final TextSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMaxLines(final int lines) {
        super.setMaxLines(lines);
        this.maxLines = lines;
        this.resizeText();
    }

    public void setMinTextSize(final float minTextSize) {
        // Taken as pixels, like maxTextSize, and truncated to an int before the search.
        this.minTextSize = minTextSize;
        this.resizeText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        this.maxLines = 1;
        this.resizeText();
    }

    @Override
    public void setSingleLine(final boolean singleLine) {
        super.setSingleLine(singleLine);
        // Turning single-line off removes the limit entirely rather than restoring an earlier one.
        this.maxLines = singleLine ? 1 : -1;
        this.resizeText();
    }

    @Override
    public void setTextSize(final float maxTextSizeValue) {
        // Stored as is, with no unit conversion, so the value is read as pixels; super is not
        // called, so the shown size changes only through the search.
        this.maxTextSize = maxTextSizeValue;
        this.resizeText();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context context = this.getContext();
        Resources resources;
        // Falls back to the system display metrics when the view has no context.
        if (context == null) {
            resources = Resources.getSystem();
        }
        else {
            resources = context.getResources();
        }
        // Converted to pixels (for example 20sp at a scale of 1.5 gives 30 px), which becomes the
        // new upper bound.
        this.maxTextSize = TypedValue.applyDimension(unit, size, resources.getDisplayMetrics());
        this.resizeText();
    }

    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
        this.resizeText();
    }

    class TextFitChecker implements SizeTester
    {
        /**
         * Measurement box reused and overwritten on each probe.
         */
        final RectF bounds;
        final CustomAutoResizeTextView view;

        TextFitChecker(final CustomAutoResizeTextView view) {
            this.bounds = new RectF();
            this.view = view;
        }

        // Returns -1 when the text fits the available space at the given size, 1 otherwise.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public int fits(final int textSize, final RectF availableSpace) {
            // Writes the probe size into the view's scratch paint; the displayed paint is
            // unchanged.
            this.view.textPaint.setTextSize(textSize);
            final TransformationMethod method = this.view.getTransformationMethod();
            String text;
            // Measures the text as it will be shown, for example upper-cased by setAllCaps, not
            // the raw text.
            if (method != null) {
                text = method.getTransformation(this.view.getText(), this.view).toString();
            }
            else {
                text = this.view.getText().toString();
            }
            final int maxLines = this.view.getMaxLines();
            // Single line: the width is the unwrapped text width and the height is one line's font
            // spacing.
            if (maxLines == 1) {
                this.bounds.right = this.view.textPaint.measureText(text);
                this.bounds.bottom = this.view.textPaint.getFontSpacing();
            }
            else {
                // Wraps at the available width with the tracked spacing; includePad true adds font
                // padding to the height.
                final StaticLayout layout = new StaticLayout(text, this.view.textPaint, this.view.availableWidth, Layout.Alignment.ALIGN_NORMAL, this.view.lineSpacingMultiplier, this.view.lineSpacingExtra, true);
                // Too many lines fails at once, before widths are measured.
                if (this.view.getMaxLines() != -1 && layout.getLineCount() > this.view.getMaxLines()) {
                    return 1;
                }
                this.bounds.bottom = layout.getHeight();
                final int lineCount = layout.getLineCount();
                int maxWidth = -1;
                for (int index = 0; index < lineCount; ++index) {
                    final int end = layout.getLineEnd(index);
                    // Every line except the last must end at a word break; a wrap inside a word
                    // means the size is too big. Another line follows here, so end is below the
                    // text length and charAt(end) is valid.
                    if (index < lineCount - 1 && end > 0) {
                        boolean isValidBreak;
                        try {
                            isValidBreak = this.view.isBreakChar(text.charAt(end - 1), text.charAt(end));
                        }
                        catch (StringIndexOutOfBoundsException e) {
                            // Rethrown with the text and the offset added to the message.
                            throw new StringIndexOutOfBoundsException(e.getMessage() + "\nText: " + text + ", end value: " + Integer.toString(end));
                        }
                        if (!isValidBreak) {
                            return 1;
                        }
                    }
                    if (maxWidth < layout.getLineRight(index) - layout.getLineLeft(index)) {
                        // The widest line, in whole pixels, sets the box width.
                        maxWidth = (int)layout.getLineRight(index) - (int)layout.getLineLeft(index);
                    }
                }
                this.bounds.right = maxWidth;
            }
            // Moved to the origin so contains compares it with availableSpace, whose left and top
            // are 0.
            this.bounds.offsetTo(0.0f, 0.0f);
            if (availableSpace.contains(this.bounds)) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Probe used by the search: negative means the size fits, positive means too big, and zero
     * would end the search at that size.
     */
    private interface SizeTester
    {
        int fits(final int textSize, final RectF availableSpace);
    }

    /**
     * Notified with the pixel size after each search.
     */
    public interface TextSizeListener
    {
        void onTextSizeChanged(final int textSize);
    }

}
