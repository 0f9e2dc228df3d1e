package com.garlenex.fourSecure.healthcareTab

import android.content.DialogInterface

/**
 * Dialog button listener whose press needs no handling of its own.
 */
internal object PVTStartAfterEndOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }
}
