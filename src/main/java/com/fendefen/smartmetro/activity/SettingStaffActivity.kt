/*
 * Shows a driver's staff details: employee number, name, gender, phone, company, department and
 * position. The screen needs a token and passes the isDriver check, and other users are sent to
 * PersonalSettingsActivity. loadUserInfo shows the cached profile, then posts a profile request.
 * On success it caches the response, saves "Extension" and "Role" to preferences and checks
 * isDriver again. It then either redirects or refreshes the fields through showUserInfo.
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
import kotlinx.android.synthetic.main.activity_setting_staff.*
import org.json.JSONException
import org.json.JSONObject

class SettingStaffActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_staff)

        // Without a token the login screen opens and the rest of setup is skipped; a successful
        // login (424) recreates the screen, which then sets up as for a user who has a token.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginForResult(context)
            return
        }

        // This check comes before toolbar setup, and finish takes this screen off the back stack
        // so Back does not return to it.
        if (!MyApplication.isDriver()) {
            //乘车人员
            startActivity(Intent(context, PersonalSettingsActivity::class.java))
            finish()
            return
        }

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

        loadUserInfo()
    }

    fun loadUserInfo() {
        // A JSONException stops showUserInfo partway. For example, with "Mobilephone" missing,
        // text1 and text3 are set but text4, text2 and text5 to text7 keep their old values.
        val userInfo = MyApplication.cacheStore.getJson("user_info_data")
        if (userInfo != null) {
            try {
                showUserInfo(userInfo)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Same profile request as the account screen, but its result can also redirect away from
        // this one.
        HttpRequest(this)
            .setUrl("https://api.transit.example/ucity/user/person/21/profile")
            .withUcityToken()
            .post(object : HttpRequest.Callback {
                override fun onSuccess(result: Any?) {
                    runOnUiThread {
                        try {
                            val userInfo = result as JSONObject
                            MyApplication.cacheStore.put("user_info_data", userInfo)

                            //判断用户角色
                            val extension = userInfo.getInt("Extension")
                            val role = userInfo.getInt("Role")
                            // commit writes synchronously, so both values are stored before the
                            // isDriver call that follows.
                            MyApplication.prefsEditor.putInt("Extension", extension).putInt("Role", role).commit()
                            // A role that changed since the cached check sends the user to the
                            // personal settings screen and closes this one.
                            if (!MyApplication.isDriver()) {
                                startActivity(Intent(context, PersonalSettingsActivity::class.java))
                                finish()
                            } else {
                                showUserInfo(userInfo)
                            }
                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                }
            })
    }

    @Throws(JSONException::class)
    fun showUserInfo(jsonObject: JSONObject) {
        //员工信息
        val roleInfo = JSONObject(jsonObject.getString("RoleInfo"))
        text1.text = roleInfo.getString("EmployeeNo")
        text3.text = genderText(jsonObject.getInt("Gender"))
        text4.text = jsonObject.getString("Mobilephone")
        text2.text = roleInfo.getString("Name")
        text5.text = roleInfo.getString("CompanyName")
        text6.text = roleInfo.getString("DepartmentName")
        text7.text = roleInfo.getString("PositionName")
    }

    /**
     * Gender 1 and 2 map to their labels; any other number, for example 0, shows the unknown
     * label.
     */
    fun genderText(gender: Int): String {
        return when (gender) {
            1 -> "男"
            2 -> "女"
            else -> "未知"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Same login return handling as the account screen: recreate reruns onCreate with the new
        // token.
        if (requestCode == 424 && resultCode == Activity.RESULT_OK) {
            recreate()
        }
    }
}
