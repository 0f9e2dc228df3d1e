/*
 * Handles taps on a row's favorite checkbox. Checking adds the device to FavoritesCenter, unless
 * the list is full; then the box is unchecked again and a limit alert is shown. Unchecking does
 * not remove the device at once. It opens a confirmation whose Yes button,
 * FavoriteRemoveOkListener, removes it and whose cancel, FavoriteRemoveCancelListener, re-checks
 * the box. Both dialogs are added to the fragment's mDialogs.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.FavoritesCenter

class FavoriteIconClickListener(val delegate: DeviceListAdapterDelegate, val device: Device, val holder: DeviceListRowViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The cast throws if the view is not a CheckBox. A CheckBox has already toggled before
        // onClick runs, so isChecked is the new state.
        val add2FavoritesBox = view as CheckBox
        if (add2FavoritesBox.isChecked) {
            if (!FavoritesCenter.getInstace(delegate.mCommandFragment.context).isListFull) {
                FavoritesCenter.getInstace(delegate.mCommandFragment.context).addToList(device)
            } else {
                // Reverts the tap so the box matches the favorites list, which did not change.
                add2FavoritesBox.isChecked = false

                val builder = AlertDialog.Builder(delegate.mCommandFragment.context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_max_limit_reached)
                val dialog = builder.create()

                delegate.mCommandFragment.mDialogs.add(dialog)
                dialog.show()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
            }
        } else {
            // At this point the box is already unchecked, and only the cancel listener puts it
            // back.
            val builder = AlertDialog.Builder(delegate.mCommandFragment.context)

            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_confirm_remove)
            builder.setPositiveButton(R.string.v2_yes, FavoriteRemoveOkListener(this))
            builder.setOnCancelListener(FavoriteRemoveCancelListener(this))

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            delegate.mCommandFragment.mDialogs.add(dialog)
            dialog.show()
        }

        // Logs the favorites list after either branch, before any dialog has been answered.
        LogUtils.d("climax.4secure", FavoritesCenter.getInstace(delegate.mCommandFragment.context).toString())
    }
}
