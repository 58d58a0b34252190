/*
 * Drives the staff QR tab inside a bare FragmentActivity against the test backend that BackendTest
 * provides through its shared server, loginAs and idleUntil helpers. Each test seeds a staff user,
 * logs in, adds the fragment with open(), then waits on what the screen and cache show: the serial
 * number, the drawn code bitmap, and the encoded code list cached under
 * "xuzhouzhdt-qr-json-staff". That cache key links the steps. The first test decodes it to rebuild
 * the expected image, and the last test removes it so the next open has to ask the server. Timers
 * run on Robolectric's main looper, so waits advance simulated time rather than sleeping.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.customview.CircleBitmapDrawable;
import com.fendefen.smartmetro.k.qrcode.QrCodeGenerator;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.util.AppUtils;

import org.json.JSONArray;
import org.junit.Test;

import java.time.Duration;

/** The staff QR tab (IndexStaffFragment), hosted as a pager page is. */
public class IndexStaffFragmentTest extends BackendTest {

    /**
     * Replaced on every open() call, so after a second open() all lookups hit the newest activity,
     * not the first one.
     */
    private FragmentActivity host;

    /**
     * commitNow adds the fragment synchronously, so its view is inflated and attached before
     * findViewById looks up the QR image.
     */
    private ImageView open() {
        host = buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, IndexStaffFragment.StaffFragmentFactory.newInstance()).commitNow();
        return host.findViewById(R.id.iv_qr_code);
    }

    /**
     * Fills department, company and one coupon on top of the registered user; the first test
     * expects the first two on the card and the coupon to raise the bubble.
     */
    private static BackendServer.User staff(String phone) {
        BackendServer.User u = server.addUser(phone, "abc123", 1, 2);
        u.departmentName = "客运部";
        u.companyName = "运营公司";
        u.coupons = 1;
        return u;
    }

    /**
     * Throws ClassCastException if the image holds anything but a BitmapDrawable, so call it only
     * once a bitmap has been set (the placeholder counts).
     */
    private static Bitmap shown(ImageView iv) {
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    @Test
    public void firstVisitShowsStaffCardPhotoAndServerCode() throws Exception {
        BackendServer.User u = staff("13900000021");
        loginAs("13900000021");
        ImageView qr = open();
        TextView serial = host.findViewById(R.id.tv_serial_number);
        // Waits for both conditions, because the expected image can only be rebuilt after the code
        // list has reached the cache.
        idleUntil(() -> u.employeeNo.equals(serial.getText().toString())
                && MyApplication.cacheStore.getString("xuzhouzhdt-qr-json-staff") != null);
        assertEquals("用户00", ((TextView) host.findViewById(R.id.tv_name_content)).getText().toString());
        assertEquals("客运部", ((TextView) host.findViewById(R.id.tv_department)).getText().toString());
        assertEquals("运营公司", ((TextView) host.findViewById(R.id.tv_staff_title)).getText().toString());

        // The cache holds encoded text; decodeBytes turns it back into the JSON array, and the
        // first entry's Content is the code the tab should draw.
        JSONArray codes = new JSONArray(new String(AppUtils.decodeBytes(
                MyApplication.cacheStore.getString("xuzhouzhdt-qr-json-staff"))));
        // Rebuilds the image with the parameters the tab is expected to use: 210dp converted for
        // this host, the resource QR colour, a transparent background, the logo and the 22f value.
        // sameAs compares pixels, so any difference in these fails the wait.
        Bitmap expected = QrCodeGenerator.createQrCode(codes.getJSONObject(0).getString("Content"),
                AppUtils.dp(210f, host), null, "L", "0", host.getResources().getColor(R.color.qr_code_color), Color.TRANSPARENT, null,
                BitmapFactory.decodeResource(host.getResources(), R.mipmap.qr_logo), 22f);
        idleUntil(() -> expected.sameAs(shown(qr)));
        ImageView head = host.findViewById(R.id.iv_qr_staff_head);
        idleUntil(() -> head.getDrawable() instanceof CircleBitmapDrawable);

        // Coupons: the bubble shows and the ticket shakes again after a second's rest, without the UI thread sleeping.
        idleUntil(() -> host.findViewById(R.id.rl_staff_bubble).getVisibility() == View.VISIBLE);
        View ticket = host.findViewById(R.id.iv_my_staff_ticket);
        // The animation count before the pause is the baseline; a later shake adds to it.
        int rounds = shadowOf(ticket).getAnimations().size();
        long before = System.nanoTime();
        // Advances the main looper's clock by 1.1 s. Real time staying under one second shows the
        // rest is a posted delay rather than a blocking sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(System.nanoTime() - before < 1_000_000_000L);
        assertTrue(shadowOf(ticket).getAnimations().size() > rounds);
    }

    @Test
    public void rebuiltViewStartsItsCodesAgain() throws Exception {
        BackendServer.User u = staff("13900000023");
        loginAs("13900000023");
        open();
        TextView serial = host.findViewById(R.id.tv_serial_number);
        idleUntil(() -> u.employeeNo.equals(serial.getText().toString()));
        // The only fragment in the manager is the staff page added by open().
        Fragment page = host.getSupportFragmentManager().getFragments().get(0);
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow(); // as a pager drops a far page's view
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow(); // the cached profile starts the timers
        // Looks the serial view up again, because the reattached fragment inflates a fresh view
        // and the earlier TextView is gone.
        idleUntil(() -> u.employeeNo.equals(((TextView) host.findViewById(R.id.tv_serial_number)).getText().toString()));
    }

    @Test
    public void withoutTokenOnlyThePlaceholderShows() {
        // No loginAs here, so no token is stored and the tab must not request codes.
        ImageView qr = open();
        Bitmap placeholder = shown(qr);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) host.findViewById(R.id.tv_serial_number)).getText().toString());
        // An identity check: the very same Bitmap object proves nothing replaced the placeholder
        // once the looper went idle.
        assertTrue(placeholder == shown(qr));
    }

    @Test
    public void noLongerStaffStopsAndOpensLogin() throws Exception {
        BackendServer.User u = staff("13900000022");
        loginAs("13900000022");
        open();
        idleUntil(() -> MyApplication.cacheStore.getString("xuzhouzhdt-qr-json-staff") != null);
        u.role = 0; // no longer staff: the server refuses codes (4206) once the cached ones run low
        u.extension = 0;
        // With the cached codes gone, the next open has to ask the server, which now refuses.
        MyApplication.cacheStore.remove("xuzhouzhdt-qr-json-staff");
        // A second host is built; host now points at it, and the test watches that one finish.
        open();
        // Finishing the host is the sign the tab gave up; the started activity shows where it
        // went.
        idleUntil(() -> host.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
