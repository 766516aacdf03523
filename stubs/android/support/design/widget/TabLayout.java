// Stand-in for the design library's TabLayout (not served for this build): a row of equal tabs (icon over text); a tap selects a tab and tells the listeners.
package android.support.design.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The design library's TabLayout is a HorizontalScrollView; this one is a LinearLayout, so its
 * tabs never scroll.
 */
public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lets TabItem children go without layout_width and layout_height. */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return generateDefaultLayoutParams();
    }

    /** A TabItem child of the layout becomes a tab. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof TabItem) {
            addTab(newTab().setText(((TabItem) child).text));
        } else {
            // Other children are added as plain views here; the design library's TabLayout throws
            // IllegalArgumentException for any child that is not a TabItem.
            super.addView(child, index, params);
        }
    }

    public Tab newTab() {
        return new Tab();
    }

    /** The first tab added is selected. */
    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        super.addView(tab.view, -1, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (selected == null) {
            tab.select();
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public void clearOnTabSelectedListeners() {
        listeners.clear();
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public final class Tab {
        final TextView view = new TextView(getContext());
        /**
         * Stays 0 until the tab is added, where the design library starts at INVALID_POSITION
         * (-1).
         */
        int position;

        Tab() {
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> select());
        }

        /** Shown at 24dp, as the design library does. */
        public Tab setIcon(int resId) {
            Drawable icon = getContext().getDrawable(resId);
            int size = Math.round(24 * getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
            view.setCompoundDrawables(null, icon, null, null);
            return this;
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            Tab old = selected;
            if (old == this) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onTabReselected(this);
                }
                return;
            }
            selected = this;
            if (old != null) {
                old.view.setSelected(false);
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onTabUnselected(old);
                }
            }
            view.setSelected(true);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onTabSelected(this);
            }
        }
    }
}
