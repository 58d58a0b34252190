/*
 * Shows a paged, vertically scrolling list of notification items fetched from a server endpoint,
 * with a footer that reports loading and end-of-list state. onCreate sets up the toolbar,
 * RecyclerView and swipe refresh, reads the endpoint path, message type and title from the intent,
 * then calls loadMessages for the first page. loadMessages sends one page request at a time,
 * guarded by loading and hasMore, and both callbacks apply their results on the UI thread.
 * Reaching the bottom asks for the next page, while pull-to-refresh goes through resetAndLoad,
 * which resets paging state and bumps reloads so answers to older requests are discarded.
 */
package com.fendefen.smartmetro.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.adapter.MessageCenterAboutAdapter
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.enums.MessageType
import com.fendefen.smartmetro.common.NetworkUtils
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.model.NotificationItem
import com.fendefen.smartmetro.myapplication.MyApplication
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper
import kotlinx.android.synthetic.main.activity_message_center_about.*
import org.json.JSONObject

class MessageCenterAboutActivity : BaseActivity() {
    /**
     * Wraps MessageCenterAboutAdapter so footView shows after the items; notifyDataSetChanged is
     * called on this wrapper.
     */
    private lateinit var messageAdapter: HeaderAndFooterWrapper<Any>
    /**
     * Number of the last requested page: it starts at 0 and loadMessages raises it before sending,
     * so the first request asks for page 1.
     */
    private var pageIndex = 0
    /**
     * True while a request is in flight; set by loadMessages and cleared by both callbacks or by
     * resetAndLoad.
     */
    private var loading = false
    private lateinit var messageType: MessageType
    /**
     * The same list instance is handed to the inner adapter, so additions appear once the wrapper
     * is notified.
     */
    private val messageList = ArrayList<NotificationItem>()
    /**
     * Taken from HasElse in the last successful answer; once false, loadMessages sends nothing
     * until a refresh.
     */
    private var hasMore = true
    /**
     * The first successful answer after a start or refresh clears the list, so refreshed data
     * replaces the old items instead of being appended.
     */
    private var firstLoad = true
    /** Counts the reloads, so an answer to a request sent before the latest one is dropped. */
    private var reloads = 0
    private lateinit var footView: View
    /**
     * Path appended to the base address; while empty, loadMessages returns without a request.
     */
    private var loadUrl = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center_about)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.icon_back)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        toolbar.setNavigationOnClickListener {
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)

        }
        setPaddingBar(findViewById<View>(R.id.layout))
        // Inflated once with no parent and reused by the three footer helpers below.
        footView = layoutInflater.inflate(R.layout.layout_rv_footer, null)
        footView.findViewById<TextView>(R.id.tv_text).setTextColor(Color.parseColor("#8ba0bf"))
         messageAdapter = HeaderAndFooterWrapper(MessageCenterAboutAdapter(messageList))
        messageAdapter.addFootView(footView)
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.adapter = messageAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.isFocusable = false
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 通知菜单中还有更多消息，则继续加载
                if (!recyclerView.canScrollVertically(1) && hasMore) {
                    // canScrollVertically(1) is false at the bottom; offline, only the footer is
                    // cleared, and hasMore stays true so a later scroll retries.
                    if (NetworkUtils.isConnected(MyApplication.getInstance())) {
                        loadMessages()
                    } else {
                        clearFooterText()
                    }
                }
            }
        })
        swipe_container.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is hidden at once; the list itself keeps its items until the first
                // answer clears it.
                swipe_container.isRefreshing = false
                resetAndLoad()
            }
        })
        loadUrl = intent.getStringExtra("loadUrl")

        // messageType is set only when the extra is present; it is copied into every parsed item.
        if (intent.getSerializableExtra("EnumMessageType") != null) {
            messageType = intent.getSerializableExtra("EnumMessageType") as MessageType
        }
        val title = intent.getStringExtra("title")
        tv_toolbar.text = title
        // The empty-state text depends on whether the title equals the orderabout string.
        tv_empty.text =
                if (TextUtils.equals(title, getString(R.string.orderabout))) "暂无订单消息" else "暂无通知消息"
        //加载通知列表信息
        loadMessages()
    }
    /**
     * 从第一页重新加载消息列表
     */
    private fun resetAndLoad() {
        pageIndex = 0
        hasMore = true
        // Clearing loading lets a new request start even while an older one is still in flight.
        loading = false
        firstLoad = true
        // Example: a request is sent with reloads at 0, then a refresh raises it to 1 and sends
        // page 1 again; the old answer sees 0 != 1 and is dropped.
        reloads++
        loadMessages()
    }
    /**
     * 加载消息列表
     */
    private fun loadMessages() {
        // 防止重复发起网络请求
        if (TextUtils.isEmpty(loadUrl) || loading || !hasMore) {
            return
        }
        loading = true
        // Raised before sending, so the request below uses the new value; onError lowers it back.
        pageIndex++
        showFooterLoading()
        // Snapshot of the generation this request belongs to, compared in both callbacks.
        val reload = reloads
        HttpRequest(context)
                .setUrl("https://api.transit.example/" + loadUrl)
                .addParam("ITPS_TOKEN", MyApplication.token)
                .addParam("PageIndex", pageIndex)
                .addParam("PageSize", 20)
                .post(object : HttpRequest.Callback {
                    override fun onError(code: Int, msg: String) {
                        runOnUiThread {
                            // A stale failure leaves paging state alone, since it belongs to the
                            // newer request.
                            if (reload != reloads) return@runOnUiThread
                            // The failed page is asked again at the next scroll to the bottom.
                            pageIndex--
                            loading = false
                            clearFooterText()
                            MyApplication.showToast(msg)
                        }
                    }

                    // Parsing builds a local page list off the shared state; only the UI-thread
                    // block touches messageList.
                    override fun onSuccess(obj: Any?) {
                        val page = ArrayList<NotificationItem>()
                        val json = obj as JSONObject
                        val result = AppUtils.parseItems(json.getJSONArray("Items"))
                        for (`object` in result) {
                            val objectMap = `object` as HashMap<*, *>
                            // Id and IsRead are cast directly, while the other fields go through
                            // toString, so a missing key yields the text "null".
                            val id = objectMap["Id"] as Int
                            val title = objectMap["Title"].toString()
                            val content = objectMap["Content"].toString()
                            val imageUrl = objectMap["ImageUrl"].toString()
                            val timeCreate = objectMap["TimeCreate"].toString()
                            val jumpUrl = objectMap["JumpUrl"].toString()
                            val isRead = objectMap["IsRead"] as Boolean
                            val orderCode = objectMap["OrderCode"].toString()
                            page.add(NotificationItem(id, title, content, imageUrl, timeCreate, messageType, jumpUrl, isRead, orderCode))
                        }
                        // 是否还有更多消息
                        val more = json.getBoolean("HasElse")

                        // The list the adapter shows changes on the UI thread alone.
                        runOnUiThread {
                            if (reload != reloads) return@runOnUiThread
                            // Clearing here, rather than in resetAndLoad, keeps the old items
                            // visible until new ones arrive.
                            if (firstLoad) {
                                clearMessageList()
                            }
                            firstLoad = false
                            messageList.addAll(page)
                            hasMore = more
                            if (!hasMore) {
                                // Gets the size of this last page only, not the whole list.
                                showFooterEnd(result.size)
                            }
                            messageAdapter.notifyDataSetChanged()
                            swipe_container.isRefreshing = false
                            loading = false
                            // Switches between the empty view and the list depending on whether
                            // any item is loaded.
                            rl_empty.visibility = if (messageList.size < 1) View.VISIBLE else View.GONE
                            recyclerView.visibility = if (messageList.size < 1) View.GONE else View.VISIBLE
                        }
                    }
                })
    }
    /**
     * 清空消息
     */
    private fun clearMessageList() {
        this.messageList.clear()

    }

    /**
     * 显示recyclerview footview加载中
     */
    private fun showFooterLoading() {
        val progressBar = footView.findViewById<View>(R.id.progress) as ProgressBar
        progressBar.visibility = View.VISIBLE
        val tv_text = footView.findViewById<View>(R.id.tv_text) as TextView
        tv_text.text = "加载中……"

    }

    /**
     * 显示FooterView 全部加载完毕
     *
     * @param count 本次加载的条数
     */
    private fun showFooterEnd(count: Int) {
        val progressBar = footView.findViewById<View>(R.id.progress) as ProgressBar
        progressBar.visibility = View.GONE
        val tv_text = footView.findViewById<View>(R.id.tv_text) as TextView
        // Text shows only when the final page held more than 10 items: a last page of 15 shows it,
        // a last page of 5 leaves the footer blank.
        tv_text.text = if (count > 10) "已加载所有。" else ""

    }

    /**
     * Used after a failed or skipped request to hide both the spinner and the text.
     */
    private fun clearFooterText() {
        val tv_text = footView.findViewById<View>(R.id.tv_text) as TextView
        tv_text.text = ""
        val progressBar = footView.findViewById<View>(R.id.progress) as ProgressBar
        progressBar.visibility = View.GONE
    }


}
