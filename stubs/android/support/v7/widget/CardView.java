// Stand-in for the support library's CardView (not served for this build): a FrameLayout drawn as a raised white card with rounded corners.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        if (getBackground() == null) {
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xFFFFFFFF);
            card.setCornerRadius(2 * dp);
            setBackground(card);
        }
        if (getElevation() == 0) {
            setElevation(2 * dp);
        }
    }
}
