/*
 * Forwards each refresh-timer tick to the UI thread as RefreshAnimationRunnable while the fragment
 * has an activity; timeouts are ignored.
 */
package com.garlenex.fourSecure.allDevicesTab

class RefreshAnimationTimerListener(internal val initializer: DeviceListFragment.RefreshAnimationTimerInitializer) : DeviceListFragment.TimerManager.OnTimerManagerListener {
    override fun onTimeout() {
        // do nothing
    }

    override fun onSchedule() {
        initializer.fragment.activity?.runOnUiThread(RefreshAnimationRunnable(this))
    }
}
