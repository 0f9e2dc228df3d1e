/*
 * Opens the time zone screen in one of two modes, chosen by which factory builds the intent. The
 * target extra tells the hosted fragment whether to save the zone for the panel or for one IP
 * camera. The panel mode also passes the current zone so it can be preselected. The camera mode
 * passes a MAC address instead.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hold fragment of TimeZoneFragment
 */

class TimeZoneActivity : SingleFragmentActivity() {
    /**
     * Gives a new TimeZoneFragment to the base activity to host; the fragment reads its inputs
     * from this activity's intent, not from arguments.
     */
    override fun createFragment(): Fragment {
        return TimeZoneFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the layout has no R.id.toolbar, findViewById returns null and setting the title
        // throws.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_timezone)
        setSupportActionBar(toolbar)
    }

    companion object {
        const val EXTRA_TIME_ZONE_TARGET = "time_zone_target"

        const val EXTRA_TIME_ZONE = "time_zone"
        const val TARGET_PANEL = 1
        const val EXTRA_IP_CAM_MAC = "ip_cam_mac"
        const val TARGET_IP_CAM = 2

        /**
         * Panel mode: the target is TARGET_PANEL and the current zone string comes along, so the
         * spinner opens on it.
         */
        fun newIntentFromPanel(packageContext: Context, timeZone: String): Intent {
            val intent = Intent(packageContext, TimeZoneActivity::class.java)
            intent.putExtra(EXTRA_TIME_ZONE_TARGET, TARGET_PANEL)
            intent.putExtra(EXTRA_TIME_ZONE, timeZone)
            return intent
        }

        /**
         * Camera mode: the target is TARGET_IP_CAM and only the MAC is sent; the fragment fetches
         * the camera's current zone itself.
         */
        fun newIntentFromIPCam(packageContext: Context, ipCamMac: String): Intent {
            val intent = Intent(packageContext, TimeZoneActivity::class.java)
            intent.putExtra(EXTRA_TIME_ZONE_TARGET, TARGET_IP_CAM)
            intent.putExtra(EXTRA_IP_CAM_MAC, ipCamMac)
            return intent
        }
    }
}
