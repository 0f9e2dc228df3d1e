/*
 * Shows a cancel confirmation for RuleDetailFragment with only a Yes button, handled by
 * RuleCancelConfirmListener; back or an outside tap dismisses it and leaves the screen as it is.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R

/**
 * OnClickListener that asks to confirm cancelling in RuleDetailFragment.
 */
class RuleCancelListener(val fragment: RuleDetailFragment) : View.OnClickListener {
    override fun onClick(target: View?) {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)

        // Set up the buttons
        builder.setPositiveButton(R.string.v2_yes, RuleCancelConfirmListener(this))
        val dialog = builder.create()
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
