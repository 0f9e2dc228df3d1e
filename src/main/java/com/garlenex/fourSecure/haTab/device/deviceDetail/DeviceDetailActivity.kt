/*
 * Hosts DeviceDetailFragment for one device, opened through newIntent with a device ID and type as
 * extras. The ID is passed on to the fragment, and the bar gets a fixed title with no logo.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeviceDetailActivity : SingleFragmentActivity() {

    private var mDeviceID: String = ""
    private var mDeviceType: String = ""

    override fun createFragment(): Fragment {
        return DeviceDetailFragment.newInstance(mDeviceID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so mDeviceID is set if the base class asks for the fragment
        // there; a missing extra becomes an empty string.
        mDeviceID = intent.getStringExtra(EXTRA_DEVICE_ID)?:""
        mDeviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE)?:""

        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_hd_automation_device)
        hideToolbarLogo(true)
    }

    companion object {

        var EXTRA_DEVICE_ID = "device_id"
        var EXTRA_DEVICE_TYPE = "device_type"

        /**
         * Writes both values under the EXTRA_ keys that onCreate reads back.
         */
        fun newIntent(packageContext: Context, deviceID: String, deviceType: String): Intent {
            var intent = Intent(packageContext, DeviceDetailActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_ID, deviceID)
            intent.putExtra(EXTRA_DEVICE_TYPE, deviceType)
            return intent
        }
    }
}
