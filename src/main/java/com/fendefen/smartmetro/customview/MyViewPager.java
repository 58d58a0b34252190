/*
 * Both setCurrentItem overloads pass false for smooth scrolling, so callers that ask for animation
 * still get an instant change. Both touch methods return false, so the pager neither takes touches
 * from its children nor handles any itself, and touches it does not handle go back to its parent.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Page changes never animate and swiping between pages is disabled.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

}
