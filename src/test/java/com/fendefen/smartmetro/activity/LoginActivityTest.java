/*
 * Exercises LoginActivity against the shared server: passcode and password logins, the register,
 * reset and agreement links, the phone and passcode checks, a rejected password, and a start with
 * the brought-to-front flag. The login mode comes from the cache store key logintype, which tests
 * either set before building the activity or change by toggling the password link. A successful
 * login saves the token in MyApplication and its prefs, finishes the activity and starts
 * MainActivity. The static type, click and toast helpers are reused by
 * LoginBindingWechatActivityTest.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.service.GateRecordService;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Password and passcode login, the links, the checks and a wrong password. */
public class LoginActivityTest extends BackendTest {

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Idles the main looper after the click so that work posted by it, such as toasts or started
     * activities, has run before the caller asserts.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text of the most recent toast; the wrong-password test checks for null because
     * no toast may have appeared yet.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passcodeLoginStoresTokenAndOpensMain() throws Exception {
        server.addUser("13711110001", "abc123", 0, 0);
        // Mode 1 selects passcode login, which the passcode hint asserted next confirms.
        MyApplication.cacheStore.put("logintype", "1");
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        assertEquals("请输入验证码", ((TextView) login.findViewById(R.id.et_code)).getHint().toString());
        type(login, R.id.et_phone, "13711110001");
        click(login, R.id.tiv_verification);
        // The passcode request is answered asynchronously, so the test polls for the sent toast
        // before reading the code the server issued for this phone.
        idleUntil(() -> "验证码已发送".equals(toast()));
        type(login, R.id.et_code, server.lastPasscode("13711110001"));
        click(login, R.id.tv_login);
        // The activity finishes only once the server accepts the login, so waiting on isFinishing
        // keeps the assertions from racing the response.
        idleUntil(login::isFinishing);

        assertTrue(MyApplication.token.length() > 0);
        assertEquals(MyApplication.token, MyApplication.prefs.getString("token", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A rider login also starts GateRecordService; the staff test below expects no service at
        // all.
        assertEquals(GateRecordService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void staffPasswordLoginRestartsMainWithoutRideService() throws Exception {
        server.addUser("13711110002", "abc123", 1, 2);
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        // The link is toggled twice. The hint and the logintype value 2 checked next show the
        // state this leaves.
        click(login, R.id.tv_to_pass);
        click(login, R.id.tv_to_pass);
        assertEquals("请输入登录密码", ((TextView) login.findViewById(R.id.et_code)).getHint().toString());
        assertEquals("2", MyApplication.cacheStore.getString("logintype"));
        type(login, R.id.et_phone, "13711110002");
        type(login, R.id.et_code, "abc123");
        click(login, R.id.tv_login);
        idleUntil(login::isFinishing);

        // The role 1 given to addUser ends up under Role in prefs, and with it no
        // GateRecordService is started.
        assertEquals(1, MyApplication.prefs.getInt("Role", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedService());
    }

    @Test
    public void linksOpenRegisterResetAndAgreement() {
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register);
        // Register and reset open the same kind of screen, told apart by the type extra: 1 after
        // the register link, 2 after the forgotten-password link.
        assertEquals(1, shadowOf(login).getNextStartedActivity().getIntExtra("type", 0));
        click(login, R.id.tv_forget_pass);
        assertEquals(2, shadowOf(login).getNextStartedActivity().getIntExtra("type", 0));
        click(login, R.id.tv_registration_agreement);
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("URL").contains("Agreement.html?version="));
    }

    @Test
    public void shortPhoneGetsNoPasscode() {
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        // Even in password mode the passcode button checks the phone. A seven-digit number gets
        // the wrong-number toast, and the server records no passcode for it.
        click(login, R.id.tv_to_pass);
        type(login, R.id.et_phone, "1371111");
        click(login, R.id.tiv_verification);
        assertEquals("请输入正确的手机号", toast());
        assertNull(server.lastPasscode("1371111"));
    }

    @Test
    public void emptyPasscodeIsNotSent() {
        MyApplication.cacheStore.put("logintype", "1");
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13711110003");
        click(login, R.id.tv_login);
        // An empty passcode is rejected before any request, so the toast is there right after the
        // click with no waiting.
        assertEquals("请先输入验证码", toast());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        server.addUser("13711110004", "abc123", 0, 0);
        MyApplication.cacheStore.put("logintype", "2");
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13711110004");
        type(login, R.id.et_code, "abc999");
        click(login, R.id.tv_login);
        // The toast carries the server's message, matched by substring and polled because the
        // response arrives asynchronously.
        idleUntil(() -> toast() != null && toast().contains("密码错误"));
        assertFalse(login.isFinishing());
        // A failed login leaves the token empty.
        assertEquals("", MyApplication.token);
    }

    @Test
    public void broughtToFrontFinishesAndDestroysCleanly() {
        Intent front = new Intent(MyApplication.getInstance(), LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Started with FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes during setup, and
        // destroy must still complete without throwing.
        LoginActivity login = buildActivity(LoginActivity.class, front).setup().destroy().get();
        assertTrue(login.isFinishing());
    }
}
