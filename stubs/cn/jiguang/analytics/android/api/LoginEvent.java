// Stand-in for JAnalytics' LoginEvent (cn.jiguang.analytics.android.api), which no package
// registry serves: a login attempt by one method, with its outcome.
package cn.jiguang.analytics.android.api;

public class LoginEvent extends Event {

    private final String method;
    private final boolean success;

    public LoginEvent(String method, boolean success) {
        this.method = method;
        this.success = success;
    }

    @Override
    String describe() {
        return "login " + method + " success=" + success;
    }
}
