package com.fendefen.smartmetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.c.a.log.LogStore;
import com.c.analytics.event.EventBatch.TrackEvent;
import com.fendefen.smartmetro.myapplication.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eventIsKeptAsARow() {
        EventTracker.onEvent(app, "update_choose_click_event", "update_choose_channel", "ignore");
        List<TrackEvent> rows = new LogStore(app).queryOldest(10);
        assertEquals(1, rows.size());
        assertEquals(EventTracker.TYPE_EVENT, rows.get(0).getType());
        assertEquals("update_choose_click_event", rows.get(0).getEventId());
        assertEquals("update_choose_channel", rows.get(0).getEventKey());
        assertEquals("ignore", rows.get(0).getEventValue());
        assertNotNull(rows.get(0).getHappenTime());
    }

    @Test
    public void pageVisitIsKeptWithViewsTimesAndDuration() {
        String welcome = "com.fendefen.smartmetro.activity.WelcomeActivity";
        String main = "com.fendefen.smartmetro.activity.MainActivity";
        MyApplication.cacheHelper.onPageResumed(welcome);
        MyApplication.cacheHelper.onPagePaused(welcome);
        MyApplication.cacheHelper.onPageResumed(main);
        assertTrue(MyApplication.onMainPage);
        SystemClock.sleep(3000);
        MyApplication.cacheHelper.onPagePaused(main);
        assertFalse(MyApplication.onMainPage);

        List<TrackEvent> rows = new LogStore(app).queryOldest(10);
        assertEquals(2, rows.size());
        assertNull(rows.get(0).getFromView());
        TrackEvent visit = rows.get(1);
        assertEquals(EventTracker.TYPE_PAGE, visit.getType());
        assertEquals(main, visit.getNowView());
        assertEquals(welcome, visit.getFromView());
        assertEquals(3, visit.getDuration());
        assertNotNull(visit.getStartTime());
        assertNotNull(visit.getStopTime());
    }
}
