/*
 * Covers the rider's QR tab (QRFragment and its QRTradeFragment page) hosted in a bare
 * FragmentActivity against the test backend. open() adds the tab and idles; tests that need the
 * visible-page behaviour then call show() on it. A logged-out rider sees the bind section, while a
 * bound rider sees the code section, the bank shown as the pay method, and a coupon bubble with a
 * shaking ticket. Broadcasts drive profile reloads, which land in MyApplication prefs ("Guid",
 * card binding), and the tests check that a late answer after logout leaves one pager page and
 * that a rejected token leads to login.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rider's QR tab (QRFragment with its QRTradeFragment page), hosted as a pager page is. */
public class QRFragmentTest extends BackendTest {

    /**
     * Set by each open(); all view lookups go through it.
     */
    private FragmentActivity host;

    /**
     * Idling after commitNow lets work posted during view creation run before the test looks at
     * visibility.
     */
    private QRFragment open() {
        host = buildActivity(FragmentActivity.class).setup().get();
        QRFragment qr = QRFragment.Companion.newInstance("");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, qr).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return qr;
    }

    private int shown(int id) {
        return host.findViewById(id).getVisibility();
    }

    /**
     * The pay-way label is the bank name plus the card number's last four digits: this card ends
     * in 0000, giving the bank name followed by 0000. Two coupons make the bubble appear.
     */
    private static BackendServer.User boundRider(String phone) {
        BackendServer.User u = server.addUser(phone, "abc123", 0, 3);
        u.bindCard = true;
        u.cardNumber = "6222020000000000000";
        u.bankName = "中国工商银行";
        u.payChannel = 23;
        u.coupons = 2;
        return u;
    }

    @Test
    public void loggedOutShowsTheBindSection() {
        open().show();
        assertEquals(View.VISIBLE, shown(R.id.cl_blank_qr));
        assertEquals(View.GONE, shown(R.id.cl_qr_trade));
        assertEquals(View.GONE, shown(R.id.rl_bubble));
        // With no login, the app-wide extension value reads 4.
        assertEquals(4, MyApplication.getExtension());
        // The first action view is expected to open the QR order list web page.
        host.findViewById(R.id.actionView1).performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getStringExtra("URL").matches("https://.*/order-list-qr.html"));
    }

    @Test
    public void boundRiderSeesQrSectionPayWayAndCouponBubble() throws Exception {
        boundRider("13800000011");
        loginAs("13800000011");
        open().show();
        TextView payWay = host.findViewById(R.id.tv_pay_way);
        // Waits for the pay-way text, which appears only after the profile answer; the section
        // visibility is checked after it.
        idleUntil(() -> "中国工商银行0000".equals(payWay.getText().toString()));
        assertEquals(View.VISIBLE, shown(R.id.cl_qr_trade));
        assertEquals(View.GONE, shown(R.id.cl_blank_qr));
        idleUntil(() -> shown(R.id.rl_bubble) == View.VISIBLE);

        // The ticket shakes again after a second's rest, without the UI thread sleeping.
        View ticket = host.findViewById(R.id.iv_my_ticket);
        int rounds = shadowOf(ticket).getAnimations().size();
        long before = System.nanoTime();
        // Same check as on the staff tab: 1.1 s of looper time in under a second of real time,
        // with more animations afterwards, means the repeat shake is posted, not slept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(System.nanoTime() - before < 1_000_000_000L);
        assertTrue(shadowOf(ticket).getAnimations().size() > rounds);
    }

    @Test
    public void gatePassBroadcastRefreshesTheProfile() throws Exception {
        BackendServer.User u = boundRider("13800000012");
        loginAs("13800000012");
        open();
        // A gate-record broadcast is expected to make the tab reload the profile; the user's guid
        // appearing in prefs proves the reload finished.
        host.sendBroadcast(new Intent(" com.fendefen.smartmetro.gate.record.new_message")
                .putExtra("title", "").putExtra("station", "中心广场"));
        idleUntil(() -> u.guid.equals(MyApplication.prefs.getString("Guid", "")));
        assertTrue(MyApplication.isCardBound());

        u.bindCard = false; // each later refresh loads the profile again
        host.sendBroadcast(new Intent("android.ucity.action.refreshuserinfo"));
        idleUntil(() -> !MyApplication.isCardBound());

        // Removing the tab must also unregister its refresh receiver, which the receiver lookup
        // then confirms.
        host.getSupportFragmentManager().beginTransaction().remove(host.getSupportFragmentManager().getFragments().get(0)).commitNow();
        // the shown page's receiver ends with it
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.ucity.action.refreshuserinfo")).isEmpty());
    }

    @Test
    public void refreshAfterLogoutKeepsOnePage() throws Exception {
        boundRider("13800000013");
        loginAs("13800000013");
        open();
        host.sendBroadcast(new Intent("android.ucity.action.refreshuserinfo"));
        shadowOf(Looper.getMainLooper()).idle();
        // Spins up to 1500 times 20 ms (30 s) while the looper stays idle, i.e. until the profile
        // answer is posted back to the main thread but not yet handled.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20); // the profile's answer waits on the main looper
        }
        MyApplication.clearUserData(); // logged out before the answer is handled
        // The answer is then handled after logout; waiting for Guid to reappear shows it was
        // processed.
        idleUntil(() -> MyApplication.prefs.contains("Guid"));
        View screen = host.getWindow().getDecorView();
        // Measure and layout make the ViewPager build its pages, so the count below reflects what
        // would be on screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        // One page exactly: handling the refresh after logout must not add a second page.
        assertEquals(1, ((ViewPager) host.findViewById(R.id.fg_qr_main)).getAdapter().getCount());
    }

    @Test
    public void staleTokenOpensLogin() throws Exception {
        // A token the test backend does not know, so the first authenticated call is rejected.
        MyApplication.prefsEditor.putString("token", "stale").commit();
        open().show();
        // Login is started after the backend answer, so the test waits until something is queued.
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("登录状态已过期，请重新登录"));
    }
}
