/*
 * A ContentObserver subclass with no overrides, so changes arrive on the given handler and are
 * otherwise ignored.
 */
package com.fendefen.smartmetro.util;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * The content observer a screen keeps so that it can unregister it when it goes.
 */
public class ObserverCallback extends ContentObserver {

    public ObserverCallback(Handler handler) {
        super(handler);
    }
}
