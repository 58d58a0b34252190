/*
 * Hosts a one-page pager whose page is a QRTradeFragment, and drives screen brightness, a coupon
 * badge and the child's section visibility as the page becomes visible or hidden. onCreateView
 * inflates the layout, creates the child into the shared pages list, then wires the ViewPager, the
 * TabLayout toggle tabs and the web-page shortcuts. setUserVisibleHint is the main entry. Logged
 * out, it resets the child's sections and brightness. Logged in, it sets full brightness and
 * fetches the profile and the coupon count, applying both results on the UI thread. loginState and
 * bindCard hold the last login and card flags seen between these calls.
 */
package com.fendefen.smartmetro.fragment

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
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
import android.widget.ToggleButton
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.customview.BasePageFragment
import com.fendefen.smartmetro.customview.WrapContentHeightViewPager
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.myapplication.MyApplication
import org.json.JSONObject

class QRFragment : BasePageFragment() {

    /**
     * Created lazily by initTradeFragment or setUserVisibleHint, whichever runs first; both check
     * isInitialized, so only one instance is ever created and added to pages.
     */
    private lateinit var qrTradeFragment: QRTradeFragment

    /**
     * Backing list for ViewPagerAdapter, so its size is the page count; entries are only added,
     * never removed, and the contains check keeps duplicates out.
     */
    val pages = mutableListOf<BasePageFragment>()
    private lateinit var rootView: View
    private var param: String? = null
    /**
     * Snapshot taken when the fragment is constructed; the logged-out branch and the profile
     * response refresh it and bindCard.
     */
    private var loginState=  MyApplication.isLoggedIn()
    private var bindCard=  MyApplication.isCardBound()

    /**
     * param comes from the "param1" argument set by newInstance and stays null when the fragment
     * was built without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {param = it.getString("param1")  }

    }
    /**
     * Can run again through the child's refresh callback; the guards mean a repeat call only
     * repaints the background and re-adds the page if missing. It needs rootView, so it must not
     * run before onCreateView inflates the layout.
     */
    fun initTradeFragment() {
        if (!::qrTradeFragment.isInitialized) {
            qrTradeFragment = QRTradeFragment()
            qrTradeFragment.setCallback(object : QRTradeFragment.RefreshListener {
                override fun onRefresh() {
                    initTradeFragment()
                }
            })
        }
        rootView.findViewById<LinearLayout>(R.id.cl_qr).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        if (!pages.contains(qrTradeFragment)) pages.add(qrTradeFragment)
    }

    private var pagerAdapter: ViewPagerAdapter? = null

    /**
     * Assigned only in the logged-out branch of setUserVisibleHint or in a positive coupon
     * response, so reading it before either has run throws.
     */
    private lateinit var shakeAnimation : Animation

    /**
     * -1 removes the window override so the system brightness applies again. Other values map from
     * a 0..255 scale to a 0..1 fraction, and anything at or below 0 is raised to 1/255 so the
     * window is never set fully dark. For example, 255 gives 1.0f, 128 about 0.502f, and 0 about
     * 0.0039f.
     */
    private fun setScreenBrightness(brightness: Int) {
        val window = activity?.window
        val lp = window?.attributes
        if (brightness == -1) {
            lp?.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            lp?.screenBrightness = if (brightness <= 0) 1f / 255f else brightness / 255f
        }
        // Assigning the attributes back is what applies the change. When the fragment is detached,
        // window is null and nothing happens.
        window?.attributes = lp  // 设置该 Activity 的亮度
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_qr, container, false) // 使用 fragment 的布局
        // 设置 TabLayout 顶部边距
        val layoutParams = rootView.findViewById<TabLayout>(R.id.tabLayout).layoutParams as ConstraintLayout.LayoutParams
        // activity!! throws if the fragment is not attached. The status-bar height is used as the
        // top margin so the tabs sit below the status bar.
        layoutParams.topMargin = AppUtils.statusBarHeight(activity!!)
        rootView.findViewById<TabLayout>(R.id.tabLayout).layoutParams = layoutParams

        // Order matters: pages must already hold the child when setupViewPager attaches the
        // adapter, otherwise the pager has no pages and no tab gets a custom view.
        initTradeFragment()  // 初始化 QRTradeFragment
        setupViewPager()     // 设置 ViewPager 和 TabLayout
        setupClickListeners() // 设置点击监听

        return rootView
    }

    // 设置点击监听器
    fun setupClickListeners() {
        // Each shortcut opens WebViewActivity with a URL extra; the three action views below also
        // pass the same four flag extras and differ only in the URL.
        rootView.findViewById<TextView>(R.id.tv_explain).setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://h5.transit.example:10010/app_h5/source/mouldboard/InstructionsList.html")
                .putExtra("title", "使用说明"))}

        rootView.findViewById<LinearLayout>(R.id.actionView1).setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://h5.transit.example:10010/app_h5/source/order-list-qr.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false))}

        rootView.findViewById<LinearLayout>(R.id.actionView2).setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://cards.transit.example/cardslist?guidActivity=ACTIVITY_ID&merchantIdentity=MERCHANT_ID")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false))}

        rootView.findViewById<LinearLayout>(R.id.actionView3).setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("URL", "https://h5.transit.example:10010/app_h5/source/points-mall.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
                .putExtra("hidetoolbar", false))}
    }

    // 页面可见性变化时刷新状态并设置屏幕亮度
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Reached from the pager host and from show(), possibly before onCreateView, which is why
        // rootView is checked before it is touched below.
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (!MyApplication.isLoggedIn()) {
                loginState=  MyApplication.isLoggedIn()
                bindCard=  MyApplication.isCardBound() // 绑定卡状态

                // 初始化qrTradeFragment
                if (!::qrTradeFragment.isInitialized) {
                    qrTradeFragment = QRTradeFragment()
                    qrTradeFragment.setCallback(object : QRTradeFragment.RefreshListener {
                        override fun onRefresh() {
                            initTradeFragment()
                        }
                    })
                }
                // The three arguments are visibilities for the child's three sections; here only
                // the middle one is shown.
                qrTradeFragment.setSectionVisibility(View.GONE, View.VISIBLE, View.GONE)
                // The Extension value 4 is committed synchronously, so updateExperienceVisibility
                // on the next line already sees it.
                MyApplication.prefsEditor.putInt("Extension", 4).commit()
                qrTradeFragment.updateExperienceVisibility()

                if(this::rootView.isInitialized) {
                    // 重置动画和气泡可见性
                    shakeAnimation= createShakeAnimation(0f)
                    this.rootView.findViewById<ImageView>(R.id.iv_my_ticket).startAnimation(shakeAnimation)
                    rootView.findViewById<RelativeLayout>(R.id.rl_bubble).visibility =
                        View.GONE
                }
                setScreenBrightness(-1) // 恢复默认亮度
            } else {
                // 已登录时，将屏幕亮度调至最高
                setScreenBrightness(255)

                // POSTs with the ucity token. onError is empty, so on failure the stored prefs,
                // cached fields and child sections keep their previous values.
                HttpRequest(context)
                    .setUrl("https://qrapi.transit.example/ucity/user/person/21/profile")
                    .withUcityToken()
                    .post(object : HttpRequest.Callback {
                        override fun onSuccess(data: Any) {
                            // 成功后更新 UI
                            activity?.runOnUiThread {
                                // The cast assumes a JSONObject, and getInt/getBoolean throw
                                // JSONException if Extension, Role or BindCard is missing.
                                val jsonObject = data as JSONObject
                                MyApplication.cacheStore.put("user_info_data", jsonObject)
                                // 从返回数据中提取扩展信息和角色信息
                                val extension = jsonObject.getInt("Extension")
                                val role = jsonObject.getInt("Role")
                                val bindCard=jsonObject.getBoolean("BindCard")
                                // 保存至SharedPreferences
                                MyApplication.prefsEditor
                                    .putInt("Extension", extension)
                                    .putBoolean("BindCard", bindCard)
                                    .putInt("Role", role)
                                    .commit()
                                //登录状态变化
                                if(loginState !=  MyApplication.isLoggedIn()||this@QRFragment.bindCard!=bindCard){
                                    loginState=  MyApplication.isLoggedIn()
                                    this@QRFragment.bindCard=bindCard
                                }

                                //绑定了卡，展示处理中
                                if(bindCard && ::qrTradeFragment.isInitialized){
                                    qrTradeFragment.loadAutoPayDetail()
                                    if( MyApplication.isCardBound()){
                                        // Extension 1 shows the third section; any other value
                                        // shows the first.
                                        if(MyApplication.getExtension()==1){
                                            qrTradeFragment.setSectionVisibility(View.GONE, View.GONE, View.VISIBLE) // 设置显示
                                        }else{
                                            qrTradeFragment.setSectionVisibility(View.VISIBLE, View.GONE, View.GONE) // 设置显示
                                        }
                                    } else {
                                        qrTradeFragment.setSectionVisibility(View.GONE, View.VISIBLE, View.GONE) // 设置显示
                                    }
                                    qrTradeFragment.updateExperienceVisibility()
                                    qrTradeFragment.setTabStatus(true)
                                }
                                //未绑卡
                                if(!bindCard && ::qrTradeFragment.isInitialized){
                                    // When no card is bound, only Extension 3 changes the
                                    // sections, to the middle one; other values leave them as they
                                    // were.
                                    if(MyApplication.getExtension()==3){
                                        qrTradeFragment.setSectionVisibility(View.GONE, View.VISIBLE, View.GONE)
                                    }
                                }

                                // Runs on every successful response, whichever branch above was
                                // taken.
                                if(::qrTradeFragment.isInitialized){
                                    qrTradeFragment.updateExperienceVisibility()
                                }
                            }
                        }
                        override fun onError(errCode: Int, errMsg: String) {

                        }
                    })

                // Sent right after the profile request without waiting for it, so the two
                // responses may arrive in either order.
                loadCouponCount() // 加载优惠券数量

            }
        } else {
            setScreenBrightness(-1) // 页面不可见时恢复默认亮度
        }
    }

    // 加载优惠券数量
    fun loadCouponCount() {

        // Uses the ITPS token. onError is empty, so a failure leaves the badge and the animation
        // as they were.
        HttpRequest(context)
            .setUrl("https://coupons.transit.example/tp/api/coupon/usecount") // API URL
            .withItpsDashToken() // 使用 ITPS 令牌
            .post(object : HttpRequest.Callback {
                override fun onSuccess(data: Any) {
                    activity?.runOnUiThread {
                        // getInt throws if Count is missing; a count of 0 hides the badge and
                        // starts no shake.
                        val couponCount = (data as JSONObject).getInt("Count") // 获取优惠券数量
                        rootView.findViewById<RelativeLayout>(R.id.rl_bubble).visibility = if (couponCount > 0) View.VISIBLE else View.GONE // 更新气泡可见性
                        if(couponCount>0) {
                            // 3.05 cycles over 500 ms swing the icon between -20° and +20° about
                            // three times. It ends at sin(2π·3.05) ≈ 0.31, about 6°, then snaps
                            // back because fillAfter is not set.
                            shakeAnimation= createShakeAnimation(3.05f)
                            this@QRFragment.rootView.findViewById<ImageView>(R.id.iv_my_ticket).startAnimation(shakeAnimation)
                            // The listener is added right after startAnimation but before the run
                            // ends, so it still receives onAnimationEnd. It restarts the shake
                            // 1000 ms later, giving one shake every 1.5 s until another animation
                            // replaces it on the view.
                            shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationRepeat(animation: Animation?) {
                                }
                                override fun onAnimationStart(animation: Animation?) {

                                }
                                override fun onAnimationEnd(animation: Animation?) {
                                    // The lambda reads the shakeAnimation field when it runs, so
                                    // it plays whichever animation was assigned most recently.
                                    this@QRFragment.rootView.postDelayed({ this@QRFragment.rootView.findViewById<ImageView>(R.id.iv_my_ticket).startAnimation(shakeAnimation) }, 1000)
                                }
                            })
                        }

                    }
                }
                override fun onError(errCode: Int, errMsg: String) {

                }
            })
    }

    /**
     * Pivots at the view's centre (0.5, 0.5 relative to itself). The cycles argument sets how many
     * full swings fit in the 500 ms; 0 gives no movement.
     */
    fun createShakeAnimation(cycles: Float): Animation {
        // 创建一个旋转动画，模拟抖动效果
        val animation = RotateAnimation(0f, 20f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.interpolator = CycleInterpolator(cycles) // 设置抖动次数
        animation.duration = 500 // 动画时长

        return animation
    }

    // 显示 QRFragment
    fun show() {
        // Goes through the same path as a pager visibility change, including brightness and both
        // network requests.
        setUserVisibleHint(true)
    }


    private fun setupViewPager() {
        rootView.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(rootView.findViewById<WrapContentHeightViewPager>(R.id.fg_qr_main))
        // Sets the gap between pages in pixels from the text_size_15 dimension.
        rootView.findViewById<WrapContentHeightViewPager>(R.id.fg_qr_main).pageMargin = resources.getDimensionPixelOffset(R.dimen.text_size_15)
        pagerAdapter = ViewPagerAdapter(childFragmentManager)
        rootView.findViewById<WrapContentHeightViewPager>(R.id.fg_qr_main).adapter = pagerAdapter
        rootView.findViewById<WrapContentHeightViewPager>(R.id.fg_qr_main).addOnPageChangeListener(PageChangeListener())
        // The loop below sizes itself by tabTitles, and createTabButton reads titles by tab index,
        // so each tab needs a title at its index.
        tabTitles.add("示例交通乘车二维码")
        rootView.findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_FIXED
        for (index in tabTitles.indices) {
            // Indices with no tab are skipped rather than given a button.
            val tabAt = rootView.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index) ?: continue
            val button = createTabButton(index)
            tabAt.customView = button
            button.setOnClickListener(TabClickListener())
            // The index stored in the tag is what TabClickListener reads to pick the page.
            button.tag = index
        }
    }

    // 更新 Tab 的选中状态
    private fun updateTabChecked(checkPosition: Int) {
        // Every tab up to the adapter count must have a ToggleButton custom view, or the cast
        // below throws.
        val count = pagerAdapter?.count as Int
        for (i in 0 until count) {
            val tabLayout = rootView.findViewById<TabLayout>(R.id.tabLayout)
            val tabAt = tabLayout.getTabAt(i)
            val customView = tabAt?.customView
            (customView as ToggleButton).isChecked = (i == checkPosition)
        }
    }

    private val tabTitles = mutableListOf<String>()

    /**
     * activity!! throws if detached. The inflated root must be a ToggleButton for the cast to
     * hold, and i must be a valid index into tabTitles.
     */
    fun createTabButton(i: Int): ToggleButton {
        val from = View.inflate(activity!!, R.layout.qr_tab_togglebutton, null)
        from as ToggleButton
        val backgroundResId : Int = when (i) {
            0 -> R.drawable.bg_white_line
            1 -> R.drawable.bg_white_line
            else -> 0
        }
        setupToggleButton(from, backgroundResId, tabTitles[i])
        return from
    }

    /**
     * Setting textOn, textOff and text to the same value keeps the label from changing when the
     * toggle state flips.
     */
    fun setupToggleButton(mToggleButton: ToggleButton, backgroundResId: Int, txt: String) {
        // 选中与未选中状态使用相同文本
        mToggleButton.textOff = txt
        mToggleButton.textOn = txt
        mToggleButton.text = txt
    }

    /**
     * Pages come straight from the outer pages list by position, so the list order is the tab
     * order.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private var fragmentManager: FragmentManager? = null

        init {
            this.fragmentManager = fm
        }

        override fun getItem(position: Int): Fragment {
            return pages[position]
        }

        override fun getCount(): Int {
            return pages.size
        }

    }

    companion object {
        /**
         * Stores param1 in the arguments bundle, which onCreate reads back under the same key.
         */
        fun newInstance(param1: String) = QRFragment().apply {arguments = Bundle().apply { putString("param1", param1)}}}

    override fun loadData() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onPageEnd() {

    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        /**
         * Keeps the toggle tabs in step when the user swipes; exactly one toggle ends up checked.
         */
        override fun onPageSelected(position: Int) {
            updateTabChecked(position)

        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Tab点击监听器，用于处理标签页的点击事件。
     * 当Tab被点击时，会将对应的页面内容显示出来。
     */
    private inner class TabClickListener : View.OnClickListener {
        /**
         * Changing currentItem also fires onPageSelected, which updates the toggles, so a tap and
         * a swipe end in the same state.
         */
        override fun onClick(v: View?) {
            val tag = v?.tag as Int
            rootView.findViewById<WrapContentHeightViewPager>(R.id.fg_qr_main).currentItem = tag
        }
    }
}
