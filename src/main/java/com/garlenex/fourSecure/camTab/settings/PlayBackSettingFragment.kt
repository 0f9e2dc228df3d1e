/*
 * Shows and changes whether an IP camera records to its SD card, using one switch. When the view
 * is created, it reads the camera id from the activity intent and asks DevicesCenter for fresh
 * data. A listener then looks up the device and sets the switch from its isEnableSDRecord flag.
 * When the user flips the switch, the chosen value is posted through sendRESTCommand. On success,
 * the response listener stores the value and requests another refresh; on rejection or network
 * error, the switch is reset to the stored flag.
 */
package com.garlenex.fourSecure.camTab.settings

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class PlayBackSettingFragment : PollingCommandFragment() {
    private lateinit var mToggle: SwitchCompat
    /**
     * Assigned only in the data-update listener. doPostSDRecording refuses to send until it is
     * set, so both result listeners can read it.
     */
    private lateinit var mDevice: IPCamDevice
    private lateinit var mCamID: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView =
                inflater.inflate(R.layout.fragment_playbacksetting, container, false)
        mToggle = rootView.findViewById<View>(R.id.toggle) as SwitchCompat
        // The !! makes view creation throw if the activity was started without this extra.
        mCamID = requireActivity().intent
                .getStringExtra(PlayBackSettingActivity.PLAYBACK_SETTING_EXTRA)!!
        // Kept in the inherited field so that PostSDRecordingResponseListener can reuse the same
        // listener for its refresh after a successful change.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace()
                    .getCamDeviceBySid(mCamID)
                // Setting isChecked here does not post a command, because the change listener
                // below acts only when the button is pressed.
                mToggle.isChecked = mDevice.getDeviceData().isEnableSDRecord
            }

            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        DevicesCenter.getInstace()
            .requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        mToggle.setOnCheckedChangeListener { compoundButton, isOn ->
            if (compoundButton.isPressed) if (isOn) {
                doPostSDRecording(SET_SD_RECORD_ON)
            } else {
                doPostSDRecording(SET_SD_RECORD_OFF)
            }
        }
        return rootView
    }

    private fun doPostSDRecording(option: String) {
        // Before the first successful data update there is no device to address. Example: turning
        // the switch on passes "1", so isChecked becomes false and the switch returns to off
        // without any request.
        if (!::mDevice.isInitialized) {
            mToggle.isChecked = option != SET_SD_RECORD_ON
            return
        }
        val params = JSONObject()
        try {
            params.put("ipcam_mac", mDevice.getP2PMACID())
            params.put("loop_record", option)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(
            HomePortalCommands.IPCAM_SD_CARD_RECORDING,
            GlobalInfo.sToken,
            params,
            PostSDRecordingResponseListener(this, true, option),
            PostSDRecordingErrorListener(this, true),
            true,
            null
        )
    }

    /**
     * Handles the server reply to a recording change, reached only after mDevice has been set.
     */
    private class PostSDRecordingResponseListener(
        outerclass: CommandFragment, showProgressDialog: Boolean,
        private val mCommand: String
    ) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // The returned flag decides between storing the new value and reverting the switch.
            val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(
                responseJsonObject
            )
            val playBackSettingFragment = referencedFragment as PlayBackSettingFragment
            if (isSuccess) {
                // Updates the cached device data immediately, so the flag matches the switch
                // before the refresh below completes.
                playBackSettingFragment.mDevice.getDeviceData().setmSDRecord(mCommand)
                DevicesCenter.getInstace().requestDataUpdate(
                    null, playBackSettingFragment,
                    playBackSettingFragment.mDevicesCenterListener!!, false
                )
            } else {
                // When the server rejects the change, the switch is set back to the last known
                // state.
                playBackSettingFragment.mToggle.isChecked =
                    playBackSettingFragment.mDevice.getDeviceData().isEnableSDRecord
            }
        }
    }

    private class PostSDRecordingErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean
    ) : VolleyErrorListener(
        outerclass, showProgressDialog,
        HomePortalCommands.IPCAM_SD_CARD_RECORDING
    ) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            val fragment = referencedFragment as PlayBackSettingFragment
            // The switch is reset before any body parsing, so it is restored even when no dialog
            // follows.
            fragment.mToggle.isChecked = fragment.mDevice.getDeviceData().isEnableSDRecord
            val baseUrl = UIHelper.getResString(R.string.base_url)
            // The error body is read for a message only when the base_url resource contains "v2";
            // otherwise the revert above is the only effect.
            if (baseUrl.contains("v2")) {
                val playBackSettingFragment = referencedFragment
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val json: String
                    try {
                        json = String(volleyError.networkResponse.data, charset("UTF-8"))
                        val gson = Gson()
                        // The body is decoded as UTF-8 and parsed by Gson into a map. Only the
                        // encoding and parse exceptions below are caught.
                        val jsonMap = gson.fromJson<Map<*, *>>(json, MutableMap::class.java)
                        if (jsonMap != null) {
                            if (jsonMap.containsKey("code")) {
                                val code = jsonMap["code"] as String
                                val message = jsonMap["message"] as String
                                // Code "510" shows a fixed localized message. Any other non-empty
                                // code shows the server's own message, and an empty code shows
                                // nothing.
                                if (code.isNotEmpty()) when (code) {
                                    "510" -> {
                                        val newMessage = playBackSettingFragment.resources
                                                .getString(R.string.v2_cm_enable_sdrecording_ipcam_reboot)
                                        playBackSettingFragment.showAlertDialog(newMessage)
                                    }
                                    else -> playBackSettingFragment.showAlertDialog(message)
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Builds a warning dialog that shows only the text3 block, with the title and text2 hidden. It
     * cannot be cancelled by back or an outside touch, so the OK button is its only dismissal.
     * Each dialog is added to the inherited mDialogs list.
     */
    private fun showAlertDialog(message: String) {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_warning_message, null)
        val builder =
                AlertDialog.Builder(requireContext())
        builder.setView(view)
        val okButton = view.findViewById<Button>(R.id.ok_button)
        val text3Block = view.findViewById<View>(R.id.text3_block)
        val text3 = view.findViewById<TextView>(R.id.text3)
        text3Block.visibility = View.VISIBLE
        text3.text = message
        val text2Title = view.findViewById<TextView>(R.id.title)
        val text2Block = view.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE
        text2Title.visibility = View.GONE
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        okButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    companion object {
        fun newInstance(): PlayBackSettingFragment {
            return PlayBackSettingFragment()
        }

        /**
         * These strings are sent as loop_record and passed to setmSDRecord after a successful
         * change.
         */
        private var SET_SD_RECORD_ON = "1"
        private var SET_SD_RECORD_OFF = "0"
    }
}
