// Stand-in for youth Banner 1.4's OnBannerListener (com.youth.banner.listener), which no package
// registry serves (the served 2.x has another API).
package com.youth.banner.listener;

public interface OnBannerListener {

    /** A tap on the image at position, counted from 0 in the order of Banner.setImages. */
    void OnBannerClick(int position);
}
