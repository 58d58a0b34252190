/*
 * Tests RegisterActivity, which serves three flows chosen by its int "type" extra: register (1),
 * reset password (2) and change password (3). The tests type into fields and click with helpers
 * shared from LoginActivityTest. `passcodeAndSubmit` asks the server for a passcode, reads it back
 * with `lastPasscode`, and submits the form with it. It then checks that the screen finishes,
 * opens MainActivity, saves the token and shows the success toast. The remaining tests check the
 * title and visibility for each type, the input checks that answer with a toast, and the dialog
 * shown when the server refuses the number.
 */
package com.fendefen.smartmetro.activity;

import static com.fendefen.smartmetro.activity.LoginActivityTest.click;
import static com.fendefen.smartmetro.activity.LoginActivityTest.toast;
import static com.fendefen.smartmetro.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register (type 1), reset password (type 2), change password (type 3), and the checks. */
public class RegisterActivityTest extends BackendTest {

    private static RegisterActivity open(int type) {
        // The activity reads the flow from the int extra "type", so each test builds it from an
        // intent.
        Intent intent = new Intent(MyApplication.getInstance(), RegisterActivity.class).putExtra("type", type);
        return buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void fill(RegisterActivity register, String phone, String code, String password, String again) {
        // Fills phone, code and both password fields, then presses btn_login, which submits in
        // every flow.
        type(register, R.id.et_username, phone);
        type(register, R.id.et_sms_verification, code);
        type(register, R.id.et_pass1, password);
        type(register, R.id.et_pass2, again);
        click(register, R.id.btn_login);
    }

    /** Sends the passcode from the screen and submits with it; the screen says so and opens the main one. */
    private static void passcodeAndSubmit(RegisterActivity register, String phone, String password, String success) throws Exception {
        type(register, R.id.et_username, phone);
        click(register, R.id.tv_get_code);
        // Polls until the server has recorded a passcode for this phone, then submits with that
        // same code.
        idleUntil(() -> server.lastPasscode(phone) != null);
        fill(register, phone, server.lastPasscode(phone), password, password);
        idleUntil(register::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // A successful submit stores the session token in prefs under "token", equal to the
        // in-memory MyApplication.token.
        assertEquals(MyApplication.token, MyApplication.prefs.getString("token", null));
        assertTrue(ShadowToast.showedToast(success));
    }

    @Test
    public void registerCreatesUserAndOpensMain() throws Exception {
        RegisterActivity register = open(1);
        assertEquals(View.VISIBLE, register.findViewById(R.id.tv_register).getVisibility());
        passcodeAndSubmit(register, "13733330001", "abc123", "注册成功");
        // The server keeps the password exactly as typed, which shows registration created the
        // user.
        assertEquals("abc123", server.user("13733330001").password);
    }

    @Test
    public void resetSetsNewPassword() throws Exception {
        // A reset needs an existing user, so one is added with the old password before the new one
        // is set.
        server.addUser("13733330002", "abc123", 0, 0);
        RegisterActivity register = open(2);
        assertEquals("重置密码", ((TextView) register.findViewById(R.id.text1)).getText().toString());
        assertEquals("提交", ((TextView) register.findViewById(R.id.btn_login)).getText().toString());
        assertEquals(View.GONE, register.findViewById(R.id.tv_register).getVisibility());
        passcodeAndSubmit(register, "13733330002", "xyz789", "重置密码成功");
        assertEquals("xyz789", server.user("13733330002").password);
    }

    @Test
    public void changeIsTitledChangePassword() {
        RegisterActivity register = open(3);
        assertEquals("修改密码", ((TextView) register.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.GONE, register.findViewById(R.id.tv_register).getVisibility());
    }

    @Test
    public void shortPhoneGetsNoPasscode() {
        RegisterActivity register = open(1);
        // Seven digits count as a wrong phone number; the request is refused with the toast
        // "please enter a correct phone number".
        type(register, R.id.et_username, "1373333");
        click(register, R.id.tv_get_code);
        assertEquals("请输入正确的手机号", toast());
    }

    @Test
    public void emptyCode() {
        // An empty code is rejected with the toast "please enter the verification code".
        fill(open(1), "13733330003", "", "abc123", "abc123");
        assertEquals("请输入验证码", toast());
    }

    @Test
    public void passwordsDiffer() {
        fill(open(1), "13733330003", "123456", "abc123", "abc124");
        assertEquals("两次输入密码不一致，请重试！", toast());
        // When the passwords differ, nothing reaches the server, so no user exists afterwards.
        assertNull(server.user("13733330003"));
    }

    @Test
    public void registeredNumberGetsServersAnswer() throws Exception {
        server.addUser("13733330004", "abc123", 0, 0);
        RegisterActivity register = open(1);
        type(register, R.id.et_username, "13733330004");
        click(register, R.id.tv_get_code);
        // For a number that is already registered, the server's refusal appears in an alert dialog
        // containing "already used". The get-code label stays at its first text.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("已被使用"));
        assertEquals("获取验证码", ((TextView) register.findViewById(R.id.tv_get_code)).getText().toString());
    }
}
