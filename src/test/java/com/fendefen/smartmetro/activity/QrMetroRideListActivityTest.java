/*
 * Tests the QR metro ride list for a logged-in user. `list` lays the window out tall enough that
 * every ride row is bound, and the tests poll with `idleUntil` until the expected count appears.
 * The first test seeds rides across two days and checks the date headers, station name, exit icon
 * and footer. The second starts with no rides and shows the binding view, then completes the
 * binding round trip so the ride list loads.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QrMetroRideListActivityTest extends BackendTest {

    /** Laid out on a screen tall enough for every row, so the list pages without scrolling. */
    private static RecyclerView list(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(12000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 12000);
        return a.findViewById(R.id.rv_qr_metro_ride);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesRidesWithDateHeaders() throws Exception {
        server.addUser("13800002101", "abc123", 0, 3).bindCard = true;
        // Shifts the first ride one day back by subtracting 24 hours in milliseconds from its
        // time, so it lands under yesterday's header.
        server.addRide("13800002101", 8, "0101").time -= 24 * 3600_000L; // a station of the app's list
        // Adds twenty rides for today, alternating the second argument between 7 and 8.
        for (int i = 0; i < 20; i++) server.addRide("13800002101", 7 + i % 2, "2101");
        loginAs("13800002101");
        QrMetroRideListActivity a = buildActivity(QrMetroRideListActivity.class).setup().get();
        // 22 children are 21 rides plus the footer row.
        idleUntil(() -> list(a).getChildCount() == 22);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The top row's header shows today's date in yyyy-MM-dd form, the same format the test
        // builds.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_first_time).getVisibility());
        assertEquals(today, text(a.getWindow().getDecorView(), R.id.tv_date));
        // Position 20 is the ride that was shifted back a day, listed last as the oldest. Its date
        // differs from the row above it, so it carries its own header with yesterday's date.
        View last = list(a).findViewHolderForAdapterPosition(20).itemView;
        assertEquals("中心广场", text(last, R.id.tv_station));
        assertEquals(View.VISIBLE, last.findViewById(R.id.img_station_out).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.layout_no_first_time).getVisibility());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600_000L));
        assertEquals(yesterday, text(last, R.id.tv_no_first_time));
        // Position 21 is the footer, saying that all records are loaded.
        assertEquals("已加载所有记录信息", text(list(a).findViewHolderForAdapterPosition(21).itemView, R.id.tv_text));
    }

    @Test
    public void noRidesWithoutCardThenProfileAfterBinding() throws Exception {
        server.addUser("13800002102", "abc123", 0, 3).bindCard = true;
        loginAs("13800002102");
        QrMetroRideListActivity a = buildActivity(QrMetroRideListActivity.class).setup().get();
        idleUntil(() -> a.findViewById(R.id.rl_no_binding_card).getVisibility() == View.VISIBLE);
        // With no rides, the swipe-refresh container is hidden and the binding view is shown in
        // its place.
        assertEquals(View.GONE, a.findViewById(R.id.swipe_refresh).getVisibility());

        server.addRide("13800002102", 7, "2101");
        a.findViewById(R.id.btn_binding_card).performClick();
        ShadowActivity.IntentForResult bind = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BankCardBindActivity.class.getName(), bind.intent.getComponent().getClassName());
        // Delivers RESULT_OK for the binding request. The screen then marks the card bound and
        // loads the single ride that was added before the click.
        Shadows.shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, null);
        // Counts adapter items rather than children: one ride plus the footer gives 2.
        idleUntil(() -> list(a).getAdapter().getItemCount() == 2);
        assertEquals(true, MyApplication.isCardBound());
        assertEquals(View.GONE, a.findViewById(R.id.rl_no_binding_card).getVisibility());
    }
}
