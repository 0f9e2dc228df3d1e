/*
 * Shows one radiator device's room temperature, heating setpoint and schedule mode, and sends the
 * user's changes to the server. onCreateView looks the device up in DevicesCenter by ID, sets up a
 * data-center listener and asks for a data update, then wires the slider and the two radio
 * buttons. onResume and onPause attach and detach that same listener for websocket DEVICE_STATUS
 * pushes. A user edit marks the device with doNotUpdate(1), writes the new value into mDevice and
 * sends a command. showProgress then shows a dialog that the listener's success or failure
 * callback closes, or a 20-second timer does if neither comes.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RadioGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

/**
 * The listener in mDevicesCenterListener and the mDialogCount and mDialogs fields used below are
 * not declared in this class; they are inherited members.
 */
class RadiatorDetailFragment : PollingCommandFragment() {
    /**
     * newInstance sets this directly and also stores it in the arguments; onCreateView reads it
     * back from there.
     */
    private var mDeviceID: String = ""
    /**
     * Each view update and each handler that sends a command checks this for null and does nothing
     * when the device was not found.
     */
    private var mDevice: Device? = null
    private lateinit var mTemperatureTextView: TextView
    private lateinit var mSlider: VerticalSeekbar_2Thumbs
    private lateinit var mScheduleRadioGroup: RadioGroup
    private lateinit var mPowerOffBlock: View
    private lateinit var mDeviceDetailBlock: View
    /**
     * Fallback delay after which showProgress closes the dialog if no data update arrives.
     */
    private val COMMAND_REQUEST_WAITING_MILLISECS = 20000L
    /**
     * Holds at most one pending fallback; showProgress replaces it, and the listener callbacks and
     * onDestroyView cancel it.
     */
    var mProgressTimer: Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments value wins; with no arguments, the ID set by newInstance is kept.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        //We use the same listener for DevicesCenter on paused or resumed ( delaying to setOnDataChangeListener to onResume)
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            // A control update closes the dialog and cancels the fallback. mDevice is then fetched
            // again from DevicesCenter, so the views show the stored state rather than the values
            // written before sending.
            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer!!.removeCallbacksAndMessages(null)
                    mProgressTimer = null
                }
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }

            // Only the dialog and the timer are cleared; the views keep whatever values were last
            // written, including ones set before a command was sent.
            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer!!.removeCallbacksAndMessages(null)
                    mProgressTimer = null
                }
            }

            override fun onDataUpdatedSuccessful() {
                //pass，normal data update

            }
        }
        // First refresh, with a null request object, unlike the per-device request in
        // DEVICE_THERMOSTATErrorListener; the results come back through the callbacks above.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)


        val v = inflater.inflate(R.layout.fragment_radiator_detail, container, false)
        mTemperatureTextView = v.findViewById(R.id.temp_text_view)
        mPowerOffBlock = v.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = v.findViewById(R.id.device_detail_blcok)
        // mDevice can be set before the slider exists, so the temperature text is filled in here;
        // updateAllViews later fills it in again.
        updateCurrentTemp()
        mSlider = v.findViewById(R.id.seekBar)
        // Slider values are hundredths of a degree: 4100–8600 for Fahrenheit, 500–3000 for
        // Celsius, the same span since 41 °F is 5 °C and 86 °F is 30 °C.
        if (GlobalInfo.sTempertureFormat=="F"){
            mSlider.minValue = (41f * 100)
            mSlider.maxValue = (86f * 100)
        }
        else{
            mSlider.minValue = (5f * 100)// Unit: C
            mSlider.maxValue = (30f * 100)
        }

        // Thumb setup needs the seekbar's measured size, so it waits for the first layout pass;
        // removing the listener makes it run only once.
        mSlider.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
            }
        })
        mSlider.setThumbTextSize(18f)

        mScheduleRadioGroup = v.findViewById(R.id.schedule_radio_group)
        setupScheduleRadioButtons(v)

        // This sets the thumb before layout; setupVerticalSeekbar sets it again once the view is
        // measured.
        updateAllViews()
        return v
    }

    override fun onResume() {
        super.onResume()
        // The same listener serves both DevicesCenter and websocket pushes. It is registered under
        // the class name, the key onPause uses to remove it.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    override fun onDestroyView() {
        // Cancelling here stops the fallback from touching the dialog after the view is gone.
        mProgressTimer?.removeCallbacksAndMessages(null)
        mProgressTimer = null
        super.onDestroyView()
    }

    fun showProgress(){
        showCommandSentDialog()
        // The counter goes up by two inside a lock on this fragment, because the callbacks and the
        // timer update the same dialog state.
        synchronized(this) { mDialogCount += 2 }
        // An earlier pending fallback is cancelled, so only the latest command's 20-second timer
        // stays.
        if (mProgressTimer != null) {
            mProgressTimer!!.removeCallbacksAndMessages(null)
            mProgressTimer = null
        }
        mProgressTimer = Handler()
        mProgressTimer!!.postDelayed(Runnable {
            clearCommandSentDialog()
            mProgressTimer = null
        }, COMMAND_REQUEST_WAITING_MILLISECS);
    }

    private fun setupScheduleRadioButtons(parent:View) {
        val radioButtonNormal = parent.findViewById<AppCompatRadioButton>(R.id.radio_normal)
        val radioButtonNoSchedule = parent.findViewById<AppCompatRadioButton>(R.id.radio_no_schedule)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonNormal)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonNoSchedule)
        // One listener serves both buttons; the clicked view's identity picks the mode, "1" for
        // radioButtonNormal and "0" for the other.
        val listener =  View.OnClickListener {
            if (mDevice != null) {
                //Trigger sync flag to donot update temporarily
                mDevice!!.doNotUpdate(1)
                val selectedScheduleMode:String = if (it === radioButtonNormal){
                    "1"
                }else{
                    "0"
                }
                // The new mode is stored locally first, so the next updateScheduleMode shows it
                // before the server confirms.
                mDevice!!.setThermoScheduleSetting(selectedScheduleMode)
                // The controller takes the mode as an Int, so "1" or "0" is converted here.
                ThermostatController.doSetScheduleMode(selectedScheduleMode.toInt(), this,
                        SetScheduleModeResponseListener(this, true),
                        SetScheduleModeErrorListener(this, true, HomePortalCommands.DEVICE_THERMOSTAT), false,
                        mDevice!!)
                showProgress()
            }
        }
        radioButtonNormal.setOnClickListener(listener)
        radioButtonNoSchedule.setOnClickListener(listener)
    }

    private fun updateAllViews() {
        updateThumbsWithSetpoint()
        updateCurrentTemp()
        updateScheduleMode()
        // Like the other updates, this is skipped when mDevice is null.
        mDevice?.let { checkDevicePower(it) }
    }

    private fun updateScheduleMode() {
        // update button UI
        // Only do it when the currentDevice is not null
        if (mDevice != null) {
            // Values other than "1" or "0" leave the group's checked button as it was.
            if (mDevice!!.getThermoScheduleSetting() == "1") {
                mScheduleRadioGroup.check(R.id.radio_normal)
            } else if (mDevice!!.getThermoScheduleSetting() == "0") {
                mScheduleRadioGroup.check(R.id.radio_no_schedule)
            }
        }
    }
    private fun updateCurrentTemp() {
        if (mDevice != null) {
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                    mDevice!!, mDevice!!.temperature, resources)
        }
    }
    private fun updateThumbsWithSetpoint() {
        if (mDevice != null) {
            val setPointCelsius = mDevice!!.getThermoSetpointHeat().toFloat()
            if (GlobalInfo.sTempertureFormat == "F") {// dynamically support Celsius or Fahrenheit
                // The setpoint uses the slider's hundredths-of-a-degree Celsius scale. A setpoint
                // of 2000 gives 3200 + 2000 × 9 / 5 = 6800, and the label shows the rounded value
                // divided by 100.
                val setpointFahrenheit = 3200 + setPointCelsius * 9 / 5;
                mSlider.lowerThumbValue = setpointFahrenheit
                mSlider.setLowerThumbString((ThermostatController.roundSetPoint(setpointFahrenheit)
                        .toFloat() / 100).toString())
            } else {
                mSlider.lowerThumbValue = setPointCelsius
                mSlider.setLowerThumbString((ThermostatController.roundSetPointToHalfDegree(setPointCelsius)
                        .toFloat() / 100).toString())
            }
        }
    }
    private fun setupVerticalSeekbar() {
        // Only the lower thumb is used; it stands for the single heating setpoint.
        mSlider.setShowLowerThumb(true)
        mSlider.setShowUpperThumb(false)
        updateThumbsWithSetpoint()
        mSlider.setOnThumbActionListener(object :
                VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {
            override fun OnThumbDown(thumbIndex: Int, thumbValue: Float) {}
            // A command goes out only when the thumb is released, while OnThumbMove just relabels
            // it. The doNotUpdate(1) call comes first, before mDevice is changed.
            override fun OnThumbUp(thumbIndex: Int, thumbValue: Float) {
                if (mDevice != null) {
                    //Trigger sync flag to donot update temporarily
                    mDevice!!.doNotUpdate(1)
                    if (GlobalInfo.sTempertureFormat == "F") {
                        mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue)
                                .toFloat() / 100).toString())
                        //我们想要发送摄氏度的值
                        val celsius = ThermostatController.mapRadiatorValuetoCelsius(ThermostatController
                                .roundSetPoint(thumbValue))
                        // The label shows Fahrenheit, but the command carries Celsius. The Celsius
                        // setpoint is written into mDevice before sending.
                        mDevice!!.thermoSetpointHeat = celsius.toString()
                        // Passing true makes thermo_mode "4" in the request.
                        doRadiatorSetpoint(mDevice!!, true, celsius.toString());
                    } else {
                        // The Celsius path rounds to a half degree once and uses that same value
                        // both in mDevice and in the command.
                        mDevice!!.thermoSetpointHeat = ThermostatController.roundSetPointToHalfDegree(thumbValue)
                                .toString()

                        doRadiatorSetpoint(mDevice!!,
                                true, ThermostatController.roundSetPointToHalfDegree(thumbValue).toString());
                    }
                }
            }

            // Dragging changes only the label, with the same rounding as the release handler, and
            // sends nothing.
            override fun OnThumbMove(thumbIndex: Int, thumbValue: Float) {
                if (GlobalInfo.sTempertureFormat == "F") {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue)
                            .toFloat() / 100).toString())
                } else {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPointToHalfDegree(thumbValue)
                            .toFloat() / 100).toString())
                }
            }
        })
    }

    private class SetScheduleModeResponseListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * A successful HTTP reply is only checked for a server-side error message; the view
         * refresh comes through the data-center listener.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }
    private class SetScheduleModeErrorListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                                           mCommandName: String) :
            VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // The error is recognised by its string form. Only a timeout shows a dialog; other
            // errors get no further handling in this method.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val dialogBuilder = AlertDialog.Builder(referencedFragment.context)
                dialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                dialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                dialogBuilder.setOnCancelListener { dialog -> dialog.dismiss() }
                val dialog = dialogBuilder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // The dialog is added to the fragment's mDialogs list before it is shown.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }
    /**
     * Builds the thermostat request from the device's area, zone and sid, with mode "P",
     * thermo_mode "4" when on and "0" when off, and the setpoint string. It sends the request and
     * then starts the progress dialog.
     */
    private fun doRadiatorSetpoint(device: Device, onOrOff: Boolean, thermoSetPoint: String) {
        var jObject: JSONObject = JSONObject()
        val onOrOffString = if (onOrOff) {
            "4"
        } else {
            "0"
        }
        // A JSONException is only logged; the request is still sent with whatever fields were
        // added before it.
        try {
            jObject.put("area", Integer.valueOf(device.area))
            jObject.put("zone", Integer.valueOf(device.zone))
            jObject.put("device_id", device.sid)
            jObject.put("mode", "P")
            jObject.put("thermo_mode", onOrOffString)
            jObject.put("thermo_setpoint", thermoSetPoint)
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure",e.message!!)
        }
        // The response and error listeners below are built with this fragment and true for
        // mShowProgressDialog.
        sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, jObject, DEVICE_THERMOSTATResponseListener(this, true),
                DEVICE_THERMOSTATErrorListener(this, true, HomePortalCommands.DEVICE_THERMOSTAT),
                false, null)
        showProgress()
    }
    private class DEVICE_THERMOSTATResponseListener (outerclass: CommandFragment, mShowProgressDialog: Boolean) :
            VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }
    private class DEVICE_THERMOSTATErrorListener (outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                                  mCommandName: String) :
            VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName)   {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // doRadiatorSetpoint is the only place that builds this listener, and it passes this
            // fragment, so the cast matches.
            val deviceDetailFragment  = referencedFragment as RadiatorDetailFragment

            // When a setpoint command fails, data for this one device is requested again, so the
            // views can return to the stored state through the shared listener.
            val requestJObject = JSONObject()
            try {
                requestJObject.put("deviceId",deviceDetailFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)

            }
            //若是提交設定失敗，則請求更新當前設備資料
            DevicesCenter.getInstace().requestDataUpdate(requestJObject, referencedFragment,
                    deviceDetailFragment.mDevicesCenterListener!!, false)
            // A timeout adds the same dismissable dialog as the schedule error listener.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val dialogBuilder = AlertDialog.Builder(deviceDetailFragment.context)
                //若是請求timeout
                dialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                dialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                dialogBuilder.setOnCancelListener { dialog -> dialog.dismiss() }
                val dialog = dialogBuilder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }
    private fun checkDevicePower(device: Device) {
        // Only one of the two blocks is visible at a time: the detail block when the device is
        // switched on, the power-off block when it is not.
        if (device.isSwitchedOn) {
            mPowerOffBlock.visibility = View.GONE
            mDeviceDetailBlock.visibility = View.VISIBLE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }
    companion object {
        /**
         * The arguments key that newInstance writes and onCreateView reads.
         */
        private const val ARG_DEVICE_ID = "deviceID"

        /**
         * The ID is stored on the new instance and in its arguments. onCreateView then looks up
         * the device by it.
         */
        fun newInstance(deviceID: String): RadiatorDetailFragment{
            val f = RadiatorDetailFragment()
            f.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            f.arguments = args
            return f
        }
    }
}
