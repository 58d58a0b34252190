package com.fendefen.smartmetro.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.MessageCenterActivity
import com.fendefen.smartmetro.activity.PersonalSettingsActivity
import com.fendefen.smartmetro.activity.SettingStaffActivity
import com.fendefen.smartmetro.activity.SettingsActivity
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.adapter.PersonMenuAdapter
import com.fendefen.smartmetro.customview.BasePageFragment
import com.fendefen.smartmetro.customview.BitmapRounder
import com.fendefen.smartmetro.customview.MyLayoutManage
import com.fendefen.smartmetro.customview.TextImageView
import com.fendefen.smartmetro.model.ResultAction
import com.fendefen.smartmetro.myapplication.MyApplication
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.utils.ImageUtil
import com.fendefen.smartmetro.k.http.HttpRequest

import org.json.JSONException
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [PersonFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PersonFragment : BasePageFragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null

    private lateinit var rootView: View
    private var menuItems: ArrayList<ResultAction>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_person, container, false)
        val frameParams = rootView.findViewById<ConstraintLayout>(R.id.cl).layoutParams as ConstraintLayout.LayoutParams
        frameParams.topMargin = AppUtils.statusBarHeight(activity)
        rootView.findViewById<ConstraintLayout>(R.id.cl).layoutParams = frameParams

        val frameParams2 = rootView.findViewById<ConstraintLayout>(R.id.cl_no_login).layoutParams as ConstraintLayout.LayoutParams
        frameParams2.topMargin = AppUtils.statusBarHeight(activity)
        rootView.findViewById<ConstraintLayout>(R.id.cl_no_login).layoutParams = frameParams2

        val frameParams3 = rootView.findViewById<ImageView>(R.id.iv_setting).layoutParams as ConstraintLayout.LayoutParams
        frameParams3.topMargin = AppUtils.statusBarHeight(activity)
        rootView.findViewById<ImageView>(R.id.iv_setting).layoutParams = frameParams3

        val layoutManager = MyLayoutManage(context, LinearLayoutManager.VERTICAL, false)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<RecyclerView>(R.id.recycleView).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.recycleView).itemAnimator = DefaultItemAnimator()
        rootView.findViewById<RecyclerView>(R.id.recycleView).isFocusable = false
        menuItems = arrayListOf(ResultAction("乘车记录", R.drawable.ic_icon_personal_list_trade, createWebIntent("https://h5.transit.example:10010/app_H5/source/process-list.html", "乘车记录")),
        ResultAction("我的消息", R.drawable.ic_icon_personal_message, Intent(context, MessageCenterActivity::class.java)),
        ResultAction(2),
        ResultAction("购物车", R.drawable.ic_icon_personal_cart, createWebIntent("https://h5.transit.example:10010/app_H5/source/app-mall-cart.html", "购物车", false)),
        ResultAction("乘车福利", R.mipmap.icon_integral_shopping, createWebIntent("https://h5.transit.example:10010/app_H5/source/points-mall.html", "乘车福利", false)),
        ResultAction(2),
        ResultAction("线路收藏", R.drawable.ic_icon_personal_line, createWebIntent("https://h5.transit.example:10010/app_H5/source/station-keep.html", "线路收藏", false)),
        ResultAction("支付管理", R.drawable.ic_icon_personal_list_pay, createWebIntent("https://h5.transit.example:10010/app_H5/source/pay-list.html", "支付管理")),
        ResultAction("地址管理", R.mipmap.icon_address_administration, createWebIntent("https://h5.transit.example:10010/app_H5/source/app-address-list.html", "地址管理")))

        rootView.findViewById<RecyclerView>(R.id.recycleView).adapter = PersonMenuAdapter(menuItems)
        rootView.findViewById<ImageView>(R.id.iv_head).setOnClickListener {
            if(MyApplication.hasRole(MyApplication.getExtension())){
                startActivity(Intent(context, SettingStaffActivity::class.java))
            } else {
                startActivity(Intent(context, PersonalSettingsActivity::class.java))
            }
        }
        rootView.findViewById<TextImageView>(R.id.view_single).setOnClickListener {
            startActivity(createWebIntent("https://h5.transit.example:10010/app_H5/source/order-list-itvm.html", "", false))
        }
        rootView.findViewById<TextImageView>(R.id.view_code_order).setOnClickListener {
            startActivity(createWebIntent("https://h5.transit.example:10010/app_H5/source/order-list-qr.html", "扣费记录", false))
        }
        rootView.findViewById<TextImageView>(R.id.view_goods_order).setOnClickListener {
            startActivity(createWebIntent("https://h5.transit.example:10010/app_H5/source/app-mall-orderList.html", "商品订单"))
        }
        rootView.findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            val intent = Intent(context, SettingsActivity::class.java)
            startActivity(intent)
        }

        //显示用户头像
        val data = MyApplication.cacheStore.getJson("user_info_data")
        if (data != null) {
            var headImageUrl = data.getString("HeadImageUrl")
            if (!TextUtils.isEmpty(headImageUrl) && !TextUtils.equals(
                    headImageUrl,
                    "null"
                )
            ) {
                loadHeadImage(headImageUrl, rootView.findViewById(R.id.iv_head))
            }
        }
        refreshUserProfile()

        //登录注册
        rootView.findViewById<ConstraintLayout>(R.id.cl_no_login).setOnClickListener {
            MyApplication.startLoginActivity(context)
        }

        return rootView
    }

    fun createWebIntent(url: String, title: String): Intent {
        return createWebIntent(url, title, false)
    }

    fun createWebIntent(url: String, title: String, hideToolBar: Boolean): Intent {
        return PersonFragment.createWebIntent(context!!, url, title, hideToolBar)
    }

    override fun onResume() {
        refreshMessageBadge()
        refreshUserProfile()
        loadAdvertisement()
        super.onResume()
    }

    private fun loadHeadImage(headImageUrl: String, view: ImageView) {
        MyApplication.dataHelper.imageLoader.displayImage(
            if (TextUtils.isEmpty(headImageUrl)) "drawable://" + R.drawable.head_image else headImageUrl
            , view
            , DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(RoundedBitmapDisplayer(AppUtils.dp(6f, context)))
                .showImageOnLoading(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        )
    }

    private fun loadAdvertisement() {
        HttpRequest(context)
            .setUrl("https://mall.transit.example/CMS/TCM/GetAdvertisement")
            .withUcityToken()
            .addParam("Count", "1")
            .addParam("PageIndex", "1")
            .addParam("NewSite", "14")
            .addParam("Key", "")
            .addParam("CrossType", "")
            .addParam("NewID", "")
            .post(object : HttpRequest.Callback {
                override fun onSuccess(data: Any) {
                    if (context == null) return
                    activity!!.runOnUiThread {
                        try {
                            val news = (data as JSONObject).getJSONArray("NewsList")
                            if (news.length() > 0) {
                                val notice = news.get(0) as JSONObject

                                if (!TextUtils.isEmpty(notice.getString("Pictures"))) {
                                    rootView.findViewById<ImageView>(R.id.iv_event)
                                        .visibility = View.VISIBLE
                                    loadHeadImage(
                                        notice.getString("Pictures"),
                                        rootView.findViewById(R.id.iv_event)
                                    )
                                }
                                rootView.findViewById<ImageView>(R.id.iv_event)
                                    .setOnClickListener {
                                        if (!TextUtils.isEmpty(notice.optString("LinkUrl"))) {
                                            val key = notice.optString("Key")
                                            val intent = Intent(context, WebViewActivity::class.java)
                                            intent.putExtra("URL", notice.optString("LinkUrl"))

                                            if (!TextUtils.isEmpty(key) && TextUtils.equals(key, "NeedLogin")) {
                                                intent.putExtra("needLogin", true)
                                            }
                                            intent.putExtra("hideMenu", true)
                                            intent.putExtra("hideProgress", true)
                                            startActivity(intent)
                                        }
                                    }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onError(errCode: Int, errMsg: String) {}
            })
    }

    fun refreshMessageBadge() {
        if (MyApplication.isLoggedIn()) {
            HttpRequest(context)
                .setUrl("https://api.transit.example/itps/api/h5/qr/notice")
                .withUcityToken()
                .post(object : HttpRequest.Callback {
                    override fun onSuccess(data: Any) {
                        if (context == null) return
                        activity!!.runOnUiThread {
                            try {
                                val result = data as JSONObject
                                val supplementCount = result.getInt("CountSupplement")
                                val messageNoticeCount = result.getInt("CountMessageNotice")
                                    menuItems?.forEach { item ->
                                        if (item.title == "我的消息") {
                                            item.unreadCount = messageNoticeCount
                                        }
                                    }
                                    rootView.findViewById<RecyclerView>(R.id.recycleView).adapter
                                        .notifyDataSetChanged()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onError(errCode: Int, errMsg: String) {}
                })
        } else {
            menuItems?.forEach { item ->
                if (item.title == "我的消息") {
                    item.unreadCount = 0
                }
            }
            rootView.findViewById<RecyclerView>(R.id.recycleView).adapter.notifyDataSetChanged()
        }
    }

    fun refreshUserProfile() {
        if (!this::rootView.isInitialized) return // a tab chosen before the page is built: onCreateView loads it
        if (MyApplication.isLoggedIn()) {
            rootView.findViewById<ConstraintLayout>(R.id.cl).visibility = View.VISIBLE
            rootView.findViewById<ConstraintLayout>(R.id.cl_no_login).visibility = View.GONE

            HttpRequest(context)
                .setUrl("https://api.transit.example/ucity/user/person/21/profile")
                .withUcityToken()
                .post(object : HttpRequest.Callback {
                    override fun onSuccess(data: Any) {
                        if (context == null) return
                        activity!!.runOnUiThread {
                            try {
                                val jsonObject = data as JSONObject
                                MyApplication.cacheStore.put("user_info_data", jsonObject)
                                jsonObject.getString("Mobilephone")
                                jsonObject.getInt("Gender")
                                val extension = jsonObject.getInt("Extension")
                                val role = jsonObject.getInt("Role")
                                if (MyApplication.hasRole(extension)) {
                                    rootView.findViewById<TextView>(R.id.tv_person_member_level).text =
                                        "员工账号"
                                    val roleInfo = JSONObject(jsonObject.getString("RoleInfo"))
                                    val employeeNo = roleInfo.getString("EmployeeNo")
                                    rootView.findViewById<TextView>(R.id.tv_person_member_name).text =
                                        roleInfo.getString("Name")

                                    loadEmployeePhoto(activity!!, employeeNo) { url ->
                                        val bitmap = ImageUtil.loadBitmap(url)
                                        activity?.runOnUiThread {
                                        if (bitmap != null)
                                            rootView.findViewById<ImageView>(R.id.iv_head).setImageBitmap(
                                                BitmapRounder.round(
                                                    bitmap,
                                                    AppUtils.dp(6f, activity!!),
                                                    15
                                                )
                                            )
                                        else
                                            MyApplication.cacheStore.remove("headImageUrl$employeeNo")
                                        }
                                    }
                                } else {
                                    rootView.findViewById<TextView>(R.id.tv_person_member_name).text =
                                        jsonObject.getString("NickName")
                                    rootView.findViewById<TextView>(R.id.tv_person_member_level).text =
                                        "普通会员"


                                    val headImageUrl = jsonObject.getString("HeadImageUrl")
                                    if (!TextUtils.isEmpty(headImageUrl) && !TextUtils.equals(
                                            headImageUrl,
                                            "null"
                                        )
                                    ) {
                                        loadHeadImage(headImageUrl, rootView.findViewById(R.id.iv_head))
                                    }
                                }

                                MyApplication.prefsEditor.putInt("Extension", extension).putInt(
                                        "Role",
                                        role
                                    ).putBoolean("BindCard", jsonObject.getBoolean("BindCard")).commit()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onError(errCode: Int, errMsg: String) {}
                })
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.cl).visibility = View.GONE
            rootView.findViewById<ConstraintLayout>(R.id.cl_no_login).visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onPageHidden() {
    }

    override fun loadData() {
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment PersonFragment.
         */
        fun newInstance(param1: String) =
            PersonFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }

        fun createWebIntent(context: Context, url: String, title: String, hideToolBar: Boolean) =
            Intent(context, WebViewActivity::class.java)
                .putExtra("URL", url)
                .putExtra("hideMenu", true)
                .putExtra("title", title)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", hideToolBar)
                .putExtra("needLogin", true)

        fun loadEmployeePhoto(activity: Activity, employeeNo: String, callback: (url: String) -> Unit) {
            val cacheKey = "headImageUrl$employeeNo"
            var cacheImageUrl = MyApplication.cacheStore.getString(cacheKey)

            // The callback loads the picture, so it runs off the main thread as the request's does.
            if (cacheImageUrl != null) {
                Thread { callback(cacheImageUrl) }.start()
            } else {
                HttpRequest(activity)
                    .setUrl("https://api.transit.example/ucity/user/get/photo")
                    .withUcityToken()
                    .addParam("UserChannel", 4)
                    .post(HeadPhotoCallback(callback, cacheKey))
            }
        }

        private class HeadPhotoCallback(
                private val callback: (url: String) -> Unit,
                private val cacheKey: String) : HttpRequest.Callback {

            override fun onSuccess(data: Any?) {
                val result = data as JSONObject
                if (result.has("Photo")) {
                    val url = result.getString("Photo")
                    if (!TextUtils.isEmpty(url)) {
                        callback(url)
                        MyApplication.cacheStore.put(cacheKey, url)
                    }
                }
            }

            override fun onError(errCode: Int, errMsg: String?) {}
        }

    }

}
