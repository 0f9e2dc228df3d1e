/*
 * Dialog click handler that reports the trigger edit as cancelled, with an empty intent, to the
 * activity's caller, then asks the fragment to finish that activity.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

/**
 * Confirm listener for cancelling in EditTriggerFragment.
 */
class EditTriggerCancelConfirmListener(val listener: EditTriggerCancelListener) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, n: Int) {
        val fragment = listener.fragment
        fragment.requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
        fragment.finishCurrentActivity()
    }
}
