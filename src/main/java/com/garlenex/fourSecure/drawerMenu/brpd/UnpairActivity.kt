/*
 * Hosts an UnpairFragment for one paired device, whose MAC arrives as an intent extra. The
 * activity looks up that device's bind record for the current user and device and shows the
 * record's name as the toolbar title. Callers build the intent with newIntent, or put
 * EXTRA_DEVICE_MAC into it themselves.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

class UnpairActivity : SingleFragmentActivity() {

    private var mDeviceMac: String = ""
    private var mDeviceID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is read before super.onCreate, so mDeviceMac is already set if the base class calls
        // createFragment during that call. A missing extra becomes an empty string.
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        super.onCreate(savedInstanceState)
        val mac = GlobalInfo.sMacID
        val uid = GlobalInfo.sUserID
        val db = BRPDDatabaseHandler(this)
        val bindData = db.getBindByMac(mac, uid, mDeviceMac)
        if (supportActionBar != null) {
            supportActionBar!!.title = bindData!!.name
        }
        hideToolbarLogo(true)
    }

    override fun createFragment(): Fragment {
        return UnpairFragment.newInstance(mDeviceMac)
    }

    // onBackPress call
    override fun onBackPressed() {
        finish()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    companion object {
        val EXTRA_DEVICE_MAC = "device_mac"

        fun newIntent(packageContext: Context, mac: String): Intent {
            val intent = Intent(packageContext, UnpairActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_MAC, mac)
            return intent
        }
    }
}
