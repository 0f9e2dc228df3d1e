/*
 * Inflates fragment_service_plan and fills its plan text from the premium name and price strings,
 * with no server request.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R

/**
 * Plain page of the premium plan: its name and price.
 */
class ServicePremiumDefaultFragment : BaseFragment() {

    companion object {
        fun newInstance(): ServicePremiumDefaultFragment {
            return ServicePremiumDefaultFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_service_plan, container, false)
        val planTextView = view.findViewById<TextView>(R.id.plan_text_view)
        // A literal " - $" joins the two strings: a name "N" and a price "P" show as "N - $P".
        planTextView.text = getString(R.string.v2_service_level_premium) + " - $" + getString(R.string.v2_service_premium_price)
        return view
    }
}
