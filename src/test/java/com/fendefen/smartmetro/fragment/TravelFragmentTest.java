/*
 * Checks that the Travel tab hides its tips while a finger is on the map and shows them again when
 * the finger lifts or the tab is selected anew. Touches go through MainActivity.dispatchTouchEvent
 * after a real measure and layout, so they reach the map by position, as on a device.
 */
package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.MainActivity;
import com.fendefen.smartmetro.customview.MyMapLayout;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;

/** Travel tab: a finger on the map hides the tips; lifting it, or coming back to the tab, shows them. */
public class TravelFragmentTest extends BackendTest {

    /**
     * Selecting a bottom item queues the tab change; idling applies it before the test continues.
     */
    private static void select(MainActivity main, int id) {
        ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchingTheMapHidesTheTipsUntilLiftedOrTheTabReturns() {
        // Turns off the first-run guide so it cannot cover the map or take the touches.
        MyApplication.prefsEditor.putBoolean("isFirstGuide", false).commit();
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        select(main, R.id.menu_travel);
        // A finger on the map, through the screen's own touch dispatch.
        View decor = main.getWindow().getDecorView();
        // Without a layout pass every view would sit at 0,0 with no size, and the touch could not
        // land on the map.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        MyMapLayout map = main.findViewById(R.id.layout_map);
        View tips = main.findViewById(R.id.tv_travel_tips);
        int[] at = new int[2];
        // The map's window position; touches go 20 px inside its top-left corner.
        map.getLocationInWindow(at);

        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        assertEquals(View.INVISIBLE, tips.getVisibility());
        main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        assertEquals(View.VISIBLE, tips.getVisibility());

        // A down with no matching up leaves the tips hidden; leaving the tab and coming back must
        // still show them and reset the scroll to the top.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        select(main, R.id.menu_index);
        select(main, R.id.menu_travel);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(0, main.findViewById(R.id.scroll_travel).getScrollY());
    }
}
