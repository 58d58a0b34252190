/*
 * Turns an incoming scheme link into an app action. The constructor parses the link's query string
 * into a map. The entry points then branch on the link type: they open a main-activity tab or a
 * web page in WebViewActivity, or they raise an exit-gate notice. Gate notices are de-duplicated
 * through shared preferences, so the several lifecycle entry points can call them safely. Page
 * opening mostly depends on a foreground check.
 */
package com.fendefen.smartmetro.scheme;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fendefen.smartmetro.activity.MainActivity;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.activitystack.ActivityStack;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.util.GateRecordHelper;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class SchemeRouter {

    private Context context;
    private int type;
    /**
     * Raw query values, not URL-decoded; only the url parameter is decoded, in openWebUrl.
     */
    private HashMap<String, String> params;


    public SchemeRouter(Context context, int type,String query) {
        this.context = context;
        this.type = type;
        this.params = parseQuery(query);
    }


    /**
     * 根据type进行不同跳转
     */
    public void handle() {
        // Type 2 routes by the page parameter, 3 opens a given URL and 5 raises a gate notice; any
        // other type does nothing.
        switch (type) {
            case 2:
                routeByPage(params);
                break;
            case 3:
                openWebUrl(params);
                break;
            case 5:
                //出站推送
                showGateNotification();
                break;
        }
    }

    public void handleOnResume() {
        // Only gate notices are repeated on resume; the de-duplication in showGateNotification
        // keeps them from showing twice.
        switch (type) {
            case 5:
                //出站推送
                showGateNotification();
                break;
        }
    }

    public void handleOnStart() {
        switch (type) {
            case 2:
                break;
            case 5:
                //出站推送
                showGateNotification();
                break;
        }
    }

    private void showGateNotification() {
        String guid = params.get("guid");
        String station = params.get("station");
        String timeAcross = params.get("TimeAcross");
        int messageType;
        try {
            messageType = Integer.parseInt(params.get("type"));
        } catch (Exception e) {
            // A missing or non-numeric type parameter ends the call with no notice.
            return;
        }
        // Only message types 7 and 8 are handled, and a guid and a station are both required.
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(station) || messageType > 8 || messageType < 7) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("TradeRecordList", Context.MODE_PRIVATE);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel that already exists does nothing, so calling this each time is
            // harmless.
            NotificationChannel notificationChannel = new NotificationChannel("01", "GATERECORD", NotificationManager.IMPORTANCE_MAX);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The guid is checked before it is recorded; a guid already seen, or a crossing time that
        // is not recent, ends the call.
        if (GateRecordHelper.isRecorded(guid, sharedPreferences) || !GateRecordHelper.isRecent(timeAcross)) {
            return;
        }
        // Recorded before anything is shown, so handle, handleOnStart and handleOnResume for the
        // same link produce one notice.
        sharedPreferences.edit().putString("GateRecord" + guid, "1").apply();
        // While the main page is open, the event goes out as a broadcast, so the page can show it
        // in place of a system notification.
        if (MyApplication.onMainPage) {
            Intent intent = new Intent();
            intent.setAction(" com.fendefen.smartmetro.gate.record.new_message");
            intent.putExtra("station", station);
            String title = messageType == 7 ? "" : "";
            intent.putExtra("title", title);
            intent.putExtra("type", messageType);
            context.sendBroadcast(intent);
            return;
        }
        GateRecordHelper.showNotification(context, station, TimeUtils.getCurrentTime(), messageType, notificationManager, 0);
    }

    private void routeByPage(HashMap<String, String> params) {
        try {
            String page = params.get("page");
            if (TextUtils.isEmpty(page)) {
                page = "";
            }
            // A missing page means page 0, the main tab. Text such as "abc" makes parseInt throw,
            // and the catch below opens home, which is tab 0.
            int type = TextUtils.isEmpty(page) ? 0 : Integer.parseInt(page);
            switch (type) {
                case 0:
                    openMainTab(params.get("index"));
                    break;
                case 1:
                    openQrTab(params.get("index"));
                    break;
                case 2:
                    openQrBill(params.get("ordercode"));
                    break;
                case 3:
                    // Pages 3 and 4 are accepted but do nothing, as do unknown page numbers.
                    ignorePage3();
                    break;
                case 4:
                    ignorePage4();
                    break;
                case 5:
                    openWebUrl(params);
                    break;
                case 6:
                    openOrderList();
                    break;
                case 7:
                    openTicketBill(params.get("ordercode"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            openHome();
        }
    }

    private void openTicketBill(String ordercode) {
        if (isAppForeground(context)) {
            context.startActivity(new Intent(context, WebViewActivity.class)
                    .putExtra("URL", "https://app.transit.example:10010/h5_app/source/ticket-bill.html?orderId=" + ordercode)
                    .putExtra("hideMenu", true)
                    .putExtra("needLogin", true)
                    .putExtra("hideProgress", true)
                       .putExtra("hidetoolbar", false));
        }
    }

    private void openOrderList() {
        context.startActivity(new Intent(context, WebViewActivity.class)
                .putExtra("URL", "https://app.transit.example:10010/h5_app/source/order-list-itvm.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                   .putExtra("hidetoolbar", false));

    }

    private void openQrBill(String ordercode) {
        if (isAppForeground(context)) {
            context.startActivity(new Intent(context, WebViewActivity.class)
                    .putExtra("URL", "https://app.transit.example:10010/h5_app/source/qr-bill.html?ordercode=" + ordercode)
                    .putExtra("hideMenu", true)
                    .putExtra("needLogin", true)
                    .putExtra("hideProgress", true)
                       .putExtra("hidetoolbar", false));
        }
    }

    private void openQrOrderList(int index) {
        if (isAppForeground(context)) {
            context.startActivity(new Intent(context, WebViewActivity.class)
                    .putExtra("URL", "https://app.transit.example:10010/h5_app/source/order-list-qr.html")
                    .putExtra("hideMenu", true)
                    .putExtra("needLogin", true)
                    .putExtra("hideProgress", true)
                       .putExtra("hidetoolbar", false));
        }
    }

    private void openWebUrl(HashMap<String, String> params) {
        // Needs the app in the foreground and a url parameter; otherwise nothing is opened.
        if (isAppForeground(context) && params.get("url") != null) {
            try {
                Intent intent = new Intent(context, WebViewActivity.class);
                // The url is carried percent-encoded inside the query, so it is decoded here
                // before use.
                String url = URLDecoder.decode(params.get("url"), "utf8");
                intent.putExtra("URL", url);
                String title = params.get("title");
                intent.putExtra("title", title);
                // The menu is hidden only when hideMenu is exactly "1".
                boolean hideMenu = TextUtils.equals(params.get("hideMenu"), "1");
                intent.putExtra("hideMenu", hideMenu);
                // NEW_TASK lets the start succeed when the context is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void openHome() {
        openMainActivity(0);
    }

    private void openMainTab(String index) {
        try {
            // An empty index means tab 0; an index that is not a number falls back to home, which
            // is tab 0 as well.
            openMainActivity(TextUtils.isEmpty(index)?0:Integer.parseInt(index));
        } catch (NumberFormatException e) {
           openHome();
        }
    }

    private void openQrTab(String index) {
        try {
            openQrOrderList(TextUtils.isEmpty(index)?0:Integer.parseInt(index));
        } catch (NumberFormatException e) {
            openQrOrderList(0);
        }
    }

    private void openMainActivity(int index) {
        // The tab is only switched while MainActivity is alive; the index travels as a scheme Uri
        // extra, and nothing happens otherwise.
        if (ActivityStack.isActivityAlive(MainActivity.class)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("schemeUri", Uri.parse("smartmetro://main?index=" + index));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static HashMap<String, String> parseQuery(String query) {
        HashMap<String,String> result = new HashMap<>();
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        // Example: "page=2&ordercode=77" gives {page=2, ordercode=77}. A pair such as "a" or "a="
        // splits into one part and is skipped through the catch, "a=b=c" keeps a=b, and a repeated
        // key keeps its last value.
        String[] params = query.split("&");
        for (String param : params) {
            try {
                String[] pair = param.split("=");
                result.put(pair[0],pair[1]);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断app是否在前台
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 running tasks and reports foreground when the base activity of any of
        // them belongs to the expected package.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(100);
        if (runningTaskInfos.size() <= 0) {
            return false;
        }

        for(ActivityManager.RunningTaskInfo info : runningTaskInfos){
            if(info.baseActivity.getPackageName().equals("")){
                return true;
            }
        }
        return false;
    }

    private void ignorePage3(){

    }

    private void ignorePage4(){

    }

}
