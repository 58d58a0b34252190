/*
 * Tests the web tab inside MainActivity. Online and logged in, the tab loads the news index page
 * over HTTPS and answers the page's calls on the ucityApp bridge. Offline, it loads the bundled
 * error page and getToken returns an empty string. webView finds the tab's fragment among
 * MainActivity's fragments, and call invokes a bridge method by name, so both rely on the tab
 * existing after setup. Pages opened through the bridge or by a link click start WebViewActivity
 * with the URL as an extra.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.MainActivity;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Web tab: the H5 page or err.html offline, and the ucityApp interface the page calls. */
public class BlankWebViewFragmentTest extends BackendTest {

    private static WebView webView(MainActivity main) {
        // Only fragments the manager currently holds are searched, and finding none fails the
        // test.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BlankWebViewFragment) {
                return f.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no web tab");
    }

    /**
     * Invokes the first public method with that name, without telling overloads apart; the
     * arguments must fit its parameter types, with booleans unboxed.
     */
    private static Object call(WebView view, String name, Object... args) throws Exception {
        Object js = shadowOf(view).getJavascriptInterface("ucityApp");
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void onlineLoadsTheNewsPageAndServesThePage() throws Exception {
        server.addUser("13800000701", "abc123", 0, 3);
        loginAs("13800000701");
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        WebView view = webView(main);
        // Any host is accepted; only the scheme and the page name are fixed.
        assertTrue(shadowOf(view).getLastLoadedUrl().matches("https://.*/app-news-index.html"));
        // Mixed content is refused, so the HTTPS page cannot load plain HTTP resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // getToken returns the token that the login left in preferences.
        assertEquals(MyApplication.prefs.getString("token", null), call(view, "getToken"));
        assertEquals(AppUtils.statusBarHeight(main), call(view, "getStatusBarHeight"));

        // Passes a title, a URL and three flags; with these values the started page has both
        // hideMenu and hidetoolbar set.
        call(view, "openAsNewWebpage", "线路", "https://example.org/line", true, false, true);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("线路", page.getStringExtra("title"));
        assertEquals("https://example.org/line", page.getStringExtra("URL"));
        assertTrue(page.getBooleanExtra("hideMenu", false) && page.getBooleanExtra("hidetoolbar", false));

        // A link followed inside the tab is opened in a new WebViewActivity with that URL, not in
        // place.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/hotel");
        assertEquals("https://example.org/hotel", shadowOf(main).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void offlineShowsTheErrorPageAndNoTokenGivesEmpty() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the tab fall back to the error page.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        WebView view = webView(main);
        assertEquals("file:///android_asset/err.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("", call(view, "getToken"));
    }
}
