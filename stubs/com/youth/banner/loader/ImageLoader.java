// Stand-in for youth Banner 1.4's ImageLoader (com.youth.banner.loader), which no package registry
// serves (the served 2.x has another API).
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    /** Shows one of the items given to Banner.setImages in imageView. */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
