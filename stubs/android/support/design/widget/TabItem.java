// Stand-in for the design library's TabItem (not served for this build): declares a TabLayout tab in a layout (android:text).
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public final class TabItem extends View {
    final CharSequence text;

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only android:text; the library's TabItem also reads android:icon and
        // android:layout.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        text = a.getText(0);
        a.recycle();
    }
}
