/*
 * Tests the default start tab setting. The row opens a single-choice dialog, the chosen entry is
 * shown and saved in prefs under "settingChooseTabIndex", and a newly started MainActivity opens
 * its ViewPager on that saved page.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The default start tab, saved as 0 or 2 and shown; the main screen then starts there. */
public class SettingDisplayActivityTest extends BackendTest {

    @Test
    public void chosenTabIsSavedShownAndUsedAtStart() {
        SettingDisplayActivity activity = buildActivity(SettingDisplayActivity.class).setup().get();
        TextView tab = activity.findViewById(R.id.tv_default__tab);
        // With nothing saved, the tab reads "首页" (home) and the dialog checks position 0.
        assertEquals("首页", tab.getText().toString());
        activity.findViewById(R.id.rl_choose_tab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Choosing dialog position 1 shows "乘车" (ride) but saves 2, so list positions are mapped
        // to page indexes: 0 stays 0 and 1 becomes 2.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("乘车", tab.getText().toString());
        assertEquals(2, MyApplication.prefs.getInt("settingChooseTabIndex", 0));

        MainActivity main = buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so MainActivity's posted start-up work, which moves the pager to
        // the saved page, has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }
}
