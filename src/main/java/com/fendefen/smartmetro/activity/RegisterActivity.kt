/*
 * Handles phone-number sign-up, password reset and password change on one screen, with the mode
 * taken from the "type" intent extra. The mode sets the heading and button texts, the success
 * message and the passcode type sent to the server. The user requests an SMS code, which starts a
 * 60-second countdown that locks the resend button, then submits after local input checks. A
 * successful register call stores the returned token and triggers a profile request, whose Role
 * decides which activities are finished and where navigation goes. The progress dialog opened on
 * submit stays up across both requests and is closed by whichever callback ends the chain.
 */
package com.fendefen.smartmetro.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.LoginEvent

import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activitystack.ActivityStack
import com.fendefen.smartmetro.baseactivity.FullScreenActivity
import com.fendefen.smartmetro.customview.MobileNumberEditTextView
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.util.TimeUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.myapplication.MyApplication
import com.fendefen.smartmetro.service.GateRecordService

import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : FullScreenActivity() {
    private var progressDialog: ProgressDialog? = null

    private var lastSendTime: Long = 0
    private var counting: Boolean = false

    private var successMessage = "注册成功"

    /**
     * Sent with both the SMS request and the register request: "2" for type 1, "0" for types 2 and
     * 3, and left at "0" for any other type value.
     */
    private var passcodeType = "0"

    /**
     * Defaults to 1 when the launching intent carries no "type" extra.
     */
    private var type: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setFullScreen(window)
        // Pushes the toolbar down by the status bar height, because the full-screen window draws
        // under it. The cast assumes the toolbar sits directly in a ConstraintLayout, and
        // assigning the params back makes the change take effect.
        this.findViewById<Toolbar>(R.id.toolbar).layoutParams.let {
            it as ConstraintLayout.LayoutParams
            it.topMargin = getStatusBarHeight()

            this.findViewById<Toolbar>(R.id.toolbar).layoutParams = it
        }
        setSupportActionBar(this.findViewById(R.id.toolbar))
        this.supportActionBar!!.setDisplayShowTitleEnabled(false)


        // This link only finishes the screen; types 2 and 3 hide it and use the close icon in the
        // toolbar instead.
        this.findViewById<TextView>(R.id.tv_register).setOnClickListener {
            this.finish()
        }

        findViewById<TextView>(R.id.btn_clause).setOnClickListener {
            startActivity(Intent(this, WebViewActivity::class.java).apply {
                putExtra("hideMenu", true)
                putExtra("URL", "https://static.transit-app.example/metroinfo/Agreement.html?version=${AppUtils.getVersion(this@RegisterActivity)}")
            })
        }

        type = intent.getIntExtra("type", 1)
        // A type outside 1 to 3 keeps the registration texts and the default passcodeType "0".
        when (type) {
            1 -> {
                passcodeType = "2"
            }
            2 -> {
                this.findViewById<TextView>(R.id.tv_register).visibility = View.GONE
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_666)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                findViewById<TextView>(R.id.text1).text = "重置密码"
                findViewById<TextView>(R.id.btn_login).text = "提交"
                successMessage = "重置密码成功"
                passcodeType = "0"
            }
            3 -> {
                this.findViewById<TextView>(R.id.tv_register).visibility = View.GONE
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_666)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                findViewById<TextView>(R.id.text1).text = "修改密码"
                findViewById<TextView>(R.id.btn_login).text = "提交"
                successMessage = "修改密码成功"
                passcodeType = "0"
            }
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.btn_login).setOnClickListener {
            submitRegister()
        }
        // The phone number is read when the button is clicked, not when the screen is created.
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            sendSmsCode(findViewById<MobileNumberEditTextView>(R.id.et_username).text.toString())
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so pending ticks do not update views of a destroyed activity.
        countDownTimer.cancel()
    }

    /**
     * Runs for 60000 ms with 1000 ms ticks, so the label counts down in whole seconds, e.g. 59000
     * ms left shows "59s". onTick keeps the button disabled while the count runs.
     */
    private val countDownTimer = object : CountDownTimer(60 * 1000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            counting = true
            findViewById<TextView>(R.id.tv_get_code).setTextColor(Color.parseColor("#BA3541"))
            findViewById<TextView>(R.id.tv_get_code).isEnabled = false
            findViewById<TextView>(R.id.tv_get_code).text = "${millisUntilFinished / 1000}s"
        }

        // Also called directly when the SMS request fails. In that case cancel() stops the
        // still-running timer, so no later tick disables the button again.
        override fun onFinish() {
            counting = false
            findViewById<TextView>(R.id.tv_get_code).text = "获取验证码"
            findViewById<TextView>(R.id.tv_get_code).setTextColor(resources.getColor(R.color.new_select))
            findViewById<TextView>(R.id.tv_get_code).isEnabled = true
            cancel()
        }
    }

    /**
     * Does nothing if validation fails. Otherwise it shows a progress dialog and posts the phone,
     * SMS code, password, a fixed device type and passcodeType. The same request serves all three
     * modes.
     */
    private fun submitRegister() {
        if (!validateInput()) {
            return
        }

        progressDialog = ProgressDialog.show(this, "", "请稍后...")
        HttpRequest(this)
            .setUrl("https://api.transit-app.example/ucity/user/open/register")
            .addParam("Mobilephone", findViewById<MobileNumberEditTextView>(R.id.et_username).text)
            .addParam("Passcode", findViewById<EditText>(R.id.et_sms_verification).text)
            .addParam("Password", findViewById<EditText>(R.id.et_pass1).text)
            .addParam("DeviceType", "7")
            .addParam("PasscodeType", passcodeType)
            .post(object : HttpRequest.Callback {
                // The failure event is only logged while the dialog is still showing, but the
                // server's error message is toasted either way.
                override fun onError(code: Int, errMsg: String) {
                    this@RegisterActivity.runOnUiThread {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.cancel()

                            var event = LoginEvent("openLoginFail", true)
                            JAnalyticsInterface.onEvent(this@RegisterActivity, event)
                        }
                        MyApplication.showToast(errMsg)
                    }
                }

                // The success toast is shown before the response is parsed, so it appears even if
                // Token is missing. On a JSONException the dialog is closed here. On success it
                // stays open until loadUserProfile's callbacks close it.
                override fun onSuccess(obj: Any) {
                    this@RegisterActivity.runOnUiThread {
                        MyApplication.showToast(successMessage)
                        try {
                            MyApplication.cacheStore.put("userPhoneCode", findViewById<MobileNumberEditTextView>(R.id.et_username).text.toString())
                            val json = obj as JSONObject
                            val token = json.getString("Token")

                            (application as MyApplication).setToken(token)
                            // commit() writes synchronously, so the token is on disk before the
                            // profile request that depends on it is sent.
                            MyApplication.prefsEditor.putString("token", token).commit()
                            this@RegisterActivity.loadUserProfile()

                            var event = LoginEvent("openLoginSuccess", true)
                            JAnalyticsInterface.onEvent(this@RegisterActivity, event)
                        } catch (e: JSONException) {
                            e.printStackTrace()

                            if (progressDialog!!.isShowing) {
                                progressDialog!!.cancel()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Authenticates with the token stored by submitRegister. If the request fails, it only closes
     * the dialog and the user stays on this screen.
     */
    private fun loadUserProfile() {
        HttpRequest(this@RegisterActivity)
            .setUrl("https://api.transit-app.example/ucity/user/person/21/profile")
            .withUcityToken()
            .setCallback(object : HttpRequest.Callback {
                override fun onError(code: Int, errMsg: String) {
                    this@RegisterActivity.runOnUiThread {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.cancel()
                        }
                    }
                }

                // The JSON parsing and preference writes happen in the callback itself. Only the
                // dialog and navigation work is posted to the UI thread.
                override fun onSuccess(obj: Any) {
                    val json = obj as JSONObject
                    MyApplication.cacheStore.put("user_info_data", json)
                    // Holds the profile's Role. Any missing or malformed field in
                    // the try block yields 0, which takes the else branch below.
                    val userRole = try {
                        // BindCard is committed first. If Extension or Role is then missing,
                        // BindCard is still saved, but Extension and Role are not.
                        MyApplication.prefsEditor.putBoolean("BindCard", json.getBoolean("BindCard")).commit()

                        val extension = json.getInt("Extension")
                        val role = json.getInt("Role")
                        MyApplication.prefsEditor.putInt("Extension", extension)
                            .putBoolean("BindCard", json.getBoolean("BindCard"))
                            .putInt("Role", role)
                            .commit()

                        json.getInt("Role")

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        0
                    }

                    this@RegisterActivity.runOnUiThread {
                        // An IllegalArgumentException from cancelling a dialog whose window is no
                        // longer attached is deliberately ignored, so that navigation still runs.
                        try {
                            if (progressDialog!!.isShowing) {
                                progressDialog!!.cancel()
                            }
                        } catch (e: IllegalArgumentException) {

                        }
                        // A positive role restarts the main page from scratch
                        if (userRole > 0) {
                            // Both the existing MainActivity and LoginActivity are removed from
                            // the stack and finished, so the fresh MainActivity started below is
                            // the only main page. getActivity may return null, which is why
                            // finish() is null-safe.
                            val mainActivity = ActivityStack.getActivity(MainActivity::class.java)
                            ActivityStack.unregister(mainActivity)
                            mainActivity?.finish()
                            val loginActivity = ActivityStack.getActivity(LoginActivity::class.java)
                            ActivityStack.unregister(loginActivity)
                            loginActivity?.finish()
                            val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            //登录页
                            val loginActivity = ActivityStack.getActivity(LoginActivity::class.java)
                            ActivityStack.unregister(loginActivity)
                            loginActivity?.finish()

                            // The gate record service is started only in this branch, not for a
                            // positive role.
                            startService(Intent(this@RegisterActivity, GateRecordService::class.java))
                            // When a MainActivity is already open, RESULT_OK is returned to
                            // whoever started this screen instead of opening a second main page.
                            if (ActivityStack.getActivity(MainActivity::class.java) != null) {
                                //主页
                                setResult(RESULT_OK)
                            } else {
                                val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                                startActivity(intent)
                            }
                            finish()
                        }
                    }
                }
            }).executePost()
    }

    /**
     * Checks run in order, and the first failure shows its own toast and returns false. For
     * example, an 11-digit phone with code "12345" stops at the length-6 check. Password equality
     * is checked before format. The pattern allows 6 to 26 letters and digits but rejects
     * all-digit and all-letter passwords: "abc123" passes, while "123456" and "abcdef" fail.
     */
    private fun validateInput(): Boolean {
        val pass = findViewById<EditText>(R.id.et_pass1).text
        val phone = findViewById<MobileNumberEditTextView>(R.id.et_username).text
        val vcode = findViewById<EditText>(R.id.et_sms_verification).text
        return when {
            phone.length != 11 -> {
                MyApplication.showToast("手机号长度不正确")
                false
            }
            vcode.isEmpty() -> {
                MyApplication.showToast("请输入验证码")
                false
            }
            vcode.length != 6 -> {
                MyApplication.showToast("验证码不正确")
                false
            }
            !TextUtils.equals(pass, findViewById<EditText>(R.id.et_pass2).text) -> {
                MyApplication.showToast("两次输入密码不一致，请重试！")
                false
            }
            !"^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,26}$".toRegex().matches(pass) -> {
                MyApplication.showToast("设置密码至少6位英文数字组合")
                false
            }
            else -> true
        }
    }

    /**
     * Only the number's length of 11 is checked. The countdown starts before the request is sent,
     * so the button is locked immediately; a failed request restores it through onFinish.
     */
    private fun sendSmsCode(phone: String) {
        // 校验手机号
        when {
            phone.length != 11 -> MyApplication.showToast("请输入正确的手机号")
            else -> {
                this.findViewById<EditText>(R.id.et_sms_verification).isFocusable = true
                this.findViewById<EditText>(R.id.et_sms_verification).isFocusableInTouchMode = true
                this.findViewById<EditText>(R.id.et_sms_verification).requestFocus()

                // Keeps the soft keyboard visible so the user can type the code into the field
                // that just received focus.
                this@RegisterActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                countDownTimer.start()

                HttpRequest(this)
                    .setUrl("https://api.transit-app.example/ucity/push/passcode/mobilephone")
                    .addParam("Mobilephone", phone)
                    .addParam("PasscodeType", passcodeType)
                    .post(object : HttpRequest.Callback {
                        override fun onError(code: Int, errMsg: String) {
                            this@RegisterActivity.runOnUiThread {
                                this@RegisterActivity.countDownTimer.onFinish()
                            }
                        }

                        override fun onSuccess(obj: Any) {
                            this@RegisterActivity.runOnUiThread {
                                this@RegisterActivity.lastSendTime = TimeUtils.now()
                                // Caches the number under the same key that a successful
                                // registration writes.
                                MyApplication.cacheStore.put("userPhoneCode", phone)

                                Toast.makeText(applicationContext, "验证码已发送", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
            }
        }
    }
}
