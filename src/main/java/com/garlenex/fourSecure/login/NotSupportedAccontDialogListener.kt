package com.garlenex.fourSecure.login

import android.content.DialogInterface

/**
 * Button handler that does nothing; the dialog already closes when a button is pressed.
 */
internal object NotSupportedAccontDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
