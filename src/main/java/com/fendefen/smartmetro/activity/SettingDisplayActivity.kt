/*
 * Lets the user pick which of two tabs the app starts on and keeps the choice under the
 * "settingChooseTabIndex" preference. Stored values 0 and 2 map to dialog positions 0 and 1.
 * loadTabIndex also updates the label each time it runs, both in onCreate and when the dialog is
 * built.
 */
package com.fendefen.smartmetro.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.myapplication.MyApplication
import kotlinx.android.synthetic.main.activity_setting_display.*

class SettingDisplayActivity : BaseActivity() {
    // Array order matches the dialog positions that loadTabIndex and saveTabIndex translate.
    private val tabNames = arrayOf<CharSequence>(
        "首页",
        "乘车"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_display)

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

        loadTabIndex()
        setPaddingBar(findViewById<View>(R.id.toolbar_text_left_view))
        rl_choose_tab.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("选择默认启动页")
                .setSingleChoiceItems(tabNames, loadTabIndex()) { di, i ->
                    saveTabIndex(i)
                    tv_default__tab.text = tabNames[i]
                    di.dismiss()
                }
                .show()
        }
    }

    // Stored 2 becomes position 1, and 0 or 1 pass through unchanged. The stored value must be 0,
    // 1 or 2, because any other value indexes past the two names.
    private fun loadTabIndex(): Int {
        val tabIndex = MyApplication.prefs.getInt("settingChooseTabIndex", 0)
        val position = if (tabIndex == 2) {
            1
        } else {
            tabIndex
        }
        tv_default__tab.text = tabNames[position]
        return position
    }

    // Reverse of loadTabIndex: position 1 is stored as 2 and 0 stays 0, and apply writes
    // asynchronously.
    private fun saveTabIndex(index: Int) {
        val tabIndex = if (index == 1) {
            2
        } else {
            index
        }

        MyApplication.prefsEditor.putInt("settingChooseTabIndex", tabIndex).apply()
    }
}
