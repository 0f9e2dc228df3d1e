package com.garlenex.fourSecure.haTab.group

import android.view.View

/**
 * Click Listener that will set the shutter mask to invisible if already visible
 */
internal object ShutterMaskClickListener : View.OnClickListener {
    /**
     * One shared instance for every mask. Clicking an invisible or gone view leaves it unchanged.
     */
    override fun onClick(view: View) {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.INVISIBLE
        }
    }
}
