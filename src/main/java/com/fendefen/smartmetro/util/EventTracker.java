/*
 * Builds TrackEvent rows and inserts them into one LogStore shared by all instances. An instance
 * tracks page visits and must see onPageResumed before onPagePaused for a page, since the pause
 * reads the start time and clock the resume set. fromView carries the last paused page into the
 * next visit record.
 */
package com.fendefen.smartmetro.util;

import android.content.Context;
import android.os.SystemClock;

import com.c.a.log.LogStore;
import com.c.analytics.event.EventBatch.TrackEvent;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.Date;
import java.util.UUID;

/**
 * Usage records: events (onEvent) and page visits (MyApplication.cacheHelper, called by
 * BaseActivity on resume and pause), each kept as one TrackEvent row in LogStore.
 */
public class EventTracker {

    public static final int TYPE_PAGE = 1;
    public static final int TYPE_EVENT = 2;

    /**
     * Opened on the first save and reopened if a different application context arrives; save's
     * class lock guards it.
     */
    private static LogStore store;
    private static Context storeContext;

    private final Context context;
    private String fromView;
    private Date startTime;
    /**
     * Taken from elapsedRealtime, so the duration ignores wall-clock changes.
     */
    private long resumedAt;

    public EventTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void onEvent(Context context, String eventId, String key, String value) {
        TrackEvent event = newEvent(TYPE_EVENT);
        event.setEventId(eventId);
        event.setEventKey(key);
        event.setEventValue(value);
        save(context, event);
    }

    public void onPageResumed(String page) {
        startTime = new Date();
        resumedAt = SystemClock.elapsedRealtime();
        // Matched by suffix, so the page text must end with a dot followed by the activity's
        // simple name.
        MyApplication.onMainPage = page.endsWith(".MainActivity");
    }

    /** Records the visit onPageResumed began: the page, the page paused before it, its seconds. */
    public void onPagePaused(String page) {
        MyApplication.onMainPage = false;
        TrackEvent event = newEvent(TYPE_PAGE);
        event.setNowView(page);
        event.setFromView(fromView);
        event.setStartTime(startTime);
        // The stop time is the same moment newEvent stored as happenTime.
        event.setStopTime(event.getHappenTime());
        // Whole seconds, truncated: a visit of 2.9 s records 2.
        event.setDuration((int) ((SystemClock.elapsedRealtime() - resumedAt) / 1000));
        // Set after the record is filled, so the next visit names this page as the one it came
        // from.
        fromView = page;
        save(context, event);
    }

    private static TrackEvent newEvent(int type) {
        TrackEvent event = new TrackEvent();
        event.setType(type);
        event.setHappenTime(new Date());
        event.setLogId(UUID.randomUUID().toString());
        return event;
    }

    /**
     * Synchronized on the class, so the crash handler and page callbacks do not race on opening or
     * using the store.
     */
    private static synchronized void save(Context context, TrackEvent event) {
        Context app = context.getApplicationContext();
        if (store == null || storeContext != app) {
            store = new LogStore(app);
            storeContext = app;
        }
        store.insert(event);
    }
}
