/*
 * Hosts Notification_Email_Remove_Fragment in a single-fragment activity, creating a fresh
 * instance through its newInstance. newIntent returns a plain explicit intent with no extras for
 * starting this screen.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class Notification_Email_Remove_Activity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return Notification_Email_Remove_Fragment.newInstance()
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, Notification_Email_Remove_Activity::class.java)
        }
    }
}
