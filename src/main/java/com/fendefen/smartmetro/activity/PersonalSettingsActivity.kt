package com.fendefen.smartmetro.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.myapplication.MyApplication
import kotlinx.android.synthetic.main.activity_personal_settings.*

/**
 * A rider's own settings: the phone number of the cached profile.
 */
class PersonalSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_settings)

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

        val userInfo = MyApplication.cacheStore.getJson("user_info_data")
        tv_mobile_phone.text = userInfo?.optString("Mobilephone") ?: ""
    }
}
