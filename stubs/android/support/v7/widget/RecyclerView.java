// Stand-in for the support library's RecyclerView (not served for this build): binds one holder per item, laid out by its layout manager inside a ScrollView or HorizontalScrollView; no recycling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    public static final int HORIZONTAL = 0, VERTICAL = 1, NO_POSITION = -1;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private Adapter adapter;
    private LayoutManager layout;
    private FrameLayout scroller;
    private LinearLayout content;
    private Point pendingScroll;
    private LayoutAnimationController itemAnimation;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.host = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.host = this;
            adapter.onAttachedToRecyclerView(this);
        }
        fill();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        // A null manager throws NullPointerException here; the support library accepts null.
        layout.host = this;
        fill();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        fill();
    }

    /** Every item is laid out at once, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Changes show without animation. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    /** Creates and binds a holder for every item, in lines of spanCount items along the orientation. */
    @SuppressWarnings("unchecked")
    void fill() {
        holders.clear();
        if (content != null) {
            content.removeAllViews();
        }
        if (adapter == null || layout == null) {
            return;
        }
        boolean vertical = layout.orientation == VERTICAL;
        int width = vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        int height = vertical ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        if (scroller == null || scroller instanceof ScrollView != vertical) {
            removeAllViews();
            scroller = vertical ? new ScrollView(getContext()) : new HorizontalScrollView(getContext());
            content = new LinearLayout(getContext());
            content.setOrientation(layout.orientation);
            scroller.addView(content, width, height);
            addView(scroller, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        LinearLayout line = content;
        Rect offsets = new Rect();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type is always 0; the support library passes the adapter's
            // getItemViewType(position), which this Adapter lacks.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = i;
            holders.add(holder);
            adapter.onBindViewHolder(holder, i);
            ViewGroup.LayoutParams p = holder.itemView.getLayoutParams();
            LinearLayout.LayoutParams lp = p instanceof MarginLayoutParams ? new LinearLayout.LayoutParams((MarginLayoutParams) p)
                    : new LinearLayout.LayoutParams(p != null ? p : new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, holder.itemView, this, state);
                lp.setMargins(lp.leftMargin + offsets.left, lp.topMargin + offsets.top, lp.rightMargin + offsets.right, lp.bottomMargin + offsets.bottom);
            }
            if (layout.spanCount > 1) {
                if (i % layout.spanCount == 0) {
                    line = new LinearLayout(getContext());
                    line.setOrientation(1 - layout.orientation);
                    line.setWeightSum(layout.spanCount);
                    content.addView(line, width, height);
                }
                if (vertical) {
                    lp.width = 0;
                } else {
                    lp.height = 0;
                }
                lp.weight = 1;
            }
            line.addView(holder.itemView, lp);
        }
        if (itemAnimation != null) {
            content.setLayoutAnimation(itemAnimation);
            itemAnimation = null;
        }
    }

    /** Runs over the items once, when they are next filled in. */
    @Override
    public void setLayoutAnimation(LayoutAnimationController controller) {
        itemAnimation = controller;
    }

    /** The first item whose far edge lies past the scrolled-off part. */
    int firstVisible() {
        boolean vertical = scroller instanceof ScrollView;
        for (ViewHolder holder : holders) {
            int end = vertical ? holder.itemView.getHeight() : holder.itemView.getWidth();
            for (View v = holder.itemView; v != content; v = (View) v.getParent()) {
                end += vertical ? v.getTop() : v.getLeft();
            }
            if (end > (vertical ? scroller.getScrollY() : scroller.getScrollX())) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScroll != null && scroller != null) {
            scroller.scrollTo(pendingScroll.x, pendingScroll.y);
            pendingScroll = null;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView host;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public final void notifyDataSetChanged() {
            if (host != null) {
                host.fill();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Orientation and span count are read by RecyclerView's fill. */
    public abstract static class LayoutManager {
        RecyclerView host;
        int orientation = VERTICAL;
        int spanCount = 1;

        /** The scroll offset, as a Point. */
        public Parcelable onSaveInstanceState() {
            // The support library's base LayoutManager returns null here, and its
            // LinearLayoutManager saves the anchor item's position and offset, not a pixel scroll.
            return host == null || host.scroller == null ? null : new Point(host.scroller.getScrollX(), host.scroller.getScrollY());
        }

        /** Scrolls there at the next layout, once the items have their sizes. */
        public void onRestoreInstanceState(Parcelable state) {
            if (host != null && state instanceof Point) {
                host.pendingScroll = (Point) state;
                host.requestLayout();
            }
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public static class State {
    }
}
