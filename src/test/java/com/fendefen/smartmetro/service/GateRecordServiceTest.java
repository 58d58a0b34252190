/*
 * Covers gate-record delivery. GateRecordService polls the backend for the rider's rides while the
 * app is on the main page, broadcasts each recent record once to the QR tab with its station name
 * and type, and stops itself on a cancel broadcast after the given delay. SchemeRouter handles
 * links by type: a gate record off the main page becomes a notification, a page link opens a web
 * list, and a web link waits until the app is in front. Broadcasts are read back from
 * Robolectric's record of all sent intents, so counts include every earlier send in the test.
 */
package com.fendefen.smartmetro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fendefen.smartmetro.activity.SettingApiUrlActivity;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.scheme.SchemeRouter;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class GateRecordServiceTest extends BackendTest {

    /**
     * Must equal the action the service sends, character for character, for broadcastStations to
     * find the records.
     */
    private static final String NEW_RECORD = " com.fendefen.smartmetro.gate.record.new_message";

    @After
    public void leaveMainPage() {
        // onMainPage is static, so it is reset after each test for the ones that follow.
        MyApplication.onMainPage = false;
    }

    /** Stations of the gate records broadcast to the QR tab so far. */
    private static List<String> broadcastStations() {
        // Each record becomes "station:type", e.g. a type 7 record at the first station gives
        // "中心广场:7".
        List<String> stations = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (NEW_RECORD.equals(i.getAction())) stations.add(i.getStringExtra("station") + ":" + i.getIntExtra("type", 0));
        }
        return stations;
    }

    @Test
    public void recentRecordsGoToTheQrTabOnceAndTheServiceStopsOnCancel() throws Exception {
        server.addUser("13800002401", "abc123", 0, 3);
        server.addRide("13800002401", 7, "0101"); // stations of the app's list, told by name
        server.addRide("13800002401", 8, "2409").time -= 2 * 3600_000L; // too old to tell
        loginAs("13800002401");
        // The service only forwards records while this is set.
        MyApplication.onMainPage = true;
        // create then startCommand with flags 0 and start id 1, as the system would start it.
        GateRecordService service = Robolectric.buildService(GateRecordService.class).create().startCommand(0, 1).get();
        // Only the recent ride counts; the one made two hours older is skipped.
        idleUntil(() -> broadcastStations().size() == 1);

        server.addRide("13800002401", 8, "0102");
        // Five seconds of looper time lets the next scheduled poll pick up the new ride.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> broadcastStations().size() == 2);
        // Station codes become names in order: "0101" gives 中心广场 with type 7, and "0102" gives 火车站
        // with type 8. Earlier rides are not sent again.
        assertEquals("[中心广场:7, 火车站:8]", broadcastStations().toString());

        // Cancel with a 1000 ms delay; idling one second lets the delayed stop run.
        service.sendBroadcast(new Intent(GateRecordService.ACTION_CANCEL).putExtra("delay", 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void offTheMainPageARecordIsNotifiedAndLinksGoAsFarAsAllowed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the stored trade records so earlier data cannot affect this one.
        app.getSharedPreferences("TradeRecordList", Context.MODE_PRIVATE).edit().clear().commit();
        // Type 5 with the current time, so the record counts as recent; onMainPage is false here,
        // so it becomes a notification instead of a broadcast.
        new SchemeRouter(app, 5, "guid=G1&station=2403&TimeAcross=" + com.fendefen.smartmetro.util.TimeUtils.getCurrentTime()
                + ":00&type=8").handle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The title shows the station code as given, and type 8 gives text starting with the exit
        // label.
        assertEquals("2403", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("出站 "));

        // Link handling that starts activities needs an activity context.
        Activity a = buildActivity(SettingApiUrlActivity.class).setup().get();
        new SchemeRouter(a, 2, "from&page=6").handle(); // a part without "=" is passed over
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getStringExtra("URL").matches("https://.*/order-list-itvm.html"));
        // A web link waits for the app to be in front, which the blank package-name test never sees.
        new SchemeRouter(a, 3, "url=https%3A%2F%2Fexample.org%2Fa&title=A").handle();
        // Nothing is started, since the app is not in front.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
