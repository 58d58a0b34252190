/*
 * Stores TrackEvent rows in log_record and reads them back, oldest first, for batching. Dates are
 * stored as "yyyy-MM-dd HH:mm:ss" text, and sizes are checked with count. The db field is
 * reassigned on each call and shared between calls. query closes the database after reading.
 */
package com.c.a.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.c.analytics.event.EventBatch.TrackEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogStore {

    private LogDbHelper helper;

    public LogStore(Context context) {
        helper = new LogDbHelper(context);
    }

    private SQLiteDatabase db;

    public void insert(TrackEvent event) {
        db = helper.getWritableDatabase();
        // There are 14 placeholders, filled in the order of the column list. The event's log id
        // goes into the uuid column.
        db.execSQL("insert into log_record(type,event_id,event_key,event_value,happen_time," +
                        "start_time,stop_time,now_view,from_view,duration,longitude,latitude,precision,uuid" + ")" +
                        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{
                        event.getType(),
                        event.getEventId(),
                        event.getEventKey(),
                        event.getEventValue(),
                        formatDate(event.getHappenTime()),
                        formatDate(event.getStartTime()),
                        formatDate(event.getStopTime()),
                        event.getNowView(),
                        event.getFromView(),
                        event.getDuration(),
                        event.getLongitude(),
                        event.getLatitude(),
                        event.getPrecision(),
                        event.getLogId()
                });
    }


    /**
     * A new formatter is made on each call because SimpleDateFormat instances aren't thread-safe.
     * Milliseconds are dropped, so 12:00:00.750 is read back as 12:00:00.000.
     */
    private static String formatDate(Date date) {
        if (date == null) return null;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    /**
     * Null input and text that doesn't parse both give null.
     */
    public static Date parseDate(String date) {
        if (date == null) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            return dateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns 0 when the database is locked or in an illegal state.
     */
    public int count() {
        try {
            db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from log_record", null);
            cursor.moveToFirst();
            int value = cursor.getInt(0);
            cursor.close();
            return value;
        } catch (SQLiteDatabaseLockedException e) {
            return 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void deleteOldest(int limit) {
        db = helper.getReadableDatabase();
        // Deletes the first `limit` rows by Id. This matches the order of queryOldest, so
        // queryOldest(n) followed by deleteOldest(n) removes the rows that were read, since newer
        // inserts get higher Ids.
        db.execSQL("DELETE FROM log_record WHERE Id IN ( SELECT Id FROM log_record order by Id asc limit ? )", new Object[]{limit});
    }

    public List<TrackEvent> queryOldest(int max) {
        return query(max, "select type,event_id,event_key,event_value,happen_time,start_time,stop_time,now_view,from_view,duration,longitude,latitude,precision,uuid from log_record order by Id asc limit ? ");
    }

    /**
     * A max of -1 binds no argument, so the SQL must then contain no placeholder. Columns are read
     * by name, so the SELECT must include all 14 column names.
     */
    public List<TrackEvent> query(int max, String sql) {
        List<TrackEvent> events = new ArrayList<>();
        db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, max == -1 ? null : new String[]{"" + max});
        while (cursor.moveToNext()) {
            TrackEvent e = new TrackEvent();
            e.setType(cursor.getInt(cursor.getColumnIndex("type")));
            e.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
            e.setEventKey(cursor.getString(cursor.getColumnIndex("event_key")));
            e.setEventValue(cursor.getString(cursor.getColumnIndex("event_value")));
            e.setHappenTime(parseDate(cursor.getString(cursor.getColumnIndex("happen_time"))));
            e.setStartTime(parseDate(cursor.getString(cursor.getColumnIndex("start_time"))));
            e.setStopTime(parseDate(cursor.getString(cursor.getColumnIndex("stop_time"))));
            e.setNowView(cursor.getString(cursor.getColumnIndex("now_view")));
            e.setFromView(cursor.getString(cursor.getColumnIndex("from_view")));
            e.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            e.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            e.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            e.setPrecision(cursor.getDouble(cursor.getColumnIndex("precision")));
            e.setLogId(cursor.getString(cursor.getColumnIndex("uuid")));
            events.add(e);
        }
        cursor.close();
        // The shared database is closed after the cursor is closed.
        db.close();
        return events;
    }
}
