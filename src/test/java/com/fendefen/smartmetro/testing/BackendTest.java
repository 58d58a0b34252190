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
        for (int i = 0; i < 500 && requestsRunning(); i++) {
            Thread.sleep(10);
        }
        // FileProvider keeps its roots statically, from the first test's files directory
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // and the image loader is set up once per process: the next application sets it up again
        ImageLoader.getInstance().destroy();
    }

    /**
     * Whether a request the app started is still on its way, on whichever client carries it: HttpRequest makes a new
     * client after each refused answer, so the current client's dispatcher alone misses calls on the earlier ones.
     * OkHttp names a thread after the call's URL while the call and its callback run; a pool thread waiting for work is
     * "OkHttp Dispatcher" and parked, so one that runs under that name may be taking up a call and counts as busy.
     */
    protected static boolean requestsRunning() {
        Dispatcher current = MyApplication.httpClient.dispatcher();
        if (current.runningCallsCount() + current.queuedCallsCount() > 0) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("OkHttp http") || name.equals("OkHttp Dispatcher") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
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
