/*
 * Drives the login screen's WeChat and Alipay sign-ins under Robolectric against the test backend.
 * For WeChat, deliverWechatCode sends an auth response through the SDK channel so that
 * WXEntryActivity handles it and finishes. The login, once paused and resumed, starts the binding
 * screen for request 421, which bindingStarted picks out. Completing that form and returning
 * RESULT_OK sends the login on to MainActivity. For Alipay, the real AuthTask runs only with the
 * network refused, and authorised results are posted straight to the login's authHandler as
 * message 2. MyApplication.token and the server's user records are the state the tests check.
 */
package com.fendefen.smartmetro.activity;

import static com.fendefen.smartmetro.activity.LoginActivityTest.click;
import static com.fendefen.smartmetro.activity.LoginActivityTest.toast;
import static com.fendefen.smartmetro.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** WeChat login through WXEntryActivity and the binding screen; Alipay as far as it runs here. */
public class SocialLoginTest extends BackendTest {

    /** Sends an auth response to WXEntryActivity through the SDK's message channel, as WeChat does. */
    private static void deliverWechatCode(String code) {
        // The response carries only the code; toBundle writes it as extras, and the token key
        // entry is added to the same bundle before sending.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addressing the app's own package makes send start an activity inside this app, which
        // Robolectric records instead of launching.
        args.targetPkgName = MyApplication.getInstance().getPackageName();
        args.content = "";
        args.bundle = bundle;
        MMessageActV2.send(MyApplication.getInstance(), args);
        // The recorded start is replayed into a real WXEntryActivity, which must be finishing once
        // setup has handled the response.
        Intent reply = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertTrue(buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
    }

    /** The binding screen that the login opens for result 421 (the WeChat reply's own start is passed over). */
    private static Intent bindingStarted(LoginActivity login) throws InterruptedException {
        // A one-element array lets the lambda keep the found intent across polls, since a captured
        // local must be effectively final.
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
            // Starts with another request code are consumed and dropped, while an intent already
            // found is kept; for example, a start with code 0 leaves started[0] null and polling
            // goes on.
            started[0] = next != null && next.requestCode == 421 ? next.intent : started[0];
            return started[0] != null;
        });
        assertEquals(LoginBindingWechatActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void wechatWithoutAppShowsToast() {
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_other_wechat);
        assertEquals("您还未安装微信客户端", toast());
    }

    @Test
    public void wechatCodeLogsInThenBindingCompletesProfile() throws Exception {
        // The controller is kept so the lifecycle can be driven after the WeChat reply arrives.
        ActivityController<LoginActivity> controller = buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        deliverWechatCode("wx-code-1");
        // The login is cycled through pause and resume after the reply, as when returning from
        // WeChat, and only then is the binding start awaited.
        controller.pause().resume();
        Intent bindIntent = bindingStarted(login);
        // This is the token granted by the WeChat login, kept so the test can show that completing
        // the profile replaces it.
        String wechatToken = MyApplication.token;

        LoginBindingWechatActivity bind = buildActivity(LoginBindingWechatActivity.class, bindIntent).setup().get();
        assertEquals("完善信息", ((TextView) bind.findViewById(R.id.text1)).getText().toString());
        type(bind, R.id.et_username, "13722220001");
        click(bind, R.id.tv_get_code);
        // The SMS code is read back from the test server once it has recorded one for this number.
        idleUntil(() -> server.lastPasscode("13722220001") != null);
        type(bind, R.id.et_sms_verification, server.lastPasscode("13722220001"));
        type(bind, R.id.et_pass1, "abc123");
        type(bind, R.id.et_pass2, "abc123");
        click(bind, R.id.btn_login);
        idleUntil(bind::isFinishing);
        // RESULT_OK, a new token and the WeChat code stored as the user's wechatId together show
        // that the WeChat identity was bound to the typed number.
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertNotEquals(wechatToken, MyApplication.token);
        assertEquals("wx-code-1", server.user("13722220001").wechatId);

        // The binding's result is handed back to the login by hand through receiveResult, with the
        // same intent that started it.
        shadowOf(login).receiveResult(bindIntent, Activity.RESULT_OK, null);
        idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The served AuthTask, kept off the internet by a proxy that refuses (the stand-in at 127.0.0.1 is
     * reached directly), gets no authorisation: its result ends in the cancel toast, no login.
     */
    @Test
    public void alipayWithoutAuthorisationSaysCancelled() throws Exception {
        // Both schemes point at the same proxy, so neither HTTP nor HTTPS traffic from the SDK
        // leaves the machine.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_other_alipay);
        // Polls for up to 300 rounds of 100 ms, about 30 seconds, and idles the main looper each
        // round so that a result posted from the SDK's thread reaches the UI.
        for (int i = 0; i < 300 && !"授权取消".equals(toast()); i++) { // the SDK's own network try
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("授权取消", toast());
        // An empty token shows that no login took place.
        assertEquals("", MyApplication.token);
        assertFalse(login.isFinishing());
    }

    /** Alipay's authorised result, as AuthTask hands it to the login's handler. */
    private static LoginActivity alipayAuthorised(String authCode, String openId) {
        // The login is set up first so that its authHandler exists before the message is sent to
        // it.
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        Map<String, String> result = new HashMap<>();
        // Status 9000 plus success and result_code 200 inside the result string is the authorised
        // shape; auth_code and alipay_open_id are quoted values within that string.
        result.put("resultStatus", "9000");
        result.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"" + authCode + "\"&alipay_open_id=\"" + openId + "\"");
        ((Handler) ReflectionHelpers.getField(login, "authHandler")).obtainMessage(2, result).sendToTarget();
        return login;
    }

    @Test
    public void alipayAuthorisedResultLogsInAndOpensBinding() throws Exception {
        // Open id 2088001 belongs to no account, so the binding screen opens, yet the login
        // already holds a token.
        bindingStarted(alipayAuthorised("ali-code-1", "2088001"));
        assertFalse(MyApplication.token.isEmpty());
    }

    /** A completed Alipay account, with a fresh auth code and its own open id, goes on to the main screen. */
    @Test
    public void alipayReturningAccountLogsInWithoutBinding() throws Exception {
        // The account's alipayId equals the open id passed next, so the server finds a finished
        // account and no binding starts.
        server.addUser("13722220002", "abc123", 0, 0).alipayId = "2088002";
        LoginActivity login = alipayAuthorised("ali-code-2", "2088002");
        idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
