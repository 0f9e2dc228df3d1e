/*
 * Hosts the healthcare device detail fragment for one device, which is named by an area and a
 * zone. newIntent puts both values into extras. onCreate copies them into fields before calling
 * super, so createFragment sees them if the base class calls it there. The action bar title is the
 * device name, or the readable type name when the name is null or empty. It falls back to a fixed
 * healthcare string when no device matches.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

class HCDeviceDetailActivity : SingleFragmentActivity() {
    private var mDeviceZone = ""
    private var mDeviceArea = ""
    override fun createFragment(): Fragment {
        return HCDeviceDetailFragment.newInstance(mDeviceArea, mDeviceZone)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes "", so the fragment and the device lookup never receive null.
        mDeviceArea = intent.getStringExtra(EXTRA_DEVICE_AREA) ?: ""
        mDeviceZone = intent.getStringExtra(EXTRA_DEVICE_ZONE) ?: ""
        super.onCreate(savedInstanceState)
        supportActionBar?.let{
            val center = DevicesCenter.getInstace()
            val dev = center.getDeviceByAreaZone(mDeviceArea, mDeviceZone)
            dev?.let { dev ->
                val name = dev.name
                if (name == null || name.isEmpty()) {
                    val type = dev.type
                    it.title = UIHelper.mapTypeToReadableTypeNameByType(type)
                } else {
                    it.title = name
                }
            }?: kotlin.run {
                it.setTitle(R.string.v2_hd_healthcare)
            }

        }
    }

    companion object {
        var EXTRA_DEVICE_AREA = "device_araa"
        var EXTRA_DEVICE_ZONE = "device_zone"
        fun newIntent(packageContext: Context, deviceArea: String, deviceZone: String) : Intent {
            val intent = Intent(packageContext, HCDeviceDetailActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_AREA, deviceArea)
            intent.putExtra(EXTRA_DEVICE_ZONE, deviceZone)
            return intent
        }
    }
}
