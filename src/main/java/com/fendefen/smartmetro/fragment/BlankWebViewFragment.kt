/*
 * Hosts an embedded web page and connects it to native code. onCreateView inflates the layout,
 * stores it in rootView and calls initWebView. initWebView installs the navigation and error
 * client, the dialog client, the settings, a bridge handler and a JavaScript interface object, and
 * loads a page only after all of these, so every hook is in place before the first request. Links
 * are never followed in place: each goes either to the system or to a new WebViewActivity.
 */
package com.fendefen.smartmetro.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.customview.NestedWebView
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.common.NetworkUtils
import com.fendefen.smartmetro.myapplication.MyApplication

import org.json.JSONException

/**
 * A simple [Fragment] subclass.
 * Use the [BlankWebViewFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class BlankWebViewFragment : Fragment() {

    private var param: String? = null
    private lateinit var rootView: View
    /**
     * A bundled asset page, shown when the main document fails to load, when there is no network
     * at start-up, and when page script calls goError.
     */
    private val errorUrl = "file:///android_asset/err.html"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param = it.getString("param1")

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_blank_web_view, container, false)
        initWebView()
        return rootView
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment BlankWebViewFragment.
         */
        fun newInstance(param1: String): BlankWebViewFragment {

            val fragment = BlankWebViewFragment()
            val args = Bundle()
            // Stored under "param1", the key onCreate reads back; because it is part of the
            // arguments bundle, it is restored when the system recreates the fragment.
            args.putString("param1", param1)

            fragment.arguments = args
            return fragment
        }
    }

    @SuppressLint("JavascriptInterface", "SetTextI18n")
    private fun initWebView() {
        // webView的一些设置
        rootView.findViewById<NestedWebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // This is the older error callback. From Android 6.0 the request-based overload below
            // handles errors, so this one returns at once on those versions.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                rootView.findViewById<NestedWebView>(R.id.webview).loadUrl(errorUrl)

            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                //这方法在6.0才出现 显示主界面的错误页面

                if (request.isForMainFrame)
                    // Only a failure of the top-level document swaps in the error page; a failed
                    // image or script inside a page that otherwise loaded leaves that page
                    // showing.
                    rootView.findViewById<NestedWebView>(R.id.webview).loadUrl(errorUrl)
            }

            // Intercepts every navigation and always returns true, so this web view never leaves
            // its current page. URLs containing "alipay" or "ucityApp", and tel: links, go to the
            // system as ACTION_VIEW; anything else, such as an https link to another page, opens
            // in a new WebViewActivity.
            override fun shouldOverrideUrlLoading(view: WebView, newurl: String):Boolean {
                try {
                    if (newurl.contains("alipay") || newurl.contains("ucityApp") || newurl.startsWith("tel:")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(newurl))
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                        } catch (e: Exception) {
                            // If no installed app can handle the URL, startActivity throws; the
                            // error is only logged, and the link still counts as handled.
                            e.printStackTrace()
                        }

                        return true
                    } else {
                        // activity!! throws when the fragment is detached; the outer catch logs
                        // this, and the navigation is dropped.
                        activity!!.startActivity(Intent(this@BlankWebViewFragment.context, WebViewActivity::class.java).putExtra("URL", newurl))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return true
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler!!.cancel()// 证书错误时取消加载
            }

        }
        rootView.findViewById<NestedWebView>(R.id.webview).webChromeClient = object : WebChromeClient() {

            // Replaces the page's alert() with a native dialog. Returning true tells the web view
            // that the alert is handled, and result.confirm() on the button releases the script
            // waiting on alert().
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {

                val builder = AlertDialog.Builder(this@BlankWebViewFragment.context)
                // 弹框显示标题
                builder.setTitle("提示")
                builder.setMessage(message)
                builder.setPositiveButton("确定") { dialog, which -> result.confirm() }

                builder.show()
                return true
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                return true
            }

        }

        // Where a setting is called twice below, the later call wins: zoom support ends up off,
        // built-in zoom ends up on with its on-screen controls hidden, and the app cache ends up
        // on.
        val settings = rootView.findViewById<NestedWebView>(R.id.webview).getSettings()
        settings.setJavaScriptEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // http内容不在https页面中加载，页面及其桥接只走https
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        //设置允许直接通过js打开页面
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        // 允许访问文件
        settings.setAllowFileAccess(true)
        // 支持缩放
        //设置支持缩放
        //设置是否显示控制图标
        settings.setSupportZoom(true)
        settings.setDisplayZoomControls(false)
        settings.setBuiltInZoomControls(false)
        settings.setSupportZoom(false)
        settings.setBuiltInZoomControls(true)
        settings.setDomStorageEnabled(true) // dom 可访问
        settings.setDatabaseEnabled(true)
        settings.setAppCacheEnabled(true)// 缓存
        settings.setLoadWithOverviewMode(true) // 缩放至屏幕的大小
        settings.setUseWideViewPort(true) // 将图片调整到适合webview的大小

        settings.textZoom = 100 // 设置文本缩放百分比
        // 获取手机已经设置的UA信息
        var userAgent = settings.getUserAgentString()
        // 拼接自定义信息
        userAgent = userAgent + " smartmetro/" + AppUtils.getVersion(context)

        // The result is the device's default user agent followed by " smartmetro/" and whatever
        // AppUtils.getVersion returns, so every request from this view carries that marker.
        settings.setUserAgentString(userAgent)

        rootView.findViewById<NestedWebView>(R.id.webview).setInitialScale(100)
        // 这一句为对test页面进行调法，仅调试版可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Kotlin's infix and binds tighter than !=, so the check reads (flags and
            // FLAG_DEBUGGABLE) != 0. The switch is static, so it enables remote debugging for
            // every web view in the process.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // js调用Java
        rootView.findViewById<NestedWebView>(R.id.webview).registerHandler("submitFromWeb", BridgeHandler { data, function ->
            function.onCallBack("submitFromWeb exe, response data from Java")
        })
        settings.setAppCacheEnabled(true)

        // Once added below as "ucityApp", each @JavascriptInterface method can be called from page
        // script as ucityApp.name(); such calls arrive on a WebView background thread, not the
        // main thread.
        val jsInterface = object {
            @JavascriptInterface
            fun getUserInfo(callback: String) {
            }

            @JavascriptInterface
            @Throws(JSONException::class)
            fun getDevicesInformation(): String {
                return AppUtils.getDevicesInformations(this@BlankWebViewFragment.getContext())
            }

            @JavascriptInterface
            fun getToken(): String {
                return MyApplication.prefs.getString("token", "")
            }

            @JavascriptInterface
            fun getStatusBarHeight(): Int {
                return AppUtils.statusBarHeight(this@BlankWebViewFragment.activity)
            }

            @JavascriptInterface
            fun canGoback(): Boolean {
                return rootView.findViewById<NestedWebView>(R.id.webview).canGoBack()
            }

            @JavascriptInterface
            fun config() {

            }

            @JavascriptInterface
            fun goError() {
                // Because bridge calls arrive off the main thread, the load is posted to the view
                // so that it runs on the UI thread, which WebView requires.
                rootView.findViewById<NestedWebView>(R.id.webview).post { rootView.findViewById<NestedWebView>(R.id.webview).loadUrl(errorUrl) }
            }

            @JavascriptInterface
            fun openAsNewWebpage(title: String, url: String, hideMenu: Boolean, hideProgress: Boolean, hideToolbar: Boolean) {
                val intent = Intent(this@BlankWebViewFragment.context, WebViewActivity::class.java)
                intent.putExtra("URL", url).putExtra("title", title).putExtra("hideMenu", hideMenu).putExtra("hideProgress", hideProgress).putExtra("hidetoolbar", hideToolbar)
                // The extra keys have to match what WebViewActivity reads; the toolbar flag uses
                // the lower-case key "hidetoolbar".
                startActivity(intent)
            }

            @JavascriptInterface
            fun onBindBankCardSuccess() {

            }

            @JavascriptInterface
            fun reloadWebview() {
                // Posted for the same reason as goError: reload has to run on the UI thread.
                rootView.findViewById<NestedWebView>(R.id.webview).post { rootView.findViewById<NestedWebView>(R.id.webview).reload() }
            }

            @JavascriptInterface
            fun finish() {
            }
        }
        /**
         * 创建JS接口对象
         */
        rootView.findViewById<NestedWebView>(R.id.webview).addJavascriptInterface(jsInterface, "ucityApp")
        // Connectivity is checked only once, when the view is created; a load that fails later is
        // handled by the onReceivedError overrides.
        if (!NetworkUtils.isConnected(context)) {
            rootView.findViewById<NestedWebView>(R.id.webview).loadUrl(errorUrl)
        } else {
            rootView.findViewById<NestedWebView>(R.id.webview).loadUrl("https://app.transit.example:10010/transit_app_H5/source/app-news-index.html")
        }


    }
}
