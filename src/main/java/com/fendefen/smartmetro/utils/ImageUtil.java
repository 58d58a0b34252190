/*
 * Wraps the process-wide ImageLoader singleton. The constructor initialises it with the default
 * configuration, and each display call builds options that cache in memory and on disk and decode
 * to RGB_565, adding rounded corners only for a positive radius.
 */
package com.fendefen.smartmetro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * The app's image loader (MyApplication.dataHelper) on Universal Image Loader.
 */
public class ImageUtil {

    public ImageUtil(Context context) {
        // Must run before any display or loadBitmap call, since Universal Image Loader refuses to
        // work uninitialised.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public void loadImage(ImageView view, String url) {
        loadImage(view, url, 0);
    }

    /** Shows url in view with corners rounded by radius pixels (none for 0). */
    public void loadImage(ImageView view, String url, int radius) {
        getImageLoader().displayImage(url, view, options(radius));
    }

    /**
     * Same as the three-argument loadImage. A radius of 0 shows square corners.
     */
    public void displayRoundImage(ImageView view, String url, int radius) {
        loadImage(view, url, radius);
    }

    /** Shows url, or defaultUri (such as "drawable://id") when url is empty. */
    public void displayImage(ImageView view, String url, String defaultUri) {
        // TextUtils.isEmpty treats both null and "" as empty, so either falls back to defaultUri.
        getImageLoader().displayImage(TextUtils.isEmpty(url) ? defaultUri : url, view, options(0));
    }

    /** Loads on the calling thread (not the main one); null when it fails. */
    public static Bitmap loadBitmap(String url) {
        // Unlike the display methods, this uses the configuration's default options, not
        // options().
        return ImageLoader.getInstance().loadImageSync(url);
    }

    private static DisplayImageOptions options(int radius) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        // A negative radius is treated like 0.
        if (radius > 0) {
            builder.displayer(new RoundedBitmapDisplayer(radius));
        }
        return builder.build();
    }
}
