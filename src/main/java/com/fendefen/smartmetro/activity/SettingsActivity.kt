/*
 * Settings screen: onCreate sets up the toolbar and status bar, then gives each row a click
 * handler that opens another activity, opens the store listing, or shows a dialog. Clearing the
 * cache and logging out each go through a confirmation dialog, and their negative buttons use the
 * shared dismiss-only listeners. Sharing decodes a bundled image and builds the full image plus a
 * size-capped thumbnail from compressThumbnail. It tags the request with buildTransactionId and
 * sends it through MyApplication.wxApi. The logout path clears user data and returns RESULT_OK to
 * the caller.
 */
package com.fendefen.smartmetro.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.utils.CacheManager2
import com.fendefen.smartmetro.myapplication.MyApplication

import java.io.ByteArrayOutputStream

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.icon_back)//修改toolbar返回键
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        toolbar.setNavigationOnClickListener {
            // overridePendingTransition must come right after finish so the slide animation
            // applies to this exit.
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }

        val topBar = findViewById<View>(R.id.top_bar)
        setPaddingBar(topBar)

        //初始化版本号
        val tv_version: TextView = findViewById(R.id.tv_version)
        // Shown as the version label, one space, then the version string from AppUtils.
        tv_version.text = getString(R.string.version) + " " + AppUtils.getVersion(context)

        //进入about界面
        val rl_about: RelativeLayout = findViewById(R.id.rl_about)
        rl_about.setOnClickListener { startActivity(Intent(context, AboutActivity::class.java)) }

        //tv_cache_size 显示缓存大小
        val tv_cache_size: TextView = findViewById(R.id.tv_cache_size)
        // The size is computed once here and recomputed only after a successful clear below.
        tv_cache_size.text = CacheManager2.getCacheSize(context)
        val rl_cache_clear: RelativeLayout = findViewById(R.id.rl_cache_clear)
        rl_cache_clear.setOnClickListener {
            //清理缓存弹窗提示
            AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否清理缓存？")
                    .setPositiveButton("确认")  { di, _ ->
                        MyApplication.cacheStore.close()
                        CacheManager2.clearAllCache(context)
                        MyApplication.showToast("清理完成。")
                        // Looks the label up again and rewrites it so the screen shows the size
                        // after clearing.
                        val tv_cache_size: TextView = findViewById(R.id.tv_cache_size)
                        tv_cache_size.text = CacheManager2.getCacheSize(context)
                        di.dismiss()
                        MyApplication.initCacheStore(getApplicationContext())
                    }
                    .setNegativeButton("取消", CacheCancelListener)
                    .create().show()
        }

        val rl_exit_login: RelativeLayout = findViewById(R.id.rl_exit_login)
        rl_exit_login.setOnClickListener { showLogoutDialog() }

        val rl_account: RelativeLayout = findViewById(R.id.rl_account)
        rl_account.setOnClickListener { startActivity(Intent(context, SettingAccountActivity::class.java)) }
        val rl_display: RelativeLayout = findViewById(R.id.rl_display)
        rl_display.setOnClickListener{ startActivity(Intent(context, SettingDisplayActivity::class.java)) }
        val rl_api: RelativeLayout = findViewById(R.id.rl_api)
        rl_api.setOnClickListener { startActivity(Intent(context, SettingApiUrlActivity::class.java)) }
        val rl_market: RelativeLayout = findViewById(R.id.rl_market)
        rl_market.setOnClickListener {
            try {
                // A market URI keyed by this app's package name; if no installed app handles it,
                // the exception is swallowed and the tap does nothing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (anfe: ActivityNotFoundException) {
                // 没有可打开应用市场的应用时忽略
            }
        }

        val rl_push: RelativeLayout = findViewById(R.id.rl_push)
        rl_push.setOnClickListener { startActivity(Intent(context, SettingPushActivity::class.java)) }

        val rl_help_feedback: RelativeLayout = findViewById(R.id.rl_help_feedback)
        rl_help_feedback.setOnClickListener { startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", "https://mallstatic.example/info/Questions&Suggestions.html")) }

        // TextUtils.isEmpty treats null and "" alike, so the logout row is hidden whenever there
        // is no token.
        rl_exit_login.visibility = if (TextUtils.isEmpty(MyApplication.token)) View.GONE else View.VISIBLE

        //显示分享的dialog
        val rl_share: RelativeLayout = findViewById(R.id.rl_share)
        rl_share.setOnClickListener {
            val singleArrays = arrayOf("分享到微信好友", "分享到微信朋友圈")
            AlertDialog.Builder(context)
                    .setTitle("分享")
                    .setItems(singleArrays) { dialog, which ->
                        when (which) {
                            // Index 0 and 1 follow the order of singleArrays: friend chat first,
                            // timeline second.
                            0 -> shareToWeChat(SendMessageToWX.Req.WXSceneSession)
                            1 -> shareToWeChat(SendMessageToWX.Req.WXSceneTimeline)
                        }
                        dialog.dismiss()
                    }.create().show()
        }
    }


    /**
     * 分享图片到微信
     * @param scene 微信好友或者朋友圈
     */
    fun shareToWeChat(scene: Int) {
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.icon_share)
        val imgObj = WXImageObject(bmp)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        // The thumbnail is a fifth of each dimension, so a 500×400 icon gives 100×80; bmp is
        // recycled only after this scaled copy has been made from it.
        val thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.width / 5, bmp.height / 5, true)
        bmp.recycle()
        // The thumbnail byte array is capped near 28 KB (28 × 1024 = 28672 bytes) by
        // compressThumbnail.
        msg.thumbData = compressThumbnail(thumbBmp, 28 * 1024)
        val req = SendMessageToWX.Req()
        // The transaction id is the type prefix followed by the current millisecond count, so
        // requests sent in different milliseconds differ.
        req.transaction = buildTransactionId("img")
        req.message = msg
        req.scene = scene
        MyApplication.wxApi.sendReq(req)
    }


    //压缩成缩略图，超过maxSize字节时逐步降低JPEG质量
    fun compressThumbnail(bitmap: Bitmap, maxSize: Int): ByteArray {
        var quality = 100
        var baos = ByteArrayOutputStream()
        // The first pass is PNG, which ignores the quality value; JPEG is used only if that output
        // exceeds maxSize.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos)
        // The JPEG qualities tried are 100, 90 and so on down to 20, nine passes at most; the loop
        // stops once quality reaches 10. If even quality 20 is over maxSize, that larger output is
        // returned as is.
        while (baos.toByteArray().size > maxSize &&
                quality != 10) {
            // The reset is needed because compress appends, so without it each pass would add to
            // the previous bytes.
            baos.reset()//置为空
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            quality -= 10
        }
        return baos.toByteArray()
    }

    /**
     * 构造唯一标识
     * @param type 分享类型前缀
     */
    private fun buildTransactionId(type: String?): String {
        return when {
            // A null type yields only the millisecond count; "img" yields that count prefixed with
            // "img".
            type == null -> System.currentTimeMillis().toString()
            else -> type + System.currentTimeMillis()
        }
    }


    //弹窗提示框
    private fun showLogoutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示").setMessage("是否确定退出登录？").setPositiveButton("确认") { dialog, which ->
            dialog.dismiss()
            MyApplication.clearUserData()
            // setResult has to come before finish for the caller to receive RESULT_OK.
            setResult(Activity.RESULT_OK)
            finish()
        }.setNegativeButton("取消", LogoutCancelListener)
        builder.create().show()
    }
}
