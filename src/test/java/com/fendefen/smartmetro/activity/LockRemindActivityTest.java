/*
 * Drives LockRemindActivity against the shared server in two runs: first with no station extra and
 * no news, then with a station name and one news item. It checks the station label, the single
 * recommendation row, and that tapping the row starts WebViewActivity with the item's link. The
 * list helper forces a full-window measure and layout on every call, because the recycler only
 * creates child rows during layout, so getChildCount and getChildAt depend on it.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;

public class LockRemindActivityTest extends BackendTest {

    /**
     * Measures and lays out the whole window at a fixed 1080 by 1920 before looking the list up.
     * Without a layout pass the adapter may be set but no child views exist, so the child-count
     * wait below would never end.
     */
    private static RecyclerView list(LockRemindActivity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return a.findViewById(R.id.recycleView_recommend);
    }

    @Test
    public void showsStationAndRecommendationThatOpensItsPage() throws Exception {
        server.addUser("13800002301", "abc123", 0, 3);
        loginAs("13800002301");
        // No station extra and nothing to recommend: an empty name and an empty list.
        LockRemindActivity empty = buildActivity(LockRemindActivity.class).setup().get();
        // Waits for an adapter to be attached before reading its count, so the empty checks run
        // after the activity has set up its list.
        idleUntil(() -> list(empty).getAdapter() != null);
        assertEquals("", ((TextView) empty.findViewById(R.id.tv_station_name)).getText().toString());
        assertEquals(0, list(empty).getAdapter().getItemCount());

        // The news item is added before the second activity is built, so that activity's first
        // load already contains it.
        server.addNews(15, "出站换乘指南", "https://example.org/ad/23", server.getBaseUrl() + "/image/ad23.png", false);
        Intent intent = new Intent().putExtra("station", "西门");
        LockRemindActivity a = buildActivity(LockRemindActivity.class, intent).setup().get();
        idleUntil(() -> list(a).getChildCount() == 1);
        assertEquals("西门", ((TextView) a.findViewById(R.id.tv_station_name)).getText().toString());
        View row = list(a).getChildAt(0);
        assertEquals("出站换乘指南", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // Only the shape of the date is checked, since the text depends on when the item was
        // created: four digits, two, two, a space, then anything.
        assertTrue(((TextView) row.findViewById(R.id.text3)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2} .*"));

        row.findViewById(R.id.cl_holder).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/ad/23", page.getStringExtra("URL"));
    }
}
