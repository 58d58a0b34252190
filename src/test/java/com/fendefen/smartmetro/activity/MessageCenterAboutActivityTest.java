/*
 * Tests MessageCenterAboutActivity, the list of one message type, against the shared server. One
 * user has thirty notices plus a newer notice with a link, another has thirty order messages, and
 * a third has none. The activity loads pages from the loadUrl extra, fetches the next page when
 * the last row is bound, and ends the list with a footer row. The tests cover paging to the end,
 * marking a tapped notice read, a refresh overlapping the first load, the empty view, the
 * logged-out redirect to login, and retrying a page that failed.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.enums.MessageType;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The messages of one kind, paged, with a tapped notice marked read and its link opened. */
public class MessageCenterAboutActivityTest extends BackendTest {

    /**
     * Kept so the tap test can wait on its read flag, which changes once the activity reports the
     * tap to the server.
     */
    private static BackendServer.Message newest;

    @BeforeClass
    public static void addMessages() {
        server.addUser("13722220001", "abc123", 0, 0);
        server.addUser("13722220002", "abc123", 0, 0);
        server.addUser("13722220003", "abc123", 0, 0);
        // Thirty per type plus one more notice gives the notice user 31 messages. The first page
        // of 20 plus the footer makes 21 items; the second page brings all 31 plus the footer, 32.
        for (int i = 1; i <= 30; i++) {
            server.addMessage("13722220001", "notice", "通知" + i, "运营时间调整");
            server.addMessage("13722220003", "order", "订单" + i, "行程扣费");
        }
        // Added last, so it is the newest and shows at position 0, and it is the only one with a
        // jump link.
        newest = server.addMessage("13722220001", "notice", "通知31", "线路开通");
        newest.jumpUrl = "https://example.org/notice/31";
    }

    private static MessageCenterAboutActivity open(int title, MessageType type, String url) {
        Intent intent = new Intent(MyApplication.getInstance(), MessageCenterAboutActivity.class)
                .putExtra("title", MyApplication.getInstance().getString(title))
                .putExtra("EnumMessageType", type).putExtra("loadUrl", url);
        return buildActivity(MessageCenterAboutActivity.class, intent).setup().get();
    }

    /**
     * Scrolls so the recycler binds the row, then waits for its holder. Binding the last row is
     * also what triggers the next page load.
     */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView text(RecyclerView list, int position, int id) throws InterruptedException {
        return row(list, position).findViewById(id);
    }

    @Test
    public void pagesNoticesAndMarksTappedOneRead() throws Exception {
        loginAs("13722220001");
        MessageCenterAboutActivity activity = open(R.string.noticeabout, MessageType.通知, "itps/message/notice");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // 21 items means the first 20 notices and the footer row.
        idleUntil(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("通知消息", ((TextView) activity.findViewById(R.id.tv_toolbar)).getText().toString());
        assertEquals("通知31", text(list, 0, R.id.tv_title).getText().toString());
        row(list, 20);
        idleUntil(() -> list.getAdapter().getItemCount() == 32);
        // Row 31 is the footer after all 31 notices, now saying that everything is loaded.
        assertEquals("已加载所有。", text(list, 31, R.id.tv_text).getText().toString());

        // Tapping the newest notice opens its link and reports it read, after which its title
        // takes the expired colour.
        row(list, 0).performClick();
        assertEquals("https://example.org/notice/31", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
        idleUntil(() -> newest.read);
        assertEquals(activity.getResources().getColor(R.color.message_about_expire), text(list, 0, R.id.tv_title).getCurrentTextColor());

        // A refresh drops the second page and reloads only the first, back to 21 items.
        refresh(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 21);
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener, so the private mListener field
     * is read by reflection and onRefresh is called directly, as a swipe would.
     */
    private static void refresh(MessageCenterAboutActivity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
    }

    @Test
    public void refreshWhileThePageLoadsShowsItOnce() throws Exception {
        loginAs("13722220003");
        MessageCenterAboutActivity activity;
        synchronized (server) { // the stand-in answers neither request until both are sent
            activity = open(R.string.orderabout, MessageType.订单相关, "itps/message/order");
            refresh(activity);
        }
        // Once both responses are in, the list must hold the first page just once, 20 rows plus
        // the footer, not doubled.
        idleUntil(() -> !requestsRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void emptyListShowsEmptyText() throws Exception {
        loginAs("13722220002");
        MessageCenterAboutActivity activity = open(R.string.orderabout, MessageType.订单相关, "itps/message/order");
        // For a user with no order messages the empty view is shown and the list hidden.
        idleUntil(() -> activity.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        assertEquals("暂无订单消息", ((TextView) activity.findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void loggedOutOpensLogin() throws Exception {
        MessageCenterAboutActivity activity = open(R.string.orderabout, MessageType.订单相关, "itps/message/order");
        // The redirect happens asynchronously, so the test waits for any started activity before
        // checking that it is LoginActivity.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorLetsPagingGoOn() throws Exception {
        loginAs("13722220003");
        MessageCenterAboutActivity activity = open(R.string.orderabout, MessageType.订单相关, "itps/message/order");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 21);
        // Only the order path fails, so the next-page request made by binding the footer at row 20
        // gets the server error toast.
        server.setFailing("/itps/message/order", true);
        row(list, 20);
        idleUntil(() -> ShadowToast.showedToast("未知错误: 服务器繁忙"));
        server.setFailing("/itps/message/order", false);
        // After the failure the footer stays blank instead of saying everything is loaded, so
        // paging is not marked finished.
        assertEquals("", text(list, 20, R.id.tv_text).getText().toString());
        // Scrolling away and back to the footer retries the page. 31 items means 30 orders plus
        // the footer, with the oldest order at position 29.
        row(list, 0);
        row(list, 20);
        idleUntil(() -> list.getAdapter().getItemCount() == 31);
        assertEquals("订单1", text(list, 29, R.id.tv_title).getText().toString());
    }
}
