/*
 * Shows MotionDetectedFragment under a toolbar titled for motion detection. newIntent puts the
 * camera sid into the extra that the fragment reads.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class MotionDetectedActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return MotionDetectedFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup follows super.onCreate, so R.id.toolbar must be in the layout set up there.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_cm_motion_detection)
        setSupportActionBar(toolbar)
    }

    companion object {
        /**
         * MotionDetectedFragment reads the camera sid from this extra; "" means the first camera.
         */
        const val EXTRA_CAMERA_SID = "camera_sid"

        /**
         * Builds an explicit intent for this activity carrying only the sid extra.
         */
        fun newIntent(packageContext: Context, sid: String): Intent {
            val intent = Intent(packageContext, MotionDetectedActivity::class.java)
            intent.putExtra(EXTRA_CAMERA_SID, sid)
            return intent
        }
    }
}
