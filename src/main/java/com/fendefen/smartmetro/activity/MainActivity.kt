/*
 * Hosts the app's five-tab main screen: a pager whose pages come from an in-memory fragment list,
 * driven by a bottom navigation bar, plus a separate QR button drawn over the middle tab. onCreate
 * picks the starting tab from preferences or a scheme link, builds the pages, wires tab selection,
 * and then runs the first-launch extras: the guide overlay, permission requests, the version check
 * and a one-time advert. The page at position 2 depends on MyApplication.hasRole, and
 * updateStaffTab swaps it when that result changes; isStaffMode holds the last result seen. Tab
 * selection, onActivityResult and the QR button each re-apply the QR button's background and icon,
 * and they save the chosen tab under "main_last_select_position".
 */
package com.fendefen.smartmetro.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.FullScreenActivity
import com.fendefen.smartmetro.fragment.BlankWebViewFragment
import com.fendefen.smartmetro.fragment.IndexFragment
import com.fendefen.smartmetro.fragment.IndexStaffFragment
import com.fendefen.smartmetro.fragment.PersonFragment
import com.fendefen.smartmetro.fragment.QRFragment
import com.fendefen.smartmetro.fragment.TravelFragment
import com.fendefen.smartmetro.myapplication.MyApplication
import com.c.a.device.DeviceInfo
import com.fendefen.smartmetro.util.ApkInstaller
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.util.EventTracker
import com.fendefen.smartmetro.util.VersionCheckHelper
import com.fendefen.smartmetro.k.http.HttpRequest
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dialog_advertising.view.*
import kotlinx.android.synthetic.main.dialog_update.view.*
import org.json.JSONObject
import java.util.ArrayList

class MainActivity : FullScreenActivity() {

    /**
     * Starts false and is only meaningful after onCreate sets it, so updateStaffTab compares
     * against the role that the current position-2 page was built for.
     */
    private var isStaffMode = false
    private lateinit var fragmentManager: FragmentManager   // fragment管理
    /**
     * The adapter holds this same list object rather than a copy, so replacing list[2] changes
     * what the adapter hands out for position 2.
     */
    private lateinit var list: ArrayList<Fragment>
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fragmentManager = supportFragmentManager

        var lastSelectPosition = 0

        if (intent.getIntExtra("from", 0) == 101) {
            // Launch code 101 opens the payment management web page on top, and this screen
            // restores the tab last saved on selection instead of the settings tab index.
            startActivity(PersonFragment.createWebIntent(context, "https://h5.example:10010/app_h5/source/pay-list.html","支付管理",false))
            lastSelectPosition = MyApplication.prefs.getInt("main_last_select_position", 0)
        } else {
            lastSelectPosition = MyApplication.prefs.getInt("settingChooseTabIndex", 0)
        }
        // A scheme link takes priority over both stored values; for example, "?index=3" starts on
        // tab 3 whichever branch ran above.
        lastSelectPosition = linkedTab(intent, lastSelectPosition)

        list = arrayListOf<Fragment>(
                IndexFragment.newInstance(""),
                TravelFragment.newInstance(""),
                createQrTabFragment(),
                BlankWebViewFragment.newInstance(""),
                PersonFragment.newInstance("")
        )
        mSectionsPagerAdapter = SectionsPagerAdapter(fragmentManager, list)

        container.adapter = mSectionsPagerAdapter
        // With five pages, a limit of 5 keeps every page alive, so instantiateItem below returns
        // the live fragment instead of building a new one.
        container.offscreenPageLimit = 5
        bnve.setupWithViewPager(container)
        bnve.enableAnimation(false)
        bnve.enableShiftingMode(false)
        bnve.enableItemShiftingMode(false)
        bnve.setTextSize(10f)

        // 沉浸式状态栏
        setStatusBarDarkText(window)
        // Turning off tinting makes the bar draw each drawable in its own colours, which is why
        // active and inactive icons are swapped by hand on every selection.
        bnve.itemIconTintList = null

        // 切换管脚时，保持图标颜色不变，可以看出bottomNavigationView的item 0（首页）被点亮，获取item 0 重设图标
        val menu = bnve.menu.getItem(0)
        // Tab 0 is shown as active at start, even when another start tab is chosen below.
        menu.icon = resources.getDrawable(R.drawable.ic_icon_tabbar_home_active)

        // 判断是否员工权限
        if (MyApplication.hasRole(MyApplication.extension)) {
            qr_code.setBackgroundResource(R.drawable.bg_tab_qr_off)
            img_qr_ico.setImageResource(R.drawable.ic_tab_icon_staff)
        } else {
            qr_code.setBackgroundResource(R.drawable.bg_tab_red_qr_off)
            img_qr_ico.setImageResource(R.mipmap.icon_tabbar_qr)
        }

        // 底部菜单点击事件
        bnve.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                var index = 0

                // 二维码不选中时，设置为暗色
                qr_code.setBackgroundResource(R.drawable.bg_tab_red_qr_off)

                //点击后所有按钮颜色都变为默认的暗色
                val window = window
                // The icon of the item still reported as current is reset to its inactive drawable
                // before the new item's active icon is set.
                val mMenu = bnve.menu.getItem(bnve.currentItem)
                mMenu.icon = getTabIcon(bnve.currentItem)

                when (item.itemId) {
                    R.id.menu_index -> {
                        index = 0
                        val menu = bnve.menu.getItem(0)
                        menu.icon = resources.getDrawable(R.drawable.ic_icon_tabbar_home_active)
                        // Tabs 0 and 3 use dark status-bar text, while tabs 1, 2 and 4 use light
                        // text.
                        setStatusBarDarkText(window)
                    }
                    R.id.menu_travel -> {
                        index = 1
                        val menu = bnve.menu.getItem(1)
                        menu.icon = resources.getDrawable(R.drawable.ic_icon_tabbar_travel_active)
                        setStatusBarLightText(window)
                        (mSectionsPagerAdapter.instantiateItem(container, 1) as TravelFragment).refreshOnResume()
                    }
                    R.id.menu_qr_code -> {
                        index = 2
                        // Re-checks the role every time the QR tab is chosen, so a role change
                        // since the last check rebuilds page 2 before it is shown.
                        updateStaffTab()

                        val menu = bnve.menu.getItem(2)
                        menu.icon = resources.getDrawable(R.drawable.ic_tab_white)

                        // Page 2 may be the staff page instead of a QRFragment, so it is
                        // type-checked before show() is called.
                        if ((mSectionsPagerAdapter.instantiateItem(container, 2) is QRFragment)) {
                            (mSectionsPagerAdapter.instantiateItem(container, 2) as QRFragment).show()
                        }
                        setStatusBarLightText(window)
                    }
                    R.id.menu_life -> {
                        index = 3
                        val menu = bnve.menu.getItem(3)
                        menu.icon = resources.getDrawable(R.drawable.ic_icon_tabbar_service_active)
                        setStatusBarDarkText(window)

                    }
                    R.id.menu_mine -> {
                        index = 4
                        val menu = bnve.menu.getItem(4)
                        menu.icon = resources.getDrawable(R.drawable.ic_icon_tabbar_personal_active)
                        (mSectionsPagerAdapter.instantiateItem(container, 4) as PersonFragment).refreshUserProfile()
                        setStatusBarLightText(window)
                    }
                }

                MyApplication.prefsEditor.putInt("main_last_select_position", index).apply()

                // Undoes the fullscreen flag that the first-run guide sets, in case a tab is
                // chosen while it is still up.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = Color.TRANSPARENT
                }

                supportInvalidateOptionsMenu()
                if (item.itemId == R.id.menu_qr_code) {
                    if (MyApplication.hasRole(MyApplication.extension)) {
                        qr_code.setBackgroundResource(R.drawable.bg_tab_qr_off)
                        img_qr_ico.setImageResource(R.drawable.ic_tab_icon_staff_active)
                    } else {
                        qr_code.setBackgroundResource(R.drawable.bg_tab_pink_qr_off)
                        img_qr_ico.setImageResource(R.mipmap.icon_tabbar_qr_active)
                    }
                } else {
                    // 判断是否员工权限
                    if (MyApplication.hasRole(MyApplication.extension)) {
                        qr_code.setBackgroundResource(R.drawable.bg_tab_qr_off)
                        img_qr_ico.setImageResource(R.drawable.ic_tab_icon_staff)
                    } else {
                        qr_code.setBackgroundResource(R.drawable.bg_tab_red_qr_off)
                        img_qr_ico.setImageResource(R.mipmap.icon_tabbar_qr)
                    }
                    // Only non-QR selections clear FLAG_SECURE, so any screenshot blocking on the
                    // window is lifted when leaving the QR tab.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }

                // The event label carries the tab index, for example "index3" for the life tab.
                EventTracker.onEvent(context, "main_navigation_item_click_event", "main_navigation_channel", "index$index")

                // Returning true lets the bar mark the tapped item as selected.
                return true
            }
        })

        qr_code.setOnClickListener {
            // The QR button sits outside the bar, so it saves the tab and sets the active QR look
            // itself before switching to position 2.
            MyApplication.prefsEditor.putInt("main_last_select_position", 2).apply()
            if (MyApplication.hasRole(MyApplication.extension)) {
                qr_code.setBackgroundResource(R.drawable.bg_tab_qr_off)
                img_qr_ico.setImageResource(R.drawable.ic_tab_icon_staff_active)
            } else {
                qr_code.setBackgroundResource(R.drawable.bg_tab_pink_qr_off)
                img_qr_ico.setImageResource(R.mipmap.icon_tabbar_qr_active)
            }
            bnve.currentItem = 2
        }
        bnve.currentItem = lastSelectPosition

        // Persists the start tab so the payment-return path (launch code 101) can restore it next
        // time.
        MyApplication.prefsEditor.putInt("main_last_select_position", lastSelectPosition).apply()

        // The start tab bypasses the listener's styling here, so the active QR look is applied
        // directly when starting on tab 2.
        if (lastSelectPosition == 2) {
            if (MyApplication.hasRole(MyApplication.extension)) {
                qr_code.setBackgroundResource(R.drawable.bg_tab_qr_off)
                img_qr_ico.setImageResource(R.drawable.ic_tab_icon_staff_active)
            } else {
                qr_code.setBackgroundResource(R.drawable.bg_tab_pink_qr_off)
                img_qr_ico.setImageResource(R.mipmap.icon_tabbar_qr_active)
            }
        }

        // Baseline for updateStaffTab(), from hasRole() as the page built for position 2.
        isStaffMode = MyApplication.hasRole(MyApplication.extension)

        // The guide shows until any of its three views is tapped, and all three handlers record
        // the same dismissal.
        if (MyApplication.prefs.getBoolean("isFirstGuide", true)) {
            main_guide.visibility = View.VISIBLE
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            main_guide.setOnClickListener {
                MyApplication.prefsEditor.putBoolean("isFirstGuide", false).apply()
                main_guide.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            main_guide_image.setOnClickListener {
                MyApplication.prefsEditor.putBoolean("isFirstGuide", false).apply()
                main_guide.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            main_guide_qrcode.setOnClickListener {
                MyApplication.prefsEditor.putBoolean("isFirstGuide", false).apply()
                main_guide.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        // 权限
        if (MyApplication.prefs.getInt("firstOpen" + DeviceInfo.getVersionCode(context), -1) < 0) {
            RxPermissions(this)
                    .request(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .subscribe()
            MyApplication.prefsEditor.putInt("firstOpen" + DeviceInfo.getVersionCode(context), 1).apply()
        }
        checkAppVersion()

        // The flag is cleared before the request goes out, so the advert is attempted at most once
        // per install even when the request fails.
        if (MyApplication.prefs.getBoolean("isAdvertising", true)) {
            MyApplication.prefsEditor.putBoolean("isAdvertising", false).apply()
            fetchNewsAndShowAd()
        }
    }

    /**
     * 获取最新资讯并展示广告弹窗
     */
    private fun fetchNewsAndShowAd() {
        HttpRequest(context)
                .setUrl("https://mallapi.example/CMS/news/GetMetroNewsList")
                .addParam("PageIndex", "1")
                .addParam("Count", "6")
                .addParam("NewSite", "57")
                .addParam("Type", "2")
                .get(object : HttpRequest.Callback {
                    override fun onSuccess(result: Any?) {
                        // Switches to the UI thread because the result is used to show a dialog.
                        runOnUiThread {
                            val json = result as JSONObject
                            val newsArray = json.getJSONArray("NewsList")
                            // Only the first news entry is used; an empty "NewsList" shows
                            // nothing.
                            if (newsArray.length() > 0) {
                                val first = newsArray.getJSONObject(0)
                                val imgUrl = first.getString("Images")
                                val url = first.getString("Url")
                                showAdDialog(url, imgUrl)
                            }
                        }
                    }

                    // Errors are ignored, and since the flag is already cleared, no retry happens
                    // on a later launch.
                    override fun onError(code: Int, msg: String) {}
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result code 10099 is forwarded to the live travel page, and only a successful result
            // that carries data reaches it.
            10099 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val fragment = mSectionsPagerAdapter.instantiateItem(container, 1) as TravelFragment
                    fragment.handleActivityResult(data)
                }
            }
            // A successful 422 result puts the QR button back in its idle look for the current
            // role.
            422 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (MyApplication.hasRole(MyApplication.extension)) {
                        qr_code.setBackgroundResource(R.drawable.bg_tab_qr_off)
                        img_qr_ico.setImageResource(R.drawable.ic_tab_icon_staff)
                    } else {
                        qr_code.setBackgroundResource(R.drawable.bg_tab_red_qr_off)
                        img_qr_ico.setImageResource(R.mipmap.icon_tabbar_qr)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a scheme link moves the tab here; without one the current tab is kept.
        bnve.currentItem = linkedTab(intent, bnve.currentItem)
    }

    /** The tab that SchemeRouter's link (extra "schemeUri", smartmetro://main?index=N) names, else current. */
    private fun linkedTab(intent: Intent, current: Int): Int {
        // Returns current when the extra is missing or "index" is not an integer, for example
        // "?index=abc"; a parsed number is returned unchanged.
        val uri = intent.getParcelableExtra<Uri>("schemeUri") ?: return current
        return uri.getQueryParameter("index")?.toIntOrNull() ?: current
    }

    private fun checkAppVersion() {
        // With no cached version record, nothing happens at all, including the up-to-date
        // callback.
        val versionObj = MyApplication.cacheStore.getJson("ucity/push/version")
        if (versionObj != null) {
            Log.e("utag_pushversion", versionObj.toString())
            val versionCode = versionObj.getInt("InsideVersion")

            // An update is offered only when the server's internal version is strictly greater
            // than the installed version code; equal or lower calls VersionCheckHelper.onUpToDate.
            if (versionCode > DeviceInfo.getVersionCode(this)) {
                when (versionObj.getInt("Level")) {
                    0x00 -> {//关闭时不提示 升级弹窗展示
                        // Level 0 prompts once per server version: for example, server 25 over
                        // installed 24 with a stored 0 shows the dialog and stores 25, so the next
                        // launch sees 25 and skips it. Any level other than 0, 1 or 9 shows
                        // nothing.
                        if (MyApplication.prefs.getInt("tipUpdateVersion", 0) != versionCode) {
                            // commit writes synchronously, so the stored version is in place
                            // before the dialog appears.
                            MyApplication.prefsEditor.putInt("tipUpdateVersion", versionCode).commit()
                            val url = versionObj.getString("DownloadUrl")
                            val version = versionObj.getString("Version")
                            val text = versionObj.getString("Memo")
                            showUpdateDialog(url, false, version, text, versionCode.toString())
                        }
                    }
                    // Level 1 prompts on every launch while the server version is newer, because
                    // nothing is recorded.
                    0x01 -> {//忽略后版本更新再提示 升级弹窗展示
                        val url = versionObj.getString("DownloadUrl")
                        val version = versionObj.getString("Version")
                        val text = versionObj.getString("Memo")
                        showUpdateDialog(url, false, version, text, versionCode.toString())
                    }
                    // Only level 9 passes force = true, which turns cancel into an exit.
                    0x09 -> { //立即更新 升级弹窗 不能关
                        val url = versionObj.getString("DownloadUrl")
                        val version = versionObj.getString("Version")
                        val text = versionObj.getString("Memo")
                        showUpdateDialog(url, true, version, text, versionCode.toString())
                    }
                }
            } else {
                VersionCheckHelper.onUpToDate(this)
            }
        }
    }

    private fun createQrTabFragment(): Fragment {
        // Chooses the staff page or the QR page for position 2 from the current role, so both
        // onCreate and updateStaffTab build the same kind of page for a given role.
        return if (MyApplication.hasRole(MyApplication.extension)) IndexStaffFragment.newInstance() else QRFragment.newInstance("")
    }

    private fun updateStaffTab() {
        val currentStaffMode = MyApplication.hasRole(MyApplication.extension)
        // The QR page is rebuilt whenever hasRole() changes either way.
        if (isStaffMode != currentStaffMode) {
            isStaffMode = currentStaffMode
            list[2] = createQrTabFragment()
            // Because getItemPosition returns POSITION_NONE, this notify drops and re-adds every
            // page, not just position 2.
            mSectionsPagerAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        // Runs before super.onResume so a role change while away rebuilds page 2 before it is
        // re-shown.
        updateStaffTab()
        if (bnve.currentItem == 2) {
            if ((mSectionsPagerAdapter.instantiateItem(container, 2) is QRFragment)) {
                (mSectionsPagerAdapter.instantiateItem(container, 2) as QRFragment).show()
            }
        }

        super.onResume()
    }


    inner class SectionsPagerAdapter : FragmentStatePagerAdapter {

        /**
         * Replaced by the list given to the second constructor; the one-argument constructor
         * leaves it empty.
         */
        private var fragmentList: ArrayList<Fragment> = arrayListOf()

        constructor(fm: FragmentManager) : super(fm)

        constructor(fm: FragmentManager, list: ArrayList<Fragment>) : this(fm) {
            this.fragmentList = list
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            // Fixed at 5 pages, matching the five entries built in onCreate; a shorter list would
            // make getItem fail on a missing index.
            return 5
        }

        override fun getItemPosition(`object`: Any): Int {
            // 设置返回 POSITION_NONE 表示每次刷新都需要重新加载。
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Gives the inactive icon for a tab; tab 2 uses the same white icon when active and inactive,
     * and any index outside 0 to 4 falls back to the home icon.
     */
    fun getTabIcon(position: Int): Drawable {
        var icon: Drawable? = null
        when (position) {
            0 -> icon = resources.getDrawable(R.drawable.ic_icon_tabbar_home)
            1 -> icon = resources.getDrawable(R.drawable.ic_icon_tabbar_travel)
            2 -> icon = resources.getDrawable(R.drawable.ic_tab_white)
            3 -> icon = resources.getDrawable(R.drawable.ic_icon_tabbar_service)
            4 -> icon = resources.getDrawable(R.drawable.ic_icon_tabbar_personal)
            else -> icon = resources.getDrawable(R.drawable.ic_icon_tabbar_home)
        }

        return icon
    }

    // 切换到指定标签页
    fun selectTab(i:Int)
    {
        // Moves the bar and the pager to tab i with no range check, so i should be 0 to 4.
        bnve.currentItem = i;
    }

    // 广告浮层
    fun showAdDialog(url: String, imageUrl: String) {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.Dialog)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_advertising, null)
        dialogBuilder.setView(dialogView)
        // Not cancelable, so the close button is the only way to leave the advert.
        dialogBuilder.setCancelable(false)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        // Loads the image into the advert view with corners of 6 dp, converted to pixels for this
        // context.
        MyApplication.dataHelper.loadImage(dialogView.iv_advertising, imageUrl, AppUtils.dp(6f, context))

        // Tapping the image opens the link in the web page screen, which asks for login, and
        // leaves the advert dialog open behind it.
        dialogView.iv_advertising.setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java)
                    .putExtra("URL", url)
                    .putExtra("hideMenu", true)
                    .putExtra("needLogin", true)
                    .putExtra("hideProgress", true)
                    .putExtra("hidetoolbar", false))
        }

        dialogView.btn_advertising.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    // 更新对话框
    private fun showUpdateDialog(destUrl: String, force: Boolean, version: String, text: String, versionCode: String) {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.Dialog)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update, null)
        dialogBuilder.setView(dialogView)
        // Back-press cannot close the dialog, so in forced mode the only choices are update or
        // exit.
        dialogBuilder.setCancelable(false)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        dialogView.tv_update_version.text = version
        dialogView.tv_update_info.text = text
        // Both modes use the same button layout, and only the cancel label and the behaviour of
        // the two buttons differ.
        if (force) {
            dialogView.tv_update_force.visibility = View.GONE
            dialogView.layout_update_no_force.visibility = View.VISIBLE
            dialogView.tv_update_cancel.text = "退出"
            dialogView.tv_update_cancel.setOnClickListener {
                alertDialog.dismiss()
                EventTracker.onEvent(context, "update_choose_click_event", "update_choose_channel", "exit")
                // Forced mode ends the whole process instead of just the screen when the user
                // refuses the update.
                System.exit(0)
            }
            // In forced mode the dialog stays open while the download starts, so the user cannot
            // go back into the app.
            dialogView.tv_update.setOnClickListener {
                EventTracker.onEvent(context, "update_choose_click_event", "update_choose_channel", "update")
                requestStoragePermission(destUrl, versionCode)
            }
        } else {
            dialogView.tv_update_force.visibility = View.GONE
            dialogView.layout_update_no_force.visibility = View.VISIBLE
            dialogView.tv_update_cancel.text = "忽略"
            dialogView.tv_update_cancel.setOnClickListener {
                EventTracker.onEvent(context, "update_choose_click_event", "update_choose_channel", "ignore")
                alertDialog.dismiss()
            }
            dialogView.tv_update.setOnClickListener {
                // The optional dialog closes before asking for storage permission.
                alertDialog.dismiss()
                EventTracker.onEvent(context, "update_choose_click_event", "update_choose_channel", "update")
                requestStoragePermission(destUrl, versionCode)
            }
        }
    }

    // 下载APK并安装
    private fun requestStoragePermission(url: String, versionCode: String) {
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(Consumer<Boolean> { granted ->
                            if (granted) {
                                ApkInstaller.install(url, versionCode, this@MainActivity)
                            } else {
                                MyApplication.showToast("权限被拒绝")
                            }
                        }
                )
    }
}
