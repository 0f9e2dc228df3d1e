/*
 * Singleton OK-button listener for WSS control error dialogs; its handler takes no action.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

object WssControlErrorOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }


}
