package com.garlenex.fourSecure.GspMainFragment

import android.content.DialogInterface

/**
 * WarningDialogDismissListener is a click listener for the panel mode warning dialog
 *
 */
internal object WarningDialogDismissListener : DialogInterface.OnClickListener {

    /**
     * on button click warning dialog is dismissed.

     */
    override fun onClick(di: DialogInterface, i: Int) {
        // Dismisses whichever dialog reported the click, so this single shared object can serve
        // any dialog.
        di.dismiss()
    }
}
