/*
 * Inflates the monthly-pass layout as a BasePageFragment page; onCreate copies the "param1"
 * argument into param, and the loadData override is empty, so no data is fetched.
 */
package com.fendefen.smartmetro.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.customview.BasePageFragment

/**
 * A simple [Fragment] subclass.
 */
class MonthlyPassFragment : BasePageFragment() {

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
        return inflater.inflate(R.layout.fragment_monthly_pass, container, false)
    }

    override fun loadData() {

    }

    companion object
}
