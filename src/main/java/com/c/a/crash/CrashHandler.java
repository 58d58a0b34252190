/*
 * Sends uncaught exceptions to a callback, then passes them on to the handler that was installed
 * before. A single shared instance is created on first use, and init must run to install it and
 * set the callback before it receives anything.
 */
package com.c.a.crash;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private CrashCallback callback;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private static String TAG = "UTAG_CrashHandler";

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The callback runs first, then the trace is printed, and last the earlier handler is
        // called so the platform's usual crash handling still takes place.
        reportError(ex);
        ex.printStackTrace();
        defaultHandler.uncaughtException(thread, ex);
    }

    private void reportError(Throwable ex) {
        if (ex == null) return;
        callback.onCrash(ex);
    }


    public void init(CrashCallback crashCallback) {
        // The current default is saved before this one replaces it, so that uncaughtException can
        // chain to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        callback = crashCallback;
    }

    private static CrashHandler instance = null;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public interface CrashCallback {
        void onCrash(Throwable ex);
    }

}
