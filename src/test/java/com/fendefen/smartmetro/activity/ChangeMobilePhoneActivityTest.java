/*
 * Checks ChangeMobilePhoneActivity, the second step of changing the account's phone number,
 * against BackendTest's server. The screen gets the first step's passcode as the "Passcode" extra,
 * requests a passcode for the new number, and submits both. Afterwards the account must exist only
 * under the new number. The typing, clicking and toast helpers come from LoginActivityTest.
 */
package com.fendefen.smartmetro.activity;

import static com.fendefen.smartmetro.activity.LoginActivityTest.click;
import static com.fendefen.smartmetro.activity.LoginActivityTest.toast;
import static com.fendefen.smartmetro.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;

/** A new number with its passcode and the first step's passcode from the extra. */
public class ChangeMobilePhoneActivityTest extends BackendTest {

    /**
     * The first step's passcode arrives in the "Passcode" extra.
     */
    private static ChangeMobilePhoneActivity open(String firstStepPasscode) {
        Intent intent = new Intent(MyApplication.getInstance(), ChangeMobilePhoneActivity.class)
                .putExtra("Passcode", firstStepPasscode);
        return buildActivity(ChangeMobilePhoneActivity.class, intent).setup().get();
    }

    @Test
    public void changeMovesAccountToNewNumber() throws Exception {
        server.addUser("13744440001", "abc123", 0, 0);
        loginAs("13744440001");
        // The first step (not in the app) has a passcode sent to the current number.
        new HttpRequest(MyApplication.getInstance()).setUrl("https://api.transit-app.example/ucity/push/passcode/mobilephone")
                .addParam("Mobilephone", "13744440001").post(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                });
        // The request is asynchronous, so the test waits until the server has recorded a passcode.
        idleUntil(() -> server.lastPasscode("13744440001") != null);

        ChangeMobilePhoneActivity change = open(server.lastPasscode("13744440001"));
        type(change, R.id.change_mobile_input, "13744440002");
        // Asks the server for a passcode for the new number.
        click(change, R.id.send_passcode);
        idleUntil(() -> server.lastPasscode("13744440002") != null);
        // Reads the new number's passcode from the server's record.
        type(change, R.id.change_passcode, server.lastPasscode("13744440002"));
        click(change, R.id.submit);
        // Finishing marks a completed change, after which the toast and the OK result are checked.
        idleUntil(change::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The account now exists only under the new number.
        assertNotNull(server.user("13744440002"));
        assertNull(server.user("13744440001"));
    }

    @Test
    public void shortPhoneGetsNoPasscode() {
        ChangeMobilePhoneActivity change = open("123456");
        // Seven digits are rejected locally, so the toast appears with no request and no waiting.
        type(change, R.id.change_mobile_input, "1374444");
        click(change, R.id.send_passcode);
        assertEquals("请输入正确的手机号", toast());
    }

    @Test
    public void emptyCode() {
        ChangeMobilePhoneActivity change = open("123456");
        type(change, R.id.change_mobile_input, "13744440003");
        // The phone number is valid, so the missing passcode is what stops the submit.
        click(change, R.id.submit);
        assertEquals("请输入验证码", toast());
    }
}
