/*
 * Hosts the rename screen. newIntent carries the current panel name under EXTRA_DEVICE_NAME, and
 * createFragment supplies a SetPanelNameFragment that reads the name back from this activity's
 * intent. onCreate titles the toolbar after the base setup.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SetPanelNameActivity : SingleFragmentActivity() {

    companion object {

        /**
         * Key shared with SetPanelNameFragment, which reads the extra with getString and gets null
         * if the extra is absent.
         */
        val EXTRA_DEVICE_NAME = "device_name"

        fun newIntent(packageContext: Context, deviceName: String): Intent {
            val intent = Intent(packageContext, SetPanelNameActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName)
            return intent
        }
    }

    override fun createFragment(): Fragment {
        return SetPanelNameFragment.newInstance()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = this.findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = this.resources.getString(R.string.v2_setting_name)
        this.setSupportActionBar(toolbar)
    }
}
