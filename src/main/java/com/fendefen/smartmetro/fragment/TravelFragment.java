package com.fendefen.smartmetro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.customview.MyMapLayout;

/**
 * The travel tab: the line map in a scrolling page. While a finger is on the map the page does not
 * scroll and the tips over the map are hidden.
 */
public class TravelFragment extends Fragment {

    private View rootView;

    public static TravelFragment newInstance(String param1) {
        TravelFragment fragment = new TravelFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_travel, container, false);
        MyMapLayout mapLayout = rootView.findViewById(R.id.layout_map);
        mapLayout.setScrollView((NestedScrollView) rootView.findViewById(R.id.scroll_travel));
        mapLayout.setFragment(this);
        return rootView;
    }

    /**
     * Called by MyMapLayout: true while the map is touched.
     */
    public void onVisibilityChanged(boolean touching) {
        if (rootView != null) {
            rootView.findViewById(R.id.tv_travel_tips).setVisibility(touching ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Called when the tab is shown again: the page starts at its top.
     */
    public void refreshOnResume() {
        if (rootView != null) {
            rootView.findViewById(R.id.scroll_travel).scrollTo(0, 0);
            onVisibilityChanged(false);
        }
    }

    /**
     * A page opened from this tab returned a result.
     */
    public void handleActivityResult(Intent data) {
        refreshOnResume();
    }
}
