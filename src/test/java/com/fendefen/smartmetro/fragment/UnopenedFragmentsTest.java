/*
 * Inflates fragments that no screen in the app opens yet, each added to a plain FragmentActivity
 * with no test backend. It checks their texts from arguments or a station map, and where a button
 * starts a page, the started intent. The QR bind test walks the button through three states (no
 * token, token without a card, card bound) by writing MyApplication prefs directly, then clears
 * user data so later tests start logged out.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.myapplication.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The fragments nothing in the app opens yet, each hosted in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedFragmentsTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own resumed host.
     */
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /**
     * commitNow inflates synchronously, so getView is non-null on return.
     */
    private View show(Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void simplePagesInflateAndTheTicketButtonOpensItsPage() {
        BlankFragment blank = new BlankFragment();
        Bundle args = new Bundle();
        // The argument is appended to the fragment's greeting: "hello world" plus "!" gives "hello
        // world!".
        args.putString("param1", "!");
        blank.setArguments(args);
        assertEquals("hello world!", text(show(blank), R.id.text));
        // The monthly pass fragment's root is a ViewGroup whose first child is the title text.
        assertEquals("月票", ((TextView) ((ViewGroup) show(new MonthlyPassFragment())).getChildAt(0)).getText().toString());

        // The buy button is expected to open the station ticket web page in WebViewActivity.
        show(new BlankItvmFragment()).findViewById(R.id.tv_buy).performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("URL").matches("https://.*/buy-ticket-station.html"));
    }

    @Test
    public void notificationCardShowsTheStation() {
        // Keys the notification card reads; the station name and the Remark line text are the ones
        // asserted.
        HashMap<String, String> station = new HashMap<>();
        station.put("StationName", "火车站");
        station.put("LineID", "1");
        station.put("EndStationName", "大学城");
        station.put("Remark", "1号线");
        View card = show(IndexNotificationFragment.Companion.newInstance(station));
        assertEquals("火车站", text(card, R.id.tv_station_name));
        assertEquals("1号线", text(card, R.id.tv_station_lines));
    }

    @Test
    public void bindButtonAsksForLoginThenOpensPaymentsUntilACardIsBound() {
        View qr = show(new QRBlankFragment());
        // An empty token counts as logged out, so the click opens login.
        MyApplication.getInstance().setToken("");
        qr.findViewById(R.id.btn_binding).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Any non-empty token passes; the payments page is opened with needLogin set.
        MyApplication.prefsEditor.putString("token", "t").commit();
        qr.findViewById(R.id.btn_binding).performClick();
        Intent payments = shadowOf(host).getNextStartedActivity();
        assertTrue(payments.getStringExtra("URL").matches("https://.*/pay-list.html"));
        assertTrue(payments.getBooleanExtra("needLogin", false));

        // With a card already bound the button starts nothing, shown by an empty queue.
        MyApplication.prefsEditor.putBoolean("BindCard", true).commit();
        qr.findViewById(R.id.btn_binding).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        MyApplication.clearUserData();
    }
}
