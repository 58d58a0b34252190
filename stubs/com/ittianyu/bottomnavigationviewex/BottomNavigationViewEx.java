// Stand-in for BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex), which no package
// registry serves. It adds to the support library's BottomNavigationView (27.0.2) the members the
// app calls: label size, the switches for the label animation and the shifting mode, the current
// item by position and a two-way link with a ViewPager. The switches reach the private fields of
// the support library's menu views by reflection; where a field is missing the view keeps its own
// look.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BottomNavigationViewEx extends BottomNavigationView {

    private OnNavigationItemSelectedListener userListener;
    private ViewPager viewPager;
    /** Set while one side of the pager link moves the other, so the move does not come back. */
    private boolean syncing;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false stops the chosen item's label from growing and its icon from moving; true leaves the
     * items as they are.
     */
    public void enableAnimation(boolean enable) {
        if (!enable) {
            for (BottomNavigationItemView item : itemViews()) {
                setField(BottomNavigationItemView.class, item, "mShiftAmount", 0);
                setField(BottomNavigationItemView.class, item, "mScaleUpFactor", 1f);
                setField(BottomNavigationItemView.class, item, "mScaleDownFactor", 1f);
            }
            menuView().updateMenuView();
        }
    }

    /** With more than three items the bar shifts: the chosen item widens. Off, all are equal. */
    public void enableShiftingMode(boolean enable) {
        setField(BottomNavigationMenuView.class, menuView(), "mShiftingMode", enable);
        menuView().updateMenuView();
        menuView().requestLayout();
    }

    /** In the items' shifting mode only the chosen item shows its label; off, all show it. */
    public void enableItemShiftingMode(boolean enable) {
        for (BottomNavigationItemView item : itemViews()) {
            item.setShiftingMode(enable);
        }
        menuView().updateMenuView();
    }

    /** Sets the label size, in sp, of chosen and other items alike. */
    public void setTextSize(float sp) {
        for (BottomNavigationItemView item : itemViews()) {
            setTextSize(item, sp);
        }
    }

    /** The position of the chosen item, -1 when none is chosen. */
    public int getCurrentItem() {
        for (int i = 0; i < getMenu().size(); i++) {
            if (getMenu().getItem(i).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses the item at a position as a tap would: the item listener is told first. */
    public void setCurrentItem(int position) {
        setSelectedItemId(getMenu().getItem(position).getItemId());
    }

    @Override
    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        userListener = listener;
        if (viewPager == null) {
            super.setOnNavigationItemSelectedListener(listener);
        }
    }

    /**
     * Links the bar with a pager whose pages follow the menu items in order: choosing an item
     * shows its page, and a page shown by a swipe chooses its item.
     */
    public void setupWithViewPager(final ViewPager pager) {
        viewPager = pager;
        super.setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (userListener != null && !userListener.onNavigationItemSelected(item)) {
                    return false;
                }
                int position = indexOf(item);
                if (!syncing && position >= 0) {
                    syncing = true;
                    pager.setCurrentItem(position, false);
                    syncing = false;
                }
                return true;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!syncing && position < getMenu().size() && position != getCurrentItem()) {
                    syncing = true;
                    setCurrentItem(position);
                    syncing = false;
                }
            }
        });
    }

    private int indexOf(MenuItem item) {
        for (int i = 0; i < getMenu().size(); i++) {
            if (getMenu().getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private BottomNavigationMenuView menuView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) {
                return (BottomNavigationMenuView) getChildAt(i);
            }
        }
        throw new IllegalStateException("no menu view");
    }

    private BottomNavigationItemView[] itemViews() {
        BottomNavigationMenuView menuView = menuView();
        BottomNavigationItemView[] items = new BottomNavigationItemView[menuView.getChildCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (BottomNavigationItemView) menuView.getChildAt(i);
        }
        return items;
    }

    private static void setTextSize(View view, float sp) {
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextSize(group.getChildAt(i), sp);
            }
        }
    }

    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            // Another support library version: the view keeps its own behaviour.
        }
    }
}
