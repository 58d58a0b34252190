/*
 * Creates the SQLite database that holds the log_record table of analytics events, at schema
 * version 1.
 */
package com.c.a.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {

    public LogDbHelper(Context context) {
        super(context, "ucity_analytics.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "Id integer primary key" is the rowid, so Ids increase with insertion. LogStore relies
        // on this to read and delete the oldest rows.
        db.execSQL("create table if not exists " +
                "log_record (Id integer primary key," +
                "type integer, " +
                "event_id text ," +
                "event_key text, " +
                "event_value text, " +
                "happen_time text," +
                "start_time text," +
                "stop_time text, " +
                "now_view text, " +
                "from_view text, " +
                "duration integer , " +
                "longitude real , " +
                "latitude real , " +
                "precision real , " +
                "uuid text" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
