/*
 * Shows a rotating payment QR code and chooses which of three layout sections to show from login
 * state, card binding and the stored extension value. A Timer runs RefreshTask once a minute on
 * the handler's thread. Each run reloads code content from a cache or the server, then broadcasts
 * the qrrefresh action, which this fragment's own receiver turns into refreshQrState. Two caches
 * exist side by side: encoded strings under qrDetailDataKey and timeDifferenceDateTimeKey, and
 * plain entries under "QR_DATA_LIST" and "QR_TIME_DIFFERENCE". Both show the first code whose
 * TimeInvalid is later than the server-adjusted now. The receiver and an NFC-check poll run only
 * while the page is visible, and a RefreshListener is told when no code or token is left.
 */
package com.fendefen.smartmetro.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.LockRemindActivity
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.customview.BasePageFragment
import com.fendefen.smartmetro.activity.qrExpireFormatError
import com.fendefen.smartmetro.activity.qrFetchError
import com.fendefen.smartmetro.common.ChannelPayType
import com.fendefen.smartmetro.common.NetworkUtils
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.util.TimeUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.k.qrcode.QrCodeGenerator
import com.fendefen.smartmetro.myapplication.MyApplication
import com.fendefen.smartmetro.service.GateRecordService

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.text.ParseException
import java.util.Timer
import java.util.TimerTask

/**
 * The lifecycle order that matters here: onCreate may start the one-minute refresh, onCreateView
 * builds viewTrade, and setUserVisibleHint registers or unregisters the receiver and the NFC poll.
 * onDestroy stops everything still running.
 */
class QRTradeFragment : BasePageFragment() {

    private var param1: String? = null
    /**
     * Assigned only in onCreateView. setSectionVisibility and updateExperienceVisibility check
     * isInitialized because visibility hints and profile reloads can arrive before the view
     * exists.
     */
    private lateinit var viewTrade: View
    /**
     * Created on demand by startTimerHandle and set back to null by stopTimerHandle. A cancelled
     * Timer or TimerTask cannot be scheduled again, so the next start has to build new ones.
     */
    private var timerTask: RefreshTask? = null
    private var timer: Timer? = null
    private var qrCodeReceiver: QrCodeBroadcastReceiver? = null
    private var receiverRegistered: Boolean = false
    private lateinit var dialog: AlertDialog
    /**
     * Mirrors the latest setUserVisibleHint value. The NFC poll tasks read it from the Timer
     * thread and send their broadcast only while it is true.
     */
    var isVisibleToUser: Boolean = false
        private set
    private var isLastVisiable: Boolean = false
    /**
     * Time in milliseconds of the last qrrefresh broadcast that was acted on. The receiver
     * compares each new broadcast against it.
     */
    private var lastGateTime: Long = 0
    private var qrDateTimeKey: String = ""
    private var qrDetailDataKey: String = ""
    private var qrCodeList: JSONArray = JSONArray()
    private val handler: Handler = Handler()
    /**
     * Offset from the device clock to the server build time. A code counts as valid while
     * TimeInvalid > TimeUtils.now() + qrTimeDifference. It stays -1 until a cache read or a server
     * reply sets it.
     */
    private var qrTimeDifference: Long = -1
    /**
     * Starts as true and becomes false on the first setUserVisibleHint call. checkLoginToken tells
     * the listener about a missing token only after that first call.
     */
    private var hasNoLoginedReloaded = true
    private var mCallback: RefreshListener? = null
    /**
     * Poll period in milliseconds, so the checkNfc broadcast goes out every 5 s while the page is
     * visible.
     */
    private val nfcPollInterval = 5 * 1000
    /**
     * Created with the fragment but scheduled only in setUserVisibleHint(true). Hiding the page
     * cancels this timer and sets it to null, and showing it again builds a new one.
     */
    private var nfcPollTimer: Timer? = Timer()
    private var nfcPollTask: TimerTask? = object : TimerTask() {
        override fun run() {
            if (isVisibleToUser) {
                val intent = Intent()
                intent.action = "android.ucity.action.checkNfc"
                context?.sendBroadcast(intent)
            }
        }
    }
    /**
     * Read once when the fragment is built and overwritten by loadUserInfo when the profile
     * arrives. The receiver ignores qrrefresh while this is false.
     */
    private var hasCardBinded = MyApplication.isCardBound()

    /**
     * Handles four actions in separate if blocks, so one intent can match at most one of them. Its
     * callbacks call back into the fragment's methods.
     */
    inner class QrCodeBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "android.ucity.action.qrrefresh") {
                // Without a bound card or a stored token there is no code to refresh, so the
                // broadcast is dropped.
                if (!hasCardBinded || ("" == MyApplication.prefs.getString("token", ""))) {
                    return
                }
                val nowTime = System.currentTimeMillis()
                // Throttle example: with broadcasts at 0 ms and 600 ms, the second is ignored.
                // Because lastGateTime changes only when a broadcast is accepted, the next one
                // accepted is at 1000 ms or later.
                if (nowTime - lastGateTime >= MIN_TIME_INTERVAL) {
                    lastGateTime = nowTime
                    refreshQrState()
                }
            }

            if (intent.action == " com.fendefen.smartmetro.gate.record.new_message") {
                var stationName = intent.getStringExtra("station");
                // An empty title reloads the profile and fetches the newest news item, whose
                // picture and the station name go into the pass dialog.
                if ("" == intent.getStringExtra("title")) {
                    loadUserInfo()

                    loadNewsItem(stationName)
                } else if ("" == intent.getStringExtra("title")) {
                    loadUserInfo()

                    startActivity(Intent(context, LockRemindActivity::class.java).putExtra("station", stationName))
                }
            }
            // Sent when the profile should be reread. loadUserInfo drops the call while an earlier
            // request is still pending.
            if (intent.action == "android.ucity.action.refreshuserinfo") {
                loadUserInfo()
            }
            // Goes straight to a server fetch of codes. The fetch is still subject to
            // loadQrCodeTime's one-second throttle.
            if (intent.action == "android.ucity.action.noeffective") {
                loadQrCodeTime()
            }

        }
    }

    /**
     * Stops the one-minute refresh first, then the poll and the receiver. The flag is checked so
     * that a receiver already removed by setUserVisibleHint(false) is not unregistered twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimerHandle()
        // A page destroyed while shown never hears it is hidden: its poll and receiver end here.
        nfcPollTimer?.cancel()
        if (receiverRegistered) context?.unregisterReceiver(qrCodeReceiver)
        receiverRegistered = false
        qrCodeReceiver = null
    }

    /**
     * The refresh timer starts only when arguments were supplied. Its first run comes with no
     * delay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            startTimerHandle()
        }
    }

    /**
     * Shared by the receiver throttle and loadQrCodeTime, in milliseconds.
     */
    private val MIN_TIME_INTERVAL = 1000 //最小刷新时间间隔
    private var lastRefreshTime: Long = 0   //上一次刷新的时间

    /**
     * run executes on the Timer thread, so the work is posted to handler to touch views and the
     * cache on the handler's looper. The load runs first, then the qrrefresh broadcast triggers
     * refreshQrState through the receiver.
     */
    inner class RefreshTask : TimerTask() {
        override fun run() {
            handler.post {
                loadQrCodeContentData()

                val intent = Intent()
                intent.action = "android.ucity.action.qrrefresh"
                activity?.sendBroadcast(intent)
            }
        }

    }

    /**
     * Schedules the task with no delay and a 60 000 ms period. A TimerTask can be scheduled only
     * once, so this must not run again until stopTimerHandle has cleared both fields.
     */
    fun startTimerHandle() {
        if (timerTask == null) {
            timerTask = RefreshTask()
        }

        if (timer == null) {
            timer = Timer()
        }

        timer!!.schedule(timerTask, 0, 60 * 1000.toLong())
    }

    /**
     * Both objects are set to null after cancelling so that startTimerHandle creates fresh ones. A
     * cancelled Timer or task would throw if it were scheduled again.
     */
    fun stopTimerHandle() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
        if (timerTask != null) {
            timerTask?.cancel()
            timerTask = null
        }
    }

    /**
     * Registers the receiver again only when the page is already visible, since a hidden page gets
     * it from setUserVisibleHint. The gate record service start is wrapped so that an
     * IllegalStateException from startService does not end onResume.
     */
    override fun onResume() {
        super.onResume()
        if (isVisibleToUser) registerReceiver()
        try {
            var intent = Intent(this.context, GateRecordService::class.java);
            activity?.startService(intent);
        }catch (e: IllegalStateException){
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the gate_record cancel action with a delay extra of 20 000 ms before the fragment
     * pauses.
     */
    override fun onPause() {
        Log.e("qecodelifesytle", " onPause");
        var intent = Intent();
        intent.action = " com.fendefen.smartmetro.gate_record.cancel"
        intent.putExtra("delay", 20 * 1000)
        activity?.sendBroadcast(intent);
        super.onPause();
    }

    /**
     * Section choice, given login and a bound card: extension 1 shows only the non-payment
     * section, and extension 3 shows only the QR section. Any other value changes only the
     * experience section. Without login or a card, the blank section is shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewTrade = inflater.inflate(R.layout.fragment_qr_trade, container, false);
        // Opens the payment method chooser page built by PersonFragment.createWebIntent.
        viewTrade.findViewById<ConstraintLayout>(R.id.cl_pay).setOnClickListener() {
            activity!!.startActivity(PersonFragment.createWebIntent( context!!,
                    "https://h5.transit-app.example:10010/app_H5/source/app-itps-paylist-select.html",
                    "选择支付方式", false))
        }
        if (MyApplication.isLoggedIn() && MyApplication.isCardBound()) {
            if (MyApplication.getExtension() == 1)
                setSectionVisibility(View.GONE, View.GONE, View.VISIBLE)
            else if (MyApplication.getExtension() == 3)
                setSectionVisibility(View.VISIBLE, View.GONE, View.GONE)
            else {
                updateExperienceVisibility()
            }
        } else {

            updateExperienceVisibility()
            setSectionVisibility(View.GONE, View.VISIBLE, View.GONE)
        }
        // Steps the user through login first and card binding second. Once both are done, a tap
        // does nothing.
        viewTrade.findViewById<Button>(R.id.btn_binding).setOnClickListener {
            if (!MyApplication.isLoggedIn()) {
                MyApplication.startLoginActivity(context);
            } else if (!MyApplication.isCardBound()) {
                startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", "https://h5.transit-app.example:10010/app_H5/source/pay-list.html").putExtra("hideMenu", true).putExtra("title", "").putExtra("hideProgress", true).putExtra("hidetoolbar", false).putExtra("needLogin", true));
            }
        }

        viewTrade.findViewById<Button>(R.id.btn_deal_with).setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", "https://h5.transit-app.example:10010/app_H5/source/order-list-qr.html").putExtra("hideMenu", true).putExtra("needLogin", true).putExtra("hideProgress", true).putExtra("hidetoolbar", false))
        }
        viewTrade.findViewById<Button>(R.id.btn_binding_experience).setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", "").putExtra("hideMenu", true).putExtra("needLogin", true).putExtra("hideProgress", true).putExtra("hidetoolbar", false))
        }
        return viewTrade
    }

    /**
     * Set by the host through setTabStatus. setUserVisibleHint picks the sections again only while
     * this is true.
     */
    private var isTabSelected = false;
    fun setTabStatus(isCurrentTab: Boolean) {
        isTabSelected = isCurrentTab;
    }

    /**
     * The order matters. The hint is stored before anything else so that the poll task sees it,
     * the sections are chosen, then the receiver and the NFC poll start. Hiding cancels and nulls
     * the poll and removes the receiver.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        hasNoLoginedReloaded = false

        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (isTabSelected) {
                if (MyApplication.isLoggedIn() && MyApplication.isCardBound()) {
                    if (MyApplication.getExtension() == 1)
                        setSectionVisibility(View.GONE, View.GONE, View.VISIBLE)
                    else if (MyApplication.getExtension() == 3)
                        setSectionVisibility(View.VISIBLE, View.GONE, View.GONE)
                    else {
                        updateExperienceVisibility()
                    }
                } else {
                    updateExperienceVisibility()
                    setSectionVisibility(View.GONE, View.VISIBLE, View.GONE)
                }
            }
            registerReceiver()
            // Hiding cancelled and cleared both, and a cancelled Timer or TimerTask cannot be
            // reused, so new ones are built here.
            if (null == nfcPollTimer) nfcPollTimer = Timer();
            if (null == nfcPollTask) {
                nfcPollTask = object : TimerTask() {
                    override fun run() {
                        if (this@QRTradeFragment.isVisibleToUser) {
                            val intent = Intent()
                            intent.action = "android.ucity.action.checkNfc"
                            context?.sendBroadcast(intent)
                        }
                    }
                }
            }
            // The first check runs at once, then every nfcPollInterval ms. The schedule call
            // relies on the hide branch having cleared the previous task; otherwise the same task
            // would be scheduled twice.
            nfcPollTimer?.schedule(nfcPollTask, 0, nfcPollInterval.toLong());
        } else {
            nfcPollTimer?.cancel();
            nfcPollTimer = null;
            nfcPollTask?.cancel();
            nfcPollTask = null;

            // Nothing to unregister if the receiver was never registered or the fragment is
            // detached.
            if (!receiverRegistered || context == null) {
                return
            }
            try {
                context?.unregisterReceiver(qrCodeReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            this.receiverRegistered = false
            // Clearing the receiver lets registerReceiver build and register a new one the next
            // time the page is shown.
            this.qrCodeReceiver = null
        }
    }

    /**
     * 显示二维码
     *
     * @param content
     */
    private fun displayQrCode(content: String) {
        // Does nothing once the fragment is detached. An empty content string falls back to a
        // fixed site address, so some code is always drawn at 210 dp with the logo in the middle.
        if (isAdded)
            activity!!.runOnUiThread {
                val QR_TEXT = if (!TextUtils.isEmpty(content)) content else "https://www.transit-app.example/"
                Log.e("UTAG_onResponse", QR_TEXT)
                val iv_qr_code = viewTrade.findViewById<ImageView>(R.id.iv_qr_code)
                val qrCode = QrCodeGenerator.createQrCode(QR_TEXT, AppUtils.dp(210F, context), null, "", "",
                        resources.getColor(R.color.qr_code_color), Color.WHITE, null,
                        BitmapFactory.decodeResource(context!!.resources, R.mipmap.qr_logo), 22F)
                iv_qr_code.setImageBitmap(qrCode)
            }
    }

    /**
     * 是否开启NFC
     */
    private fun isNfcEnable(): Boolean {
        // A device without NFC hardware returns a null adapter, which counts as disabled.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        return nfcAdapter != null && nfcAdapter.isEnabled()
    }


    /**
     * 取自动支付详情
     *
     */
    fun loadAutoPayDetail() {
        // Asks for the auto-pay details and labels the pay row from the first entry with IsMaster
        // true. Each recognised ChannelPayType constant gets its own text and icon. Any other type
        // leaves the row unchanged.
        HttpRequest(context, "https://qrapi.transit-app.example/itps/pay/auto/detail")
                .withUcityToken()
                .post(object : HttpRequest.Callback {
                    override fun onSuccess(result: Any?) {
                        if (this@QRTradeFragment.activity == null) return
                        this@QRTradeFragment.activity!!.runOnUiThread(Runnable {
                            val response = result as JSONObject
                            val items = response.getJSONArray("AutoPayDetails")
                            for (i in 0 until items.length()) {
                                val item = items.getJSONObject(i)
                                // Entries that are not the master are skipped. The break below
                                // ends the loop at the first master, whatever its type.
                                if (!item.getBoolean("IsMaster")) {
                                    continue
                                }
                                val payType = ChannelPayType.fromCode(item.getInt("ChannelPay"))
                                if (payType != null) {
                                    when (payType) {
                                        ChannelPayType.微信免密支付 -> {
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way).text =
                                                    payType.toString()
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way)
                                                    .setCompoundDrawablesWithIntrinsicBounds(
                                                            activity!!.resources.getDrawable(R.drawable.ic_icon_wechat),
                                                            null,
                                                            null,
                                                            null
                                                    )

                                        }

                                        ChannelPayType.银联交通出行 -> {
                                            val extension =
                                                    JSONObject(item.getString("Extension"))
                                            val card = extension.getString("EndCardCode")
                                            val cardName =
                                                    extension.getString("BankName");
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way).text =
                                                    ("$cardName$card")
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way)
                                                    .setCompoundDrawablesWithIntrinsicBounds(
                                                            activity!!.resources.getDrawable(
                                                                    R.drawable.ic_icon_unionpay
                                                            ),
                                                            null,
                                                            null,
                                                            null
                                                    )
                                        }

                                        ChannelPayType.支付宝免密支付 -> {
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way).text =
                                                    payType.toString()
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way)
                                                    .setCompoundDrawablesWithIntrinsicBounds(
                                                            activity!!.resources.getDrawable(R.drawable.ic_icon_alipay),
                                                            null,
                                                            null,
                                                            null
                                                    )
                                        }

                                        ChannelPayType.苏宁免密支付 -> {
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way).text =
                                                    payType.toString()
                                            viewTrade.findViewById<TextView>(R.id.tv_pay_way)
                                                    .setCompoundDrawablesWithIntrinsicBounds(
                                                            activity!!.resources.getDrawable(R.mipmap.icon_sunning_pay),
                                                            null,
                                                            null,
                                                            null
                                                    )
                                        }
                                        else -> {

                                        }
                                    }
                                }
                                break
                            }
                            // With extension 3 the QR section is the one in use, so the code
                            // content is loaded right after the pay method is known.
                            if (MyApplication.getExtension() == 3)
                                loadQrCodeContentData()
                        })
                    }

                    override fun onError(errorCode: Int, errMsg: String?) {
                    }
                })
    }

    //显示和隐藏不同状态的二维码控件
    fun setSectionVisibility(qr: Int, blank: Int, nonPayment: Int) {
        if (this::viewTrade.isInitialized) {
            viewTrade.findViewById<ConstraintLayout>(R.id.cl_qr_trade).visibility = qr
            viewTrade.findViewById<ConstraintLayout>(R.id.cl_blank_qr).visibility = blank
            viewTrade.findViewById<ConstraintLayout>(R.id.cl_non_payment).visibility = nonPayment
        }
    }

    fun updateExperienceVisibility() {
        if (this::viewTrade.isInitialized) {
            // The experience section shows only when the extension value is 0.
            viewTrade.findViewById<ConstraintLayout>(R.id.cl_experience).visibility = if (MyApplication.getExtension() == 0) View.VISIBLE else View.GONE
        }
    }

    private var timeDifferenceDateTimeKey = ""
    /**
     * 请求二维码码内容
     */
    private fun loadQrCodeContentData() {
        if (TextUtils.isEmpty(MyApplication.token)) {
            return
        }
        // An enabled NFC adapter is reported with code 8800, but loading carries on.
        if (isNfcEnable()) {
            onError(8800, "请关闭NFC,以便正常使用二维码乘车")
        }
        var hasValid = false;
        val cacheDetailDataList = loadJsonArray(qrDetailDataKey)
        val cacheDateTimeString = loadString(timeDifferenceDateTimeKey);

        // The cache is used only when both the code list and the time offset are stored. An
        // unreadable offset is replaced with 0 and saved.
        if (cacheDateTimeString != null && cacheDetailDataList != null) {
            qrCodeList = cacheDetailDataList
            try {
                qrTimeDifference = cacheDateTimeString.toLong()

            } catch (e: NumberFormatException) {
                qrTimeDifference = 0;
                saveString(timeDifferenceDateTimeKey, qrTimeDifference.toString());
            }

            // Counts down once per code checked. It ends as the number of codes after the one
            // shown, or 0 when none is valid. With 10 codes and the first valid at index 3 it ends
            // at 6.
            var notInvalidCounter: Int = qrCodeList.length()
            for (i in 0 until qrCodeList.length()) {
                notInvalidCounter--;
                try {
                    val qrCodeInfo: JSONObject = qrCodeList.get(i) as JSONObject
                    val content = qrCodeInfo.getString("Content")
                    var invalidTime: Long;
                    try {
                        invalidTime = TimeUtils.parseTime(qrCodeInfo.getString("TimeInvalid"))
                    } catch (e: ParseException) {
                        // A TimeInvalid that cannot be parsed is set 5 * 60 beyond the adjusted
                        // now, so that code passes the check below and is shown.
                        invalidTime = TimeUtils.now() + qrTimeDifference + 5 * 60;
                        onError(8401, "" + e.message)
                    }
                    if (invalidTime > (TimeUtils.now() + qrTimeDifference)) {
                        displayQrCode(content)
                        hasValid = true
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ParseException) {
                    onError(8401, qrExpireFormatError + e.message)
                    e.printStackTrace()
                }
            }
            // Example: 6 codes left after the shown one skips the request, while 3 left sends it.
            // An empty cache gives 0 and also sends it.
            if (notInvalidCounter >= 5) return
        }
        HttpRequest(context).setUrl("").withItpsToken().addParam("ChannelOrder", 12).post(object : HttpRequest.Callback {
            override fun onError(errorCode: Int, errMsg: String) {
                // Error code 4206 stops the one-minute refresh, and 4217 switches to the
                // non-payment section. Code -1 is reported as 8401.
                if (errorCode == 4206)
                    stopTimerHandle();
                if (errorCode == 4217) {
                    activity?.runOnUiThread { setSectionVisibility(View.GONE, View.GONE, View.VISIBLE) }

                }
                this@QRTradeFragment.onError(if (errorCode == -1) 8401 else errorCode, qrFetchError + errMsg)
            }

            override fun onSuccess(result: Any) {
                try {
                    val response = result as JSONObject
                    // Example: a build time of 1000 with now at 990 gives 10, so a code stays
                    // valid while TimeInvalid > now + 10. A build time that cannot be parsed gives
                    // 0.
                    qrTimeDifference = try {
                        val buildTime: Long = TimeUtils.parseTime(response.getString("TimeBeginBuild"))
                        buildTime - TimeUtils.now()
                    } catch (e: ParseException) {
                        this@QRTradeFragment.onError(0, qrExpireFormatError + e.message)
                        0
                    }
                    saveString(timeDifferenceDateTimeKey, qrTimeDifference.toString());

                    // This local list shadows the field, so only the cache gets the new list. The
                    // field picks it up on the next cache read.
                    val qrCodeList: JSONArray = response.getJSONArray("ListQRCodeDetail")
                    saveJsonArray(qrDetailDataKey, qrCodeList);
                    // hasValid comes from the enclosing call. When a cached code was already
                    // shown, the reply only refreshes the cache.
                    if (hasValid) return
                    for (i in 0 until qrCodeList.length()) {
                        val qrCodeInfo: JSONObject = qrCodeList.get(i) as JSONObject

                        val invalidTime: Long = try {
                            TimeUtils.parseTime(qrCodeInfo.getString("TimeInvalid"))
                        } catch (e: ParseException) {
                            this@QRTradeFragment.onError(8401, qrExpireFormatError + e.message)
                            TimeUtils.now() + qrTimeDifference + 5 * 60
                        }
                        if (invalidTime > (TimeUtils.now() + qrTimeDifference)) {
                            displayQrCode(qrCodeInfo.getString("Content"))
                            return
                        }
                    }
                } catch (e: JSONException) {
                    this@QRTradeFragment.onError(8401, qrExpireFormatError + e.message)
                    e.printStackTrace()
                } catch (e: ParseException) {
                    this@QRTradeFragment.onError(8401, qrExpireFormatError + e.message)
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * 保存字节到缓存
     *
     * @param cacheKey
     * @param value
     */
    private fun saveBytes(cacheKey: String, value: ByteArray) {
        // Values pass through AppUtils.encodeBytes before they are stored. loadString reverses
        // this with decodeBytes.
        MyApplication.cacheStore.put(cacheKey, AppUtils.encodeBytes(value))
    }

    private fun saveString(cacheKey: String, value: String) {
        saveBytes(cacheKey, value.toByteArray())
    }

    private fun saveJsonArray(cacheKey: String, value: JSONArray) {
        saveString(cacheKey, value.toString())
    }

    /**
     * Returns null when decodeBytes gives null, and callers treat that as nothing cached.
     */
    private fun loadString(cacheKey: String): String? {
        val value: ByteArray? = AppUtils.decodeBytes(MyApplication.cacheStore.getString(cacheKey))
        if (value != null) {
            return String(value)
        }
        return null
    }

    /**
     * 获取缓存Json数组信息
     *
     * @param cacheKey
     * @return
     */
    private fun loadJsonArray(cacheKey: String): JSONArray? {
        // An entry that decodes but is not a valid JSON array is removed, so later reads return
        // null.
        val string = loadString(cacheKey)
        if (string != null) {
            try {
                return JSONArray(string)
            } catch (e: JSONException) {
                MyApplication.cacheStore.remove(cacheKey)
            }

        }
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Registers only when no receiver object exists, so the repeat calls from onResume and
     * setUserVisibleHint register it once. Unregistering elsewhere sets the field back to null.
     */
    private fun registerReceiver() {
        if (qrCodeReceiver == null && context != null) {
            Log.e("qrCodeBroadcastReceiver", "register")
            qrCodeReceiver = QrCodeBroadcastReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.ucity.action.qrrefresh")
            intentFilter.addAction(" com.fendefen.smartmetro.gate.record.new_message")
            intentFilter.addAction("android.ucity.action.refreshuserinfo")
            intentFilter.addAction("android.ucity.action.noeffective")
            intentFilter.addAction("android.ucity.action.checkNfc")
            context?.registerReceiver(qrCodeReceiver, intentFilter)
            receiverRegistered = true
        }
    }

    private fun loadNewsItem(stationName: String) {
        // Requests one news item from the first page. Errors are ignored.
        HttpRequest(context).setUrl("")
                .withUcityToken().addParam("Count", "1")
                .addParam("PageIndex", "1")
                .addParam("NewSite", "15")
                .addParam("Key", "")
                .addParam("CrossType", "")
                .addParam("NewID", "")
                .post(object : HttpRequest.Callback {
                    override fun onError(errorCode: Int, errMsg: String) {
                    }

                    override fun onSuccess(result: Any) {
                        if (this@QRTradeFragment.context == null) return
                        this@QRTradeFragment.activity!!.runOnUiThread(Runnable {
                            try {
                                val newsList = result as JSONObject
                                val newsItems: JSONArray = newsList.getJSONArray("NewsList")
                                // Only the first item is used, and its Pictures value goes to the
                                // pass dialog.
                                if (newsItems.length() > 0) {
                                    val newsItem: JSONObject = newsItems.get(0) as JSONObject
                                    showPassDialog(this@QRTradeFragment.activity!!, newsItem.getString("Pictures"), stationName)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        })

                    }
                })
    }

    private fun loadImage(imageUrl: String, imageView: ImageView) {
        // An empty URL shows the bundled default event picture. Images get 6 dp rounded corners,
        // are kept in memory and on disk, and are decoded as RGB_565.
        MyApplication.dataHelper.getImageLoader().displayImage(if (TextUtils.isEmpty(imageUrl)) "drawable://" + R.mipmap.img_pass_event_default else imageUrl,
                imageView, com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(AppUtils.dp(6F, context))).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build())
    }

    /**
     * 闯闸成功！提示框
     */
    private fun showPassDialog(context: Context, imageUrl: String, stationName: String) {
        // Builds a new dialog on every call and replaces the dialog field. The window size is set
        // after show(), once the dialog window exists. With an empty image URL the layout's own
        // image is left as it is.
        val builder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val passSuccessLayout = inflater.inflate(R.layout.layout_dialog_successful_passing, null)
        builder.setView(passSuccessLayout)
        builder.setCancelable(false)
        dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window!!.setLayout(AppUtils.dp(286F, context), AppUtils.dp(318F, context))
        val tv_station_name = passSuccessLayout.findViewById<TextView>(R.id.tv_station_name)
        tv_station_name.text = stationName
        if (!TextUtils.isEmpty(imageUrl)) {
            val imageView: ImageView = passSuccessLayout.findViewById<ImageView>(R.id.iv_event)
            loadImage(imageUrl, imageView)
        }

        val btn_submit = passSuccessLayout.findViewById<Button>(R.id.btn_submit)
        btn_submit.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Prevents overlapping profile requests. It is reset on success and on error, so each later
     * broadcast can load the profile again.
     */
    private var loadedProfile = false

    private fun loadUserInfo() {
        if (loadedProfile) return
        loadedProfile = true
        HttpRequest(context).setUrl("https://qrapi.transit-app.example/app/user/person/21/profile").withUcityToken()
                .post(object : HttpRequest.Callback {
                    override fun onError(errorCode: Int, errMsg: String) {
                        loadedProfile = false
                    }

                    // Stores the profile, the BindCard flag, the extension value and Guid, then
                    // calls refreshQrState so the page follows the new card state.
                    override fun onSuccess(result: Any) {
                        loadedProfile = false // the next broadcast loads it again
                        if (this@QRTradeFragment.activity == null) return
                        this@QRTradeFragment.activity!!.runOnUiThread(Runnable {
                            try {
                                val data = result as JSONObject
                                MyApplication.cacheStore.put("user_info_data", data)
                                hasCardBinded = data.getBoolean("BindCard")
                                MyApplication.prefsEditor.putBoolean("BindCard", hasCardBinded).commit();
                                val extension = data.getInt("Extension")
                                MyApplication.prefsEditor.putInt("Extension", extension)
                                        .putString("Guid", data.getString("Guid")).commit();
                                refreshQrState();
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        })
                    }
                })
    }

    override fun loadData() {
    }

    /**
     * Checks in order: without a token or QR support for the extension, it only runs
     * checkLoginToken. Without a cached offset it fetches codes. Otherwise it shows the first
     * valid cached code and fetches more when few remain.
     */
    private fun refreshQrState() {
        if (context == null) return;
        if (TextUtils.isEmpty(MyApplication.token)) {
            checkLoginToken()

            return
        }
        if (!NetworkUtils.supportsQrCode(MyApplication.getExtension())) {
            checkLoginToken()

            return;
        }
        if (MyApplication.cacheStore.getString("QR_TIME_DIFFERENCE") == null) {
            loadQrCodeTime()
        } else {
            // A missing list or an offset that cannot be read ends the refresh without a fetch.
            val listQrCodeDetailJson = MyApplication.cacheStore.getAsJSONArray("QR_DATA_LIST") ?: return
            val timeDifference = try {
                MyApplication.cacheStore.getString("QR_TIME_DIFFERENCE").toLong()
            } catch (e: Exception) {
                return;
            }
            var validCounter = 0
            for (i in 0 until listQrCodeDetailJson.length()) {
                try {
                    val qrCodeInfo: JSONObject = listQrCodeDetailJson.get(i) as JSONObject
                    val invalidTimeLong: Long = TimeUtils.parseTime(qrCodeInfo.getString("TimeInvalid"))
                    // Set before the expiry test, so a code found at index i leaves n - i codes
                    // counting itself. Example: 10 codes, first valid at index 7, gives 3, which
                    // triggers a fetch.
                    validCounter = listQrCodeDetailJson.length() - i - 1;
                    if (invalidTimeLong > (TimeUtils.now() + timeDifference)) {
                        val content = qrCodeInfo.getString("Content")
                        displayQrCode(content)
                        validCounter += 1;
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            if (validCounter <= 3) loadQrCodeTime();
        }
    }

    private fun loadQrCodeTime() {
        //限流
        val nowTime: Long = System.currentTimeMillis()
        val timeInterval: Long = nowTime - lastRefreshTime
        // The rejected call also moves lastRefreshTime. Calls every 800 ms after the first are
        // therefore all dropped until there is a gap longer than one second.
        if (timeInterval <= MIN_TIME_INTERVAL) {
            lastRefreshTime = nowTime
            return
        }
        lastRefreshTime = nowTime

        // The token is sent as the ITPS_TOKEN parameter, with ChannelOrder set to "12".
        HttpRequest(context).setUrl("").addParam("ITPS_TOKEN", MyApplication.token).addParam("ChannelOrder", "12").post(object : HttpRequest.Callback {
            // On failure the listener is told only when the cache has no valid code left.
            override fun onError(errorCode: Int, errMsg: String) {
                if (this@QRTradeFragment.activity == null) return
                this@QRTradeFragment.activity?.runOnUiThread {
                    if (countPendingCodes() == 0)
                        notifyCallbackListener();
                }
            }

            override fun onSuccess(result: Any) {
                val response = result as JSONObject
                this@QRTradeFragment.activity?.runOnUiThread {
                    try {
                        // The offset and list are cached under the plain keys that refreshQrState
                        // and countPendingCodes read. The first code still valid is then shown.
                        val timeDifference: Long = TimeUtils.parseTime(response.getString("TimeBeginBuild")) - TimeUtils.now()
                        MyApplication.cacheStore.put("QR_TIME_DIFFERENCE",
                                timeDifference.toString())
                        val eff: Int = response.getInt("EffectiveSeconds")
                        val dataList: JSONArray = response.getJSONArray("ListQRCodeDetail")
                        MyApplication.cacheStore.put("QR_DATA_LIST", dataList)
                        for (i in 0 until dataList.length()) {
                            val qrCodeInfo: JSONObject = dataList.get(i) as JSONObject
                            val content = qrCodeInfo.getString("Content")
                            val invalidTime: Long = TimeUtils.parseTime(qrCodeInfo.getString("TimeInvalid"))
                            if (invalidTime > (TimeUtils.now() + timeDifference)) {
                                displayQrCode(content)
                                break
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.showToast("")
                        if (countPendingCodes() == 0)
                            notifyCallbackListener();
                    }
                }
            }
        })
    }

    /**
     * 通知mCallback已经没有二维码了
     */
    private fun notifyCallbackListener() {
        // The listener is optional. Without one, running out of codes goes unreported.
        if (mCallback != null)
            mCallback?.onRefresh();
    }

    /**
     * 计算有效二维码数量
     */
    private fun countPendingCodes(): Int {
        val listQrCodeDetailJson = MyApplication.cacheStore.getAsJSONArray("QR_DATA_LIST") ?: return 0
        var timeDifference: Long
        try {
            timeDifference = MyApplication.cacheStore.getString("QR_TIME_DIFFERENCE").toLong()
        } catch (e: Exception) {
            return 0;
        }
        var validCounter = 0
        for (i in 0 until listQrCodeDetailJson.length()) {
            try {
                val qrCodeInfo: JSONObject = listQrCodeDetailJson.get(i) as JSONObject
                val invalidTimeLong: Long = TimeUtils.parseTime(qrCodeInfo.getString("TimeInvalid"))
                validCounter = listQrCodeDetailJson.length() - i - 1;
                if (invalidTimeLong > (TimeUtils.now() + timeDifference)) {
                    val content = qrCodeInfo.getString("Content")
                    displayQrCode(content)
                    validCounter += 1;
                    return validCounter;
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return validCounter;
    }
    /**
     * The listener set here is called on the main thread from loadQrCodeTime's callbacks, and from
     * checkLoginToken.
     */
    fun setCallback(listener: RefreshListener) {
        this.mCallback = listener
    }

    /**
     * Calls the listener only after the first visibility change, while the fragment is attached,
     * and when the stored token is empty.
     */
    private fun checkLoginToken() {
        if (!hasNoLoginedReloaded && context != null) {
            if (MyApplication.prefs.getString("token", "") == "") {
                mCallback?.onRefresh()
            }
        }
    }

    private fun onError(errcode: Int, errmsg: String) {
    }

    /**
     * Implemented by the host to react when no valid code or login token remains.
     */
    interface RefreshListener {
        fun onRefresh()
    }

    companion object
}
