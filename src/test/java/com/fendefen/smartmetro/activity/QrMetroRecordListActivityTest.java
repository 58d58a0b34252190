/*
 * Tests the QR metro order list. Each test seeds orders on the shared `server` for one phone, logs
 * in and opens the activity through `open`, then polls with `idleUntil`. The polling uses `page`,
 * which lays out the window so the RecyclerView binds every row, until the expected row count
 * appears. The rows are checked for order and content, and a row click must start the detail
 * screen for a result. Returning from the detail, returning from card binding, or a
 * pull-to-refresh must each reload the list so that a newly added order shows at the top.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class QrMetroRecordListActivityTest extends BackendTest {

    /**
     * Runs once before any test, and the server is static, so every test's orders can refer to
     * stations 1901 and 1902 and show their names.
     */
    @BeforeClass
    public static void addStations() {
        server.addStation(1901, "1901", "西门", 19);
        server.addStation(1902, "1902", "东门", 19);
    }

    /**
     * Logs in before the activity is built, so its first load is made as this user.
     */
    private static QrMetroRecordListActivity open(String phone) {
        loginAs(phone);
        return buildActivity(QrMetroRecordListActivity.class).setup().get();
    }

    /** The shown page, laid out on a screen tall enough for every row (the list pages without scrolling). */
    private static View page(Activity a) {
        View decor = a.getWindow().getDecorView();
        // An exact 1080 by 12000 pixel size gives every row room, so the 22 or 23 rows of the
        // paging test are all bound as children without scrolling.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(12000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 12000);
        // The page is the fragment whose user-visible hint is set; the method returns null when no
        // fragment has it.
        for (Fragment f : ((QrMetroRecordListActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) return f.getView();
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOrdersNewestFirstAndOpensDetail() throws Exception {
        server.addUser("13800001901", "abc123", 0, 3).bindCard = true;
        server.addOrder("13800001901", 290, 350, "1901", "1902");
        server.addOrder("13800001901", 280, 400, null, "1902");
        QrMetroRecordListActivity a = open("13800001901");
        // Three children means the two orders plus the closing footer row; the paging test reads
        // that footer as the last child.
        idleUntil(() -> ((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildCount() == 3);
        RecyclerView list = page(a).findViewById(R.id.rv_qr_metro_record);

        // Child 0 is the order added last, the one with no entry station, so the list is newest
        // first.
        View unpaid = list.getChildAt(0), paid = list.getChildAt(1);
        assertEquals("无进站记录", text(unpaid, R.id.tv_no_station_start));
        assertEquals(View.GONE, unpaid.findViewById(R.id.tv_station_start).getVisibility());
        assertEquals("待补款", text(unpaid, R.id.tv_type));
        assertEquals("西门", text(paid, R.id.tv_station_start));
        assertEquals("东门", text(paid, R.id.tv_station_end));
        // The order's amount of 350 is shown as "3.50", so amounts are shown in hundredths.
        assertEquals("3.50", text(paid, R.id.tv_price));
        assertEquals("已完成", text(paid, R.id.tv_type));

        paid.findViewById(R.id.layout_qr_record).performClick();
        // The detail screen is started for a result with request code 12308, which is the code
        // whose result triggers the reload below.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QrMetroRecordDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12308, started.requestCode);
        // The detail gets the whole order as a JSON string extra, and that string carries the
        // amount in the field PriceActually.
        assertTrue(started.intent.getStringExtra("json").contains("\"PriceActually\":350"));

        // Back from the detail (12308) the page reloads: a bound card sees the new order.
        MyApplication.prefsEditor.putBoolean("BindCard", true).commit();
        server.addOrder("13800001901", 290, 500, "1902", "1901");
        // The result code is RESULT_CANCELED, so the reload depends only on the request code
        // 12308.
        shadowOf(a).callOnActivityResult(12308, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildCount() == 4);
        // Four children are three orders plus the footer; the new order, with an amount of 500,
        // shows first as "5.00".
        assertEquals("5.00", text(((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildAt(0), R.id.tv_price));
    }

    @Test
    public void noOrdersWithoutCardShowsBindingViewUntilProfileSaysBound() throws Exception {
        server.addUser("13800001902", "abc123", 0, 3).bindCard = true;
        QrMetroRecordListActivity a = open("13800001902");
        // With no orders, the page shows the binding view and hides the refresh layout that holds
        // the list.
        idleUntil(() -> page(a).findViewById(R.id.rl_no_binding_card).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(a).findViewById(R.id.srl_record_refresh).getVisibility());

        // 去绑卡 opens the binding for 425; back from it the profile says bound, so the records load.
        server.addOrder("13800001902", 290, 200, "1901", "1902");
        page(a).findViewById(R.id.btn_binding_card).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BankCardBindActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(425, bind.requestCode);
        // Delivers RESULT_OK for request 425. The page then loads, the app's bound flag becomes
        // true, and one order plus the footer gives two children.
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, null);
        idleUntil(() -> ((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildCount() == 2);
        assertTrue(MyApplication.isCardBound());
        assertEquals(View.GONE, page(a).findViewById(R.id.rl_no_binding_card).getVisibility());

        // A result for request 426 with RESULT_OK makes the activity finish.
        shadowOf(a).callOnActivityResult(426, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pagesToTheLastRecordAndPullToRefreshShowsANewOne() throws Exception {
        server.addUser("13800001903", "abc123", 0, 3).bindCard = true;
        // Adds 21 orders with amounts 100 to 120. All of them load through paging on the tall
        // screen, giving 22 children once the footer is counted.
        for (int i = 0; i < 21; i++) server.addOrder("13800001903", 290, 100 + i, "1901", "1902");
        QrMetroRecordListActivity a = open("13800001903");
        idleUntil(() -> ((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildCount() == 22);
        RecyclerView list = page(a).findViewById(R.id.rv_qr_metro_record);
        // Index 21 is the footer, which reads "all records loaded" once paging has reached the
        // end.
        assertEquals("已加载所有记录信息", text(list.getChildAt(21), R.id.tv_text));

        server.addOrder("13800001903", 280, 990, "1902", "1901");
        // The refresh listener is read through reflection from SwipeRefreshLayout's private
        // mListener field, so `onRefresh` can be fired as a user pull would fire it. This depends
        // on that field keeping its name.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(page(a).findViewById(R.id.srl_record_refresh))).onRefresh();
        // 23 children are 22 orders plus the footer, and the new amount of 990 shows first as
        // "9.90".
        idleUntil(() -> ((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildCount() == 23);
        assertEquals("9.90", text(((RecyclerView) page(a).findViewById(R.id.rv_qr_metro_record)).getChildAt(0), R.id.tv_price));
    }
}
