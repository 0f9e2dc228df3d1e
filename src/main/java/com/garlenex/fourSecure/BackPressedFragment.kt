package com.garlenex.fourSecure

/**
 * A fragment that handles the back key for its activity.
 */
interface BackPressedFragment {
    fun onBackKeyPressed()
}
