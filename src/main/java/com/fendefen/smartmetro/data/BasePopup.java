/*
 * Base for overlays drawn as a wrap-content LinearLayout inside a parent view group, with the
 * screen size and density read once when it is built. Subclasses move the overlay by changing the
 * layout's padding, and dismiss removes it from the parent again.
 */
package com.fendefen.smartmetro.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BasePopup {

    protected int offsetY;
    protected int offsetX;
    protected LinearLayout layout;
    protected int screenWidth;
    protected int screenHeight;
    protected ViewGroup parentView;
    protected float density;

    public BasePopup(Context context, ViewGroup parentView) {
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.parentView = parentView;
        this.density = context.getResources().getDisplayMetrics().density;
        this.layout = new LinearLayout(context);
        this.layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT));
        // -1 marks that no position has been set yet; MapMarkPopup.adjustPadding does nothing
        // while either offset is -1.
        this.offsetX = -1;
        this.offsetY = -1;
    }

    public boolean isShowing() {
        // Showing is judged only by visibility, not by whether the layout is still attached to the
        // parent.
        return this.layout.getVisibility()==View.VISIBLE;
    }

    public void dismiss() {
        // The padding is reset first because padding holds the overlay's position, so the next
        // show starts again from the top-left corner.
        layout.setPadding(0, 0, 0, 0);
        layout.setVisibility(View.INVISIBLE);
        parentView.removeView(layout);
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        if (layout!=null) {
            layout.setOnTouchListener(touchListener);
        }
    }
}
