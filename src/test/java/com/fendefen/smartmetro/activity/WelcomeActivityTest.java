/*
 * Covers the app launch path against the test backend. WelcomeActivity is built and waited on
 * until it finishes. With a valid token it caches the profile, and with a rejected token it clears
 * the stored token and opens the login. With location permission it stores its first network fix
 * in DiskCache. MainActivity then shows the version dialog set through server.setVersion, an
 * advert dialog built from the news list, and the first-run guide, and a second launch must not
 * repeat them. The seeded user exists once for the whole class.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.c.a.device.DiskCache;
import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Launch: WelcomeActivity's profile and version check, then MainActivity's update and ad dialogs and guide. */
public class WelcomeActivityTest extends BackendTest {

    @BeforeClass
    public static void seed() {
        server.addUser("13800000101", "abc123", 0, 3);
    }

    private static List<Intent> started(android.app.Activity activity) {
        // Drains the activity's queue of started intents in order; afterwards
        // getNextStartedActivity on that activity returns null.
        List<Intent> all = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            all.add(i);
        }
        return all;
    }

    private static WelcomeActivity welcome() throws InterruptedException {
        WelcomeActivity welcome = buildActivity(WelcomeActivity.class).setup().get();
        // Returns only after WelcomeActivity is finishing, so its launch checks have run.
        idleUntil(welcome::isFinishing);
        return welcome;
    }

    @Test
    public void tokenLaunchCachesProfileAndForcedUpdateDownloadsTheApk() throws Exception {
        // The downloaded file name is later checked to end with this version's 999.apk.
        server.setVersion(9, 999, "9.9.9", "修复问题");
        loginAs("13800000101");
        // Advertising is turned off so that the latest dialog is the update dialog.
        MyApplication.prefsEditor.putBoolean("isAdvertising", false).commit();
        welcome();
        idleUntil(() -> MyApplication.cacheStore.getJson("user_info_data") != null);
        assertEquals("13800000101", MyApplication.cacheStore.getJson("user_info_data").getString("Mobilephone"));

        MainActivity main = buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With these server values the dialog uses its no-force layout, and its cancel button
        // carries the label checked here.
        assertEquals("9.9.9", ((TextView) dialog.findViewById(R.id.tv_update_version)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_update_force).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_update_no_force).getVisibility());
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.tv_update_cancel)).getText().toString());

        // Storage permission is granted before the click, so the click leads to the download
        // rather than to a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.tv_update).performClick();
        // peekNextStartedActivity leaves the intent queued, so the assert below can still consume
        // it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null
                && Intent.ACTION_INSTALL_PACKAGE.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        // The dialog stays open after the install intent is started.
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("999.apk"));
    }

    @Test
    public void firstLaunchShowsGuideAdAndOncePerVersionUpdate() throws Exception {
        server.setVersion(0, 998, "9.9.8", "新功能");
        server.addNews(57, "开通", "https://example.org/ad/open", server.getBaseUrl() + "/image/a.png", false);
        // No token is stored in this test, so the launch caches no profile.
        welcome();
        assertNull(MyApplication.cacheStore.getJson("user_info_data"));

        MainActivity main = buildActivity(MainActivity.class).setup().get();
        // Two dialogs, the update and the advert, must be shown; the latest one is the advert.
        idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(R.id.iv_advertising).performClick();
        // Tapping the advert image opens a page with the news item's URL and needLogin set.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("https://example.org/ad/open", page.getStringExtra("URL"));
        assertTrue(page.getBooleanExtra("needLogin", false));
        ad.findViewById(R.id.btn_advertising).performClick();
        assertTrue(!ad.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_guide).getVisibility());
        main.findViewById(R.id.main_guide_image).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.main_guide).getVisibility());

        // Clears the recorded dialogs so the count below covers only the second launch.
        ShadowDialog.reset();
        MainActivity again = buildActivity(MainActivity.class).setup().get();
        // After a short wait and an idle, no dialog and no guide appear on this second launch.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, again.findViewById(R.id.main_guide).getVisibility());
    }

    @Test
    public void expiredTokenOpensLoginAndWelcomeStillCloses() throws Exception {
        // A token the server does not accept.
        MyApplication.prefsEditor.putString("token", "expired").commit();
        WelcomeActivity welcome = welcome();
        // The stored token becomes empty once the server rejects it, and the following idle runs
        // anything posted after that.
        idleUntil(() -> MyApplication.prefs.getString("token", "").isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean login = false;
        // Other starts may come before or after the login, so every recorded start is scanned and
        // those without a component are skipped.
        for (Intent i : started(welcome)) {
            login |= i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName());
        }
        assertTrue(login);
        assertNull(MyApplication.cacheStore.getJson("user_info_data"));
    }

    @Test
    public void heldLocationPermissionCachesTheFirstNetworkFix() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants both location permissions and enables the network provider so that the simulated
        // fix below reaches listeners on that provider.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        buildActivity(WelcomeActivity.class).setup();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.26);
        fix.setLongitude(117.18);
        // The fix goes to listeners that WelcomeActivity registered during setup, and the idle
        // then runs anything they posted.
        locations.simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The cached object is a map, and its latitude and longitude must equal the fix exactly:
        // 34.26 and 117.18.
        Map<?, ?> cached = (Map<?, ?>) DiskCache.get(app).getAsObject("location");
        assertEquals(34.26, cached.get("latitude"));
        assertEquals(117.18, cached.get("longitude"));
    }
}
