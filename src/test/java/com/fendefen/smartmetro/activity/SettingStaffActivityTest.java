/*
 * Tests the staff information screen. For a staff user, it fills seven text fields from the
 * profile's RoleInfo fetched from the server. For a rider, it starts PersonalSettingsActivity and
 * finishes itself. When logged out, it starts LoginActivity for a result and loads the staff
 * fields once that returns.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Staff information from the profile's RoleInfo; riders get PersonalSettingsActivity. */
public class SettingStaffActivityTest extends BackendTest {

    @BeforeClass
    public static void addUsers() {
        // The staff fields set on the server user are what the profile returns; gender 2 is shown
        // as "女" (female).
        BackendServer.User staff = server.addUser("13755550001", "abc123", 1, 2);
        staff.employeeNo = "E1001";
        staff.staffName = "王芳";
        staff.companyName = "运营公司";
        staff.departmentName = "客运部";
        staff.positionName = "站务员";
        staff.gender = 2;
        server.addUser("13755550002", "abc123", 0, 0);
    }

    private static String text(SettingStaffActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStaffFields() throws Exception {
        loginAs("13755550001");
        SettingStaffActivity activity = buildActivity(SettingStaffActivity.class).setup().get();
        // Polls on text1 until the employee number arrives; once it has, the other six fields are
        // filled as well.
        idleUntil(() -> text(activity, R.id.text1).equals("E1001"));
        assertEquals("王芳", text(activity, R.id.text2));
        assertEquals("女", text(activity, R.id.text3));
        assertEquals("13755550001", text(activity, R.id.text4));
        assertEquals("运营公司", text(activity, R.id.text5));
        assertEquals("客运部", text(activity, R.id.text6));
        assertEquals("站务员", text(activity, R.id.text7));
    }

    @Test
    public void riderIsSentToPersonalSettings() throws Exception {
        loginAs("13755550002");
        // The rider's phone is seeded in the cache, and PersonalSettingsActivity shows it right
        // after setup without any polling.
        MyApplication.cacheStore.put("user_info_data", new JSONObject().put("Mobilephone", "13755550002"));
        SettingStaffActivity activity = buildActivity(SettingStaffActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonalSettingsActivity.class.getName(), next.getComponent().getClassName());
        // After the redirect, the staff screen finishes itself, so it does not stay below the
        // personal settings.
        assertTrue(activity.isFinishing());
        PersonalSettingsActivity personal = buildActivity(PersonalSettingsActivity.class, next).setup().get();
        assertEquals("13755550002", ((TextView) personal.findViewById(R.id.tv_mobile_phone)).getText().toString());
    }

    @Test
    public void loggedOutOpensLoginAndSetsUpAfterIt() throws Exception {
        ActivityController<SettingStaffActivity> controller = buildActivity(SettingStaffActivity.class).setup();
        Intent login = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        loginAs("13755550001");
        shadowOf(controller.get()).receiveResult(login, Activity.RESULT_OK, null);
        // After the login result, the same activity instance loads the staff profile and shows its
        // employee number.
        idleUntil(() -> text(controller.get(), R.id.text1).equals("E1001"));
    }
}
