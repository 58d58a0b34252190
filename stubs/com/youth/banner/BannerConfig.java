// Stand-in for the constants of youth Banner 1.4's BannerConfig (com.youth.banner), which no
// package registry serves (the served 2.x has another API): the two values the app passes.
package com.youth.banner;

public class BannerConfig {

    /** Banner style: a row of dots, one per image, the current one lit. */
    public static final int CIRCLE_INDICATOR = 1;

    /** Indicator gravity: centred along the bottom. */
    public static final int CENTER = 6;
}
