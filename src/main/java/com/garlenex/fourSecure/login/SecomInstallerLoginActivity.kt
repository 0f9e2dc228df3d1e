/*
 * Hosts the installer login screen: newIntent builds the explicit intent that opens it, the
 * single-fragment host shows a fresh SecomInstallerLoginFragment, and onCreate hides the toolbar
 * after the base setup.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class SecomInstallerLoginActivity : SingleFragmentActivity() {
    companion object {
        fun newIntent( packageContext : Context) : Intent {
            return Intent(packageContext, SecomInstallerLoginActivity::class.java)
        }
    }

    /**
     * Each call returns a new fragment instance.
     */
    override fun createFragment(): Fragment {
        return SecomInstallerLoginFragment.instance()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar(true)
    }

}
