// Stand-in for the support library's LinearLayoutManager (not served for this build): a vertical or horizontal list for the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Only reverseLayout false is supported. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    public void setOrientation(int orientation) {
        // Unknown values are kept here; the library throws.
        this.orientation = orientation;
        if (host != null) {
            host.fill();
        }
    }

    public int findFirstVisibleItemPosition() {
        return host == null ? RecyclerView.NO_POSITION : host.firstVisible();
    }
}
