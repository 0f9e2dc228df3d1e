/*
 * Shows BRPDFragment in a single-fragment screen and leaves the title as it is; newIntent builds
 * the explicit intent that starts it, with no extras.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class BRPDActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return BRPDFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Back calls finish() directly and does not go through the superclass back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, BRPDActivity::class.java)
        }
    }
}
