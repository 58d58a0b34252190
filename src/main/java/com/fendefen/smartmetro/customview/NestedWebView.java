/*
 * A BridgeWebView that acts as a nested-scrolling child. onTouchEvent first offers each vertical
 * drag to the nested-scrolling parent, lets the web page scroll by what is left, then reports the
 * page's scroll and the remainder back to the parent. The parent may move this view on screen
 * during a gesture. scrollOffset adds up that movement and shifts each event copy by it, and lastY
 * is corrected so the next delta is measured in the moved coordinates.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * Each NestedScrollingChild method below forwards to scrollingChildHelper, which holds the enabled
 * flag and the current nested-scrolling parent.
 */
public class NestedWebView extends BridgeWebView implements NestedScrollingChild {

    /**
     * y of the previous event in view coordinates, corrected for parent moves; used to compute
     * each move's delta.
     */
    private int lastY;

    /**
     * Filled during dispatch with how far this view moved in its window; index 1 is the vertical
     * move.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Filled by dispatchNestedPreScroll with the distance the parent used; index 1 is vertical.
     */
    private final int[] consumed = new int[2];
    private NestedScrollingChildHelper scrollingChildHelper;
    /**
     * Total vertical move of this view since ACTION_DOWN, added to each event copy.
     */
    private int scrollOffset;

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollingChildHelper = new NestedScrollingChildHelper(this);
        // Must come after the helper is created, because the override forwards to it.
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a copy is shifted and passed on, so the caller's event keeps its coordinates.
        MotionEvent vtev = MotionEvent.obtain(event);
        int actionMasked = MotionEventCompat.getActionMasked(vtev);
        boolean handled = false;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Reset before the offset below so a new gesture starts with no shift.
            scrollOffset = 0;
        }
        // Read before offsetLocation, so y is the unshifted position in the view.
        int y = (int) vtev.getY();
        vtev.offsetLocation(0, scrollOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                handled = super.onTouchEvent(vtev);
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                //移动时和上一次的y坐标的差
                int deltaY = lastY - y;

                //父控件优先于子控件处理滚动事件
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1];
                    lastY = y - offsetInWindow[1];
                    vtev.offsetLocation(0, -offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                }
                int oldScrollY = getScrollY();
                // The page scrolls inside super.onTouchEvent. The change in getScrollY measures
                // how much of the drag it used.
                handled = super.onTouchEvent(vtev);
                // Passes what the page scrolled as dyConsumed and the rest of deltaY as
                // unconsumed.
                int scrolledY = getScrollY() - oldScrollY;
                // If deltaY is 10 and the page scrolls 6, the parent gets dyConsumed 6 and
                // dyUnconsumed 4. At the page's end scrolledY is 0, and all 10 go to the parent.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, offsetInWindow)) {
                    vtev.offsetLocation(0, offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                    lastY -= offsetInWindow[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handled = super.onTouchEvent(vtev);
                // Ends the nested scroll so the parent finishes its side once the gesture is over.
                stopNestedScroll();
                break;
            default:
                // Other pointers' down and up, as in a pinch, go to the page as they are.
                handled = super.onTouchEvent(vtev);
                break;
        }
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollingChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
