/*
 * Shows the signed-in user's mobile number on an account settings screen. Setup runs only when a
 * token exists, and loadUserInfo first fills the number from the cached "user_info_data" JSON. It
 * then posts a profile request whose response replaces that cache and refreshes the number. The
 * password row opens RegisterActivity with a "type" extra of 3.
 */
package com.fendefen.smartmetro.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.myapplication.MyApplication
import kotlinx.android.synthetic.main.activity_setting_account.*
import org.json.JSONException
import org.json.JSONObject

class SettingAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_account)

        // Without a token the login screen opens and setup stops here; a successful login (424)
        // recreates the screen, which then sets up as for a user who has a token.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginForResult(context)
            return
        }

        // The toolbar stands in for the action bar, showing the back icon and no title.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.icon_back)
        // statusBarColor exists only from Lollipop (API 21), so older devices keep their default
        // status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        // overridePendingTransition is called straight after finish so that this close uses the
        // slide animations.
        toolbar.setNavigationOnClickListener {
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }

        setPaddingBar(findViewById<View>(R.id.toolbar_text_left_view))

        // Runs only after the token check above has passed.
        loadUserInfo()

        rl_pass.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    RegisterActivity::class.java
                ).putExtra("type", 3)
            )
        }

    }

    fun loadUserInfo() {
        // Showing the cached copy first means the number appears before the request answers. A
        // null cache skips this step, and a missing "Mobilephone" key throws JSONException, which
        // leaves the view unchanged.
        val userInfo = MyApplication.cacheStore.getJson("user_info_data")
        if (userInfo != null) {
            try {
                val mobilePhone = userInfo.getString("Mobilephone")
                tv_mobile_phone.text = mobilePhone

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The callback's view update is wrapped in runOnUiThread, so the text is always set on the
        // main thread.
        HttpRequest(this)
            .setUrl("https://api.transit.example/ucity/user/person/21/profile")
            .withUcityToken()
            .post(object : HttpRequest.Callback {
                override fun onSuccess(result: Any?) {
                    runOnUiThread {
                        try {
                            val userInfo = result as JSONObject
                            // The response is cached before its phone field is read, so the cache
                            // is updated even when "Mobilephone" is missing.
                            MyApplication.cacheStore.put("user_info_data", userInfo)

                            val mobilePhone = userInfo.getString("Mobilephone")
                            tv_mobile_phone.text = mobilePhone

                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                        }
                    }
                }

                // A failed request leaves whatever the cache showed on screen.
                override fun onError(code: Int, msg: String) {
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 424 with RESULT_OK recreates the screen, now with a token. Any other
        // result leaves the screen unchanged.
        if (requestCode == 424 && resultCode == Activity.RESULT_OK) {
            recreate()
        }
    }
}
