/*
 * Handles the OK button of the settings-config confirm dialog. It builds an EditDeviceActivity
 * intent in ADD_DEVICE mode that carries the fragment's mDeviceInfos, then starts it through the
 * fragment.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.content.DialogInterface

class ConfirmDialogOnClickListener(private val builder: AlertDialog.Builder, private val initializer: DeviceListFragment.ConfirmDialogInitializer) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        val fragment = initializer.fragment
        val intent = EditDeviceActivity.newIntent(
                builder.context,
                fragment.mDeviceInfos,
                EditDeviceFragment.EntryPointType.ADD_DEVICE
        )
        fragment.startNewActivity(false, intent)
    }
}
