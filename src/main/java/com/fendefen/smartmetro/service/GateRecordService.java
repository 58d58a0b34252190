/*
 * Polls the gate-record list every five seconds on the main thread while started, and turns each
 * returned item into a type-5 route through SchemeRouter. Each onStartCommand cancels any pending
 * stop and restarts the poll, so repeated starts never stack poll loops. The cancel receiver
 * registered in onCreate schedules stopSelf after the broadcast's delay; a start within that
 * window clears the stop again. onDestroy drops every pending task and unregisters the receiver.
 */
package com.fendefen.smartmetro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.scheme.SchemeRouter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While it runs, reads the latest gate records and hands each to SchemeRouter as a gate push
 * (type 5), which shows a record once. The QR tab starts it and, on leaving, sends the cancel
 * broadcast with the "delay" after which it stops.
 */
public class GateRecordService extends Service {

    /**
     * The receiver filters on this exact text, so the broadcasting side must use this constant.
     */
    public static final String ACTION_CANCEL = " com.fendefen.smartmetro.gate_record.cancel";
    /**
     * 5000 ms between sends; requests are asynchronous, so a slow reply can overlap the next send.
     */
    private static final long POLL_INTERVAL = 5 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field, not a fresh lambda, so removeCallbacks finds the same Runnable to cancel.
     */
    private final Runnable stopTask = this::stopSelf;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            loadGateRecords();
            // Reschedules itself after each send, so the loop runs until its callbacks are
            // removed.
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A later cancel replaces an earlier one, so only the latest delay counts; without the
            // extra the delay is 0 and the stop runs on the next pass of the main loop.
            handler.removeCallbacks(stopTask);
            handler.postDelayed(stopTask, intent.getIntExtra("delay", 0));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start within the cancel delay keeps the service alive.
        handler.removeCallbacks(stopTask);
        // Removing before posting keeps a single poll loop however often the service is started.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
        // The system does not restart it after killing it; it runs again only when started again.
        return START_NOT_STICKY;
    }

    private void loadGateRecords() {
        // While logged out, the loop keeps rescheduling but sends nothing.
        if (!MyApplication.isLoggedIn()) {
            return;
        }
        new HttpRequest(this).setUrl("https://qr.transit-app.example/itps/api/qr/across/list")
                .addHeader("ITPS_TOKEN", MyApplication.token)
                .addParam("Index", "1")
                .addParam("Count", "10")
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        JSONArray items = ((JSONObject) result).optJSONArray("Items");
                        // A reply without Items adds nothing, because the loop condition checks
                        // for the null array.
                        for (int i = 0; items != null && i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            // For Guid g1, Station A01, TimeAcross t and Type 7 this builds
                            // guid=g1&station=<the list's name for A01>&TimeAcross=t&type=7, with
                            // no URL encoding.
                            String query = "guid=" + item.optString("Guid")
                                    + "&station=" + MyApplication.stationList.getStationName(item.optString("Station"))
                                    + "&TimeAcross=" + item.optString("TimeAcross")
                                    + "&type=" + item.optInt("Type");
                            // Posted to the main handler so SchemeRouter runs on the main thread,
                            // whatever thread delivers the reply.
                            handler.post(() -> new SchemeRouter(GateRecordService.this, 5, query).handle());
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                })
                .executePost();
    }

    @Override
    public void onDestroy() {
        // Removes the poll and any pending stop, so neither runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }
}
