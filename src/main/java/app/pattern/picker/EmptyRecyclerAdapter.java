/*
 * Base adapter that reports no items and creates no holders, plus a resetSelection hook that
 * subclasses such as CollageAdapter override.
 */
package app.pattern.picker;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class EmptyRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return null;
    }
    
    @Override
    public void onBindViewHolder(VH holder, int position)
    {
    
    }
    
    @Override
    public int getItemCount()
    {
        return 0;
    }

    public void resetSelection()
    {
    }
}
