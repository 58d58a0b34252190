// Stand-in for youth Banner 1.4's Transformer (com.youth.banner), which no package registry serves
// (the served 2.x has another API): the page change effect the app picks.
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Default here is a transformer instance, while Banner 1.4's Transformer.Default is a class object
 * that its setBannerAnimation creates.
 */
public class Transformer {

    /** The pager's own slide: pages move side by side, unchanged. */
    public static final ViewPager.PageTransformer Default = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
        }
    };
}
