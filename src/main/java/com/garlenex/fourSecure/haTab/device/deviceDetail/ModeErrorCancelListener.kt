/*
 * A dialog cancel listener, held as one shared object, that ignores cancellation.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object ModeErrorCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {}
}
