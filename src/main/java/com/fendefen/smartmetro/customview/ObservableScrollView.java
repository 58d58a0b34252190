/*
 * A ScrollView that reports each scroll position change to one optional listener, after the base
 * class has handled it. The call passes the view itself with the new and old offsets.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener{
        void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Holds one listener. Setting a new one replaces the old, and null stops the callbacks.
     */
    private ScrollViewListener listener = null;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener){
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if(listener != null){
            listener.onScrolled(this, x, y, oldx, oldy);
        }
    }
}
