/*
 * When the cancel confirmation is accepted, sets a cancelled result on the host activity, then
 * calls finishCurrentActivity.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.DialogInterface

/**
 * Confirm listener for cancelling in EditConditionFragment.
 */
internal class ConfirmCancelYesListener(val listener: ConfirmCancelClickListener) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, n: Int) {
        val fragment = listener.fragment
        // Set before finishing, so the result goes out with it.
        fragment.requireActivity().setResult(Activity.RESULT_CANCELED)
        fragment.finishCurrentActivity()
    }
}
