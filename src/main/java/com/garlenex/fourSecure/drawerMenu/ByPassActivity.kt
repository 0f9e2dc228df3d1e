package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts ByPassFragment. Started from the drawer without extras, or by ModeChangeFragment with the
 * "fault_array" extra for a one-time bypass, whose result ByPassFragment sets.
 */
class ByPassActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return ByPassFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_setting_device_bypass)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, ByPassActivity::class.java)
        }
    }
}
