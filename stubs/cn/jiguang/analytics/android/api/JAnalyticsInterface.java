// Stand-in for JAnalytics' JAnalyticsInterface (cn.jiguang.analytics.android.api), which no package
// registry serves. It keeps only the calls the app makes and writes them to the debug log.
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public class JAnalyticsInterface {

    private static final String TAG = "JAnalytics";

    public static void onPageStart(Context context, String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.d(TAG, "page end " + pageName);
    }

    public static void onEvent(Context context, Event event) {
        Log.d(TAG, "event " + event.describe());
    }
}
