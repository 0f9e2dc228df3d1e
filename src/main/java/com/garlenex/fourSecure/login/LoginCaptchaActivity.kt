package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts the captcha step. The entry tells LoginCaptchaFragment where to go once the typed text
 * is accepted.
 */
class LoginCaptchaActivity : SingleFragmentActivity() {
    enum class CaptchaEntry {
        LOGIN, ADD_LINKED_PANEL, ADD_LINKED_USER
    }

    override fun createFragment(): Fragment {
        return LoginCaptchaFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckIdle = false
        hideToolbar(true)
    }

    companion object {

        /**
         * Extra keys are the ones LoginCaptchaFragment reads.
         */
        fun newIntent(packageContext: Context?, entry: CaptchaEntry, userId: String): Intent {
            val intent = Intent(packageContext, LoginCaptchaActivity::class.java)
            intent.putExtra("captcha_entry", entry)
            intent.putExtra("user_id", userId)
            return intent
        }
    }
}
