/*
 * Common base for the app's activities. onCreate fixes portrait orientation, inflates
 * activity_base, styles the status bar, creates the shared progress dialog and registers the
 * activity with ActivityStack; onDestroy undoes the registration. Lifecycle callbacks report page
 * start and end to JAnalytics and page resume and pause to MyApplication.cacheHelper, each keyed
 * by the canonical class name. Status bar styling first tries a vendor-specific window flag
 * through reflection and falls back to standard system UI flags when that attempt returns false.
 * showProgress and dismissProgress need onCreate to have run, because the dialog is created there.
 */
package com.fendefen.smartmetro.baseactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activitystack.ActivityStack;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setStatusBarMode(getWindow());
        // showProgress and dismissProgress dereference this dialog, so calling either before this
        // line runs throws a NullPointerException.
        progressDialog = new ProgressDialog(this);
        //4.4至6.0以下实现沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // These layout flags let the content draw behind the translucent bars; setPaddingBar
            // offsets a view by the status bar height for such layouts.
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Paired with ActivityStack.unregister in onDestroy.
        ActivityStack.register(this, this.getClass());
    }

    public void setPaddingBar(View view) {
        // The cast requires the view's parent to be a FrameLayout; any other LayoutParams type
        // throws ClassCastException. The view's top margin, not its padding, is set to the status
        // bar height.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin = getStatusBarHeight();
        view.setLayoutParams(layoutParams);
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. When no such resource
        // exists the id is 0, and the method returns 0 px.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.e("status_bar_height", result + "px");
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        JAnalyticsInterface.onPageStart(this, this.getClass().getCanonicalName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JAnalyticsInterface.onPageEnd(this, this.getClass().getCanonicalName());
        ActivityStack.unregister(this);
        // Closes the dialog if it is still showing when the activity is destroyed.
        dismissProgress();
    }

    @Override
    protected void onResume() {
        // The cache helper is notified before super.onResume, and in the same way before
        // super.onPause below.
        MyApplication.cacheHelper.onPageResumed(this.getClass().getCanonicalName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        MyApplication.cacheHelper.onPagePaused(this.getClass().getCanonicalName());
        super.onPause();
    }

    protected void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    protected void showProgress(String title, String message) {
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * 实现沉浸式状态栏模式
     * android 6.0及以上系统有自己的处理方式
     */
    public void setStatusBarMode(Window window) {
        // setStatusBarDarkMode is tried on this activity's window first. The version branches run
        // only when it returns false: on 6.0 and later the status bar is set light with
        // layout-fullscreen, and on 5.x its colour becomes black at alpha 65 out of 255.
        boolean mode = setStatusBarDarkMode(getWindow(), true);
        if (!mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.argb(65, 0, 0, 0));
            }
        }
    }

    /**
     * 内容布局延伸到状态栏下方
     */
    public void setFullScreen(Window window) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static boolean setStatusBarDarkMode(
            Window window,
            boolean darkMode) {
        boolean result = true;
        // A null window returns false without trying anything.
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // Any reflective failure here, such as the class, field or method not existing on
                // the device, returns false, which makes setStatusBarMode apply its fallback.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                // With darkMode true the flag is passed as both arguments; with darkMode false, 0
                // is passed with the flag as the second argument.
                if (darkMode) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
            } catch (Exception e) {
                return false;
            }

            // Reached only after the reflective call succeeded. Errors from setting the standard
            // light-status-bar flags are ignored, and the result stays true.
            try {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } catch (Exception e) {

            }
        } else {
            result = false;
        }

        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result also goes to AppUtils.handleActivityResult together with this activity,
        // after the superclass has handled it.
        AppUtils.handleActivityResult(requestCode, resultCode, data, BaseActivity.this);
    }

}
