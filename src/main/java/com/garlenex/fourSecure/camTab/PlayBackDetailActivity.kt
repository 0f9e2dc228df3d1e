/*
 * Opens the playback screen for one camera. newIntent packs area, zone and MAC into extras;
 * onCreate reads them into fields; createFragment copies those fields onto a new
 * PlayBackDetailFragment. The activity keeps only a weak reference to that fragment and hands the
 * first back key press to it instead of handling the press itself.
 */
package com.garlenex.fourSecure.camTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent

import com.garlenex.fourSecure.SingleFragmentActivity

import java.lang.ref.WeakReference

/**
 * Hosts PlayBackDetailFragment for the SD-card recordings of one camera, picked by area, zone and
 * MAC.
 */
class PlayBackDetailActivity : SingleFragmentActivity() {
    /**
     * Null when the starting intent lacks the extra; newIntent always sets all three.
     */
    private var mDeviceArea: String? = null
    private var mDeviceZone: String? = null
    private var mVDPMac: String? = null
    /**
     * Held weakly, so this reference alone does not keep the fragment in memory. It stays null
     * until createFragment runs.
     */
    private var mFragmentWeakReference: WeakReference<PlayBackDetailFragment>? = null

    override fun createFragment(): Fragment {
        val fragment = PlayBackDetailFragment.newInstance()
        fragment.mDeviceArea = mDeviceArea
        fragment.mDeviceZone = mDeviceZone
        fragment.mVDPMac = mVDPMac
        mFragmentWeakReference = WeakReference(fragment)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // createFragment copies these fields, so they are read before super.onCreate builds the
        // fragment.
        mDeviceArea = intent.getStringExtra(EXTRA_DEVICE_AREA)
        mDeviceZone = intent.getStringExtra(EXTRA_DEVICE_ZONE)
        mVDPMac = intent.getStringExtra(EXTRA_DEVICE_MAC)
        super.onCreate(savedInstanceState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back goes to the fragment, which asks before leaving a playing recording.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            val fragment = mFragmentWeakReference?.get()
            // The fragment is only called while it is still attached.
            if (fragment != null && fragment.isAdded) {
                fragment.backKeyPressed()
            }
            // The first back press is consumed even when no added fragment is found, so the
            // activity does nothing else for it. Repeated key events (repeatCount above 0) fall
            // through to super.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val EXTRA_DEVICE_AREA = "IPCAM_DEVICE_AREA"
        private const val EXTRA_DEVICE_ZONE = "IPCAM_DEVICE_ZONE"
        private const val EXTRA_DEVICE_MAC = "IPCAM_DEVICE_MAC"

        fun newIntent(packageContext: Context, area: String, zone: String, mac: String): Intent {
            val intent = Intent(packageContext, PlayBackDetailActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_AREA, area)
            intent.putExtra(EXTRA_DEVICE_ZONE, zone)
            intent.putExtra(EXTRA_DEVICE_MAC, mac)
            return intent
        }
    }
}
