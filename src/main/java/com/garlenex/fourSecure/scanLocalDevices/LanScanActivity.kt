/*
 * Hosts the LAN scan screen: newIntent builds the intent that opens it, and createFragment
 * supplies a fresh LanScanFragment as its single fragment.
 */
package com.garlenex.fourSecure.scanLocalDevices

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

class LanScanActivity : SingleFragmentActivity() {

    companion object{
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, LanScanActivity::class.java)
        }
    }
    override fun createFragment(): Fragment {
        return LanScanFragment.newInstance()
    }
}
