/*
 * Checks the staff code screen against the test backend. A user with a role gets a batch of QR
 * codes, which are stored encoded in the cache under a fixed key, and the screen draws the first
 * one. showsCode rebuilds the expected bitmap with the same generator arguments and compares
 * pixels, so it must match how StaffActivity renders. After the role is removed, a further launch
 * must still draw from the cache and start nothing.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.k.qrcode.QrCodeGenerator;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** StaffActivity shows the employee's codes from the server, then from the cache while five or more are valid. */
public class StaffActivityTest extends BackendTest {

    /**
     * Casts to BitmapDrawable, so it throws ClassCastException if the view holds any other kind of
     * drawable.
     */
    private static Bitmap shown(StaffActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
    }

    /** Waits until the first cached code is the one on screen. */
    private static void showsCode(StaffActivity a) throws Exception {
        idleUntil(() -> MyApplication.cacheStore.getString("xuzhouzhdt-qr-json") != null);
        // The cache entry is turned back into JSON with AppUtils.decodeBytes, and the first
        // element's Content is the code the screen draws first.
        String content = new JSONArray(new String(AppUtils.decodeBytes(MyApplication.cacheStore.getString("xuzhouzhdt-qr-json"))))
                .getJSONObject(0).getString("Content");
        // Every argument, including the 210 dp size, colours, logo and 22f, must match the
        // screen's own, because sameAs compares pixels.
        Bitmap expected = QrCodeGenerator.createQrCode(content, AppUtils.dp(210f, a), null, "L", "0",
                a.getResources().getColor(R.color.qr_code_color), Color.TRANSPARENT, null,
                BitmapFactory.decodeResource(a.getResources(), R.mipmap.qr_logo), 22f);
        idleUntil(() -> expected.sameAs(shown(a)));
    }

    @Test
    public void codesComeFromTheServerThenFromTheCache() throws Exception {
        BackendServer.User u = server.addUser("13900000031", "abc123", 1, 2);
        loginAs("13900000031");
        buildActivity(StaffActivity.class).setup(); // the launch leaves the profile cached
        // The profile must be in the cache before the launch under test, so that launch reads it
        // from there.
        idleUntil(() -> MyApplication.cacheStore.getJson("user_info_data") != null);

        showsCode(buildActivity(StaffActivity.class).setup().get());

        u.role = 0; // a request now would be refused (4206) and open the login
        StaffActivity again = buildActivity(StaffActivity.class).setup().get();
        showsCode(again);
        // A short real-time wait and idle give any request time to come back; no started activity
        // means the login never opened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cachedProfileWithoutRoleInfoStillOpens() throws Exception {
        server.addUser("13900000032", "abc123", 1, 2);
        loginAs("13900000032");
        // The cached profile is replaced by one holding only the phone number, with no role
        // fields.
        MyApplication.cacheStore.put("user_info_data", new JSONObject().put("Mobilephone", "13900000032"));
        // The screen must still open rather than finish when role info is absent.
        assertFalse(buildActivity(StaffActivity.class).setup().get().isFinishing());
    }
}
