// Stand-in for the support library's GridLayoutManager (not served for this build): a vertical grid of spanCount columns for the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Values below 1 are accepted here; the library's GridLayoutManager throws
        // IllegalArgumentException for them.
        this.spanCount = spanCount;
    }
}
