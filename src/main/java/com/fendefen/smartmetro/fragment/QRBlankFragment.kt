/*
 * Shows a placeholder page with a single button that sends the user down a setup path. A click
 * first requires a login, launching the login screen if there is none. For a logged-in user with
 * no bound card, it opens WebViewActivity on a payment-management page. Once logged in with a card
 * bound, the click does nothing.
 */
package com.fendefen.smartmetro.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.customview.BasePageFragment
import com.fendefen.smartmetro.myapplication.MyApplication

class QRBlankFragment : BasePageFragment() {
    private var viewCache: HashMap<*, *>? = null
    private var argParam1: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // argParam1 stays null when the fragment is created without arguments or without a
            // "param1" entry.
            argParam1 = arguments!!.getString("param1")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_blank_qr, container, false)
        val mBtn = view.findViewById(R.id.btn_binding) as Button
        mBtn.setOnClickListener({
            if (!MyApplication.isLoggedIn()) {
                MyApplication.startLoginActivity(context)
                // Returning here means the card check only ever runs for logged-in users.
                return@setOnClickListener
            }
            if (!MyApplication.isCardBound()) {
                // The extras tell WebViewActivity to hide its menu and progress indicator, keep
                // its toolbar, and mark the page as needing login.
                startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", "https://pay.transit.example:10010/h5/source/pay-list.html").putExtra("hideMenu", true)
                        .putExtra("title", "\u652f\u4ed8\u7ba1\u7406").putExtra("hideProgress", true).putExtra("hidetoolbar", false).putExtra("needLogin", true))
            }
        })
        return view
    }

    override fun loadData() {}

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is cleared after the base teardown each time the view is destroyed, so a
        // recreated view starts with it empty.
        clearViewCache()
    }

    companion object
}
