/*
 * Dialog button listener that only dismisses its dialog, whichever button was pressed.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

internal object MainFragmentPanelModeDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
