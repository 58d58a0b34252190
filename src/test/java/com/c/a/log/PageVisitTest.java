/*
 * Runs SettingApiUrlActivity through setup and pause and checks that the visit appears in LogStore
 * as a page event with the screen's name and a stop time.
 */
package com.c.a.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.c.analytics.event.EventBatch.TrackEvent;
import com.fendefen.smartmetro.activity.SettingApiUrlActivity;
import com.fendefen.smartmetro.util.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A screen's visit, as BaseActivity reports it, is kept as a page row. */
@RunWith(RobolectricTestRunner.class)
public class PageVisitTest {

    @Test
    public void visitingAScreenLeavesAPageRow() {
        // setup creates, starts and resumes the screen, and pause ends the visit, which is what
        // gives the row its stop time.
        Robolectric.buildActivity(SettingApiUrlActivity.class).setup().pause();
        List<TrackEvent> rows = new LogStore(RuntimeEnvironment.getApplication()).queryOldest(10);
        assertEquals(1, rows.size());
        assertEquals(EventTracker.TYPE_PAGE, rows.get(0).getType());
        // nowView holds the screen's canonical class name.
        assertEquals(SettingApiUrlActivity.class.getCanonicalName(), rows.get(0).getNowView());
        assertNotNull(rows.get(0).getStopTime());
    }
}
