package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * The launcher: hosts the sign-in form. Every "start over" path (sign-out, notification tap,
 * captcha or forgot-password done) comes back here.
 */
class LoginActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return LoginFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No one is signed in here, so there is nothing for the idle timer to sign out.
        mCheckIdle = false
        hideToolbar(true)
    }

    companion object {

        /**
         * NEW_TASK because sign-out and the push services start it from the application context.
         */
        fun newIntent(packageContext: Context): Intent {
            val intent = Intent(packageContext, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
