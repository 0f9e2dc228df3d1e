/*
 * Hosts the fragment from Notification_SMS_Remove_Fragment.newInstance as the activity's single
 * fragment. newIntent builds the explicit intent that starts this activity.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class Notification_SMS_Remove_Activity: SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return Notification_SMS_Remove_Fragment.newInstance()
    }
    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, Notification_SMS_Remove_Activity::class.java)
        }
    }
}
