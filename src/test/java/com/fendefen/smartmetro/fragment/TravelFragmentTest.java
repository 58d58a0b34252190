package com.fendefen.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.MainActivity;
import com.fendefen.smartmetro.customview.MyMapLayout;
import com.fendefen.smartmetro.testing.BackendTest;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;

/** J4 travel tab: a finger on the map hides the tips; lifting it, or coming back to the tab, shows them. */
public class TravelFragmentTest extends BackendTest {

    private static void select(MainActivity main, int id) {
        ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchingTheMapHidesTheTipsUntilLiftedOrTheTabReturns() {
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        select(main, R.id.menu_travel);
        // The map inside takes the touch, so the layout sees each event through onInterceptTouchEvent.
        MyMapLayout map = main.findViewById(R.id.layout_map);
        View tips = main.findViewById(R.id.tv_travel_tips);

        map.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assertEquals(View.INVISIBLE, tips.getVisibility());
        map.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 20, 0));
        assertEquals(View.VISIBLE, tips.getVisibility());

        map.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 20, 20, 0));
        select(main, R.id.menu_index);
        select(main, R.id.menu_travel);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(0, main.findViewById(R.id.scroll_travel).getScrollY());
    }
}
