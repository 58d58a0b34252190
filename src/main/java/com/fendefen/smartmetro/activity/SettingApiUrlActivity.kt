/*
 * Sets up a settings screen that has only a layout and navigation. It gives the screen a titleless
 * toolbar with a back icon and a white status bar on Lollipop and later. The back action closes
 * the screen with a slide animation.
 */
package com.fendefen.smartmetro.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import kotlinx.android.synthetic.main.activity_setting_api_url.*

class SettingApiUrlActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_api_url)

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
    }
}
