/*
 * Shows the premium plus plan as one line of text, built from two string resources: the plan's
 * name and its price.
 */
package com.garlenex.fourSecure.drawerMenu.service.premiumPlus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R

/**
 * Plain page of the premium plus plan: its name and price.
 */
class ServicePremiumPlusDefaultFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment is created without a bundle.
         */
        fun newInstance(): ServicePremiumPlusDefaultFragment {
            return ServicePremiumPlusDefaultFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.fragment_service_plan, container, false)
        val planTextView = view.findViewById<TextView>(R.id.plan_text_view)
        // The two resources are joined by " - $", so a name N and a price P give the text "N -
        // $P".
        planTextView.text = getString(R.string.v2_service_level_premium_plus) + " - $" + getString(R.string.v2_service_premium_plus_price)
        return view
    }
}
