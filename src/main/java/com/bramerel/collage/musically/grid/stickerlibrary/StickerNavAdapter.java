/*
 * Supplies rows for a sticker navigation list from a fixed array of StickerNavItem. Each row shows
 * the item's title, icon and an optional new badge. Rows use the view-holder pattern: a fresh view
 * is inflated once, its child views are looked up and stored in the tag, and recycled views reuse
 * that holder. The context must be an Activity, since its layout inflater is taken by casting.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import light.crown.editor.R;

public class StickerNavAdapter extends BaseAdapter {

	Context context;
	StickerNavItem[] items;

	public StickerNavAdapter(Context context, StickerNavItem[] items)
	{
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		TextView text;
		ImageView image;
		ImageView newBadge;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater li = ((Activity)context).getLayoutInflater();
			view = li.inflate(R.layout.layout_sticker_nav_list, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView)view.findViewById(R.id.nav_list_text);
			holder.image = (ImageView)view.findViewById(R.id.nav_list_image);
			holder.newBadge = (ImageView)view.findViewById(R.id.nav_list_new_badge);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Every field is set again on each call because a recycled view still shows the previous
		// item's content.
		holder.text.setText(items[position].title);
		holder.image.setImageResource(items[position].iconRes);
		// INVISIBLE rather than GONE keeps the badge's space, so rows with and without a badge
		// line up the same way.
		if (items[position].newBadge)
			holder.newBadge.setVisibility(View.VISIBLE);
		else
			holder.newBadge.setVisibility(View.INVISIBLE);
		return view;
	}

}
