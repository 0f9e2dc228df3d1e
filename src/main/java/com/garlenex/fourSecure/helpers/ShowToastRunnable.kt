/*
 * Shows a long toast on the application context, first cancelling the toast UIHelper still holds
 * in sCurrentToast, then storing the new one there so the next run can replace it.
 */
package com.garlenex.fourSecure.helpers

import android.widget.Toast
import com.garlenex.fourSecure.MyApplication

internal class ShowToastRunnable(private val message: String) : Runnable {

    override fun run() {
        if (UIHelper.sCurrentToast != null) {
            UIHelper.sCurrentToast!!.cancel()
        }

        UIHelper.sCurrentToast = Toast.makeText(MyApplication.getInstance(), this.message, Toast.LENGTH_LONG)
        UIHelper.sCurrentToast!!.show()
    }

}
