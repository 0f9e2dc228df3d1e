package com.garlenex.fourSecure.register

import android.content.DialogInterface

/**
 * A single shared instance that holds no state, so any dialog can reuse it.
 */
internal object RegisterPanelErrorDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // nothing to do; the dialog just closes
    }
}
