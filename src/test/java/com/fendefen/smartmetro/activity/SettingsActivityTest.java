/*
 * Tests the settings list. `started` clicks a row and returns the short class name, or the data
 * string, of the next started intent. This shows which screen each row opens. `confirm` presses a
 * dialog's positive button and idles the main looper, because clearing the cache and logging out
 * both run only after that confirmation. Further tests cover the version label, the API-url
 * screen's back button, cache size and clearing, logout, and sharing an image to WeChat through an
 * `IWXAPI` proxy that records the requests sent.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The settings list; the API-url screen is opened from it. */
public class SettingsActivityTest extends BackendTest {

    private static SettingsActivity open() {
        return buildActivity(SettingsActivity.class).setup().get();
    }

    private static String started(Activity activity, int row) {
        activity.findViewById(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their component's short name, such as ".activity.AboutActivity";
        // intents without a component fall back to their data string.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work started by the button, such as the clear toast or the
        // logout result, has run before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity activity = open();
        assertEquals("当前版本 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(".activity.AboutActivity", started(activity, R.id.rl_about));
        assertEquals(".activity.SettingAccountActivity", started(activity, R.id.rl_account));
        assertEquals(".activity.SettingDisplayActivity", started(activity, R.id.rl_display));
        assertEquals(".activity.SettingPushActivity", started(activity, R.id.rl_push));
        assertEquals(".activity.SettingApiUrlActivity", started(activity, R.id.rl_api));
        assertEquals(".activity.WebViewActivity", started(activity, R.id.rl_help_feedback));
        // From here, Robolectric checks that an activity resolves each started intent. The market
        // row's click must therefore cope with no match without crashing the screen.
        shadowOf(MyApplication.getInstance()).checkActivities(true);
        activity.findViewById(R.id.rl_market).performClick(); // no market app: nothing happens
        assertFalse(activity.isFinishing());

        SettingApiUrlActivity api = buildActivity(SettingApiUrlActivity.class).setup().get();
        Toolbar toolbar = api.findViewById(R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child, and clicking it finishes the
        // API-url screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(api.isFinishing());
    }

    @Test
    public void clearsCacheAfterConfirm() throws Exception {
        // Writes 4096 bytes into the cache directory, so the shown size is in kilobytes.
        try (FileOutputStream out = new FileOutputStream(new File(MyApplication.getInstance().getCacheDir(), "img.tmp"))) {
            out.write(new byte[4096]);
        }
        SettingsActivity activity = open();
        TextView size = activity.findViewById(R.id.tv_cache_size);
        assertTrue(size.getText().toString(), size.getText().toString().endsWith("KB"));
        activity.findViewById(R.id.rl_cache_clear).performClick();
        confirm();
        assertEquals("清理完成。", ShadowToast.getTextOfLatestToast());
        // After clearing, the size label reads "0B".
        assertEquals("0B", size.getText().toString());
        // The cache store still saves and reads a value after the cache directory was emptied.
        MyApplication.cacheStore.put("k", new JSONObject().put("a", 1));
        assertEquals(1, MyApplication.cacheStore.getJson("k").getInt("a"));
    }

    @Test
    public void logoutAfterConfirm() {
        server.addUser("13733330001", "abc123", 0, 0);
        loginAs("13733330001");
        SettingsActivity activity = open();
        activity.findViewById(R.id.rl_exit_login).performClick();
        confirm();
        // Logout empties the in-memory token, removes it from prefs, returns RESULT_OK to the
        // caller, and finishes.
        assertEquals("", MyApplication.token);
        assertFalse(MyApplication.prefs.contains("token"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedOutHasNoLogoutRow() {
        // Without a login, the logout row is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.rl_exit_login).getVisibility());
    }

    @Test
    public void sharesImageToWeChat() {
        List<SendMessageToWX.Req> sent = new ArrayList<>();
        // A dynamic proxy stands in for `IWXAPI`. Calls to `sendReq` add their request to `sent`,
        // and every other method just returns false.
        MyApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add((SendMessageToWX.Req) args[0]));
        SettingsActivity activity = open();
        activity.findViewById(R.id.rl_share).performClick();
        // Item 1 of the share dialog sends to the timeline scene.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, sent.size());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(0).scene);
        // The request's transaction id starts with "img", and both the image data and the
        // thumbnail bytes are non-empty.
        assertTrue(sent.get(0).transaction.startsWith("img"));
        assertTrue(((WXImageObject) sent.get(0).message.mediaObject).imageData.length > 0);
        assertTrue(sent.get(0).message.thumbData.length > 0);
    }
}
