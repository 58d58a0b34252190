/*
 * Stateless static helpers that are independent of each other, except that formatStatus builds on
 * formatRemainingTime and parseRemainingTime inverts it. They cover unit conversion, package and
 * device facts, JSON-to-map and query conversion, Base64 round trips for caches, and text checks
 * for the station cards. Most return a neutral value ("" or false) on bad input, while the time
 * parsers throw NumberFormatException.
 */
package com.fendefen.smartmetro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;

import com.c.a.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by screens, adapters and views: sizes, version, JSON and byte codecs, and
 * the arrival-time texts of the station cards.
 */
public class AppUtils {

    /**
     * dp to pixels, rounded; 6dp on a density of 2.0 gives 12.
     */
    public static int dp(float dp, Context context) {
        // The cast truncates, so adding 0.5 rounds positive values: 5.5dp at density 1.5 is 8.25px
        // and gives 8.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * sp to pixels, rounded, following the user's font scale.
     */
    public static int sp(Context context, float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * The system status bar height in pixels, 0 when the platform has no such dimen.
     */
    public static int statusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the platform package has no dimen of that name.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The installed version name, "" if the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            // versionName can be null when the manifest sets none, hence the check.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Device facts for the web pages, as a JSON object text.
     */
    public static String getDevicesInformations(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("DeviceNo", DeviceInfo.getAndroidId(context));
        info.put("Version", getVersion(context));
        info.put("VersionCode", DeviceInfo.getVersionCode(context));
        info.put("Brand", Build.BRAND);
        info.put("Model", Build.MODEL);
        info.put("System", "Android " + Build.VERSION.RELEASE);
        return info.toString();
    }

    /**
     * Bytes to a Base64 text that a string cache can hold; decodeBytes reverses it.
     */
    public static String encodeBytes(byte[] bytes) {
        // NO_WRAP keeps the text on one line; decodeBytes uses the same flag to read it back.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * null for a null text (nothing cached).
     */
    public static byte[] decodeBytes(String text) {
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * Each object of the array as a map of its keys to their JSON values (Integer, Boolean,
     * String, ...).
     */
    public static List<HashMap<String, Object>> parseItems(JSONArray array) throws JSONException {
        // An element that is not an object makes getJSONObject throw, and then no list is
        // returned.
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(jsonToMap(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Shallow conversion: nested objects and arrays stay as JSONObject and JSONArray, and JSON
     * null stays as JSONObject.NULL rather than Java null.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.opt(key));
        }
        return map;
    }

    /**
     * "a=1&b=x%20y" style query: keys and values URL-encoded as UTF-8, in the object's key order.
     */
    public static String toQueryString(JSONObject params) throws JSONException {
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = params.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                // The separator goes before every pair but the first, so an empty object gives an
                // empty text.
                if (query.length() > 0) {
                    query.append('&');
                }
                // String.valueOf turns numbers, booleans and JSON null into text before they are
                // encoded.
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Rethrown as JSONException so callers handle one checked exception.
            throw new JSONException(e.getMessage());
        }
        return query.toString();
    }

    /**
     * Called by every BaseActivity after its own result handling; no screen needs more than that.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
    }

    /**
     * The display name the dictionary holds for a station code, else the code itself.
     */
    public static String lookupDisplayName(Map<String, String> stationDict, String code) {
        // A null dictionary is treated like one that lacks the code.
        String name = stationDict == null ? null : stationDict.get(code);
        return name == null ? code : name;
    }

    public static boolean isLongerThan(String text, int length) {
        // Null counts as not longer; "abcd" with length 3 gives true.
        return text != null && text.length() > length;
    }

    /**
     * false for null or non-numeric text.
     */
    public static boolean isGreaterThan(String number, int value) {
        try {
            // trim lets " 12 " parse, and 12 against 10 gives true; "1.5" does not parse as an int
            // and gives false.
            return number != null && Integer.parseInt(number.trim()) > value;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The arrival text of a station card: "列车停运" for status "0", else the seconds left in
     * time as formatRemainingTime shows them. A non-numeric time throws NumberFormatException.
     */
    public static String formatStatus(String time, String status) {
        // Checked first, so a stopped train shows its text even when time is not a number.
        if ("0".equals(status)) {
            return "列车停运";
        }
        // time may carry surrounding spaces; "185" gives "03:05", and "0" or a negative value
        // gives 正在进站.
        return formatRemainingTime(Integer.parseInt(time.trim()));
    }

    /**
     * Seconds left as "mm:ss" ("03:05" for 185), or "正在进站" once none are left.
     */
    public static String formatRemainingTime(int seconds) {
        if (seconds <= 0) {
            return "正在进站";
        }
        // Minutes are not capped at 59: 3700 seconds gives "61:40".
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Reverses formatRemainingTime: "03:05" gives 185. Any other text throws NumberFormatException.
     */
    public static int parseRemainingTime(String text) {
        // The fixed texts 正在进站 and 列车停运 split into one part, so they are rejected here.
        String[] parts = text.split(":");
        if (parts.length != 2) {
            throw new NumberFormatException(text);
        }
        // Minutes over 59 are accepted, so "61:40" gives 3700, matching formatRemainingTime.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
