package com.fendefen.smartmetro.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Base of the tests that run the app against its backend: the backend stand-in answers the app's requests (MyApplication reads the setting). */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected static BackendServer server;
    private static final List<ActivityController<?>> built = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("smartmetro.backend", server.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        System.clearProperty("smartmetro.backend");
        server.stop();
    }

    /** Robolectric.buildActivity, with the activity destroyed after the test so that its timers stop. */
    protected static <T extends Activity> ActivityController<T> buildActivity(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        built.add(controller);
        return controller;
    }

    protected static <T extends Activity> ActivityController<T> buildActivity(Class<T> type) {
        return buildActivity(type, null);
    }

    @After
    public void leaveNothingRunning() throws InterruptedException {
        for (ActivityController<?> controller : built) {
            try {
                controller.destroy();
            } catch (RuntimeException alreadyGone) {
                // finished and destroyed by the test itself
            }
        }
        built.clear();
        // requests still on their way would answer into the next test (a refused token clears its session)
        Dispatcher requests = MyApplication.httpClient.dispatcher();
        for (int i = 0; i < 500 && requests.runningCallsCount() + requests.queuedCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        // FileProvider keeps its roots statically, from the first test's files directory
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // and the image loader is set up once per process: the next application sets it up again
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds (requests answer on OkHttp's threads). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs in as a user the stand-in holds, as LoginActivity leaves the session. */
    protected static void loginAs(String phone) {
        String token = server.tokenFor(phone);
        MyApplication.getInstance().setToken(token);
        MyApplication.prefsEditor.putString("token", token)
                .putInt("Extension", server.user(phone).extension).putInt("Role", server.user(phone).role).commit();
    }
}
