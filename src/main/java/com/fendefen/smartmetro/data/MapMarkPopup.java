/*
 * Map marker popup: it inflates a bubble with a text line and left and right tap areas into the
 * base layout. It moves with the map by moving its padding. The padding is also cut back when the
 * bubble nears the right or bottom edge of the screen.
 */
package com.fendefen.smartmetro.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;

public class MapMarkPopup extends BasePopup {

    private TextView textView;
    private View popupView;
    private RelativeLayout rightLayout;
    private RelativeLayout leftLayout;
    private LinearLayout bgLayout;
    private View paddingView;

    public MapMarkPopup(Context context, ViewGroup parentView) {
        super(context, parentView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so its layout params come only from the wrapping LinearLayout
        // it is added to below.
        popupView = inflater.inflate(R.layout.map_mark_popup, null);
        this.leftLayout =  popupView.findViewById(R.id.rl_left);
        this.rightLayout = popupView.findViewById(R.id.rl_right);
        this.textView = (TextView) popupView.findViewById(R.id.tv_text);
        bgLayout = popupView.findViewById(R.id.layout_bg_mark);
        this.paddingView = popupView.findViewById(R.id.view_paddingtop);
        layout.addView(popupView);
    }

    /**
     * Shifts the popup by the drag distance: the left and top padding grow by distanceX and
     * distanceY, and right and bottom stay 0 unless the popup is near the edge.
     */
    public void adjustPadding(int distanceX, int distanceY) {
        if (offsetY==-1 || offsetX ==-1) {
            return;
        }
        int bottom = 0;
        int right = 0;
        // Example: screenHeight 1920 and a popup 200 high give a limit of 1717; with a top padding
        // of 1800 the bottom padding becomes the old bottom minus distanceY instead of 0.
        if (layout.getPaddingTop()> screenHeight - (popupView.getHeight() + 3)) {
            bottom = layout.getPaddingBottom() - distanceY;
        }
        if (layout.getPaddingLeft()>screenWidth - (popupView.getWidth()+3)) {
            right = layout.getPaddingRight() - distanceX;
        }
        layout.setPadding(layout.getPaddingLeft()+distanceX, layout.getPaddingTop()+distanceY, right,
                bottom);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        if (leftLayout!=null) {
            leftLayout.setOnClickListener(listener);
        }
    }

    public void setRightClickListener(View.OnClickListener listener) {
        if (rightLayout!=null) {
            rightLayout.setOnClickListener(listener);
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
