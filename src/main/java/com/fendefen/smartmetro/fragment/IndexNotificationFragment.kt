/*
 * Shows one station notice. The factory wraps a string map in the arguments bundle, onCreate reads
 * it back into params, and onCreateView copies four of its entries into the layout's text views.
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
 * Use the [IndexNotificationFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class IndexNotificationFragment : Fragment() {

    /**
     * Starts empty, so the view still builds when no arguments were set; an absent key yields
     * null, which toString turns into the text "null".
     */
    private var params:HashMap<String,Any> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The bundle holds the HashMap<String, String> from newInstance; reading it as
            // HashMap<String, Any> works because every String is an Any.
            params = it.getSerializable("param1") as HashMap<String, Any>
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_notification, container, false)
        rootView.findViewById<TextView>(R.id.tv_station_name).text = params["StationName"].toString()
        // The 号线 suffix is appended to the value, so a LineID of "3" shows as "3号线"; the next two
        // lines append the same suffix.
        rootView.findViewById<TextView>(R.id.tv_station_lines).text = params["LineID"].toString() + "号线"
        rootView.findViewById<TextView>(R.id.tv_station_name_bottom).text = params["EndStationName"].toString() + "号线"
        rootView.findViewById<TextView>(R.id.tv_station_name_remake).text = params["Remark"].toString() + "号线"
        return rootView
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment IndexNotificationFragment.
         */
        fun newInstance(param1: HashMap<String, String>) =
                IndexNotificationFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("param1", param1)
                    }
                }
    }
}
