/*
 * Covers MainActivity's bottom navigation against the shared server. It checks which icon each tab
 * shows as tabs are selected, the centre QR button for a rider and for staff, the start tab read
 * from prefs, the from extra that opens the payment page, and links routed through SchemeRouter.
 * Icons are compared by the resource id their shadow drawable was created from, so checks name
 * drawables rather than pixels. Users are added once for the class, and each test logs in as one
 * of them before building the activity, since the role decides the QR button and the fragment
 * behind it.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.fragment.IndexStaffFragment;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.scheme.SchemeRouter;
import com.fendefen.smartmetro.testing.BackendTest;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Bottom navigation: tab icons, the centre QR button for riders and staff, the start tab. */
public class MainActivityTest extends BackendTest {

    /**
     * Runs once for the class. The second user's role 1 is what puts IndexStaffFragment and the
     * staff icon behind the QR tab in the staff test.
     */
    @BeforeClass
    public static void seed() {
        server.addUser("13800000201", "abc123", 0, 3);
        server.addUser("13900000201", "abc123", 1, 2);
    }

    /**
     * Reads, through the Robolectric shadow, the resource id a drawable was inflated from, so
     * icons can be compared as R ids.
     */
    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int icon(MainActivity main, int position) {
        // Position counts menu items in the navigation view; the checks below use 0 for home, 1
        // for travel and 4 for personal.
        return res(((BottomNavigationViewEx) main.findViewById(R.id.bnve)).getMenu().getItem(position).getIcon());
    }

    private static int qrIcon(MainActivity main) {
        return res(((ImageView) main.findViewById(R.id.img_qr_ico)).getDrawable());
    }

    private static int page(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.container)).getCurrentItem();
    }

    @Test
    public void riderTabsSwapIconsAndQrButtonOpensTheQrPage() {
        loginAs("13800000201");
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.ic_icon_tabbar_home_active, icon(main, 0));
        assertEquals(R.mipmap.icon_tabbar_qr, qrIcon(main));

        ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).setSelectedItemId(R.id.menu_travel);
        // Selecting a tab switches the pager through posted work, so the looper is idled before
        // the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page(main));
        assertEquals(R.drawable.ic_icon_tabbar_home, icon(main, 0));
        assertEquals(R.drawable.ic_icon_tabbar_travel_active, icon(main, 1));

        // The centre button selects page 2, turns the previously active tab's icon back to
        // inactive, and saves 2 under main_last_select_position.
        main.findViewById(R.id.qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page(main));
        assertEquals(R.drawable.ic_icon_tabbar_travel, icon(main, 1));
        assertEquals(R.mipmap.icon_tabbar_qr_active, qrIcon(main));
        assertEquals(R.drawable.bg_tab_pink_qr_off, res(main.findViewById(R.id.qr_code).getBackground()));
        assertEquals(2, MyApplication.prefs.getInt("main_last_select_position", 0));
    }

    @Test
    public void staffStartsOnTheChosenQrTabWithTheStaffButton() {
        loginAs("13900000201");
        // A stored settingChooseTabIndex of 2 makes the staff user start on the QR page.
        MyApplication.prefsEditor.putInt("settingChooseTabIndex", 2).commit();
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page(main));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof IndexStaffFragment));
        assertEquals(R.drawable.ic_tab_icon_staff_active, qrIcon(main));
        assertEquals(R.drawable.bg_tab_qr_off, res(main.findViewById(R.id.qr_code).getBackground()));
    }

    @Test
    public void from101OpensThePaymentPageAndTheLastTab() {
        loginAs("13800000201");
        // Position 4 is stored first so the test can see it restored when the activity starts with
        // from set to 101.
        MyApplication.prefsEditor.putInt("main_last_select_position", 4).commit();
        MainActivity main = buildActivity(MainActivity.class, new Intent().putExtra("from", 101)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With from 101 the activity both starts the payment WebViewActivity and returns to the
        // saved tab.
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("支付管理", pay.getStringExtra("title"));
        assertTrue(pay.getStringExtra("URL").matches("https://.*/pay-list.html"));
        assertEquals(4, page(main));
        assertEquals(R.drawable.ic_icon_tabbar_personal_active, icon(main, 4));
    }

    @Test
    public void aLinkShowsItsTabOnTheRunningOrANewMainPage() {
        ActivityController<MainActivity> running = buildActivity(MainActivity.class).setup();
        // The intent SchemeRouter starts for page=0 and index=4 is delivered twice: to the running
        // activity through newIntent and to a freshly built one. Both must end on tab 4.
        new SchemeRouter(running.get(), 2, "page=0&index=4").handle();
        Intent link = shadowOf(running.get()).getNextStartedActivity();
        running.newIntent(link);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, page(running.get()));
        assertEquals(4, page(buildActivity(MainActivity.class, link).setup().get()));
    }
}
