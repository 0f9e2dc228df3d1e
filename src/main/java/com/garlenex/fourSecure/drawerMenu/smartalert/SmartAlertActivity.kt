/*
 * Shows the smart alert screen by placing SmartAlertFragment in the single-fragment host and
 * setting the toolbar title. Callers build the intent to start it with newIntent.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SmartAlertActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SmartAlertFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This lookup relies on super.onCreate having already set a layout that contains
        // R.id.toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_hd_smart_alert)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context) : Intent {
            return Intent(packageContext, SmartAlertActivity::class.java)
        }
    }
}
