package com.garlenex.fourSecure.allDevicesTab

/**
 * Turns the refresh button once on each tick of the refresh animation timer; runs on the UI thread.
 */
class RefreshAnimationRunnable(private val listener: RefreshAnimationTimerListener) : Runnable {
    override fun run() {
        val fragment = listener.initializer.fragment
        if (fragment.isAdded) {
            fragment.mRefreshButton.animate().rotationBy(360f).setDuration(1000L).start()
        }
    }
}
