/*
 * Inflates fragment_service_plan and fills its plan text from two string resources, with no server
 * request.
 */
package com.garlenex.fourSecure.drawerMenu.service.basic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R

/**
 * Plain page of the basic plan: its name and price.
 */
class ServiceBasicDefaultFragment : BaseFragment() {

    companion object {
        fun newInstance(): ServiceBasicDefaultFragment {
            return ServiceBasicDefaultFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_service_plan, container, false)
        val planTextView = view.findViewById<TextView>(R.id.plan_text_view)
        // A literal " - $" joins the two strings: a name "N" and a price "P" show as "N - $P".
        planTextView.text = getString(R.string.v2_service_level_basic) + " - $" + getString(R.string.v2_service_basic_price)
        return view
    }
}
