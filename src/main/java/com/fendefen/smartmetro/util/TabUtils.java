/*
 * Narrows TabLayout indicators by reaching the layout's tab strip through reflection and resetting
 * each tab view's padding and margins. It holds no state; only tab views present when it is called
 * are changed, so it should run after the tabs are added.
 */
package com.fendefen.smartmetro.util;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/**
 * TabLayout draws its indicator as wide as each tab view; narrowing the tab views by margins
 * narrows the indicator.
 */
public class TabUtils {

    /**
     * Gives every tab view of the layout left and right margins in dp. The tab strip is the
     * private field mTabStrip of the support library's TabLayout; if it cannot be read, the tabs
     * stay as they are.
     */
    public static void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        LinearLayout strip;
        try {
            // A library whose field has another name throws NoSuchFieldException here, which the
            // catch turns into a no-op.
            Field field = TabLayout.class.getDeclaredField("mTabStrip");
            field.setAccessible(true);
            strip = (LinearLayout) field.get(tabs);
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
            return;
        }
        int left = AppUtils.dp(leftDip, tabs.getContext());
        int right = AppUtils.dp(rightDip, tabs.getContext());
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            // Padding is cleared so that only the margins set where the indicator is drawn.
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 shares the strip equally among the tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }
}
