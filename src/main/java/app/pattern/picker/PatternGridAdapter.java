/*
 * Gives the pattern detail grid one cell per entry in urls. Binding leaves each cell as inflated.
 * setUrls swaps the array and redraws the grid.
 */
package app.pattern.picker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import light.crown.editor.R;

public class PatternGridAdapter extends RecyclerView.Adapter<PatternGridAdapter.GridCellHolder>
{
    private LayoutInflater inflater;
    String[] urls;

    public PatternGridAdapter(Context context, String[] urls)
    {
        inflater = LayoutInflater.from(context);
        this.urls = urls;
    }

    @Override
    public GridCellHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated against the parent without attaching, so the cell's layout params apply inside
        // the grid.
        View view = inflater.inflate(R.layout.layout_pattern_detail_grid_cell, parent, false);
        GridCellHolder holder = new GridCellHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(GridCellHolder holder, int position)
    {

    }

    @Override
    public int getItemCount()
    {
        // The count comes straight from the array's length, so the array has to be set before the
        // grid asks for it.
        return urls.length;
    }

    class GridCellHolder extends RecyclerView.ViewHolder
    {
        public GridCellHolder(View itemView)
        {
            super(itemView);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.pattern_detail_grid_image_view);
        }
    }

    public void setUrls(String[] urls)
    {
        this.urls = urls;
        notifyDataSetChanged();
    }
}
