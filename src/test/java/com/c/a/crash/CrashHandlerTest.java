/*
 * Checks that the crash handler, which the app installs as the default handler, passes an uncaught
 * exception first to the callback given to init and then to whatever handler was the default
 * before init.
 */
package com.c.a.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void uninstall() {
        // Clears the JVM-wide default handler so it does not carry over into other tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void crashGoesToTheCallbackThenToThePreviousHandler() throws Exception {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler()); // the app installed it
        List<String> seen = new ArrayList<>();
        // Set just before init, so init takes this lambda as the previous handler to forward to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add("previous:" + e.getMessage()));
        CrashHandler.getInstance().init(e -> seen.add("callback:" + e.getMessage()));

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // join returns only after the dying thread has run its uncaught handler, so seen is
        // complete by the assertion.
        worker.join();
        assertEquals(Arrays.asList("callback:boom", "previous:boom"), seen);
    }
}
