/*
 * Tests the push setting. Its checkbox starts from whether JPush is stopped for the app, and
 * clicking either the row or the checkbox toggles both the box and the push state.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;

import cn.jpush.android.api.JPushInterface;

/** The push switch shows and sets whether push is stopped. */
public class SettingPushActivityTest extends BackendTest {

    @Test
    public void switchReflectsAndSetsPushState() {
        // Push is stopped first, so the switch's starting state is known whatever earlier tests
        // left.
        JPushInterface.stopPush(MyApplication.getInstance());
        SettingPushActivity activity = buildActivity(SettingPushActivity.class).setup().get();
        CompoundButton push = activity.findViewById(R.id.cb_open_push);
        assertFalse(push.isChecked());
        // Clicking the row, not only the checkbox, checks the box and resumes push.
        activity.findViewById(R.id.rl_push).performClick();
        assertTrue(push.isChecked());
        assertFalse(JPushInterface.isPushStopped(MyApplication.getInstance()));
        // Clicking the checkbox itself unchecks it and stops push again.
        push.performClick();
        assertTrue(JPushInterface.isPushStopped(MyApplication.getInstance()));
    }
}
