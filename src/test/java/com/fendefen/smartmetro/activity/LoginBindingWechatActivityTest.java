/*
 * Checks the local validation of LoginBindingWechatActivity and what going back does.
 * submitAndExpect fills the four fields, taps submit, and expects the given toast with no dialog
 * shown and the button still enabled, which shows the check stopped the submit before any progress
 * dialog or request. The last test saves a session, clears it by going back, and then feeds
 * LoginActivity a cancelled result to see its binding-failed toast.
 */
package com.fendefen.smartmetro.activity;

import static com.fendefen.smartmetro.activity.LoginActivityTest.click;
import static com.fendefen.smartmetro.activity.LoginActivityTest.toast;
import static com.fendefen.smartmetro.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The social login's "complete profile" screen: each check stops the submit with its toast and no progress left up. */
public class LoginBindingWechatActivityTest extends BackendTest {

    private static void submitAndExpect(String phone, String code, String password, String again, String message) {
        LoginBindingWechatActivity bind = buildActivity(LoginBindingWechatActivity.class).setup().get();
        type(bind, R.id.et_username, phone);
        type(bind, R.id.et_sms_verification, code);
        type(bind, R.id.et_pass1, password);
        type(bind, R.id.et_pass2, again);
        click(bind, R.id.btn_login);
        assertEquals(message, toast());
        assertNull(ShadowDialog.getLatestDialog());
        // An enabled button shows the submit was never started, since nothing is left waiting to
        // re-enable it.
        assertTrue(bind.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void shortPhone() {
        submitAndExpect("1372222", "123456", "abc123", "abc123", "手机号长度不正确");
    }

    @Test
    public void emptyCode() {
        submitAndExpect("13722220002", "", "abc123", "abc123", "请输入验证码");
    }

    @Test
    public void passwordsDiffer() {
        submitAndExpect("13722220002", "123456", "abc123", "abc124", "两次输入密码不一致，请重试！");
    }

    @Test
    public void passwordOfDigitsOnly() {
        // Six digits pass the length and match checks but are rejected because the password must
        // mix letters and digits.
        submitAndExpect("13722220002", "123456", "123456", "123456", "设置密码至少6位英文数字组合");
    }

    @Test
    public void backClearsSessionAndLoginSaysBindingFailed() {
        // Saves a session token first so the test can see back remove it from both
        // MyApplication.token and the prefs.
        MyApplication.prefsEditor.putString("token", "wechat-session").commit();
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        LoginBindingWechatActivity bind = buildActivity(LoginBindingWechatActivity.class).setup().get();
        bind.onBackPressed();
        assertTrue(bind.isFinishing());
        assertEquals("", MyApplication.token);
        assertEquals("", MyApplication.prefs.getString("token", null));

        // The cancelled result is handed to LoginActivity by hand, as the binding screen would
        // return it, and the looper is idled so the failure toast gets shown.
        login.onActivityResult(421, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("绑定手机失败", toast());
    }
}
