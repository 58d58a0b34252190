/*
 * Exercises HttpRequest against the test backend: send() posts a login and blocks on a latch until
 * a callback reports, turning the result into "ok:<Data>" or "<code>:<message>" for plain
 * comparison. Covered paths are a successful login, a server error code with its ErrorCodes
 * message, an expired token that clears the stored token and opens login on the UI thread, a GET
 * with an empty token that reports -2 once without sending, and a connection failure reported as
 * -1. The backend address comes from the "smartmetro.backend" property, which initHttpClient reads
 * when it rebuilds the client.
 */
package com.fendefen.smartmetro.k.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.activity.SettingApiUrlActivity;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.constant.ErrorCodes;
import com.fendefen.smartmetro.myapplication.MyApplication;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HttpRequestTest extends BackendTest {

    /**
     * Registered once for the whole class on the shared static server; every login here uses this
     * rider.
     */
    @BeforeClass
    public static void addRider() {
        server.addUser("13700000000", "abc123", 0, 0);
    }

    /** Sends the request and waits for its outcome: "ok:<Data>" or "<code>:<message>". */
    private static String send(HttpRequest request) throws Exception {
        // The array carries the outcome out of the callback; countDown before await returns gives
        // the waiting thread a consistent view of it.
        final String[] outcome = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.post(new HttpRequest.Callback() {
            @Override
            public void onSuccess(Object response) {
                outcome[0] = "ok:" + response;
                done.countDown();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                outcome[0] = errCode + ":" + errMsg;
                done.countDown();
            }
        });
        // Fails rather than hangs if no callback arrives within 10 s.
        assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
        return outcome[0];
    }

    /**
     * The production-looking host is sent to the test backend by the client that initHttpClient
     * builds.
     */
    private static HttpRequest login(android.content.Context context, String password) {
        return new HttpRequest(context).setUrl("https://api.transit.example/ucity/user/open/login")
                .addParam("LoginName", "13700000000").addParam("Password", password);
    }

    @Test
    public void successPassesDataAndServerCodesReachOnError() throws Exception {
        String ok = send(login(MyApplication.getInstance(), "abc123"));
        assertTrue(ok, ok.startsWith("ok:"));
        assertTrue(ok, new JSONObject(ok.substring(3)).getString("Token").length() > 0);

        // A wrong password reaches onError with the backend's code and the message ErrorCodes maps
        // it to.
        assertEquals(BackendServer.WRONG_PASSWORD + ":" + ErrorCodes.getMessage(BackendServer.WRONG_PASSWORD), send(login(MyApplication.getInstance(), "wrong1")));
    }

    @Test
    public void expiredTokenClearsItAndOpensLogin() throws Exception {
        // A real activity is needed, because the token handling opens login from it.
        Activity activity = buildActivity(SettingApiUrlActivity.class).setup().get();
        MyApplication.prefsEditor.putString("token", "stale").commit();
        String outcome = send(new HttpRequest(activity).setUrl("https://api.transit.example/ucity/user/person/21/profile")
                .withUcityToken());
        assertEquals(BackendServer.TOKEN_INVALID + ":" + ErrorCodes.getMessage(BackendServer.TOKEN_INVALID), outcome);
        // The dialog work is posted to the UI thread just after onError.
        for (int i = 0; i < 100 && !"".equals(MyApplication.prefs.getString("token", null)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", MyApplication.prefs.getString("token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getWithoutTokenReportsOnceAndSendsNothing() throws Exception {
        // An empty token means withUcityToken has nothing to attach.
        MyApplication.prefsEditor.putString("token", "").commit();
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        new HttpRequest(MyApplication.getInstance()).setUrl("https://api.transit.example/ucity/user/person/21/profile")
                .withUcityToken().get(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                        codes.add(200);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        codes.add(errCode);
                    }
                });
        idleUntil(() -> !requestsRunning()); // a request sent anyway answers a second time
        // -2 exactly once: no second code from a request that went out anyway.
        assertEquals(Collections.singletonList(-2), codes);
    }

    @Test
    public void unreachableServerReachesOnErrorMinusOne() throws Exception {
        // Port 1 on localhost refuses connections, so the call fails at transport level.
        System.setProperty("smartmetro.backend", "http://127.0.0.1:1");
        // The client reads the property only when rebuilt, so it is rebuilt here and again after
        // restoring.
        MyApplication.initHttpClient();
        try {
            assertTrue(send(login(MyApplication.getInstance(), "abc123")).startsWith("-1:"));
        } finally {
            // Restores the test backend for the other tests, even if the assertion failed.
            System.setProperty("smartmetro.backend", server.getBaseUrl());
            MyApplication.initHttpClient();
        }
    }
}
