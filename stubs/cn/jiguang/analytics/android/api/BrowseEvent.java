// Stand-in for JAnalytics' BrowseEvent (cn.jiguang.analytics.android.api), which no package
// registry serves: a content id, name and type with the time spent on it.
package cn.jiguang.analytics.android.api;

public class BrowseEvent extends Event {

    private final String id;
    private final String name;
    private final String type;
    private final long duration;

    public BrowseEvent(String id, String name, String type, long duration) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.duration = duration;
    }

    @Override
    String describe() {
        return "browse " + id + " " + name + " " + type + " duration=" + duration;
    }
}
