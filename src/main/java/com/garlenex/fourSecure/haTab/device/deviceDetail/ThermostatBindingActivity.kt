/*
 * Hosts a ThermostatBindingFragment for one device, whose ID comes from the intent built by
 * newIntent. The ID is read before the base class's onCreate so it is set when createFragment
 * runs, and the action bar title and toolbar logo are set afterwards.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ThermostatBindingActivity : SingleFragmentActivity() {

    // region Variables
    private var mDeviceID = ""
    // endregion

    // region life cycle
    override fun createFragment(): Fragment {
        // Uses mDeviceID, which is an empty string if the intent had no extra.
        return ThermostatBindingFragment.newInstance(mDeviceID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, since createFragment reads this field if the base class
        // calls it during creation.
        mDeviceID = intent.getStringExtra(EXTRA_DEVICE_ID) ?: ""

        super.onCreate(savedInstanceState)

        if (this.supportActionBar != null) {
            this.supportActionBar!!.setTitle(R.string.v2_hd_automation_device)
        }
        hideToolbarLogo(true)
    }
    // endregion

    companion object {

        // region Variables
        var EXTRA_DEVICE_ID = "device_id"
        // endregion

        // region instance function
        fun newIntent(packageContext: Context, deviceID: String): Intent {
            // Stores the ID under the same EXTRA_DEVICE_ID key that onCreate reads back.
            val intent = Intent(packageContext, ThermostatBindingActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_ID, deviceID)
            return intent
        }
        // endregion
    }
}
