/*
 * Shows the smart alert menu with a geofence entry and an auto reminder entry, each with a status
 * label. onCreateView registers a logout handler for token expiry, hides the geofence button when
 * the current flavor lacks geofencing, and binds the status views. onResume then fills the labels.
 * The geofence status is rebuilt from GlobalInfo each time the fragment returns to the foreground,
 * for example after GeoFencingActivity closes.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper

class SmartAlertFragment : CommandFragment() {
    /**
     * Assigned in onCreateView and read in onResume, which the fragment lifecycle runs afterwards.
     */
    private lateinit var geo_status: TextView
    private lateinit var remind_status: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registers a listener that logs the user out through the hosting activity when the token
        // expires; the cast succeeds only if that activity is a SingleFragmentActivity.
        CommandFragment.addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        val rootView = inflater.inflate(R.layout.fragment_settings_smartalert, container, false)

        val button_geo_fence = rootView.findViewById<View>(R.id.geo_fence_button)
        val flavorInstance = FlavorFactory.getFlavorInstance()
        if (flavorInstance.isSupportGeofencing) {
            button_geo_fence.visibility = View.VISIBLE
        } else {
            button_geo_fence.visibility = View.GONE
        }
        button_geo_fence.setOnClickListener {
            startNewActivity(false, GeoFencingActivity.newIntent(context))
        }

        val button_auto_reminder = rootView.findViewById<View>(R.id.auto_reminder_button)
        button_auto_reminder.setOnClickListener {
            // Intentionally does nothing
        }

        geo_status = rootView.findViewById<TextView>(R.id.geo_status)
        remind_status = rootView.findViewById<TextView>(R.id.auto_reminder_status)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        if (GlobalInfo.sEnableGeoFencing == false) {
            geo_status.setText(R.string.v2_de_status_off)
        } else {
            geo_status.setText(R.string.v2_de_status_on)
        }

        // The reminder label is set to the same string on every resume, independent of any stored
        // setting.
        remind_status.setText(R.string.v2_enable)
    }

    companion object {
        fun newInstance(): SmartAlertFragment {
            return SmartAlertFragment()
        }
    }
}
