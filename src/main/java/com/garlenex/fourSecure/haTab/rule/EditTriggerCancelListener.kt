/*
 * Asks the user to confirm leaving EditTriggerFragment: UIHelper.hideSoftKeyboard runs first, then
 * a message-only dialog whose Yes goes to EditTriggerCancelConfirmListener, which reaches the
 * fragment through this listener.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * OnClickListener that asks to confirm cancelling in EditTriggerFragment.
 */
class EditTriggerCancelListener(val fragment:EditTriggerFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        UIHelper.hideSoftKeyboard(fragment.requireActivity())
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)

        // Set up the buttons
        builder.setPositiveButton(R.string.v2_yes, EditTriggerCancelConfirmListener(this))
        val dialog = builder.create()
        fragment.mDialogs.add(dialog)
        dialog.show()
        // Set after show, back or an outside tap still just dismisses the dialog.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
