/*
 * Handles a failed device-control request in three steps. It forwards the error to the optional
 * caller listener, then asks DevicesCenter for a data update through the delegate's fragment. On a
 * timeout it also shows a cancelable alert, which is added to the fragment's mDialogs.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.app.AlertDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.models.DevicesCenter

class DeviceControlErrorListener(private val delegate: DeviceListAdapterDelegate, private val errorListener: Response.ErrorListener?, fragment: CommandFragment, flag: Boolean, tag: String) : VolleyErrorListener(fragment, flag, tag) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        if (errorListener != null) {
            errorListener.onErrorResponse(volleyError)
        }

        // Throws NullPointerException if the fragment's mDevicesCenterListener is null; the caller
        // listener has already run by then.
        DevicesCenter.getInstace().requestDataUpdate(null, delegate.mCommandFragment,
                delegate.mCommandFragment.mDevicesCenterListener ?: throw NullPointerException(), false)

        // A timeout is detected from the error's toString text. Throwable.toString appends ":
        // message" when a message is set, so only a message-less TimeoutError shows the dialog;
        // other errors show none.
        if (volleyError.toString() == "com.android.volley.TimeoutError") {
            val alertDialogBuilder = AlertDialog.Builder(referencedFragment.context)
            alertDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
            alertDialogBuilder.setPositiveButton(R.string.v2_ok, DeviceControlErrorOkListener)
            alertDialogBuilder.setOnCancelListener(DeviceControlErrorCancelListener)
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            // Adding the dialog to mDialogs gives the fragment a reference to it before it is
            // shown.
            referencedFragment.mDialogs.add(alertDialog)
            alertDialog.show()
        }
    }
}
