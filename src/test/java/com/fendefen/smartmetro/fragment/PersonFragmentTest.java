/*
 * Covers the Me tab of MainActivity: a rider's profile, menu rows and unread-message badge, a
 * staff account's name and settings page, and the logged-out prompt. Each test seeds the test
 * backend, builds MainActivity, switches to the tab with me(), then waits with idleUntil until
 * backend answers reach the views. Clicks are checked through the next started activity, which
 * Robolectric queues in order, so every click is followed by exactly one started() read. The staff
 * test also calls the companion loadEmployeePhoto directly, to see which thread it calls back on.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.activity.MainActivity;
import com.fendefen.smartmetro.activity.PersonalSettingsActivity;
import com.fendefen.smartmetro.activity.SettingStaffActivity;
import com.fendefen.smartmetro.activity.SettingsActivity;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.customview.TextImageView;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Me tab: profile or login prompt, menu rows, the message badge, settings and the head's page by role. */
public class PersonFragmentTest extends BackendTest {

    /**
     * Selecting the bottom item only queues the tab switch; idling runs the fragment transaction,
     * and the loop then finds the Me fragment wherever it sits in the manager's list.
     * AssertionError if it never appears.
     */
    private static View me(MainActivity main) {
        ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).setSelectedItemId(R.id.menu_mine);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PersonFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no Me tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next queued started activity, so calling it twice after one click reads a
     * different entry.
     */
    private static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Position 1 is the message row. findViewHolderForAdapterPosition returns null before the menu
     * is laid out, so use it inside idleUntil or after the list shows.
     */
    private static View messageDot(View root) {
        RecyclerView menu = root.findViewById(R.id.recycleView);
        return menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_dot_red);
    }

    @Test
    public void riderSeesProfileMenuAndBadgeThatClearsWhenRead() throws Exception {
        server.addUser("13800000801", "abc123", 0, 3);
        // One unread message is what turns the badge on; the test later marks it read.
        BackendServer.Message notice = server.addMessage("13800000801", "notice", "通知", "内容");
        loginAs("13800000801");
        ActivityController<MainActivity> controller = buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View root = me(main);
        // The name and the badge come from separate backend answers, so the wait covers both
        // before any assertion.
        idleUntil(() -> text(root, R.id.tv_person_member_name).equals("用户0801") && messageDot(root).getVisibility() == View.VISIBLE);
        assertEquals("普通会员", text(root, R.id.tv_person_member_level));
        assertEquals(View.VISIBLE, root.findViewById(R.id.cl).getVisibility());

        ((RecyclerView) root.findViewById(R.id.recycleView)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.cl_personal_list_item).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("URL").matches("https://.*/process-list.html"));
        root.findViewById(R.id.iv_head).performClick();
        assertEquals(PersonalSettingsActivity.class.getName(), started(main));
        root.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), started(main));

        // Marking the message read changes only the backend; pause then resume gives the tab its
        // chance to ask again and hide the dot.
        notice.read = true;
        controller.pause().resume();
        idleUntil(() -> messageDot(root).getVisibility() == View.GONE);

        RecyclerView menu = root.findViewById(R.id.recycleView); // measured to a fixed size outside a layout pass
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(600, menu.getMeasuredHeight());
        TextImageView unsized = new TextImageView(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawableTopCompat, "@drawable/ic_icon_personal_list_trade").build());
        assertTrue(unsized.getCompoundDrawables()[1].getBounds().width() > 0); // no sizes given: its own size stays
    }

    @Test
    public void staffSeesStaffNameAndHeadOpensStaffSettings() throws Exception {
        // staffName is filled by the backend's addUser, so the test compares against whatever it
        // chose.
        BackendServer.User staff = server.addUser("13900000801", "abc123", 1, 2);
        loginAs("13900000801");
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        View root = me(main);
        idleUntil(() -> text(root, R.id.tv_person_member_name).equals(staff.staffName));
        assertEquals("员工账号", text(root, R.id.tv_person_member_level));
        root.findViewById(R.id.iv_head).performClick();
        assertEquals(SettingStaffActivity.class.getName(), started(main));

        // Seeds a photo URL for employee E7 under the key the loader is expected to read, so the
        // cached path is the one exercised.
        MyApplication.cacheStore.put("headImageUrlE7", "https://example.org/h.png");
        // A one-element array lets the lambda record the calling thread, since a lambda can only
        // capture effectively final locals.
        Thread[] loader = new Thread[1];
        PersonFragment.Companion.loadEmployeePhoto(main, "E7", url -> {
            loader[0] = Thread.currentThread();
            // The callback is a Kotlin function type, so Java must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        idleUntil(() -> loader[0] != null);
        assertNotSame(Looper.getMainLooper().getThread(), loader[0]); // a cached photo too loads off the main thread
    }

    @Test
    public void loggedOutShowsTheLoginPrompt() {
        // No loginAs, so the tab starts logged out.
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        View root = me(main);
        assertEquals(View.GONE, root.findViewById(R.id.cl).getVisibility());
        root.findViewById(R.id.cl_no_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(main));
        // The settings icon stays shown and working even without a login.
        assertTrue(root.findViewById(R.id.iv_setting).isShown());
        root.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), started(main));
    }
}
