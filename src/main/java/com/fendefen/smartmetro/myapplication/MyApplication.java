/*
 * Sets up app-wide state in onCreate and exposes it through static fields and helpers that screens
 * read directly. onCreate must run first: it opens the package-named preferences and their shared
 * editor and loads token and extension. It then builds the disk cache, HTTP client, station list,
 * image and tracking helpers and the WeChat API, so those fields are null until it has run. token
 * and extension mirror the preferences through the change listener, so a write of any key
 * refreshes both. Login state is just a non-empty token; logout clears it in memory and in the
 * prefs.
 */
package com.fendefen.smartmetro.myapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.c.a.crash.CrashHandler;
import com.c.a.device.DiskCache;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.activity.RegisterActivity;
import com.fendefen.smartmetro.data.Station;
import com.fendefen.smartmetro.data.StationList;
import com.fendefen.smartmetro.util.EventTracker;
import com.fendefen.smartmetro.utils.ImageUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The application: session (token, Extension, Role, BindCard in prefs), the cache store, the
 * HTTP client, the image loader, usage records and the WeChat API, all reached statically.
 */
public class MyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Set in onCreate; getInstance, showToast and the crash callback all rely on it, so they need
     * the application to have been created.
     */
    private static MyApplication instance;
    public static SharedPreferences prefs;
    /**
     * One shared editor: callers chain edits on it and must commit or apply them, as clearUserData
     * does.
     */
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Mirrors the "token" pref: it is read in onCreate and again on every pref change.
     */
    public static String token = "";
    /** The "Extension" pref, kept current by onSharedPreferenceChanged. */
    public static int extension;
    public static DiskCache cacheStore;
    public static OkHttpClient httpClient;
    /**
     * Replaced by a fresh list in loadStations, so after an IOException only the lines read before
     * it remain.
     */
    public static StationList stationList = new StationList();
    /** Station code to display name. */
    public static Map<String, String> stationDict = new HashMap<>();
    public static ImageUtil dataHelper;
    public static EventTracker cacheHelper;
    public static IWXAPI wxApi;
    /** Whether MainActivity is the page in front (set by cacheHelper). */
    public static boolean onMainPage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The preference file is named after the package and private to the app; token and
        // extension are read before the listener is registered.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefsEditor = prefs.edit();
        token = prefs.getString("token", "");
        extension = getExtension();
        // From here any write to the prefs, including clearUserData's, refreshes token and
        // extension.
        prefs.registerOnSharedPreferenceChangeListener(this);
        initCacheStore(this);
        initHttpClient();
        loadStations();
        dataHelper = new ImageUtil(this);
        cacheHelper = new EventTracker(this);
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);
        // Installed once per process: a second init would make the handler its own previous one.
        if (Thread.getDefaultUncaughtExceptionHandler() != CrashHandler.getInstance()) {
            // Each uncaught exception is recorded as a "crash" event, with the exception class
            // name as key and the stack trace as value.
            CrashHandler.getInstance().init(ex -> EventTracker.onEvent(instance, "crash",
                    ex.getClass().getName(), Log.getStackTraceString(ex)));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any key, so both values are reloaded whatever changed; a removed token reads
        // back as "".
        extension = getExtension();
        token = prefs.getString("token", "");
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Changes only the in-memory copy: the pref is untouched, so the next pref change or a restart
     * brings back the stored token.
     */
    public void setToken(String token) {
        MyApplication.token = token;
    }

    /**
     * True for any non-empty token; null also counts as logged out.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

    /**
     * Reads the pref directly, so it is current even before the listener runs; 0 when the key is
     * unset, which is also what clearUserData leaves.
     */
    public static int getExtension() {
        return prefs.getInt("Extension", 0);
    }

    /** Extension 2 marks a staff account; riders have 0, 1 or 3 (4 while logged out). */
    public static boolean hasRole(int extension) {
        return extension == 2;
    }

    /** A staff Role (above 0) from the profile. */
    public static boolean isDriver() {
        return prefs.getInt("Role", 0) > 0;
    }

    public static boolean isCardBound() {
        return prefs.getBoolean("BindCard", false);
    }

    /** Logout: the session and the cached profile go; settings stay. */
    public static void clearUserData() {
        token = "";
        // commit writes synchronously and fires the listener, which then reloads token as "" and
        // extension as 0.
        prefsEditor.remove("token").remove("Extension").remove("Role").remove("BindCard").commit();
        cacheStore.remove("user_info_data");
    }

    /** The station list ships as assets/stations.csv, a line a station: id,code,name,line id,sequence. */
    private void loadStations() {
        stationList = new StationList();
        // Read as UTF-8; try-with-resources closes the asset stream whichever way the loop ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("stations.csv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split(",");
                stationList.add(new Station(Integer.parseInt(f[0]), f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[1]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The cache store lives in the cache directory, which CacheManager2 clears. */
    public static void initCacheStore(Context context) {
        // Takes any Context but uses only its cache directory; onCreate passes the application.
        cacheStore = DiskCache.getOrCreate(new File(context.getCacheDir(), "cacheStore"), 50000000L, Integer.MAX_VALUE);
    }

    /**
     * With the system property smartmetro.backend set to a base URL (http://127.0.0.1:PORT),
     * every request goes to that scheme, host and port, whatever host the code names.
     */
    public static void initHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // When the property is unset, the empty text does not parse as a URL, so backend is null
        // and requests go out unchanged.
        final HttpUrl backend = HttpUrl.parse(System.getProperty("smartmetro.backend", ""));
        if (backend != null) {
            // Only scheme, host and port are replaced; the path, query, headers and body of each
            // request are kept.
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                    .scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()).build()));
        }
        httpClient = builder.build();
    }

    public static void startLoginActivity(Context context) {
        // Started from a non-Activity context such as the application, an activity needs the
        // new-task flag; from an Activity no flag is added.
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The login result comes back to the calling screen under request code 424. */
    public static void startLoginForResult(Context context) {
        ((Activity) context).startActivityForResult(new Intent(context, LoginActivity.class), 424);
    }

    /** Registration is RegisterActivity's type 1. */
    public static void startRegisterActivity(Context context) {
        // The same flag rule as startLoginActivity applies here.
        context.startActivity(new Intent(context, RegisterActivity.class).putExtra("type", 1)
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Shows text from any thread. */
    public static void showToast(final String text) {
        // Posting to the main looper lets worker threads call this; the toast uses the application
        // context, so no screen is held.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(instance, text, Toast.LENGTH_SHORT).show());
    }
}
