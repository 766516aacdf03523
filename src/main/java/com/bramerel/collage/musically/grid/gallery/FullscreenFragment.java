/*
 * Shows a list of MediaItem entries in a swipeable ViewPager starting at a given index, with a
 * back button that removes the fragment. newInstance packs the list and the index into the
 * arguments bundle, and onCreateView reads them back to build a FullscreenPagerAdapter.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;

import light.crown.editor.R;

public class FullscreenFragment extends Fragment {
    public static FullscreenFragment newInstance(ArrayList<MediaItem> items, int position) {
        Bundle arguments = new Bundle();
        // MediaItem is stored as a Parcelable, so the list survives the fragment being recreated
        // from its arguments.
        arguments.putParcelableArrayList("data", items);
        arguments.putInt("position", position);
        FullscreenFragment fragment = new FullscreenFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen_image, container, false);
        ViewPager vpg_fullscreen_img = view.findViewById(R.id.vpg_fullscreen_img);
        ImageButton imb_fullscreen_back = view.findViewById(R.id.imb_fullscreen_back);
        imb_fullscreen_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullscreenFragment.this.closeFragment();
            }
        });
        Bundle arguments = this.getArguments();
        // Without arguments the pager stays empty; an index past the end is clamped by
        // ViewPager.setCurrentItem.
        if (arguments != null) {
            int position = arguments.getInt("position");
            ArrayList<MediaItem> items = arguments.getParcelableArrayList("data");
            FullscreenPagerAdapter adapter = new FullscreenPagerAdapter(this.getActivity(), items);
            vpg_fullscreen_img.setAdapter(adapter);
            vpg_fullscreen_img.setCurrentItem(position);
        }

        return view;
    }

    public void closeFragment() {
        FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state. The fragment must still be attached, since getActivity supplies the fragment
        // manager.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
