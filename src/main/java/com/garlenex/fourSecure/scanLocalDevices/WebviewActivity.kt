/*
 * Hosts a single WebviewFragment and builds the intent that carries a LanScanFragment.FinderResult
 * to it as a Serializable extra under INTENT_EXTRA_FINDER_RESULT.
 */
package com.garlenex.fourSecure.scanLocalDevices

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import java.io.Serializable

class WebviewActivity: SingleFragmentActivity() {

    companion object {
        fun newIntent(packageContext: Context, result : LanScanFragment.FinderResult): Intent {
            val intent = Intent(packageContext, WebviewActivity::class.java)
            // The cast selects the Serializable overload of putExtra, so the result must be
            // Serializable at runtime.
            intent.putExtra(INTENT_EXTRA_FINDER_RESULT, result as Serializable)
            return intent
        }

        val INTENT_EXTRA_FINDER_RESULT = "intent_extra_finder_result"
    }

    override fun createFragment(): Fragment {
        return  WebviewFragment()
    }

}
