/*
 * Makes a RecyclerView's measured height equal to the height of its first item, so the list is one
 * row tall. The width is the size in the width spec, whatever its mode.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MyLayoutManage extends LinearLayoutManager {
    public MyLayoutManage(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        // The first item sizes the list while the recycler holds scrap views; else the list measures as usual.
        if (recycler.getScrapList().size() > 0) {
            // Needs an adapter item at position 0. The view is measured with the list's own width
            // and height specs.
            View view = recycler.getViewForPosition(0);
            if (view != null) {
                measureChild(view, widthSpec, heightSpec);
                // MeasureSpec.getSize ignores the mode, so with an UNSPECIFIED width spec this can
                // be 0.
                int width = View.MeasureSpec.getSize(widthSpec);
                int height = view.getMeasuredHeight();
                setMeasuredDimension(width, height);

            }
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }
}
