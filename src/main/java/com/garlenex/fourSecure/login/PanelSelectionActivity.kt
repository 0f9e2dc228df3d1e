/*
 * Shows PanelSelectionFragment in a SingleFragmentActivity with the toolbar hidden, and sends the
 * first Back press to the fragment instead of the default handling.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelSelectionActivity : SingleFragmentActivity() {
    /**
     * Set only in createFragment, so onKeyDown relies on createFragment having already run.
     */
    private lateinit var mPanelSelectionFragment: PanelSelectionFragment

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PanelSelectionActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        mPanelSelectionFragment = PanelSelectionFragment.newInstance()
        return mPanelSelectionFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // repeatCount == 0 skips auto-repeat events from a held key; returning true consumes Back,
        // so the default handling does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            mPanelSelectionFragment.onBackKeyPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
