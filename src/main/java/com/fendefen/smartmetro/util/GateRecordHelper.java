/*
 * Holds the checks SchemeRouter runs on a gate record: whether it was shown already and whether
 * its time is near now. It also builds the notification that is posted. All methods are static and
 * use only their arguments, apart from the clock read through TimeUtils.
 */
package com.fendefen.smartmetro.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.fendefen.smartmetro.R;

import java.text.ParseException;

/**
 * The rules SchemeRouter applies to a gate entry or exit record before it tells the user.
 */
public class GateRecordHelper {

    /**
     * A record counts as recent for this long, in seconds.
     */
    static final long RECENT_SECONDS = 10 * 60;

    /**
     * Whether the record was shown before: SchemeRouter marks each shown guid under
     * "GateRecord" + guid.
     */
    public static boolean isRecorded(String guid, SharedPreferences prefs) {
        // Only the key's presence counts, not its stored value.
        return prefs.contains("GateRecord" + guid);
    }

    /**
     * Whether the gate time lies within ten minutes of now; a time that does not parse is not.
     */
    public static boolean isRecent(String timeAcross) {
        try {
            // The absolute difference makes the window reach both ways, up to 600 seconds before
            // or after now.
            return Math.abs(TimeUtils.now() - TimeUtils.parseTime(timeAcross)) <= RECENT_SECONDS;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Posts the record on channel "01" (SchemeRouter creates it): the station as title, entry
     * (type 7) or exit and the time as text.
     */
    public static void showNotification(Context context, String station, String time, int messageType,
                                        NotificationManager manager, int id) {
        // Any type other than 7 is shown as an exit.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "01")
                .setSmallIcon(R.mipmap.qr_logo)
                .setContentTitle(station)
                .setContentText((messageType == 7 ? "进站 " : "出站 ") + time)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        // Posting with an id already in use replaces that earlier notification.
        manager.notify(id, builder.build());
    }
}
