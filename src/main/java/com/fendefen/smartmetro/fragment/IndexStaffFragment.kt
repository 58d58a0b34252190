/*
 * Shows a staff riding screen with a QR code, the employee's identity, a coupon badge and links to
 * web pages. onCreateView inflates the layout, fills in staff info from the cache and then from a
 * profile request, and starts a one-minute Timer once an employee number is known. Each timer tick
 * posts loadQrCodes to the handler. It reads a cached code list and a server-time offset from
 * MyApplication.cacheStore, shows the first unexpired code, and fetches a new batch when fewer
 * than five codes remain. Timers are cancelled in onDestroyView and onDestroy, and screen
 * brightness follows the page's visibility.
 */
package com.fendefen.smartmetro.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.activity.qrExpireFormatError
import com.fendefen.smartmetro.activity.qrFetchError
import com.fendefen.smartmetro.customview.BasePageFragment
import com.fendefen.smartmetro.customview.CircleBitmapDrawable
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.utils.ImageUtil
import com.fendefen.smartmetro.util.TimeUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.k.qrcode.QrCodeGenerator
import com.fendefen.smartmetro.myapplication.MyApplication

import java.text.ParseException
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class IndexStaffFragment : BasePageFragment() {

    private lateinit var rootView: View
    /**
     * The task and timer are rebuilt together by startTimers after cancelTimers nulls them,
     * because a cancelled TimerTask cannot be scheduled again.
     */
    private var refreshTask: QrRefreshTask? = null
    private var timer: Timer? = null
    private var keyPrefix = "xuzhouzhdt"
    private var timeDifferenceKey = "xuzhouzhdt-qr-time-difference-staff"
    private var jsonKey = "xuzhouzhdt-qr-json-staff"
    /**
     * Holds the last code list read from the cache; each tick of loadQrCodes refills it.
     */
    private var qrJsonArray = JSONArray()
    private val handler = Handler()
    /**
     * Offset added to TimeUtils.now() to estimate server time when checking expiry; -1 until a
     * cached or fetched offset is loaded.
     */
    private var timeDifference = -1L
    /**
     * Sent as EmployeeNo with every code-build request; stays empty until loadStaffInfo parses
     * RoleInfo.
     */
    private var employeeNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.activity_staff, container, false)
        val tvTop = rootView.findViewById<TextView>(R.id.tv_top)
        // The title's top margin is set to the status bar height so the text sits below the status
        // bar.
        var params: ConstraintLayout.LayoutParams = tvTop.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = AppUtils.statusBarHeight(activity)
        rootView.findViewById<TextView>(R.id.tv_top).layoutParams = params
        // Loads staff info before anything else, because it sets employeeNo and starts the refresh
        // timer that renders real codes.
        loadStaffInfo()
        val iv = rootView.findViewById<ImageView>(R.id.iv_qr_code)
        val sizePx = AppUtils.dp(210f, context)

        //创建带logo的二维码
        val bitmap = QrCodeGenerator.createQrCode("今天天气不错", sizePx, null, "L", "0", resources.getColor(R.color.qr_code_color), Color.WHITE, null,
            BitmapFactory.decodeResource(context!!.resources, R.mipmap.qr_logo),0f)
        // This first image encodes a fixed string on a white background with no logo size;
        // renderQrCode replaces it once loadQrCodes finds a valid code.
        iv.setImageBitmap(bitmap)

        rootView.findViewById<TextView>(R.id.tv_staff_explain).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://app.transit.example:10010/h5_app/source/mouldboard/InstructionsList.html")
                .putExtra("title", "使用说明")
            startActivity(intent)
        }

        // This link and the ones below also pass display and login flags as extras for
        // WebViewActivity.
        rootView.findViewById<LinearLayout>(R.id.view_staff_deduction_record).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://app.transit.example:10010/h5_app/source/order-list-qr.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false)
            startActivity(intent)
        }

        rootView.findViewById<LinearLayout>(R.id.view_staff_ticket).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://qca.transit.example/cardslist?guidActivity=YOUR_ACTIVITY_GUID&merchantIdentity=YOUR_MERCHANT_ID")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false)
            startActivity(intent)
        }

        rootView.findViewById<LinearLayout>(R.id.view_staff_riding_welfare).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://app.transit.example:10010/h5_app/source/points-mall.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false)
            startActivity(intent)
        }
        rootView.findViewById<LinearLayout>(R.id.view_complime_tary_tickets).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://qcaadminapi.transit.example/sharecoupon.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false)
            startActivity(intent)
        }
        // The coupon request runs on its own; its result only controls the badge and the ticket
        // icon's wobble.
        loadCouponCount()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTimers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimers() // onCreateView starts them again
    }

    /**
     * Full brightness while the page is shown helps the code scan; hiding the page hands
     * brightness back to the system.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            setScreenBrightness(255)
        } else {
            setScreenBrightness(-1)
        }
    }

    /**
     * Maps 0..255 to a window brightness fraction; for example 255 gives 1.0, and any value of 0
     * or less becomes 1/255 rather than 0, while -1 restores the system setting.
     */
    private fun setScreenBrightness(brightness: Int) {
        if (activity == null) {
            return
        }
        val window = activity?.window
        val layoutParams: WindowManager.LayoutParams? = window?.attributes

        if (brightness == -1) {
            if (layoutParams != null) {
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        } else {
            if (layoutParams != null) {
                layoutParams.screenBrightness = (if (brightness <= 0) 1 else brightness) / 255f

            }
        }
        if (window != null) {
            // The attributes are assigned back to the window because changing the returned
            // LayoutParams object alone does not reach the window.
            window.attributes = layoutParams
        }
    }

    /**
     * Runs on the UI thread because loadQrCodes and its HTTP callbacks may call it from other
     * threads; an empty text falls back to a fixed URL so the image never encodes nothing.
     */
    private fun renderQrCode(qrText: String) {
        if (activity != null) {
            activity!!.runOnUiThread(Runnable {

                var qrCodeUrl = qrText;
                if (TextUtils.isEmpty(qrText)) {
                    qrCodeUrl = "https://www.rail-portal.example/"
                }
                val iv = rootView.findViewById<ImageView>(R.id.iv_qr_code)
                val sizePx = AppUtils.dp(210f, context)

                //创建带logo的二维码
                val bitmap = QrCodeGenerator.createQrCode(qrCodeUrl, sizePx, null, "L", "0", resources.getColor(R.color.qr_code_color), Color.TRANSPARENT, null,
                    BitmapFactory.decodeResource(context!!.resources, R.mipmap.qr_logo),22f)
                iv.setImageBitmap(bitmap)
            })
        }
    }

    /**
     * Posts the coupon use-count request; only a Count above zero shows the bubble and starts the
     * ticket icon wobbling.
     */
    fun loadCouponCount() {
        HttpRequest(context).setUrl("https://qcaapi.transit.example/tp/api/coupon/usecount")
            .withItpsDashToken()
            .post(object : HttpRequest.Callback{
                override fun onSuccess(obj: Any) {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            // A response without an integer Count field throws JSONException here,
                            // on the UI thread, because nothing in this callback catches it.
                            val jsonObject: JSONObject = obj as JSONObject
                            val count = jsonObject.getInt("Count")
                            rootView.findViewById<RelativeLayout>(R.id.rl_staff_bubble).visibility = if (count > 0) View.VISIBLE else View.GONE
                            if (count > 0) {
                                var rotateAnimation = createRotateAnimation(3.05f)
                                rootView.findViewById<ImageView>(R.id.iv_my_staff_ticket).startAnimation(rotateAnimation)
                                rotateAnimation.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationRepeat(animation: Animation?) {
                                    }

                                    override fun onAnimationStart(animation: Animation?) {
                                    }

                                    override fun onAnimationEnd(animation: Animation?) {
                                        // Restarting the same animation one second after each end
                                        // makes the wobble loop for as long as the view exists.
                                        rootView.postDelayed({ rootView.findViewById<ImageView>(R.id.iv_my_staff_ticket).startAnimation(rotateAnimation) }, 1000)
                                    }

                                })
                            }
                        }
                    }
                }

                override fun onError(code: Int, errMsg: String) {
                }

            });
    }

    /**
     * Swings the view around its centre; CycleInterpolator turns the 0→20 degree range into a
     * sine, so the angle moves between -20 and +20 degrees for count cycles within 500 ms.
     */
    fun createRotateAnimation(count: Float) : Animation {
        val rotateAnimation = RotateAnimation(0f, 20f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.interpolator = CycleInterpolator(count)
        rotateAnimation.duration = 500
        return rotateAnimation
    }

    /**
     * Nulls both fields after cancelling so that a later startTimers creates a new Timer and a new
     * task instead of reusing cancelled ones.
     */
    fun cancelTimers() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        if (refreshTask != null) {
            refreshTask!!.cancel()
            refreshTask = null
        }
    }

    /**
     * A TimerTask can be scheduled only once, so calling this twice without cancelTimers in
     * between throws; the profile callback checks timer before calling it.
     */
    fun startTimers() {
        // 60s刷新一次
        if (refreshTask == null) {
            refreshTask = QrRefreshTask()
        }
        if (timer == null) {
            timer = Timer()
        }
        // The first run comes at once (delay 0), then every 60000 ms.
        timer!!.schedule(refreshTask, 0, (1 * 1000 * 60).toLong())
    }

    internal inner class QrRefreshTask : TimerTask() {
        override fun run() {
            // Runs on the timer's background thread and hands loadQrCodes to the handler's Looper,
            // so the work does not run on the timer thread.
            handler.post(Runnable { loadQrCodes() })
        }
    }


    /**
     * Does nothing without a login token. Otherwise it picks a code from the cache and requests a
     * new batch when the cache is missing or holds fewer than five codes after the one shown.
     */
    private fun loadQrCodes() {
        if (TextUtils.isEmpty(MyApplication.token)) {
            return
        }

        var needRequest = true

        // An enabled NFC adapter is only reported through onError; code loading still continues.
        val isNfcEnabled = isNfcEnabled()
        if (isNfcEnabled) {
            onError(8800, "请关闭NFC,以便正常使用二维码乘车")
        }


        val localQrJsonArray = loadJsonArray(jsonKey)
        val localTimeDifferenceStr = loadString(timeDifferenceKey)

        // The cache is used only when both the list and the offset exist; otherwise it goes
        // straight to the network request.
        if (localTimeDifferenceStr != null && localQrJsonArray != null) {
            qrJsonArray = localQrJsonArray
            try {
                timeDifference = localTimeDifferenceStr.toLong()
            } catch (e: NumberFormatException) {
                // An unreadable offset is reset to 0 and written back, so the next tick reads a
                // valid number.
                timeDifference = 0
                saveString(timeDifferenceKey, timeDifference.toString())
            }

            // Counts the codes after the one being checked. For example, 10 cached codes with the
            // first valid one at index 3 leave 10 - 4 = 6, so no request is made; if none is valid
            // the count reaches 0 and a request follows.
            var leftQrNum = qrJsonArray.length()
            // 遍历二维码，检查是否还有可用的，如果没有就请求新的
            for (i in 0..qrJsonArray.length() - 1) {
                leftQrNum--
                try {
                    val qrObject = qrJsonArray.get(i) as JSONObject
                    val content = qrObject.getString("Content")
                    var invalidTimestamp: Long
                    try {
                        invalidTimestamp = TimeUtils.parseTime(qrObject.getString("TimeInvalid"))
                    } catch (e: ParseException) {
                        // An unparseable expiry is set 300 units beyond the current estimate, so
                        // the check below treats that code as still valid and shows it.
                        invalidTimestamp = TimeUtils.now() + timeDifference + 300
                        onError(8401, "" + e.message)
                    }
                    // 比较失效时间和当前时间
                    val nowTimestamp = TimeUtils.now() + timeDifference
                    if (invalidTimestamp > nowTimestamp) {
                        needRequest = false
                        renderQrCode(content)
                        break
                    }
                } catch (e: org.json.JSONException) {
                    e.printStackTrace()
                } catch (e: ParseException) {
                    onError(8401, qrExpireFormatError + e.message)
                    e.printStackTrace()
                }
            }
            // 当可用二维码数量少于5个的时候,才请求新的
            if (leftQrNum >= 5) {
                // Returning here skips the network request, because enough unexpired codes are
                // still cached.
                return
            }
        }

        // needRequest is false at this point when a cached code was already shown, which tells the
        // success callback not to render a second one.
        HttpRequest(context)
            .setUrl("https://qrapi.transit.example/itps/api/qr/employee/build")
            .withItpsToken()
            .addParam("EmployeeNo", employeeNo)
            .post(object : HttpRequest.Callback{
                override fun onError(code: Int, errMsg: String) {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            // 错误码4206时停止继续请求二维码
                            if (code == 4206) {
                                // Code 4206 stops the periodic refresh until startTimers runs
                                // again, such as after the view is recreated.
                                cancelTimers()
                            }
                            // A -1 from the request is reported as 8401; other codes pass through
                            // unchanged.
                            this@IndexStaffFragment.onError(if (code == -1) 8401 else code, qrFetchError + errMsg)
                        }
                    }

                }

                override fun onSuccess(obj: Any) {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            try {
                                val jsonObject = obj as JSONObject

                                // The offset is server build time minus local time; for example, a
                                // server time of 1000 and a local time of 940 give 60, and later
                                // checks use TimeUtils.now() + 60 as server time.
                                var qrTimeDifference: Long
                                try {
                                    // 二维码生成时间 - 本地当前时间，即与服务器时间的差值
                                    qrTimeDifference = TimeUtils.parseTime(jsonObject.getString("TimeBeginBuild")) - TimeUtils.now()
                                } catch (e: ParseException) {
                                    qrTimeDifference = 0
                                    this@IndexStaffFragment.onError(0, qrExpireFormatError + e.message)
                                }

                                // 将实时获取的时间差值赋给全局值
                                timeDifference = qrTimeDifference
                                // 存到缓存，方便后期访问
                                saveString(timeDifferenceKey, qrTimeDifference.toString())

                                val curQrJsonArray = jsonObject.getJSONArray("ListQRCodeDetail")
                                // The fresh batch replaces the cached list, so the next tick picks
                                // codes from it without a request.
                                saveJsonArray(jsonKey, curQrJsonArray)

                                // 客户可能刷新请求获取的二维码，此时需要检查是否有可用的二维码，无则使用新获取的二维码
                                if (!needRequest) {
                                    return@runOnUiThread
                                }

                                // 遍历所有获取的二维码
                                for (i in 0..curQrJsonArray.length() - 1) {
                                    // Same expiry rule as the cached loop: the first code whose
                                    // TimeInvalid is later than the estimated server time is
                                    // shown, and the rest are left for later ticks.
                                    val qrObject = curQrJsonArray.get(i) as JSONObject
                                    var invalidTimestamp: Long
                                    try {
                                        invalidTimestamp = TimeUtils.parseTime(qrObject.getString("TimeInvalid"))
                                    } catch (e: ParseException) {
                                        this@IndexStaffFragment.onError(8401, qrExpireFormatError + e.message)
                                        // As in the cached loop, a code whose expiry cannot be
                                        // parsed counts as valid.
                                        invalidTimestamp = TimeUtils.now() + timeDifference + 300
                                    }

                                    // 比较失效时间和当前时间
                                    val nowTimestamp = TimeUtils.now() + timeDifference
                                    if (invalidTimestamp > nowTimestamp) {
                                        val qrText = qrObject.getString("Content")
                                        // 输出
                                        renderQrCode(qrText)
                                        break;
                                    }
                                }

                            } catch (e: org.json.JSONException) {
                                this@IndexStaffFragment.onError(8401, qrExpireFormatError + e.message)
                                e.printStackTrace()
                            } catch (e: ParseException) {
                                this@IndexStaffFragment.onError(8401, qrExpireFormatError + e.message)
                                e.printStackTrace()
                            }
                        }
                    }

                }

            })
    }

    /**
     * Returns false on devices without an NFC adapter; the !! on activity makes this throw if the
     * fragment is detached.
     */
    private fun isNfcEnabled(): Boolean {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity!!)
        return if (nfcAdapter != null) {
            nfcAdapter.isEnabled
        } else false
    }

    private fun onError(code: Int, message: String) {

    }

    /**
     * Every cached value is stored as bytes encoded by AppUtils.encodeBytes; loadString reverses
     * this, so values must go through these helpers on both sides.
     */
    private fun saveBytes(key: String, byteArray: ByteArray) {
        MyApplication.cacheStore.put(key, AppUtils.encodeBytes(byteArray))
    }

    private fun saveString(key: String, string: String) {
        saveBytes(key, string.toByteArray())
    }

    private fun saveJsonArray(key: String, jsonArray: JSONArray) {
        saveString(key, jsonArray.toString())
    }

    /**
     * Returns null when the key is missing or AppUtils.decodeBytes yields null, which loadQrCodes
     * treats as no cache.
     */
    private fun loadString(key: String): String? {
        val bytes = AppUtils.decodeBytes(MyApplication.cacheStore.getString(key))
        return if (bytes != null) String(bytes) else null
    }

    private fun loadJsonArray(key: String): JSONArray? {
        val string = loadString(key)

        try {
            return if (string != null) JSONArray(string) else null
        } catch (e: JSONException) {
            // A stored list that fails to parse is deleted, so later calls read it as missing and
            // fetch from the network instead of failing on it each time.
            MyApplication.cacheStore.remove(key)
        }

        return null
    }

    /**
     * Works in two steps: cached user_info_data fills the labels at once and starts the timers,
     * then a profile request always runs, refreshes the cache and fills the labels again.
     */
    private fun loadStaffInfo() {
        if (TextUtils.isEmpty(MyApplication.token)) {
            return
        }

        val userInfoData = MyApplication.cacheStore.getJson("user_info_data")
        // Staff details are shown only when the stored extension passes MyApplication.hasRole;
        // otherwise the labels keep their layout defaults.
        if (userInfoData != null && MyApplication.hasRole(MyApplication.getExtension())) {
            try {
                val roleInfo = JSONObject(userInfoData.getString("RoleInfo"))
                var employeeName = userInfoData.getString("NickName")
                // Names longer than four characters are cut to their first four, so a
                // six-character name shows only four.
                if (!TextUtils.isEmpty(employeeName) && employeeName.length > 4) {
                    employeeName = employeeName.substring(0, 4)
                }
                rootView.findViewById<TextView>(R.id.tv_name_content).text = employeeName
                rootView.findViewById<TextView>(R.id.tv_department).text = roleInfo.getString("DepartmentName")
                rootView.findViewById<TextView>(R.id.tv_staff_title).text = roleInfo.getString("CompanyName")
                // employeeNo is set before startTimers below, so the first build request already
                // carries it.
                employeeNo = roleInfo.getString("EmployeeNo")
                rootView.findViewById<TextView>(R.id.tv_serial_number).text = employeeNo

                PersonFragment.loadEmployeePhoto(activity!!, employeeNo) { url ->
                    if (activity != null) {
                        var bitmap = ImageUtil.loadBitmap(url);
                        activity!!.runOnUiThread {
                            if (bitmap != null) {
                                rootView.findViewById<ImageView>(R.id.iv_qr_staff_head).setImageDrawable(CircleBitmapDrawable(bitmap))
                            } else {
                                // A photo that fails to load drops the headImageUrl entry cached
                                // for this employee.
                                MyApplication.cacheStore.remove("headImageUrl" + employeeNo)
                            }
                        }
                    }
                }

                startTimers()
            } catch (e: org.json.JSONException) {
                e.printStackTrace()
            }
        }


        // This request runs even after a cache hit, so the screen and cache catch up with the
        // server's profile.
        val url = "https://qrapi.transit.example/portal/user/person/21/profile"
        HttpRequest(context).setUrl(url)
            .withUcityToken()
            .post(object : HttpRequest.Callback{
                @SuppressLint("SetTextI18n")
                override fun onSuccess(obj: Any) {
                    try {
                        val jsonObject: JSONObject = obj as JSONObject
                        MyApplication.cacheStore.put("user_info_data", jsonObject)

                        val extension = jsonObject.getInt("Extension")
                        // The Extension value is written to preferences with commit() before the
                        // role check on the next line.
                        MyApplication.prefsEditor.putInt("Extension", extension).commit()
                        if (MyApplication.hasRole(MyApplication.getExtension())) {
                            val roleInfo = JSONObject(jsonObject.getString("RoleInfo"))
                            if (activity != null) {
                                activity!!.runOnUiThread {
                                    var userName = jsonObject.getString("NickName")
                                    if (!TextUtils.isEmpty(userName) && userName.length > 4) {
                                        userName = userName.substring(0, 4)
                                    }
                                    rootView.findViewById<TextView>(R.id.tv_name_content).text = userName
                                    rootView.findViewById<TextView>(R.id.tv_staff_title).text = roleInfo.getString("CompanyName")
                                    rootView.findViewById<TextView>(R.id.tv_department).text = roleInfo.getString("DepartmentName")
                                    employeeNo = roleInfo.getString("EmployeeNo")
                                    rootView.findViewById<TextView>(R.id.tv_serial_number).text = employeeNo
                                    // Starts the timers only when the cached path has not already
                                    // started them, which avoids scheduling the same task twice.
                                    if (timer == null) startTimers()
                                    PersonFragment.loadEmployeePhoto(activity!!, employeeNo) { url ->
                                        var bitmap = ImageUtil.loadBitmap(url);
                                        if (bitmap != null) {
                                            activity?.runOnUiThread { rootView.findViewById<ImageView>(R.id.iv_qr_staff_head).setImageDrawable(CircleBitmapDrawable(bitmap)) }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: org.json.JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(code: Int, errMsg: String) {
                }

            });
    }

    override fun loadData() {
    }

    companion object StaffFragmentFactory {
        /**
         * Creates the fragment with an empty arguments Bundle; the fragment reads no arguments.
         */
        fun newInstance(): IndexStaffFragment {
            var args = Bundle()
            var fragment = IndexStaffFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
