/*
 * Handles a device-control response: the server-side command check picks a success or a failure
 * branch. Only on success is the optional caller listener called. Each branch may also show a
 * record or snapshot toast chosen by device.type.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import org.json.JSONObject

class DeviceControlResponseListener(private val delegate: DeviceListAdapterDelegate, private val responseListener: Response.Listener<JSONObject>?, private val device: Device, fragment: CommandFragment, flag: Boolean) : VolleyResponseListener(fragment, flag) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // Any result other than true, including false, takes the failure branch, and the caller
        // listener is then skipped.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) == true) {
            if (responseListener != null) {
                responseListener.onResponse(responseJsonObject)
            }

            // Camcorders get a record toast and the three camera types get a snapshot toast. Any
            // other type shows no toast.
            if ("device_type.ir_camcoder" == device.type) {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_cm_record_ok))
            } else if ("device_type.ipcam" == device.type
                    || "device_type.out_view" == device.type
                    || "device_type.ir_camera" == device.type)
            {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_cm_snapshot_ok))
            }
        } else {
            // The failure snapshot toast covers only ipcam and out_view. ir_camera is not in this
            // list, so its failure shows no toast here.
            if ("device_type.ir_camcoder" == device.type) {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_cm_record_failed))
            } else if ("device_type.ipcam" == device.type
                    || "device_type.out_view" == device.type) {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed))
            }
        }
    }
}
