/*
 * Close button handler that calls cancel rather than dismiss, so the dialog's cancel listener also
 * runs.
 */
package com.garlenex.fourSecure.login

import android.support.v7.app.AlertDialog
import android.view.View

internal class WarningDialogCloseListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
