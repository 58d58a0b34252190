/*
 * Checks LogStore: inserted events are counted, come back oldest first with every TrackEvent field
 * round-tripped, and deleteOldest removes from the front.
 */
package com.c.a.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.c.analytics.event.EventBatch.TrackEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

    /**
     * Sets every field except stopTime, so the test can see an unset field come back null.
     */
    private static TrackEvent event(String id, Date when) {
        TrackEvent e = new TrackEvent();
        e.setType(2);
        e.setEventId(id);
        e.setEventKey("key-" + id);
        e.setEventValue("value-" + id);
        e.setHappenTime(when);
        e.setStartTime(when);
        e.setNowView("MainActivity");
        e.setFromView("WelcomeActivity");
        e.setDuration(42);
        e.setLongitude(113.5);
        e.setLatitude(22.25);
        e.setPrecision(5.0);
        e.setLogId("uuid-" + id);
        return e;
    }

    @Test
    public void keepsEventsOldestFirstAndDeletesTheOldest() {
        LogStore store = new LogStore(RuntimeEnvironment.getApplication());
        // The 123 ms part is there to show, at the happenTime assertion, that stored times keep
        // only whole seconds.
        Date when = new Date(1700000000123L);
        for (String id : new String[]{"a", "b", "c"}) {
            store.insert(event(id, when));
        }
        assertEquals(3, store.count());

        List<TrackEvent> events = store.queryOldest(10);
        assertEquals(3, events.size());
        TrackEvent first = events.get(0);
        assertEquals("a", first.getEventId());
        assertEquals("key-a", first.getEventKey());
        assertEquals("value-a", first.getEventValue());
        assertEquals(2, first.getType());
        // 1700000000123 comes back as 1700000000000, so the milliseconds are dropped.
        assertEquals(1700000000000L, first.getHappenTime().getTime());
        assertEquals(1700000000000L, first.getStartTime().getTime());
        assertNull(first.getStopTime());
        assertEquals("MainActivity", first.getNowView());
        assertEquals("WelcomeActivity", first.getFromView());
        assertEquals(42, first.getDuration());
        // A delta of 0 demands the exact stored double.
        assertEquals(113.5, first.getLongitude(), 0);
        assertEquals(22.25, first.getLatitude(), 0);
        assertEquals(5.0, first.getPrecision(), 0);
        assertEquals("uuid-a", first.getLogId());
        assertEquals("c", events.get(2).getEventId());

        // Removes a and b, the two oldest, leaving c.
        store.deleteOldest(2);
        assertEquals(1, store.count());
        assertEquals("c", store.queryOldest(10).get(0).getEventId());
    }
}
