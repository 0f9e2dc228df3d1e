/*
 * Singleton cancel listener for DBT mode error dialogs; its handler takes no action.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

object DbtModeErrorCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }


}
