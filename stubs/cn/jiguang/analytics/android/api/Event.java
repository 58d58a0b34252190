// Stand-in for the common type of JAnalytics' events (cn.jiguang.analytics.android.api), which no
// package registry serves: what JAnalyticsInterface.onEvent takes.
package cn.jiguang.analytics.android.api;

public abstract class Event {

    abstract String describe();
}
