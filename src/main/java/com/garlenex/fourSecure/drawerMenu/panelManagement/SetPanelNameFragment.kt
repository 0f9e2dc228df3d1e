/*
 * Edits the panel name. onCreateView pre-fills the field from the hosting activity's intent extra.
 * Save checks the entry and, if it passes, sends PUT_PANEL_INFO with a "panel_name" body. On a
 * successful reply, the response listener stores the new name in GlobalInfo.sPanelName and
 * finishes the activity. Cancel finishes the activity without sending anything.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class SetPanelNameFragment : CommandFragment() {

    // Variables
    private val TEXT_MAXIMUM_LENGTH = 30

    // Constructors
    companion object {

        fun newInstance(): SetPanelNameFragment {
            return SetPanelNameFragment()
        }
    }

    // Callbacks
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_set_device_name, container, false)

        // Device Name
        val deviceName = this.requireActivity().intent.extras?.getString(SetPanelNameActivity.EXTRA_DEVICE_NAME)

        val deviceNameEditText = view.findViewById<EditText>(R.id.device_name_edit_text)
        // If the extra is missing, deviceName is null and the field starts empty.
        deviceNameEditText.setText(deviceName)

        // Cancel Button
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener { this.finishCurrentActivity() }

        // Save Button
        val saveButton = view.findViewById<Button>(R.id.save_button)
        saveButton.setOnClickListener {
            // Checks run in order and stop at the first failure: blank, then longer than 30, then
            // unchanged. For example, "Hall" left as "Hall" shows the name-exists toast and sends
            // nothing.
            if (deviceNameEditText.text.toString().isEmpty()) {
                UIHelper.showToast(this.requireActivity().resources.getString(R.string.v2_mg_required_cannot_be_blank))
            } else if (deviceNameEditText.text.length > TEXT_MAXIMUM_LENGTH) {
                UIHelper.showToast(getString(R.string.v2_mg_max_limit_length))
            } else if (deviceNameEditText.text.toString() == deviceName) {
                UIHelper.showToast(this.requireActivity().resources.getString(R.string.v2_mg_name_exists_try_another))
            } else {
                this.doPutPanelInfo(deviceNameEditText.text.toString())
            }
        }

        return view
    }

    // Implementation - Send REST API
    private fun doPutPanelInfo(deviceName: String) {
        val command = HomePortalCommands.PUT_PANEL_INFO

        val postData = JSONObject()
        try {
            // If put throws, the error is logged and the request still goes out, but without
            // "panel_name".
            postData.put("panel_name", deviceName)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The response listener keeps deviceName, so on success it stores the value that was sent,
        // not whatever the field holds later.
        sendRESTCommand(command, GlobalInfo.sToken, postData, SetPanelNameResponseListener(this, true, deviceName), SetPanelNameErrorListener(this, true, command), true, null)
    }

    // Implementation - Handle REST API Response
    private class SetPanelNameResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, val name: String) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Check RESTful error code and server error code
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // Set only after the server check passes. A failed check leaves both the global
                // name and this screen unchanged.
                GlobalInfo.sPanelName = name
                (referencedFragment as SetPanelNameFragment).finishCurrentActivity()
            }
        }
    }

    private class SetPanelNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) :
            VolleyErrorListener(outerclass, showProgressDialog, command) {

        /**
         * This override neither stores the name nor finishes the activity, so the entered text
         * stays for another try.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Do Nothing
        }
    }
}
