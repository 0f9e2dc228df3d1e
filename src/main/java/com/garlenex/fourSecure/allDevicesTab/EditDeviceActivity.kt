package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class EditDeviceActivity : SingleFragmentActivity(){

    override fun createFragment(): Fragment = EditDeviceFragment.instance()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A new launch starts at the first device, whatever index an earlier launch left behind.
        if (savedInstanceState == null) EditDeviceFragment.sIndex = 0
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        // The title is the same for every entry point; entryPointType does not change it.
        setTitle("Device Info")
    }

    companion object {
        val EXTRA_KEY_DEVICE_INFOS = "device_infos"
        val EXTRA_KEY_ENTRY_POINT = "entry_point"

        /**
         * For launch the EditDeviceActivity.
         * @param packageContext current context
         * @param deviceInfos an ArrayList which stores data of devices to
         * show in EditDeviceActivity
         * @param entryPointType to indicates which entry point are from
         * @return a ready to launch intent
         */
        fun newIntent(packageContext: Context,
                      deviceInfos: ArrayList<EditDeviceFragment.DeviceInfo>,
                      entryPointType: EditDeviceFragment.EntryPointType): Intent {
            return Intent(packageContext, EditDeviceActivity::class.java).apply {
                // An ArrayList goes through the Serializable overload of putExtra, so every
                // DeviceInfo must be serializable or the extras cannot be written.
                putExtra(EXTRA_KEY_DEVICE_INFOS, deviceInfos)
                putExtra(EXTRA_KEY_ENTRY_POINT, entryPointType)
            }
        }
    }
}
