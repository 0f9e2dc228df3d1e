/*
 * Click listener that dismisses the AlertDialog passed to its constructor, whichever view was
 * clicked.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.v7.app.AlertDialog
import android.view.View

internal class MainFragmentWarningDialogClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
