/*
 * Dialog click handler that dismisses the dialog, runs the optional callback, then logs out
 * through UIHelper unless the activity is already finishing.
 */
package com.garlenex.fourSecure.helpers

import android.content.DialogInterface
import com.garlenex.fourSecure.SingleFragmentActivity

internal class ConfirmExitListener(private val confirmCallback: (() -> Unit)?, private val activity: SingleFragmentActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        confirmCallback?.invoke()

        if (!this.activity.isFinishing) {
            UIHelper.logout(this.activity, null)
        }
    }

}
