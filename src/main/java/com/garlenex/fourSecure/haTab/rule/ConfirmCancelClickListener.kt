/*
 * Asks for confirmation when cancel is clicked. Only a yes button is set, so dismissing the dialog
 * by back or an outside tap does nothing. The dialog is kept in the fragment's mDialogs list.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R

internal class ConfirmCancelClickListener(val fragment: EditConditionFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // The !! throws if the fragment is no longer attached to a context when the click arrives.
        val builder = AlertDialog.Builder(fragment.context!!)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        builder.setPositiveButton(R.string.v2_yes, ConfirmCancelYesListener(this))
        val dialog = builder.create()
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
