/*
 * Shows a checkbox that mirrors whether JPush delivery is stopped. Checking it resumes push and
 * unchecking it stops push. Tapping the surrounding row toggles the box, so both go through the
 * same listener.
 */
package com.fendefen.smartmetro.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import cn.jpush.android.api.JPushInterface
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import kotlinx.android.synthetic.main.activity_setting_push.*

class SettingPushActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_push)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.icon_back)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        toolbar.setNavigationOnClickListener {
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }

        setPaddingBar(findViewById<View>(R.id.toolbar_text_left_view))

        // The box is set before the listener is attached, so showing the current state does not
        // call resumePush or stopPush.
        cb_open_push.isChecked = !JPushInterface.isPushStopped(applicationContext)

        cb_open_push.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                JPushInterface.resumePush(applicationContext)
            } else {
                JPushInterface.stopPush(applicationContext)
            }
        }

        rl_push.setOnClickListener {
            // Changing isChecked fires the listener above, so a row tap has the same effect as
            // tapping the box.
            cb_open_push.isChecked = !cb_open_push.isChecked
        }
    }
}
