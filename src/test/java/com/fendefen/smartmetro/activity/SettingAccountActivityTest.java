/*
 * Tests the account screen. It first shows the phone number from the profile cached under
 * "user_info_data". It then replaces it with the server's profile and writes that profile back to
 * the cache. `open` seeds the cache with a different number, so a shown 13744440001 proves the
 * server refresh ran, while 13700000009 shows only the cache was used. Without a login, the screen
 * first starts LoginActivity for a result and sets itself up once that returns. The password row
 * always opens RegisterActivity in its change flow.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The account screen, its phone number from the cached profile refreshed from the stand-in. */
public class SettingAccountActivityTest extends BackendTest {

    @BeforeClass
    public static void addUser() {
        // Runs once before all tests; the static server keeps this user for each of them.
        server.addUser("13744440001", "abc123", 0, 0);
    }

    private static ActivityController<SettingAccountActivity> open() throws Exception {
        // The cached number deliberately differs from the server's, so the shown text tells which
        // source was used.
        MyApplication.cacheStore.put("user_info_data", new JSONObject().put("Mobilephone", "13700000009"));
        return buildActivity(SettingAccountActivity.class).setup();
    }

    private static void opensPasswordChange(SettingAccountActivity activity) {
        activity.findViewById(R.id.rl_pass).performClick();
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), change.getComponent().getClassName());
        // Type 3 is the change-password flow that RegisterActivityTest checks by its title.
        assertEquals(3, change.getIntExtra("type", 0));
    }

    private static String phone(SettingAccountActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_mobile_phone)).getText().toString();
    }

    @Test
    public void showsPhoneAndOpensPasswordChange() throws Exception {
        loginAs("13744440001");
        SettingAccountActivity activity = open().get();
        idleUntil(() -> phone(activity).equals("13744440001"));
        // The refreshed profile replaces the cached one, so a later open starts from the server's
        // number.
        assertEquals("13744440001", MyApplication.cacheStore.getJson("user_info_data").getString("Mobilephone"));
        opensPasswordChange(activity);
    }

    /** After its own login (424) the screen sets up as for a user with a token: phone and 修改密码. */
    @Test
    public void loggedOutOpensLoginAndSetsUpAfterIt() throws Exception {
        // No login has happened yet, so setup starts LoginActivity for a result.
        ActivityController<SettingAccountActivity> controller = open();
        ShadowActivity.IntentForResult login = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login is made before the result arrives, so the screen sets up with a logged-in
        // user.
        loginAs("13744440001");
        shadowOf(controller.get()).receiveResult(login.intent, Activity.RESULT_OK, null);
        // Idles the main looper so the work posted while handling the result runs before polling.
        shadowOf(Looper.getMainLooper()).idle();
        SettingAccountActivity activity = controller.get();
        idleUntil(() -> phone(activity).equals("13744440001"));
        opensPasswordChange(activity);
    }

    @Test
    public void serverErrorKeepsCachedPhone() throws Exception {
        loginAs("13744440001");
        // Makes the profile request fail, so the screen shows the error toast "unknown error:
        // server busy".
        server.setFailing("/ucity/user/person/21/profile", true);
        SettingAccountActivity activity = open().get();
        idleUntil(() -> ShadowToast.showedToast("未知错误: 服务器繁忙"));
        // Failure is switched off again before the assertion, because the server is shared by
        // every later test.
        server.setFailing("/ucity/user/person/21/profile", false);
        assertEquals("13700000009", phone(activity));
    }
}
