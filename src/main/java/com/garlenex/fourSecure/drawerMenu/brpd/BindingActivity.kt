/*
 * Shows BindingFragment for one device. The device mac and name arrive as intent extras set by
 * newIntent and are handed to the fragment when it is created. The action bar gets the zone
 * binding title and the toolbar logo is hidden. A hardware back press asks for confirmation in a
 * dialog before the screen is left.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class BindingActivity : SingleFragmentActivity() {

    private var mDeviceMac: String = ""
    private var mDeviceName: String = ""

    override fun createFragment(): Fragment {
        return BindingFragment.newInstance(mDeviceMac, mDeviceName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both extras are read before super.onCreate, so createFragment already sees them if the
        // base class asks for the fragment during that call. A missing extra becomes an empty
        // string.
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME) ?: ""

        super.onCreate(savedInstanceState)



        supportActionBar?.setTitle(R.string.v2_de_brpd_zone_binding)
        hideToolbarLogo(true)
    }

    companion object {
        val EXTRA_DEVICE_MAC = "device_mac"
        val EXTRA_DEVICE_NAME = "device_name"

        /**
         * Both values go under the keys that onCreate reads back.
         */
        fun newIntent(packageContext: Context, mac: String, name: String): Intent {
            var intent: Intent =  Intent(packageContext, BindingActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_MAC, mac)
            intent.putExtra(EXTRA_DEVICE_NAME, name)

            return intent
        }
    }

    /**
     * A back press is consumed by returning true, so nothing happens until the dialog is answered.
     * OK passes on to onBackPressed, and Cancel only closes the dialog. Every other key takes the
     * default path.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            val builder = AlertDialog.Builder(this)

            builder .setTitle(getString(R.string.v2_wifi_wizard_exit_alert))
                    .setPositiveButton(R.string.v2_ok) { dialog, which ->
                        onBackPressed()
                    }.setNegativeButton(R.string.v2_cancel,
                                        DialogInterface.OnClickListener { dialog, which ->
                                            //auto dismiss dialog
                                        })
            builder.show()

            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
