/*
 * Runs the screen for renaming a device. The base class places the fragment returned by
 * createFragment. onCreate then titles the toolbar and installs it as the action bar. Callers
 * build the launch intent with newIntent, which packs the area, zone, sid and current name under
 * the companion keys.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SetDeviceNameActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return SetDeviceNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_de_name)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context, area: String, zone: String, sid: String, deviceName: String): Intent {
            val intent = Intent(packageContext, SetDeviceNameActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_AREA, area)
            intent.putExtra(EXTRA_DEVICE_ZONE, zone)
            intent.putExtra(EXTRA_DEVICE_SID, sid)
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName)
            return intent
        }

        /**
         * SetDeviceNameFragment reads these same keys back from the activity's intent, so changing
         * a key's value affects both the writer and the reader.
         */
        val EXTRA_DEVICE_AREA = "device_area"
        val EXTRA_DEVICE_ZONE = "device_zone"
        val EXTRA_DEVICE_SID = "device_sid"
        val EXTRA_DEVICE_NAME = "device_name"
    }
}
