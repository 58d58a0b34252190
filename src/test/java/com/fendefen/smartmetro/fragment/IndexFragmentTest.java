/*
 * Tests the home tab in MainActivity against the test backend. seed adds three stations, two users
 * (one with a favourite, one without) and two news items, once for the class. home marks the guide
 * and the advert as seen so that nothing covers the tab. The tests then wait for the news list,
 * the banner and the favourite-station cards to fill from the server. They check that
 * StationTimeTextView counts down once a second and reports arrival, and they click the shortcuts,
 * scan and messages. When logged out, or with no favourites, the card list keeps only its add
 * card.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.CapturesActivity;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.activity.MainActivity;
import com.fendefen.smartmetro.activity.MessageCenterActivity;
import com.fendefen.smartmetro.customview.StationTimeTextView;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.util.AppUtils;
import com.youth.banner.Banner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Home tab: news banner and list, favourite-station cards with the arrival countdown, shortcuts, scan, messages. */
public class IndexFragmentTest extends BackendTest {

    @BeforeClass
    public static void seed() {
        server.addStation(1, "0101", "中心广场", 1);
        server.addStation(2, "0102", "火车站", 1);
        server.addStation(3, "0103", "大学城", 1);
        // The card checked below names station 2 and then station 3, both seeded just above.
        server.addUser("13800000301", "abc123", 0, 3).favourites.add(new int[]{2, 0});
        server.addUser("13800000302", "abc123", 0, 3);
        // This item is the one the banner shows, and clicking it opens the page with needLogin
        // set; its key is NeedLogin.
        server.addNews(9, "紧急通知", "https://example.org/news/urgent", server.getBaseUrl() + "/image/u.png", true).key = "NeedLogin";
        server.addNews(9, "运营时间", "https://example.org/news/time", server.getBaseUrl() + "/image/t.png", false);
    }

    private static MainActivity home() {
        // Marks the guide and the advert as already seen so that neither an overlay nor a dialog
        // covers the home tab.
        MyApplication.prefsEditor.putBoolean("isFirstGuide", false).putBoolean("isAdvertising", false).commit();
        return buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    @Test
    public void homeShowsNewsAndFavouriteCountdownAndOpensPages() throws Exception {
        loginAs("13800000301");
        MainActivity main = home();
        // Waits for every asynchronous load: the news adapter is set, the banner has one page, two
        // cards are bound and the first card's countdown has text.
        idleUntil(() -> list(main, R.id.recycleView_news).getAdapter() != null
                && ((ViewPager) ((Banner) main.findViewById(R.id.banner)).getChildAt(0)).getChildCount() == 1
                && list(main, R.id.rl_swiper).getAdapter().getItemCount() == 2
                && list(main, R.id.rl_swiper).getChildCount() > 0
                && ((TextView) list(main, R.id.rl_swiper).getChildAt(0).findViewById(R.id.tv_time)).length() > 0);
        // The list holds both news items, although the banner shows only one.
        assertEquals(2, list(main, R.id.recycleView_news).getAdapter().getItemCount());

        ((ViewPager) ((Banner) main.findViewById(R.id.banner)).getChildAt(0)).getChildAt(0).performClick();
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals("https://example.org/news/urgent", news.getStringExtra("URL"));
        assertTrue(news.getBooleanExtra("needLogin", false));

        android.view.View card = list(main, R.id.rl_swiper).getChildAt(0);
        assertEquals("火车站", ((TextView) card.findViewById(R.id.text1)).getText().toString());
        assertEquals("大学城", ((TextView) card.findViewById(R.id.text2)).getText().toString());
        String left = ((TextView) card.findViewById(R.id.tv_time)).getText().toString();
        // Unless the train is already arriving, one second on the main looper must lower the
        // countdown by exactly one, traced through parse, minus one, format; for example 00:05
        // becomes 00:04.
        if (!left.equals("正在进站")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(AppUtils.formatRemainingTime(AppUtils.parseRemainingTime(left) - 1),
                    ((TextView) card.findViewById(R.id.tv_time)).getText().toString());
        }
        StationTimeTextView time = card.findViewById(R.id.tv_time); // the countdown tells of the arrival
        boolean[] arrived = {false};
        time.setListener(() -> arrived[0] = true);
        // With 00:01 the next tick reaches zero, and that is when the listener is called.
        time.setText("00:01");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(arrived[0]);
        // A view built from an attribute set with text 00:05 counts down by itself, without
        // setText, and shows 00:04 after one second.
        StationTimeTextView inflated = new StationTimeTextView(main, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "00:05").build()); // a layout's own countable text
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:04", inflated.getText().toString());
        // The card's image opens the station-keep page.
        card.findViewById(R.id.imageView).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("URL").matches("https://.*/station-keep.html"));

        main.findViewById(R.id.actionView4).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("URL").matches("https://.*/process-list.html"));
        // Camera permission is granted before the scan click so the scanner opens directly;
        // without it the refusal toast appears, as the logged-out test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.iv_header_action1).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CapturesActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text comes back as result_string and is opened as a page URL.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_string", "https://example.org/scanned"));
        assertEquals("https://example.org/scanned", shadowOf(main).getNextStartedActivity().getStringExtra("URL"));
        main.findViewById(R.id.iv_header_action2).performClick();
        assertEquals(MessageCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // This shortcut moves the main pager to page index 2 instead of starting an activity.
        main.findViewById(R.id.actionView5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void loggedOutShowsTheAddCardAndAsksForLoginAndCamera() {
        MainActivity main = home();
        shadowOf(Looper.getMainLooper()).idle();
        // Logged out, the card list holds a single item of view type 0, the add card.
        assertEquals(1, list(main, R.id.rl_swiper).getAdapter().getItemCount());
        assertEquals(0, list(main, R.id.rl_swiper).getAdapter().getItemViewType(0));

        // The message centre needs a login, so LoginActivity opens instead.
        main.findViewById(R.id.iv_header_action2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No camera permission is granted here, so the scan click ends in the refusal toast.
        main.findViewById(R.id.iv_header_action1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("相机权限被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFavouriteListLeavesTheAddCard() throws Exception {
        loginAs("13800000302");
        MainActivity main = home();
        RecyclerView swiper = list(main, R.id.rl_swiper);
        // Half a second of real time lets the favourites request come back empty before the test
        // checks that the list still holds only the add card.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, swiper.getAdapter().getItemCount());
        assertEquals(0, swiper.getAdapter().getItemViewType(0));
    }
}
