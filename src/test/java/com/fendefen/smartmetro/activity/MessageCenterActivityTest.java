/*
 * Tests MessageCenterActivity against the shared server. For a logged-in user the list starts with
 * an order summary row and a notice summary row, followed by event messages shared by all users,
 * paged twenty at a time, and ends with a footer row; a logged-out user sees only events and the
 * footer. Rows are found by laying the whole window out very tall, so every bound row exists
 * without scrolling. The tests cover the unread count in the order title and its cached copy, an
 * expired event, taps on a summary and on an event, a refresh overlapping the first load, and
 * retrying a failed page.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** The message centre's order and notice summaries and the paged activity list. */
public class MessageCenterActivityTest extends BackendTest {

    /**
     * The unread order message in the middle, marked read later so the title's count drops from 2
     * to 1.
     */
    private static BackendServer.Message order;

    @BeforeClass
    public static void addMessages() {
        server.addUser("13711110001", "abc123", 0, 0);
        server.addUser("13711110002", "abc123", 0, 0);
        // Two of the three orders are unread, which gives the count 2 in the title. The last one
        // added, 2.00, supplies the row's content.
        server.addMessage("13711110001", "order", "支付成功", "行程扣费4.00元").read = true;
        order = server.addMessage("13711110001", "order", "支付成功", "行程扣费3.00元");
        server.addMessage("13711110001", "order", "支付成功", "行程扣费2.00元");
        // The only notice is read, so the notice row shows the no-new-messages text.
        server.addMessage("13711110001", "notice", "系统通知", "运营时间调整").read = true;
        // A null phone makes an event for every user. This one expires a minute before its
        // creation time, so it is drawn in the expired colour, and as the oldest event it lands on
        // the second page.
        BackendServer.Message old = server.addMessage(null, "event", "旧活动", "已结束");
        old.timeInvalid = old.timeCreate - 60000;
        // Twenty newer events fill the first page. With two summaries and the footer that makes 23
        // items, and the old event brings the total to 24.
        for (int i = 1; i <= 20; i++) {
            server.addMessage(null, "event", "活动" + i, "乘车送福利").jumpUrl = "https://example.org/e" + i;
        }
    }

    private static void layOut(RecyclerView list, int height) {
        View decor = list.getRootView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, height);
    }

    /**
     * Lays out again on every poll because rows are only created during layout and new data may
     * have arrived since the last pass.
     */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        idleUntil(() -> {
            layOut(list, 12000); // a screen tall enough for every row: the list pages without scrolling
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.tv_title)).getText().toString();
    }

    private static String footer(RecyclerView list) throws InterruptedException {
        // The footer is always the last adapter item.
        return ((TextView) row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.tv_text)).getText().toString();
    }

    private static void refresh(MessageCenterActivity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
    }

    @Test
    public void showsSummariesAndPagesActivities() throws Exception {
        loginAs("13711110001");
        MessageCenterActivity activity = buildActivity(MessageCenterActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Polls both conditions together: the first page must be complete, and the order summary
        // title must already show the unread count of 2.
        idleUntil(() -> list.getAdapter().getItemCount() == 23 && list.findViewHolderForAdapterPosition(0) != null
                && "订单相关 (2)".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString()));
        View orderRow = row(list, 0);
        assertEquals("行程扣费2.00元", ((TextView) orderRow.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, orderRow.findViewById(R.id.dot).getVisibility());
        // The summary icon arrives asynchronously, so the test waits for a drawable instead of
        // asserting it at once.
        idleUntil(() -> ((ImageView) orderRow.findViewById(R.id.image)).getDrawable() != null);
        // The order summary is also written to the cache store under the order URL with tmpText
        // appended.
        assertEquals("订单相关 (2)", MyApplication.cacheStore.getJson("itps/message/ordertmpText").getString("title"));
        assertEquals("通知", title(list, 1));
        assertEquals("暂无新消息", ((TextView) row(list, 1).findViewById(R.id.tv_content)).getText().toString());
        // Events follow the summaries newest first, so the last one added is at position 2.
        assertEquals("活动20", title(list, 2));

        // Binding row 22, the footer, loads the next page.
        row(list, 22);
        idleUntil(() -> list.getAdapter().getItemCount() == 24);
        assertEquals("旧活动", title(list, 22));
        assertEquals(activity.getResources().getColor(R.color.message_about_expire),
                ((TextView) row(list, 22).findViewById(R.id.tv_title)).getCurrentTextColor());
        // After the last page the footer here is blank.
        assertEquals("", footer(list));

        row(list, 0).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageCenterAboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("itps/message/order", about.getStringExtra("loadUrl"));
        // Row 3 is the second-newest event, whose jump link opens in a web page.
        row(list, 3).performClick();
        assertEquals("https://example.org/e19", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));

        // Marking the message read on the server and refreshing must bring the list back to its
        // first page of 23 and the count down to 1.
        order.read = true;
        refresh(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 23);
        row(list, 0);
        idleUntil(() -> "订单相关 (1)".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void loggedOutShowsActivitiesOnly() throws Exception {
        // Without a login there are no summary rows: 20 events and the footer make 21, with the
        // newest event at position 0.
        MessageCenterActivity activity = buildActivity(MessageCenterActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("活动20", title(list, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_empty).getVisibility());
    }

    @Test
    public void refreshWhileThePageLoadsShowsItOnce() throws Exception {
        MessageCenterActivity activity;
        synchronized (server) { // the stand-in answers neither request until both are sent
            activity = buildActivity(MessageCenterActivity.class).setup().get();
            refresh(activity);
        }
        // After both requests finish the list must hold 21 items, the first page once and not
        // doubled.
        idleUntil(() -> !requestsRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void serverErrorLetsPagingGoOn() throws Exception {
        loginAs("13711110002");
        MessageCenterActivity activity = buildActivity(MessageCenterActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 23);
        // Only the event path fails, so the next-page request from the footer gets the error toast
        // while the summaries are untouched.
        server.setFailing("/itps/message/event", true);
        row(list, 22);
        // The footer is read through the activity's footView field by reflection, and its text
        // must be empty after the failure.
        idleUntil(() -> "未知错误: 服务器繁忙".equals(ShadowToast.getTextOfLatestToast())
                && "".equals(((TextView) ((View) ReflectionHelpers.getField(activity, "footView")).findViewById(R.id.tv_text)).getText().toString()));
        server.setFailing("/itps/message/event", false);
        layOut(list, 1000); // scrolled up, then down to the end again
        // Binding the footer again retries the page, which now succeeds and brings in the old
        // event.
        row(list, 22);
        idleUntil(() -> list.getAdapter().getItemCount() == 24);
        assertEquals("旧活动", title(list, 22));
    }
}
