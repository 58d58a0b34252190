package com.fendefen.smartmetro.baseactivity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Base for screens whose content runs under the status bar; they pick dark or light status-bar
 * text to suit what lies under it.
 */
public class FullScreenActivity extends BaseActivity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setFullScreen(getWindow());
    }

    /**
     * Dark status-bar text, for light content under the bar.
     */
    public void setStatusBarDarkText(Window window) {
        if (!setStatusBarDarkMode(window, true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Light status-bar text, for dark content under the bar.
     */
    public void setStatusBarLightText(Window window) {
        if (!setStatusBarDarkMode(window, false)) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
