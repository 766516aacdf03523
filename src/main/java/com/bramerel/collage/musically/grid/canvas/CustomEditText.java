/*
 * EditText with only the inflation constructor, so layouts can name it as their edit box.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text editor's edit box.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
