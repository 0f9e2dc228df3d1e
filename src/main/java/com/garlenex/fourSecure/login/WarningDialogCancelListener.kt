/*
 * When a warning dialog is cancelled, ticks the given checkbox and dismisses the stored dialog.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.CheckBox

internal class WarningDialogCancelListener(private val checkBox: CheckBox, private val dialog: AlertDialog) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface?) {
        checkBox.isChecked = true
        dialog.dismiss()
    }
}
