/*
 * Shows an employee's ride QR code and keeps it current on a one-minute timer. fetchUserProfile
 * reads the cached profile for the employee number and, if one is found, starts the timer. Each
 * tick posts fetchQrCode to the main thread. fetchQrCode first scans the cached QR list for an
 * entry not yet expired by estimated server time and shows it. The server is asked for a new list
 * when the cache is missing or fewer than five entries remain after the shown one. Its reply
 * replaces the cached list and the stored server-minus-local time difference, both kept in
 * AppUtils' encoded byte form.
 */
package com.fendefen.smartmetro.activity

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.widget.ImageView
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.FullScreenActivity
import com.fendefen.smartmetro.util.AppUtils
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

/**
 * 员工二维码页面
 */
class StaffActivity : FullScreenActivity() {

    private var refreshTask: QrRefreshTask? = null
    private var timer: Timer? = null
    /**
     * Prefix shared by the two cache keys below; changing it leaves existing cached entries
     * unread.
     */
    private var cacheKey = "xuzhouzhdt"//构造缓存用key
    private var timeDifferenceKey = "${cacheKey}-qr-time-difference"//本地与二维码系统时间差的key
    private var qrJsonKey = "${cacheKey}-qr-json"//本地存储二维码列表json用的key
    /**
     * Last QR list read from the cache; it is replaced only when both cached entries exist.
     */
    private var qrArray = JSONArray()
    private val handler = Handler()
    /**
     * Server time minus local time, added to TimeUtils.now() to judge expiry in server time; it
     * stays -1 until read from the cache or computed from a server reply.
     */
    private var timeDifference = -1L
    /**
     * Set from the cached profile before startRefresh is called, and sent as EmployeeNo in each
     * build request.
     */
    private var employeeNo = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff)
        //获取用户信息
        fetchUserProfile()
        //加载二维码
        val mIvQrCode = findViewById<ImageView>(R.id.iv_qr_code)
        val qrCodeSize = AppUtils.dp(210f, mContext)
        val qrCodeColor = resources.getColor(R.color.qr_code_color)
        val logoBitmap = BitmapFactory.decodeResource(mContext!!.resources, R.mipmap.qr_logo)
        // Drawn at once so the view is not blank before the first refresh; showQrCode later
        // redraws with a transparent background and a different last argument.
        val qrCodeBitmap = QrCodeGenerator.createQrCode(
            "今天天气不错", qrCodeSize,
            null, "L", "0",
            qrCodeColor, Color.WHITE, null, logoBitmap, 0f
        )
        mIvQrCode.setImageBitmap(qrCodeBitmap)
    }

    /**
     * 销毁界面前，停止刷新
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRefresh()
    }

    /**
     * 显示二维码
     */
    private fun showQrCode(qrText: String?) {
        // Switches to the UI thread because this is reached from the HTTP success callback as well
        // as from the main-thread handler.
        this.runOnUiThread {
            var defaultQrCode = qrText
            // Null or empty content falls back to a fixed URL, so a code is still drawn.
            if (TextUtils.isEmpty(defaultQrCode)) {
                defaultQrCode = "https://www.railpass.example/"
            }
            val logoBitmap = BitmapFactory.decodeResource(mContext!!.resources, R.mipmap.qr_logo)
            val mIvQrCode = findViewById<ImageView>(R.id.iv_qr_code)
            val qrCodeSize = AppUtils.dp(210f, mContext)
            val qrCodeColor = resources.getColor(R.color.qr_code_color)
            val qrCodeBitmap = QrCodeGenerator.createQrCode(
                defaultQrCode, qrCodeSize,
                null, "L", "0",
                qrCodeColor, Color.TRANSPARENT, null, logoBitmap, 22f
            )
            mIvQrCode.setImageBitmap(qrCodeBitmap)
        }
    }

    /**
     * 停止定时刷新
     */
    fun stopRefresh() {
        // Cancelling and then nulling both fields lets startRefresh build fresh instances next
        // time.
        timer?.cancel()
        timer = null
        refreshTask?.cancel()
        refreshTask = null
    }

    /**
     * 开始定时刷新
     */
    fun startRefresh() {
        if (refreshTask == null) {
            refreshTask = QrRefreshTask()
        }
        if (timer == null) {
            timer = Timer()
        }
        // The first run is immediate (delay 0), then one run every 60 000 ms.
        timer!!.schedule(refreshTask, 0, 60 * 1000)
    }

    inner class QrRefreshTask : TimerTask() {
        override fun run() {
            // Timer callbacks run on the timer's background thread; posting to the handler, which
            // was created with the activity on the main thread, moves fetchQrCode there.
            handler.post {
                fetchQrCode()
            }

        }
    }

    /**
     * 向服务器请求二维码,如果缓存中已有最新二维码则直接显示
     */
    private fun fetchQrCode() {
        // Without a token there is neither a cache scan nor a request.
        if (TextUtils.isEmpty(MyApplication.token)) return
        // Tells the server callback whether a cached code is already shown, in which case the
        // reply only refreshes the cache.
        var validFound = false
        if (isNfcEnabled) {
            handleError(8800, "请关闭NFC,以便正常使用二维码乘车")
        }
        //先查找本地存着的二维码json,如果没有,直接从服务器获取
        val cachedArray = loadJsonArray(qrJsonKey)
        //获取本地与服务器的时间差
        val cachedTimeDiff = loadString(timeDifferenceKey)
        // Both entries must be present to use the cache; otherwise the code goes straight to the
        // server.
        if (cachedTimeDiff != null && cachedArray != null) {
            qrArray = cachedArray
            try {
                timeDifference = cachedTimeDiff.toLong()
            } catch (e: NumberFormatException) {
                // An unparsable stored difference is reset to 0 and written back, so later runs
                // read a valid number.
                timeDifference = 0
                saveText(timeDifferenceKey, "$timeDifference")
            }

            //检查二维码数组,记录有效二维码之后剩余的数量
            var remaining = qrArray.length()
            for (i in 0 until qrArray.length()) {
                remaining--
                try {
                    val temp = qrArray.get(i) as JSONObject
                    val qr = temp.getString("Content")
                    var timeEnd: Long
                    try {
                        timeEnd = TimeUtils.parseTime(temp.getString("TimeInvalid"))
                    } catch (e: ParseException) {
                        // An unparsable expiry is set 300 units past the current server-adjusted
                        // time, so that entry counts as valid and is shown.
                        timeEnd = TimeUtils.now() + timeDifference + 300
                        handleError(8401, "${e.message}")
                    }

                    // Entries are checked in list order; the first whose expiry is still ahead of
                    // the estimated server time is shown.
                    if (timeEnd > TimeUtils.now() + timeDifference) {
                        showQrCode(qr)
                        validFound = true
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ParseException) {
                    handleError(8401, "${qrExpireFormatError}${e.message}")
                    e.printStackTrace()
                }
            }
            // At five or more remaining codes the request is skipped; below that, a new list is
            // requested even when a code was just shown.
            if (remaining >= 5) {
                //缓存中剩余的二维码足够,无需请求服务器
                return
            }
        }
        HttpRequest(mContext)
            .setUrl("https://api.transit.example/itps/api/qr/employee/build")
            .withItpsToken()
            .addParam("EmployeeNo", employeeNo)
            .post(object : HttpRequest.Callback {
                override fun onSuccess(result: Any) {
                    //转换,然后保存
                    try {
                        val data = result as JSONObject
                        try {
                            val beginBuild = data.getString("TimeBeginBuild")
                            // Server build time minus local time. For example, a server 10 units
                            // ahead gives +10, and later checks compare each expiry with now + 10.
                            timeDifference = TimeUtils.parseTime(beginBuild) - TimeUtils.now()
                        } catch (e: ParseException) {
                            timeDifference = 0
                            handleError(0, "${qrExpireFormatError}${e.message}")
                        }

                        // The difference and the list are saved before anything is displayed, so
                        // the next tick can serve from the cache.
                        saveText(timeDifferenceKey, "$timeDifference")
                        val qrList = data.getJSONArray("ListQRCodeDetail")
                        saveJsonArray(qrJsonKey, qrList)
                        // When a cached code is already on screen, the fresh list is only cached.
                        if (validFound) return
                        val size = qrList.length()
                        for (i in 0 until size) {
                            val temp = qrList.get(i) as JSONObject

                            var timeEnd: Long
                            try {
                                timeEnd = TimeUtils.parseTime(temp.getString("TimeInvalid"))
                            } catch (e: ParseException) {
                                handleError(8401, "${qrExpireFormatError}${e.message}")
                                timeEnd = TimeUtils.now() + timeDifference + 300
                            }

                            // Uses the same expiry rule as the cache scan; if no entry passes,
                            // nothing new is shown.
                            if (timeEnd > TimeUtils.now() + timeDifference) {
                                val qr = temp.getString("Content")
                                showQrCode(qr)
                                return
                            }
                        }
                    } catch (e: JSONException) {
                        handleError(8401, "${qrExpireFormatError}${e.message}")
                        e.printStackTrace()
                    } catch (e: ParseException) {
                        handleError(8401, "${qrExpireFormatError}${e.message}")
                        e.printStackTrace()
                    }
                }

                override fun onError(errCode: Int, errMsg: String) {
                    // Error 4206 stops the periodic refresh; it resumes only when startRefresh is
                    // called again.
                    if (errCode == 4206) {
                        stopRefresh()
                    }
                    // A -1 code is reported as 8401; other codes pass through with the
                    // fetch-failure prefix.
                    handleError(if (errCode == -1) 8401 else errCode, "${qrFetchError}${errMsg}")
                }
            })
    }

    /**
     * 处理异常
     */
    private fun handleError(errCode: Int, errMsg: String) {
    }

    /**
     * 检查NFC是否开启
     * @return 是否开启
     */
    private val isNfcEnabled: Boolean
        get() {
            val nfc = NfcAdapter.getDefaultAdapter(mContext)
            // Devices without NFC hardware return a null adapter, which counts as disabled.
            return if (nfc == null) {
                false
            } else {
                nfc.isEnabled
            }
        }

    /**
     * 缓存数据
     */
    private fun saveBytes(key: String, bytes: ByteArray) {
        // Every cache write in this class goes through here, so each stored value is in the
        // encoded form that loadString decodes.
        MyApplication.cacheStore.put(key, AppUtils.encodeBytes(bytes))
    }

    /**
     * 缓存文字
     */
    private fun saveText(key: String, text: String) {
        saveBytes(key, text.toByteArray())
    }

    /**
     * 缓存JSONArray
     */
    private fun saveJsonArray(key: String, jsonArray: JSONArray) {
        saveText(key, jsonArray.toString())
    }

    /**
     * 读取缓存文字
     */
    private fun loadString(key: String): String? {

        val rawData = AppUtils.decodeBytes(MyApplication.cacheStore.getString(key))
        var data: String? = null
        // A missing or undecodable entry yields null, which callers treat as no cache.
        if (rawData != null) {
            data = String(rawData)
        }
        return data
    }

    /**
     * 读取缓存的JSONArray
     */
    private fun loadJsonArray(key: String): JSONArray? {
        val jsonString = loadString(key)
        var data: JSONArray? = null
        if (jsonString != null) {
            try {
                data = JSONArray(jsonString)
            } catch (e: JSONException) {
                // Unparsable JSON is removed from the cache, so later reads return null and lead
                // to a server fetch.
                MyApplication.cacheStore.remove(key)
            }

        }
        return data
    }

    /**
     * 加载用户信息
     */
    private fun fetchUserProfile() {
        // The key UserProfileCallback writes.
        val profileKey = "user_info_data"
        try {
            val userInfo = MyApplication.cacheStore.getJson(profileKey)
            if (userInfo != null) {
                // RoleInfo is held as a JSON string inside the profile, so it is parsed a second
                // time.
                val roleInfo = JSONObject(userInfo.getString("RoleInfo"))
                roleInfo.getString("Photo")
                employeeNo = roleInfo.getString("EmployeeNo")
                // Refresh starts only when a cached profile exists; with no cache, the timer is
                // not started here.
                startRefresh()
            }
            // The profile is requested even when no cache exists, but a JSONException from the
            // cached data above skips this request as well.
            HttpRequest(this)
                .setUrl("https://api.transit.example/portal/user/person/21/profile")
                .withUcityToken()
                .post(UserProfileCallback())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 用户信息请求回调
     */
    class UserProfileCallback : HttpRequest.Callback {

        /**
         * Stores the profile under the same key that fetchUserProfile reads, so the next launch of
         * this screen can start refreshing.
         */
        @SuppressLint("SetTextI18n")
        override fun onSuccess(result: Any) {
            val userInfo = result as JSONObject
            MyApplication.cacheStore.put("user_info_data", userInfo)
            userInfo.getString("HeadImageUrl")
        }

        override fun onError(errCode: Int, errMsg: String) {
        }
    }
}
