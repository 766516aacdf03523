// Stand-in for the support library's DefaultItemAnimator (not served for this build): the RecyclerView stand-in shows changes without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
