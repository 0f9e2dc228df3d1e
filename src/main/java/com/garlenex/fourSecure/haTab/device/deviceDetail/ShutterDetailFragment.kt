/*
 * Shows one shutter device's level and lets the user move it up, stop it, move it down or set a
 * level with a seek bar. The device is looked up by ID in DevicesCenter when the view is built and
 * again each time the data-update listener fires, and updateViews copies its dim level into the
 * bar and percentage label. Each button or released seek bar goes through doDeviceControlRequest,
 * which builds a JSON body and sends it as a PANEL_DEVICE_CONTROL REST command. The nested
 * listeners handle the reply, and on error they force a data refresh and, for a timeout, show a
 * dialog.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

class ShutterDetailFragment : PollingCommandFragment() {

    // region Variables
    private var mDevice: Device? = null

    /**
     * Holds dim level divided by ten, so each step of the bar is ten percent.
     */
    private lateinit var mShutterSeekbar: SeekBar

    private lateinit var mShutterPercentage: TextView

    private lateinit var mUpButton: ImageView

    private lateinit var mStopButton: ImageView

    private lateinit var mDownButton: ImageView

    /**
     * Starts empty and is filled by newInstance or from the arguments; an empty ID is still passed
     * to getDeviceBySID.
     */
    private var mDeviceID = ""

    // endregion

    // region life cycle
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // get datas
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // Null when no device matches the ID; every handler below checks for null before using it.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // create specific listener
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            // Reloads the device object on each update instead of keeping the old reference, so
            // the views read the newest status.
            override fun onDataUpdatedSuccessful() {
                // get target data
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        // update datas
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        // The lateinit view fields are assigned only after this inflate, so nothing may touch them
        // earlier.
        val view = inflater.inflate(R.layout.fragment_shutter_detail, container, false)

        // ui init
        mShutterSeekbar = view.findViewById(R.id.seekBar)
        mShutterPercentage = view.findViewById(R.id.seekBar_value)
        mDownButton = view.findViewById(R.id.down_image_view)
        mStopButton = view.findViewById(R.id.stop_image_view)
        mUpButton = view.findViewById(R.id.up_image_view)

        setupButtons()
        setupSeekbar()

        updateViews()

        return view
    }

    override fun onResume() {
        super.onResume()

        // Registers the same listener used for the initial data update, keyed by "DEVICE_STATUS"
        // and this class's name; onPause must remove it with the identical pair.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()

        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }
    // endregion

    // region setups
    private fun updateViews() {
        // check if data is correct
        if (mDevice == null) {
            return
        }

        // The level is a string parsed to an int; for example "75" gives progress 7, integer
        // division dropping the remainder, while the label still shows "75%".
        val dimLevel = Integer.valueOf(mDevice!!.getStatusDimLevel())!!
        mShutterSeekbar.progress = dimLevel / 10
        mShutterPercentage.text = dimLevel.toString() + "%"
    }


    private fun setupButtons() {
        mUpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mDevice != null) {
                    // The up button sends request value "1", stop sends "2" and down sends "0",
                    // none with extra parameters.
                    doDeviceControlRequest(mDevice!!, "1", null)
                }
            }
        })

        mStopButton.setOnClickListener({
            if (mDevice != null) {
                doDeviceControlRequest(mDevice!!, "2", null)
            }
        })

        mDownButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (mDevice != null) {
                    doDeviceControlRequest(mDevice!!, "0", null)
                }
            }
        })
    }

    private fun setupSeekbar() {
        mShutterSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Updates only the label while dragging; no command is sent until the touch ends.
                // Progress 4 shows "40%".
                mShutterPercentage.text = (progress * 10).toString() + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    // Called with 1 both when the drag starts and when it ends, before the control
                    // request is sent.
                    mDevice!!.doNotUpdate(1)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    // do device control

                    val value = seekBar.progress * 10
                    // Progress 6 becomes dimmer_power_level "60", sent with request value "1".
                    val moreParams = HashMap<String, String>()
                    moreParams.put("dimmer_power_level", value.toString())

                    doDeviceControlRequest(mDevice!!, "1", moreParams)

                    // update
                    mDevice!!.setStatusDimLevel(Integer.toString(value))
                }
            }
        })
    }

    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, String>?) {
        var obj = JSONObject()
        try {
            // Area and zone are stored as JSON integers; sid, type and request_value stay strings.
            obj.put("area", Integer.valueOf(device.getArea()))
            obj.put("zone", Integer.valueOf(device.getZone()))
            obj.put("device_sid", device.getSid())
            obj.put("device_type", device.getType())
            obj.put("request_value", requestValue)

            // other params
            if (moreParams != null) {
                // Extra keys are added after the base keys, so a key with the same name as a base
                // key replaces its value.
                for (key in moreParams.keys) {
                    obj.put(key, moreParams[key])
                }
            }

        } catch (e: JSONException) {
            // A JSON error is only logged; the command is still sent with whatever fields were
            // added before it.
            LogUtils.d("climax.4secure", e.message!!)
        }

        // send
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL,
                GlobalInfo.sToken,
                obj,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this,
                        true,
                        HomePortalCommands.PANEL_DEVICE_CONTROL),
                true,
                null)
    }

    // region Volley error handler
    private class PANEL_DEVICE_CONTROLErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        /**
         * Reached when the control request fails: it asks DevicesCenter for a fresh update limited
         * by deviceId so the views return to the device's real state.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val outerClassInstance = referencedFragment as ShutterDetailFragment

            // force update extra data
            val extraData = JSONObject()
            try {
                extraData.put("deviceId", outerClassInstance.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(extraData, referencedFragment, outerClassInstance.mDevicesCenterListener!!, false)

            // check time out
            val causeStr = volleyError.toString()
            // Throwable.toString gives just the class name only when the message is null, so only
            // a message-less TimeoutError matches this string.
            if (causeStr == "com.android.volley.TimeoutError") {
                val dialogBuilder = AlertDialog.Builder(outerClassInstance.context)
                dialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                dialogBuilder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                dialogBuilder.setOnCancelListener(DialogInterface.OnCancelListener { dialog -> dialog.dismiss() })

                val alertDialog = dialogBuilder.create()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)
                // The dialog is kept in the fragment's mDialogs list before being shown.
                referencedFragment.mDialogs.add(alertDialog)
                alertDialog.show()
            }
        }
    }

    private class PANEL_DEVICE_CONTROLResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Only checks the reply for a server error and shows a toast; views change through the
            // data-update listener, not here.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }
    // endregion
    // endregion

    // region Companion object
    companion object {

        /**
         * Key shared by newInstance and onCreateView for the device ID in the arguments bundle.
         */
        private const val ARG_DEVICE_ID = "device_id"

        // newInstance constructor for creating fragment with arguments
        fun newInstance(deviceID: String): ShutterDetailFragment {
            // The ID is also kept in the arguments so a fragment recreated by the system reads it
            // again in onCreateView.
            val shutterDetailFragment = ShutterDetailFragment()
            // Set on the field as well, so the ID is present even before onCreateView reads the
            // arguments.
            shutterDetailFragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            shutterDetailFragment.arguments = args
            return shutterDetailFragment
        }
    }
    // endregion

}
