/*
 * Hosts the notification settings screen as a single-fragment activity. It picks the fragment from
 * the global XML version and titles the toolbar once the base activity has created.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class NotificationActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {

        // Version 6 gets the door variant, and every other version gets the 4Secure variant.
        return if (GlobalInfo.sXML_Version == 6) {
            NotificationFragment4Door.newInstance()
        } else {
            NotificationFragment4Secure.newInstance()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar is looked up only after super.onCreate, so the layout set up there must
        // contain R.id.toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_hd_notification)
        setSupportActionBar(toolbar)
    }

    companion object {

        /**
         * Returns a plain explicit intent with no extras, so the screen starts with no arguments.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, NotificationActivity::class.java)
        }
    }
}
