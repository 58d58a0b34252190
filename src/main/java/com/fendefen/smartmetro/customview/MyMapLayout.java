/*
 * A relative layout that watches every touch going to its children but never takes one. While a
 * gesture is under way it asks the given scroll view not to intercept and calls
 * onVisibilityChanged(true) on the fragment. On up or cancel it reverses both, so a child can be
 * dragged without the scroll view taking the gesture. setScrollView and setFragment are each
 * optional, and a part that is not set is skipped.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.fendefen.smartmetro.fragment.TravelFragment;

public class MyMapLayout extends RelativeLayout {

    private NestedScrollView scrollView;
    private TravelFragment fragment;

    public MyMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setFragment(Fragment fragment) {
        // The cast throws ClassCastException for any fragment that is not a TravelFragment.
        this.fragment = (TravelFragment) fragment;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_UP and ACTION_CANCEL give touch handling back; every other action keeps
        // interception blocked.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {

            if (fragment != null) {
                fragment.onVisibilityChanged(false);
            }
            if (scrollView != null) {

                scrollView.requestDisallowInterceptTouchEvent(false);
            }


        } else {
            if (fragment != null) {
                fragment.onVisibilityChanged(true);
            }
            if (scrollView != null) {

                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Always false, so every event goes on to the children. This method only has side effects.
        return false;
    }


}
