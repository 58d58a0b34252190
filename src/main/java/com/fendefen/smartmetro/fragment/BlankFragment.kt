/*
 * Shows a fixed greeting with an optional string argument appended: onCreate copies "param1" from
 * the arguments into param, and onCreateView, which runs afterwards, writes the greeting into the
 * layout's text view.
 */
package com.fendefen.smartmetro.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fendefen.smartmetro.R

/**
 * A simple [Fragment] subclass.
 */
class BlankFragment : Fragment() {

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
        val rootView = inflater.inflate(R.layout.fragment_blank, container, false)
        // With no arguments or no "param1" entry, param stays null, and string concatenation
        // renders it as the text "null", giving "hello worldnull".
        rootView.findViewById<TextView>(R.id.text).text = "hello world" + param
        return rootView
    }

    companion object
}
