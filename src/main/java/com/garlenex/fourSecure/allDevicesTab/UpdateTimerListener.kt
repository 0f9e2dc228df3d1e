/*
 * Drives the fragment's device polling from the update timer. Each tick moves to the UI thread and
 * requests the learning or exclusion list for the current mode, sending the refresh flag only on
 * the first tick. On timeout it stops both timers from the timer thread and shows the timeout
 * dialog on the UI thread. Both steps are skipped when the fragment has no activity.
 */
package com.garlenex.fourSecure.allDevicesTab

class UpdateTimerListener(private val initializer: DeviceListFragment.UpdateTimerInitializer) : DeviceListFragment.TimerManager.OnTimerManagerListener {
    private var mIsFirstTime = true

    override fun onTimeout() {
        initializer.fragment.activity?.run {
            initializer.fragment.mRefreshAnimationTimer.stop()
            initializer.fragment.mUpdateTimer.stop()

            runOnUiThread({
                initializer.fragment.mTimeoutDialog.show()
            })
        }
    }

    override fun onSchedule() {
        initializer.fragment.activity?.runOnUiThread(object : Runnable {
            override fun run() {
                when (initializer.fragment.mPanelMode) {
                    DeviceListFragment.PanelMode.LEARNING_MODE -> {
                        initializer.fragment.getLearningDeviceList(mIsFirstTime)
                    }
                    DeviceListFragment.PanelMode.EXCLUSION_MODE -> {
                        initializer.fragment.getExclusionDeviceList(mIsFirstTime)
                    }
                }

                if (mIsFirstTime) {
                    mIsFirstTime = false
                }
            }
        })
    }
}
