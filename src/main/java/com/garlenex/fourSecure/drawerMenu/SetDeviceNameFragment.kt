/*
 * Lets the user edit a device name and sends it to the panel server. The save button first checks
 * that the text is non-empty and at most 30 characters. It then picks a request by
 * GlobalInfo.sXML_Version: version 6 goes to doPutPanelInfo, and other versions go to
 * doPostPanelDeviceName with the area, zone and sid from the launching intent. Both requests share
 * SetDeviceNameResponseListener. After a passing response check, that listener either stores the
 * name and closes the activity, or chains doPutPanelDevice, whose own listener closes the activity
 * on success. Failures go to SetDeviceNameErrorListener, whose onErrorExecute body is empty.
 */
package com.garlenex.fourSecure.drawerMenu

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

class SetDeviceNameFragment : CommandFragment() {
  /**
   * Compared against the EditText length, which counts UTF-16 code units, so a 30-unit name passes
   * and a 31-unit name is rejected.
   */
  private val TEXT_MAXIMUM_LENGTH = 30
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_set_device_name, container, false)
    val intent = requireActivity().intent
    // Null when the extras or the key are missing, in which case setText(null) leaves the field
    // empty.
    val name = intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_NAME)
    val nameEditText = view.findViewById<EditText>(R.id.device_name_edit_text)
    nameEditText.setText(name)
    val cancelButton = view.findViewById<Button>(com.sonisafe.nt.R.id.cancel_button)
    cancelButton.setOnClickListener { requireActivity().finish() }
    val saveButton = view.findViewById<Button>(R.id.save_button)
    saveButton.setOnClickListener {
      // Only zero length is rejected, so a name made only of spaces passes and is sent as typed.
      if (nameEditText.text.toString().length == 0) {
        UIHelper.showToast(requireActivity().resources.getString(R.string.v2_mg_required_cannot_be_blank))
        return@setOnClickListener
      }
      if (nameEditText.text.length > TEXT_MAXIMUM_LENGTH) {
        UIHelper.showToast(getString(R.string.v2_mg_max_limit_length))
        return@setOnClickListener
      }
      // Version 6 panels are renamed through the panel info, others through the device name
      if (GlobalInfo.sXML_Version == 6) {
        doPutPanelInfo(nameEditText.text.toString())
      } else {
        doPostPanelDeviceName(nameEditText.text.toString())
      }
    }
    return view
  }

  private fun doPutPanelInfo(deviceName: String) {
    val command = HomePortalCommands.PUT_PANEL_INFO
    val params = JSONObject()
    try {
      // A JSONException here is only logged, and the request is still sent with whatever params
      // holds.
      params.put("panel_name", deviceName)
    } catch (e: JSONException) {
      Helper.logExecptionStackTrace(e)
    }
    // The name is handed to the listener, which copies it into GlobalInfo.sPanelName on success.
    sendRESTCommand(command, GlobalInfo.sToken, params, SetDeviceNameResponseListener(this, true, deviceName), SetDeviceNameErrorListener(this, true, command), true, null)
  }

  private fun doPostPanelDeviceName(deviceName: String) {
    val command = HomePortalCommands.PANEL_DEVICES_NAME
    // The activity is read once; if the fragment is detached, nothing is sent and the user gets no
    // message.
    val activity = activity
    if (activity != null) {
      val area = activity.intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_AREA)
      val zone = activity.intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_ZONE)
      val deviceSid = activity.intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_SID)
      val params = JSONObject()
      try {
        // Extras that are missing arrive as null, and org.json's put with a null value removes the
        // key, so that field is left out of the body.
        params.put("area", area)
        params.put("zone", zone)
        params.put("device_sid", deviceSid)
        params.put("name", deviceName)
      } catch (e: JSONException) {
        Helper.logExecptionStackTrace(e)
      }
      // The empty name is never read, because the listener uses name only on the version 6 branch.
      sendRESTCommand(command, GlobalInfo.sToken, params, SetDeviceNameResponseListener(this, true, ""), SetDeviceNameErrorListener(this, true, command), true, null)
    }
  }

  /**
   * Called only from SetDeviceNameResponseListener after a passing rename on a version other than
   * 6, and it sends an empty JSON body.
   */
  private fun doPutPanelDevice() {
    val command = HomePortalCommands.PANEL_DEVICE_PUT
    val params = JSONObject()

    sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@SetDeviceNameFragment, true) {
      override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // When the check fails, the server error toast is shown and the screen stays open.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
          (referencedFragment as SetDeviceNameFragment).requireActivity().finish()
        }
      }
    }, SetDeviceNameErrorListener(this, true, command), true, null)
  }

  /**
   * Holds the new name so that, on version 6, GlobalInfo.sPanelName matches what the server
   * accepted. On other versions the screen stays open until the follow-up PANEL_DEVICE_PUT
   * succeeds.
   */
  private class SetDeviceNameResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, val name: String) : VolleyResponseListener(outerclass, showProgressDialog) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
      if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
        val fragment = referencedFragment as SetDeviceNameFragment
        // The version is read again when the response arrives, so the branch follows its value at
        // that moment, not its value when save was pressed.
        if (GlobalInfo.sXML_Version == 6) {
          GlobalInfo.sPanelName = name
          fragment.requireActivity().finish()
        } else {
          fragment.doPutPanelDevice()
        }
      }
    }
  }

  /**
   * Passes the command name to VolleyErrorListener. This class's own onErrorExecute takes no
   * action.
   */
  private class SetDeviceNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) : VolleyErrorListener(outerclass, showProgressDialog, command) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
  }

  companion object {
    fun newInstance(): SetDeviceNameFragment {
      return SetDeviceNameFragment()
    }
  }
}
