package com.garlenex.fourSecure.GspMainFragment

import android.support.v7.app.AlertDialog
import android.view.View

/**
 * WarningDialogCloseListener is a click listener for the warning dialog
 *
 */
internal class WarningDialogCloseListener(private val dialog: AlertDialog) : View.OnClickListener {

    /**
     * on click warning dialog is dismissed.
     */
    override fun onClick(v: View) {
        // Closes the dialog given at construction, not one found from the clicked view.
        dialog.dismiss()
    }
}
