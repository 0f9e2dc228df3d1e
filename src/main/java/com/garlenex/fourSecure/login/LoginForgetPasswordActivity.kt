/*
 * Hosts LoginForgetPasswordFragment as the single fragment of a SingleFragmentActivity, and
 * newIntent builds the intent that opens it.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class LoginForgetPasswordActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return LoginForgetPasswordFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, turning off the inherited mCheckIdle flag for this screen.
        mCheckIdle = false
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, LoginForgetPasswordActivity::class.java)
        }
    }
}
