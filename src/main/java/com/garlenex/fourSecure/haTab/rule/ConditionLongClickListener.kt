/*
 * Opens a confirm-delete dialog when a condition block is long-pressed; Yes goes to
 * RuleDeleteConfirmListener with this listener and the pressed view, and the dialog is kept in the
 * fragment's mDialogs list.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R

/**
 * OnLongClickListener for condition block in RuleDetailFragment.
 */
class ConditionLongClickListener(
    val fragment: RuleDetailFragment,
    val conditionViews: ArrayList<*>
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setMessage(R.string.v2_mg_confirm_delete)

        // Set up the buttons
        builder.setPositiveButton(R.string.v2_yes, RuleDeleteConfirmListener(this, v!!))
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        fragment.mDialogs.add(dialog)
        dialog.show()
        // Returning true consumes the long press, so no click follows it.
        return true
    }

}
