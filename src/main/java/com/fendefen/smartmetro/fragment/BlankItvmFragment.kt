/*
 * Shows a layout whose buy button opens the buy-ticket-station page in a separate WebViewActivity
 * rather than inside this fragment. onCreate copies the "param1" argument into param, and the
 * click listener is attached each time onCreateView inflates a fresh view.
 */
package com.fendefen.smartmetro.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.WebViewActivity

/**
 * A simple [Fragment] subclass.
 */
class BlankItvmFragment : Fragment() {

    private var param: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param = it.getString("param1")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_blank_itvm, container, false)
        rootView.findViewById<TextView>(R.id.tv_buy).setOnClickListener {
            // The page address goes under "URL", the same key the web fragment uses when it opens
            // pages there; both hide flags are passed as true.
            startActivity(Intent(context, WebViewActivity::class.java)
                    .putExtra("URL", "https://app.transit.example:10010/transit_app_H5/source/buy-ticket-station.html")
                    .putExtra("hideMenu",true)
                    .putExtra("hideProgress",true))
        }
        return rootView
    }

    companion object
}
