/*
 * Launches WebViewActivity with different intent extras and checks the title, progress bar,
 * toolbar and refresh menu, the loaded URL or HTML, the bank card callback on the JavaScript
 * bridge, and the login redirect. open gives the caller's intent an explicit component so the
 * extras reach the activity as given. The tests idle the main looper before reading the page, so
 * work it posts has already run.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;

import java.lang.reflect.Method;

/** Web pages: each extra of WebViewActivity does what its name says. */
public class WebViewActivityTest extends BackendTest {

    private static WebViewActivity open(Intent extras) {
        // setClass sets the component on the caller's own intent and returns it, so the extras
        // travel in the intent that buildActivity uses.
        return buildActivity(WebViewActivity.class,
                extras.setClass(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup().get();
    }

    @Test
    public void urlTitleProgressMenuAndOrderCode() {
        WebViewActivity page = open(new Intent().putExtra("URL", "https://example.org/order.html")
                .putExtra("title", "订单").putExtra("hideProgress", true).putExtra("OrderCode", "A1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("订单", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.toolbar).getVisibility());
        assertNotNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh));
        // OrderCode is appended to the URL as a query parameter, so order.html with OrderCode A1
        // becomes order.html?OrderCode=A1.
        assertEquals("https://example.org/order.html?OrderCode=A1", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void htmlDataWithoutToolbarOrMenuReturnsTheBoundCard() throws Exception {
        WebViewActivity page = open(new Intent().putExtra("htmlData", "<p>bank</p>").putExtra("hidetoolbar", true)
                .putExtra("hideMenu", true).putExtra("bankCode", "0102"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = page.findViewById(R.id.webview);
        // htmlData is loaded through loadDataWithBaseURL rather than as a URL.
        assertEquals("<p>bank</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, page.findViewById(R.id.toolbar).getVisibility());
        // With hideMenu set, the toolbar menu lacks the refresh item.
        assertNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh));

        Object js = shadowOf(view).getJavascriptInterface("ucityApp");
        // The bridge object registered as ucityApp has no type the test can name, so its method is
        // found by name and called by reflection.
        Method done = js.getClass().getMethod("onBindBankCardSuccess");
        done.setAccessible(true);
        done.invoke(js);
        // Idles so that work the callback posts to the main thread runs before the finish is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The bankCode extra passed in comes back unchanged in the result intent.
        assertEquals("0102", shadowOf(page).getResultIntent().getStringExtra("bankCode"));
    }

    @Test
    public void needLoginWithoutTokenOpensLoginAndCloses() {
        WebViewActivity page = open(new Intent().putExtra("URL", "https://example.org/pay.html").putExtra("needLogin", true));
        // No token is set, so needLogin starts LoginActivity and closes the page during setup
        // alone, with no idle needed.
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
