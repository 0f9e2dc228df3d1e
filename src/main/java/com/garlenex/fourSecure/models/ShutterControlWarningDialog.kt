/*
 * Warns before a shutter is controlled, and remembers which devices the user chose never to be
 * warned about again. The choices are stored as JSON in SharedPreferences. The JSON maps the
 * current GlobalInfo.sUserID to a list of device sids, and each fragment kind has its own
 * preferences file. A caller checks isShowWarning, sets an OnDismissListener and calls show.
 * Confirming with the checkbox ticked records the sid through saveData before onConfirm runs.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamP2PDeviceDetailFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.google.gson.Gson

class ShutterControlWarningDialog(private val fragment: PollingCommandFragment, private val deviceSid: String) {

    private val KEY_PREF_HA_DEVICE = "key_pref_ha_device"
    private val KEY_PREF_IP_CAM_DEVICE = "key_pref_ip_cam_device"
    private val KEY_WARNING_DATA = "key_warning_data"

    /**
     * Built on first show and then reused. It cannot be cancelled by back or by tapping outside,
     * so it only closes through its buttons, and each close calls exactly one of onConfirm or
     * onCancel.
     */
    private val mWarningDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(fragment.context)
        val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_shutter_control_warning, null, false)
        val box = dialogView.findViewById<CheckBox>(R.id.never_ask_again_check_box)
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.v2_ok) { di, i ->
            if (box.isChecked)
                saveData(deviceSid)
            mOnDismissListener?.onConfirm()
            di?.dismiss()
        }
        builder.setNegativeButton(R.string.v2_cancel) { di, i ->
            box.isChecked = false
            mOnDismissListener?.onCancel()
            di?.dismiss()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog
    }
    private var mOnDismissListener: OnDismissListener? = null

    private val sharedPreference: SharedPreferences
        get() {
            // Separate file per fragment kind, so a choice made on one screen does not hide the
            // warning on the other, e.g.
            // "com.garlenex.fourSecure.models.ShutterControlWarningDialog.key_pref_ha_device".
            val name: String = when (this.fragment) {
                is HADeviceFragment -> javaClass.name + "." + KEY_PREF_HA_DEVICE
                is IPCamP2PDeviceDetailFragment -> javaClass.name + "." + KEY_PREF_IP_CAM_DEVICE
                else -> javaClass.name
            }

            return fragment.context.getSharedPreferences(name, Context.MODE_PRIVATE)
        }

    /**
     * True unless the current user's stored list contains this device's sid.
     */
    fun isShowWarning(): Boolean {
        return !isDeviceSidExist(deviceSid)
    }

    /**
     * Returns false when there is no stored data, no entry for the current user, or no matching
     * sid.
     */
    private fun isDeviceSidExist(deviceSid: String): Boolean {
        val data = loadData()
        var device: String? = null
        if (data != null && data.containsKey(GlobalInfo.sUserID)) {
            val deviceList = data[GlobalInfo.sUserID]
            if (deviceList != null) {
                for (value in deviceList) {
                    if (value == deviceSid) {
                        device = value
                        break
                    }
                }
            }
        }
        return device != null
    }

    fun show() {
        mWarningDialog.show()
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        mOnDismissListener = listener
    }

    /**
     * Covers three cases: no stored data creates a new map; a known user gets the sid appended
     * once, skipping duplicates; a new user gets a one-item list added to the existing map. Each
     * change rewrites the whole JSON string.
     */
    fun saveData(deviceSid: String) {
        val data = loadData()
        if (data == null) {
            val account = mapOf(Pair(GlobalInfo.sUserID, listOf(deviceSid)))
            sharedPreference.edit().putString(KEY_WARNING_DATA, Gson().toJson(account)).apply()
        } else {
            if (data.containsKey(GlobalInfo.sUserID)) {
                val deviceList = data[GlobalInfo.sUserID] as MutableList<String>
                var device: String? = null
                for (value in deviceList) {
                    if (value == deviceSid) {
                        device = value
                        break
                    }
                }
                if (device == null) {
                    deviceList.add(deviceSid)
                    data[GlobalInfo.sUserID] = deviceList
                    sharedPreference.edit().putString(KEY_WARNING_DATA, Gson().toJson(data)).apply()
                }
            } else {
                data[GlobalInfo.sUserID] = listOf(deviceSid)
                sharedPreference.edit().putString(KEY_WARNING_DATA, Gson().toJson(data)).apply()
            }
        }
    }

    /**
     * A missing or empty preference gives null; otherwise Gson parses the string into a generic
     * Map.
     */
    private fun loadData(): MutableMap<String, List<String>>? {
        val strJson = sharedPreference.getString(KEY_WARNING_DATA, "")
        if (strJson.isNotEmpty()) {
            val gson = Gson()
            return gson.fromJson(strJson, Map::class.java) as MutableMap<String, List<String>>
        } else {
            return null
        }
    }

    interface OnDismissListener {
        fun onConfirm()
        fun onCancel()
    }

}
