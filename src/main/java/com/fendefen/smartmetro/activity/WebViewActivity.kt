package com.fendefen.smartmetro.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.myapplication.MyApplication
import com.fendefen.smartmetro.util.AppUtils
import kotlinx.android.synthetic.main.activity_web_view.*

/**
 * Shows one web page: "URL", or the HTML of "htmlData" (the bank's page). "title" names it;
 * "hideMenu", "hideProgress" and "hidetoolbar" hide those parts; "needLogin" pages ask for a login
 * first; "OrderCode" goes to the page as a query parameter. The bank page reports a bound card
 * through ucityApp.onBindBankCardSuccess, which closes this screen with RESULT_OK and "bankCode".
 */
class WebViewActivity : BaseActivity() {

    private val errorUrl = "file:///android_asset/err.html"
    private var hideMenu = false

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        if (intent.getBooleanExtra("needLogin", false) && !MyApplication.isLoggedIn()) {
            MyApplication.startLoginActivity(context)
            finish()
            return
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.icon_back)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        tv_title.text = intent.getStringExtra("title") ?: ""
        hideMenu = intent.getBooleanExtra("hideMenu", false)
        if (intent.getBooleanExtra("hidetoolbar", false)) {
            toolbar.visibility = View.GONE
        }
        if (intent.getBooleanExtra("hideProgress", false)) {
            progress_bar.visibility = View.GONE
        }

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.userAgentString = webview.settings.userAgentString + " smartmetro/" + AppUtils.getVersion(context)
        webview.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) view.loadUrl(errorUrl)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http") || url.startsWith("file")) {
                    return false
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
        }
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress_bar.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                if (tv_title.text.isEmpty()) tv_title.text = title
            }

            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(context).setTitle("提示").setMessage(message)
                        .setPositiveButton("确定", JsConfirmClickListener(result))
                        .setNegativeButton("取消") { _, _ -> result.cancel() }
                        .setCancelable(false).show()
                return true
            }
        }
        webview.registerHandler("submitFromWeb", SubmitFromWebHandler)
        webview.addJavascriptInterface(object {
            @JavascriptInterface
            fun getToken(): String = MyApplication.prefs.getString("token", "")!!

            @JavascriptInterface
            fun onBindBankCardSuccess() {
                runOnUiThread {
                    setResult(Activity.RESULT_OK, Intent().putExtra("bankCode", intent.getStringExtra("bankCode")))
                    finish()
                }
            }

            @JavascriptInterface
            fun finish() {
                runOnUiThread { this@WebViewActivity.finish() }
            }
        }, "ucityApp")

        val htmlData = intent.getStringExtra("htmlData")
        val url = intent.getStringExtra("URL") ?: ""
        val orderCode = intent.getStringExtra("OrderCode")
        when {
            htmlData != null -> webview.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null)
            orderCode != null -> webview.loadUrl(url + (if (url.contains("?")) "&" else "?") + "OrderCode=" + orderCode)
            else -> webview.loadUrl(url)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!hideMenu) menuInflater.inflate(R.menu.menu_web, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_refresh) {
            webview.reload()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (webview.canGoBack()) webview.goBack() else super.onBackPressed()
    }
}
