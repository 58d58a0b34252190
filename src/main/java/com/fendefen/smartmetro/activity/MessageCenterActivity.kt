/*
 * Shows a paged list of event messages fetched over HTTP. When a token is present, two default
 * rows for orders and notices are placed above those messages, built from cached JSON. loadPage
 * raises pageIndex and posts a request, and its callback appends the parsed items on the UI
 * thread. The callback then sets hasMore and refreshes the wrapper adapter, whose footer shows the
 * loading or end state. Reaching the bottom of the list asks for the next page, while
 * pull-to-refresh resets the paging state and bumps reloads so that late answers are ignored.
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
import com.fendefen.smartmetro.adapter.MessageCenterAdapter
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.enums.MessageType
import com.fendefen.smartmetro.common.NetworkUtils
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.util.TimeUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.model.NotificationItem
import com.fendefen.smartmetro.myapplication.MyApplication
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper
import kotlinx.android.synthetic.main.activity_message_center.*
import org.json.JSONObject

class MessageCenterActivity : BaseActivity() {
    /**
     * 页数
     */
    private var pageIndex: Int = 0

    /**
     * 是否正在加载
     */
    private var loading: Boolean = false
    /**
     * 底部布局
     */
    private var footView: View? = null
    /**
     * 适配器
     */
    private var messageAdapter: MessageCenterAdapter? = null

    /**
     * Wraps messageAdapter to add the footer, so notifications go to the wrapper and the footer
     * row is counted too.
     */
    private var wrapperAdapter: HeaderAndFooterWrapper<Any>? = null

    /**
     * Backing list given to MessageCenterAdapter; it is cleared only by buildDefaultItems on the
     * first answer of a refresh, and is otherwise only appended to.
     */
    private val messages = ArrayList<NotificationItem>()

    /**
     * 是否还有更多数据
     */
    private var hasMore = true
    /**
     * 是否为首页，首页加载时先放入订单和通知条目
     */
    private var firstPage = true
    /**
     * Counts the refreshes, so an answer to a request sent before the latest one is dropped.
     */
    private var reloads = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_center)
        setSupportActionBar(toolbar)
        //显示左边的图标
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        //隐藏标题
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.icon_back)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        toolbar.setNavigationOnClickListener {
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }
        val statusBar = findViewById<View>(R.id.statusBar)
        setPaddingBar(statusBar)
        //底部布局
        footView = layoutInflater.inflate(R.layout.layout_rv_footer, null)
        // The footer is inflated once and kept, so the show/hide helpers below change this same
        // view.
        footView!!.findViewById<TextView>(R.id.tv_text).setTextColor(Color.parseColor("#8ba0bf"))
        // 初始化适配器
        messageAdapter = MessageCenterAdapter(messages)
        wrapperAdapter = HeaderAndFooterWrapper(messageAdapter)
        //设置底部布局
        wrapperAdapter!!.addFootView(footView!!)

        val layoutManager = LinearLayoutManager(context)
        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.layoutManager = layoutManager
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        mRecyclerView.adapter = wrapperAdapter
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.isFocusable = false
        // First page request; pageIndex goes from 0 to 1 here.
        loadPage()

        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //如果拉到最底端
                if (!recyclerView!!.canScrollVertically(1)) {
                    if (hasMore) {
                        if (NetworkUtils.isConnected(MyApplication.getInstance())) {
                            //从网络获取数据
                            loadPage()
                        } else {
                            // Offline, pageIndex is not advanced, so the same page is tried at the
                            // next bottom scroll.
                            hideFooter()
                        }
                    }
                }
            }
        })
        swipe_container.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is dropped at once; the old rows stay visible until the first page
                // of the new round replaces them.
                swipe_container.isRefreshing = false
                resetPaging()
            }
        })
    }

    /**
     * Does not clear messages itself. Example: reloads goes from 3 to 4, so a request sent with 3
     * that answers later is ignored, and the new page 1 answer rebuilds the list.
     */
    private fun resetPaging() {
        pageIndex = 0
        hasMore = true
        loading = false
        firstPage = true
        reloads++
        loadPage()
    }

    private fun loadPage() {
        // Guards against overlapping requests within one round and against asking past the last
        // page.
        if (loading || !hasMore) return
        loading = true
        pageIndex++
        showFooterLoading()
        // Captures the refresh round this request belongs to, for the checks in both callbacks.
        val reload = reloads

        HttpRequest(this)
                .setUrl("https://qrapi.transit.example/itps/message/event")
                .withItpsToken()
                .addParam("PageIndex", pageIndex)
                .addParam("PageSize", 20)
                .post(object : HttpRequest.Callback {
                    override fun onSuccess(body: Any?) {
                        runOnUiThread {
                            if (reload != reloads) return@runOnUiThread
                            // Only the first answer of a round clears the list and re-adds the
                            // default rows, so later pages append below them.
                            if (firstPage) {
                                buildDefaultItems()
                            }
                            firstPage = false
                            val json = body as JSONObject
                            val dataList = AppUtils.parseItems(json.getJSONArray("Items"));
                            for (item in dataList) {
                                val data = item as HashMap<*, *>
                                // Every server item is typed as MessageType.活动, and TimeCreate is
                                // reformatted by TimeUtils.formatTime before display.
                                messages.add(NotificationItem(data["Id"] as Int, data["Title"].toString(), data["Content"].toString(), data["ImageUrl"].toString(), TimeUtils.formatTime(data["TimeCreate"].toString()), MessageType.活动, data["JumpUrl"].toString(), data["TimeInvalid"].toString()))
                            }

                            // When HasElse is false, hasMore stops all further loadPage calls
                            // until the next refresh.
                            hasMore = json.getBoolean("HasElse")
                            if (!hasMore) {
                                // Receives only this page's item count. Example: a last page of 8
                                // items leaves the text empty, while a page of 20 shows "已加载所有。".
                                showFooterEnd(dataList.size)
                            }

                            wrapperAdapter!!.notifyDataSetChanged()
                            swipe_container.isRefreshing = false
                            loading = false
                            // The empty view appears only when the list has no items and there is
                            // no token. With a token, the two default rows are always present.
                            rl_empty.visibility = if (messages.size >= 1 || !TextUtils.isEmpty(MyApplication.token)) View.GONE else View.VISIBLE
                        }
                    }

                    override fun onError(code: Int, message: String) {
                        // The failed page is asked again at the next scroll to the bottom.
                        runOnUiThread {
                            if (reload != reloads) return@runOnUiThread
                            // Undoes loadPage's increment, and firstPage stays untouched, so a
                            // failed first page still rebuilds the default rows when it is
                            // retried.
                            pageIndex--
                            loading = false
                            hideFooter()
                        }
                    }
                })
    }

    /**
     * Without a token, it leaves the list empty. Otherwise it adds exactly two rows, order first
     * and notice second, each taken from its cache key or from a placeholder with no_new_message
     * text.
     */
    private fun buildDefaultItems() {
        messages.clear()
        if (TextUtils.isEmpty(MyApplication.token)) {
            return
        }
        val orderTmp = MyApplication.cacheStore.getJson("itps/message/ordertmpText")
        if (orderTmp != null) {
            messages.add(NotificationItem(orderTmp["title"].toString(), orderTmp["text"].toString(), "drawable://" + R.drawable.ic_message_order, orderTmp["time"].toString(), orderTmp["dot"].toString(), MessageType.订单相关))
        } else {
            messages.add(NotificationItem("订单相关", context.getString(R.string.no_new_message), "drawable://" + R.drawable.ic_message_order, "", "", MessageType.订单相关))
        }
        val noticeTmp = MyApplication.cacheStore.getJson("itps/message/noticetmpText")
        if (noticeTmp != null) {
            messages.add(NotificationItem(noticeTmp["title"].toString(), noticeTmp["text"].toString(), "drawable://" + R.drawable.ic_message_notice, noticeTmp["time"].toString(), noticeTmp["dot"].toString(), MessageType.通知))
        } else {
            messages.add(NotificationItem("通知", context.getString(R.string.no_new_message), "drawable://" + R.drawable.ic_message_notice, "", "", MessageType.通知))
        }
    }

    /**
     * Called at the start of every loadPage, so it also undoes an earlier hideFooter or
     * showFooterEnd.
     */
    private fun showFooterLoading() {
        footView!!.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        footView!!.findViewById<TextView>(R.id.tv_text).text = "加载中……"
    }

    /**
     * Hides the spinner, and shows the end text only when the final page held more than 10 items.
     */
    private fun showFooterEnd(length: Int) {
        footView!!.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        footView!!.findViewById<TextView>(R.id.tv_text).text = if (length > 10) "已加载所有。" else ""
    }

    /**
     * Used when offline or after an error, leaving the footer row present but blank.
     */
    private fun hideFooter() {
        footView!!.findViewById<TextView>(R.id.tv_text).text = ""
        footView!!.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate, before any page has
        // arrived.
        messageAdapter!!.refreshPending()
    }

}
