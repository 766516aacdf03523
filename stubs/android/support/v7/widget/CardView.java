// Stand-in for the support library's CardView (not served for this build): a FrameLayout raised as a card (2dp, the card's default elevation).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ignores cardElevation, cardCornerRadius and cardBackgroundColor, which the library's
        // CardView applies.
        setElevation(2 * getResources().getDisplayMetrics().density);
    }
}
