/*
 * Hosts the user selection screen for one healthcare device, identified by area and zone, and
 * titles its toolbar after that device. newIntent packs the current user, area and zone into
 * extras, and onCreate reads them back into fields that createFragment passes to the fragment.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.MedicalsCenter

class HCUserSelectActivity : SingleFragmentActivity() {

    /**
     * When an extra is absent these defaults apply: user 0 and empty area and zone.
     */
    private var mCurrentUser: Int = 0;
    private var mDeviceArea = ""
    private var mDeviceZone = ""

    override fun createFragment(): Fragment {
        return HCUserSelectFragment.newInstance(mCurrentUser, mDeviceArea, mDeviceZone);
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        // Read before super.onCreate so any createFragment call made during the base class's
        // onCreate gets these values, not the defaults.
        mCurrentUser = intent.getIntExtra(EXTRA_CURRENT_USER, 0);
        mDeviceArea = intent.getStringExtra(EXTRA_AREA) ?: ""
        mDeviceZone = intent.getStringExtra(EXTRA_ZONE) ?: ""

        super.onCreate(savedInstanceState);
        // set toolbar
        if (supportActionBar != null) {

            // With no matching device, the toolbar keeps its default title.
            val medical = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)

            if (medical != null) {
                val name = medical.name
                // set name
                if (name == null || name.length == 0) {

                    val type = medical.type
                    supportActionBar!!.title = UIHelper.mapTypeToReadableTypeNameByType(type)

                } else {
                    supportActionBar!!.title = medical.name
                }
            }


        }

    }

    companion object {
        var EXTRA_CURRENT_USER = "current_user"
        var EXTRA_AREA = "device_area"
        var EXTRA_ZONE = "device_zone"

        /**
         * Uses the same keys that onCreate reads back.
         */
        fun newIntent(packageContext: Context, current_user: Int, device_area: String, device_zone: String): Intent {
            val intent = Intent(packageContext, HCUserSelectActivity::class.java)
            intent.putExtra(EXTRA_CURRENT_USER, current_user)
            intent.putExtra(EXTRA_AREA, device_area)
            intent.putExtra(EXTRA_ZONE, device_zone)

            return intent
        }
    }
}
