/*
 * Keeps one shared, static registry of activities, with one instance per class, so any code can
 * look an activity up by its class, check that it is still alive, or finish every registered one.
 * Activities add themselves with register and leave with unregister.
 */
package com.fendefen.smartmetro.activitystack;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityStack {

    /**
     * Keyed by class, so registering a second instance of the same class replaces the first; the
     * linked map finishes activities in the order they were first registered.
     */
    public static HashMap<Class<?>, Activity> activities = new LinkedHashMap<>();

     /**
     * 入栈
     */
     public static void register(Activity activity, Class<?> cls) {
         activities.put(cls, activity);
     }


    /**
     * 判断是否有存活的Activity实例
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
     public static <T extends Activity> boolean isActivityAlive(Class<T> cls) {
         Activity activity = getActivity(cls);
         // isDestroyed needs API 17, hence the annotation; a missing, finishing or destroyed
         // instance all count as not alive.
         return activity != null && !activity.isFinishing() && !activity.isDestroyed();
     }


    /**
     * 根据class从栈中查找对应Activity实例，没有发现就返回null
     */
    public static <T extends Activity> T getActivity(Class<T> cls) {
        // Unchecked cast; it is sound only because register stores each activity under its own
        // class.
        return (T)activities.get(cls);
    }


    /**
     * 根据activity实例，出栈
     */
     public static void unregister(Activity activity) {
         // The containsValue check stops an older instance from removing the entry of a newer
         // instance of the same class that has replaced it.
         if (activities.containsValue(activity))
            activities.remove(activity.getClass());
     }


    /**
     * 退出所有Activity
     */
     public static void finishAll() {
         if (activities != null && activities.size() > 0) {
            for (Map.Entry<Class<?>, Activity> entry : activities.entrySet()) {
                if (!entry.getValue().isFinishing()) {
                    entry.getValue().finish();
                }
            }
         }
         // Cleared even when nothing was finished, so the registry is empty after the call.
         activities.clear();
     }


}
