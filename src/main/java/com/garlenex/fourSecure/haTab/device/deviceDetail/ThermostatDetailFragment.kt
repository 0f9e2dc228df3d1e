/*
 * Shows one thermostat's live state and lets the user change its mode, fan, schedule, remote
 * setting and heat/cool setpoints. onCreateView looks the device up in DevicesCenter and wires the
 * radio groups; after the first layout it also wires the two-thumb slider. Every redraw goes
 * through updateAllViews, which reads the shared mDevice. Each user action writes the new value
 * into mDevice first, then sends a command through ThermostatController with a response listener
 * and an error listener; slider releases are debounced by a Timer and posted back to the main
 * thread. Setpoints are handled in hundredths of a degree: the device holds Celsius, and the
 * slider shows Fahrenheit when GlobalInfo says so.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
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
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Uses mDevicesCenterListener, mDialogs, mDialogCount and the command-sent dialog helpers from its
 * base classes. Every lateinit view field below is bound in onCreateView and then read by the
 * update methods and listeners.
 */
class ThermostatDetailFragment : PollingCommandFragment() {

    /**
     * Used to look the device up by SID and sent as deviceId in refresh requests. It is set by
     * newInstance and read again from the arguments in onCreateView.
     */
    private var mDeviceID = ""
    /**
     * Read once, when the fragment is constructed. storedSetpoint, the slider ranges and the thumb
     * gap use this copy, while DelayedCommandTimerTask reads GlobalInfo.sTempertureFormat again
     * each time it runs.
     */
    private var mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
    /**
     * Debounce timer for slider commands, created lazily by delayedTimerEvent. It is cancelled and
     * nulled on thumb down and in onPause, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private var mDelayCommandTimer: Timer? = null
    /**
     * Main-thread handler whose one posted task clears the command-sent dialog after
     * COMMAND_REQUEST_WAITING_MILLISECS. It is non-null only while such a wait is pending.
     */
    var mProgressTimer: Handler? = null

    /**
     * Current snapshot from DevicesCenter, fetched again on each successful control update. The UI
     * listeners edit it in place before sending commands, so later redraws show the requested
     * value before the server confirms it.
     */
    var mDevice: Device? = null
    private lateinit var mModeRadioGroup:RadioGroup
    private lateinit var mTemperatureTextView: TextView
    private lateinit var mPowerOffBlock: View
    private lateinit var mDeviceDetailBlock: View
    /**
     * Two-thumb slider. The upper thumb (index 0 in its callbacks) is the cool setpoint and the
     * lower thumb is the heat setpoint, both in hundredths of a degree of the display unit.
     */
    private lateinit var mSlider: VerticalSeekbar_2Thumbs
    private lateinit var mBindButton:ImageView
    private lateinit var mFanRadioGroup:RadioGroup
    private lateinit var mScheduleRadioGroup: RadioGroup
    private lateinit var mRemoteRadioGroup: RadioGroup

    companion object {
        private const val ARG_DEVICE_ID = "deviceID"
        /**
         * Stores the ID in both the field and the arguments Bundle, so an instance recreated by
         * the system from its arguments still finds its device.
         */
        fun newInstance(deviceID: String): ThermostatDetailFragment {
            val fragment = ThermostatDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments take priority over the field, because a system-recreated instance never had
        // the field set.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // The setup methods below dereference mDevice with !!, so a device with this SID must
        // exist at this point.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // One listener serves the initial request, the error listeners' refresh requests and the
        // websocket registration in onResume.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            // Called after a control-level data update. It ends the waiting state started by
            // showProgress, then reloads the device and redraws everything.
            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()

                // The Runnable posted by showProgress is removed with the reference, so it no
                // longer runs when the wait ends.
                if (mProgressTimer !=null) {
                    mProgressTimer!!.removeCallbacksAndMessages(null)
                    mProgressTimer =null
                }

                // Fetched again so the screen redraws from DevicesCenter's current entry for this
                // SID.
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }
            // Plain data updates leave the screen unchanged; only the ForControl callback redraws
            // it.
            override fun onDataUpdatedSuccessful() {
            }
            // A failed update ends the wait but keeps the current views and mDevice.
            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()

                if (mProgressTimer !=null) {
                    mProgressTimer!!.removeCallbacksAndMessages(null)
                    mProgressTimer =null
                }
            }
        }

        // Starts a refresh at once with a null request body; the result arrives through the
        // listener above.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)


        val rootView = inflater.inflate(R.layout.fragment_thermostat_detail, container, false)

        mTemperatureTextView = rootView.findViewById(R.id.temp_text_view) as TextView
        mPowerOffBlock = rootView.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = rootView.findViewById(R.id.device_detail_blcok)

        mSlider = rootView.findViewById(R.id.seekBar) as VerticalSeekbar_2Thumbs



        // Initial slider range in hundredths of a degree: 49.00 to 89.00 in Fahrenheit, 9.00 to
        // 32.00 in Celsius. updateThumbsWithSetpoint sets the range again for each mode.
        if (mIsTemperatureF) {
            mSlider.minValue = 4900f
            mSlider.maxValue = 8900f
        } else {
            mSlider.minValue = 900f
            mSlider.maxValue = 3200f
        }

        // Wiring the thumb listener and a second full redraw waits for the slider's first global
        // layout pass. The listener removes itself first, so this runs only once.
        mSlider.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mSlider.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
                updateAllViews()
            }

        })

        mBindButton = rootView.findViewById(R.id.remote_binding) as ImageView
        // Opens the binding screen for this device. The remote on/off handling shows and hides
        // this button.
        mBindButton.setOnClickListener { _ -> startNewActivity(false, ThermostatBindingActivity.newIntent(context, mDeviceID))  }

        // All radio groups are bound before updateAllViews, whose update methods check buttons in
        // them.
        mModeRadioGroup=rootView.findViewById(R.id.radio_group) as RadioGroup
        setupModeRadioButtons(rootView)

        mFanRadioGroup= rootView.findViewById(R.id.fan_radio_group) as RadioGroup
        setupFanRadioButtons(rootView)

        mScheduleRadioGroup =rootView.findViewById(R.id.schedule_radio_group) as RadioGroup
        setupScheduleRadioButtons (rootView)

        mRemoteRadioGroup=rootView.findViewById(R.id.remote_radio_group) as RadioGroup
        setupRemoteRadioButtons(rootView)

        // First redraw from whatever mDevice holds now. The layout listener and later data updates
        // redraw again.
        updateAllViews()




        return rootView
    }


    /**
     * Websocket device-status pushes reach the shared listener only while the fragment is resumed;
     * onPause removes the registration under the same key.
     */
    override fun onResume() {
        super.onResume()
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)


    }

    /**
     * Cancels any slider command still waiting in the debounce timer, so nothing is sent after
     * pausing, and stops websocket updates.
     */
    override fun onPause() {
        super.onPause()
        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.cancel()
            mDelayCommandTimer = null
        }
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())

    }

    /**
     * Drops a pending dialog timeout, so its Runnable cannot run against the fragment after the
     * view is gone.
     */
    override fun onDestroyView() {
        mProgressTimer?.removeCallbacksAndMessages(null)
        mProgressTimer = null
        super.onDestroyView()
    }

    /**
     * Builds one click listener and shares it among the four mode buttons.
     */
    private fun setupModeRadioButtons(parent:View?) {
        val radioButtonAuto=parent!!.findViewById(R.id.radio_auto)as RadioButton
        val radioButtonHeat =parent.findViewById(R.id.radio_heat)as RadioButton
        val radioButtonCool =parent.findViewById(R.id.radio_cool)as RadioButton
        val radioButtonAway= parent.findViewById(R.id.radio_away)as RadioButton

        // Type 100 devices offer only heat and cool.
        if (mDevice!!.typeID=="100") {
            radioButtonAuto.visibility = View.GONE
            radioButtonAway.visibility = View.GONE
        } else {
            radioButtonAuto.visibility = View.VISIBLE
            radioButtonAway.visibility = View.VISIBLE
        }

        // On click, the listener marks the device with doNotUpdate(1), writes the new mode code
        // into mDevice, fixes the setpoints for auto or away, sends the mode command and redraws
        // the thumbs. A RadioButton is already checked by the time its click listener runs, so
        // updateThumbsWithSetpoint sees the new mode.
        val modeCheckListener =  View.OnClickListener{ view ->
            if (mDevice != null) {
                mDevice!!.doNotUpdate(1)

                val thermoMode :String

                // Mode codes: auto 1, heat 4, cool 3, and 240 for anything else, which is the away
                // button. updateCurrentMode maps the same codes back.
                if (view === radioButtonAuto) {
                    thermoMode ="1"
                } else if (view === radioButtonHeat) {
                    thermoMode ="4"
                } else if (view === radioButtonCool) {
                    thermoMode ="3"
                } else {
                    thermoMode ="240"
                }
                mDevice!!.setThermoMode(thermoMode)


                // Adjust temperature to legal combination upon changing mode.
                if (view === radioButtonAuto) {
                    // Adjust heat setpoint if difference between cool and heat setpoints < 2 so that thermostat will do auto
                    val lowerSetpoint = mDevice!!.getThermoSetpointCool().toFloat()
                    val upperSetpoint = mDevice!!.getThermoSetpointHeat().toFloat()
                    // Here lowerSetpoint holds the cool value and upperSetpoint the heat value,
                    // both in stored Celsius hundredths. Example: cool 2200 and heat 2150 differ
                    // by 50, so heat becomes 2000.
                    if (lowerSetpoint - upperSetpoint < 200) {
                        mDevice!!.setThermoSetpointHeat((lowerSetpoint - 200).toInt().toString())
                    }
                } else if (view === radioButtonAway) {
                    // Adjust heat setpoint if difference between cool and heat setpoints < 2 so that thermostat will do auto
                    val lowerSetpoint = mDevice!!.getThermoSetpointCoolAway().toFloat()
                    val upperSetpoint = mDevice!!.getThermoSetpointHeatAway().toFloat()
                    // The same rule applies to the away pair: cool away 2400 with heat away 2300
                    // gives heat away 2200.
                    if (lowerSetpoint - upperSetpoint < 200) {
                        mDevice!!.setThermoSetpointHeatAway((lowerSetpoint - 200).toInt().toString())
                    }
                }

                // The local changes above stay even if the command fails. ModeErrorListener then
                // requests a fresh copy of the device, and a successful update redraws from it.
                ThermostatController.doChangeMode(thermoMode, this@ThermostatDetailFragment, ModeResponseListener(this, true)!!, ModeErrorListener(this,true, HomePortalCommands.DEVICE_THERMOSTAT), true, mDevice!!)
                // Redraws only the slider, since the radio group already shows the clicked mode.
                updateThumbsWithSetpoint()
            }
        }
        radioButtonAuto.setOnClickListener(modeCheckListener)
        radioButtonHeat.setOnClickListener(modeCheckListener)
        radioButtonCool.setOnClickListener(modeCheckListener)
        radioButtonAway.setOnClickListener(modeCheckListener)
    }

    private fun setupFanRadioButtons(parent: View?) {
        val fanControl=parent!!.findViewById(R.id.fan_control) as RelativeLayout
        // The fan control is hidden for type 100 devices, matching the hidden auto and away modes.
        if (mDevice!!.typeID=="100") {
            fanControl.visibility=View.GONE
        } else {
            fanControl.visibility=View.VISIBLE
        }

        val radioButtonAuto=parent.findViewById(R.id.radio_fan_auto)as AppCompatRadioButton
        val radioButtonOn=parent.findViewById(R.id.radio_fan_on)as AppCompatRadioButton

        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonAuto)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOn)

        val fanModeListener=  View.OnClickListener { view ->
            if (mDevice != null) {
                mDevice!!.doNotUpdate(1)

                val fanMode:String
                // Fan codes: 0 for auto and 1 for on. Any view other than the auto button is the
                // on button, since only these two share the listener.
                fanMode = when (view) {
                    radioButtonAuto -> {
                        "0"
                    }
                    else -> {
                        "1"
                    }
                }

                // Written locally first, so updateFanMode keeps this choice checked on any redraw
                // that uses this mDevice.
                mDevice!!.setThermoFanMode(fanMode)
                ThermostatController.doSetFanMode(fanMode.toInt(), this@ThermostatDetailFragment, ModeResponseListener(this, true)!!, ModeErrorListener(this,true, HomePortalCommands.DEVICE_THERMOSTAT), true, mDevice!!)
            }
        }
        radioButtonAuto.setOnClickListener(fanModeListener)
        radioButtonOn.setOnClickListener(fanModeListener)
    }

    private fun setupScheduleRadioButtons( parent: View?) {
        val radioButtonRun=parent!!.findViewById(R.id.radio_run)as AppCompatRadioButton
        val radioButtonOff=parent.findViewById(R.id.radio_off)as AppCompatRadioButton

        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonRun)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOff)

        val scheduleListener=  View.OnClickListener { view ->
            if (mDevice != null) {
                mDevice!!.doNotUpdate(1)

                // Schedule codes: 1 for the run button and 0 for off. This control is shown for
                // every device type.
                val scheduleMode =when (view) {
                    radioButtonRun -> {
                        "1"
                    }
                    else -> {
                        "0"
                    }
                }

                mDevice!!.setThermoScheduleSetting(scheduleMode)

                ThermostatController.doSetScheduleMode(scheduleMode.toInt(), this@ThermostatDetailFragment, ModeResponseListener(this, true)!!, ModeErrorListener(this,true, HomePortalCommands.DEVICE_THERMOSTAT), true, mDevice!!)
            }
        }
        radioButtonRun.setOnClickListener(scheduleListener)
        radioButtonOff.setOnClickListener(scheduleListener)
    }

    private fun setupRemoteRadioButtons(parent: View?) {
        val remoteControl=parent!!.findViewById(R.id.remote_control)as RelativeLayout
        // Remote control is shown only for type 100 devices, the reverse of the fan and auto/away
        // visibility rules.
        if (mDevice!!.typeID=="100") {
            remoteControl.visibility=View.VISIBLE
        } else {
            remoteControl.visibility=View.GONE
        }

        val radioButtonOn=parent.findViewById(R.id.radio_remote_on)as AppCompatRadioButton
        val radioButtonOff=parent.findViewById(R.id.radio_remote_off)as AppCompatRadioButton

        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOn)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOff)

        val remoteListener=  View.OnClickListener { view ->
            if (mDevice != null) {
                mDevice!!.doNotUpdate(1)

                val remoteMode :String

                when (view) {
                    radioButtonOn -> {
                        // The binding button is shown or hidden at once, before the server
                        // answers.
                        mBindButton.visibility = View.VISIBLE
                        remoteMode = "1"
                    }
                    else -> {
                        mBindButton.visibility = View.GONE
                        remoteMode = "0"
                    }
                }

                mDevice!!.setThermoRemote(remoteMode)

                ThermostatController.doSetRemoteMode(remoteMode.toInt(), this@ThermostatDetailFragment, ModeResponseListener(this, true)!!, ModeErrorListener(this,true, HomePortalCommands.DEVICE_THERMOSTAT), true, mDevice!!)
            }
        }
        radioButtonOn.setOnClickListener(remoteListener)
        radioButtonOff.setOnClickListener(remoteListener)
    }

    /**
     * updateCurrentMode must run before updateThumbsWithSetpoint, which picks the slider layout
     * from the mode group's checked button. Power state is applied last and decides which block is
     * visible.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateCurrentTemp()
        updateThumbsWithSetpoint()
        updateFanMode()
        updateScheduleMode()
        updateRemoteMode()

        mDevice?.let { checkDevicePower(it) }
    }

    /**
     * Codes other than 0 and 1 leave the previous selection checked.
     */
    private fun updateFanMode() {
        mDevice?.apply {
            if (this.thermoFanMode =="1") {
                mFanRadioGroup.check(R.id.radio_fan_on)
            } else if (this.thermoFanMode=="0") {
                mFanRadioGroup.check(R.id.radio_fan_auto)
            }
        }
    }

    /**
     * Codes other than 0 and 1 leave the previous selection checked.
     */
    private fun updateScheduleMode() {
        mDevice?.apply{
            if(this.thermoScheduleSetting=="1")
            {
                mScheduleRadioGroup.check(R.id.radio_run)
            }else if (this.thermoScheduleSetting =="0"){
                mScheduleRadioGroup.check(R.id.radio_off)
            }
        }
    }

    /**
     * Only type 100 devices get remote settings. For them, any value other than 1 counts as off
     * and hides the binding button.
     */
    private fun updateRemoteMode() {
        mDevice?.apply {
            if (this.typeID=="100") {
                if (this!!.thermoRemote == "1") {
                    mRemoteRadioGroup.check(R.id.radio_remote_on)
                    mBindButton.visibility = View.VISIBLE
                } else {
                    mRemoteRadioGroup.check(R.id.radio_remote_off)
                    mBindButton.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Update the views reflecting currently displayed mode.
     */
    private fun updateCurrentMode() {
        // An unknown or null mode leaves the previous check in place, and that check then drives
        // the slider layout.
        mDevice?.apply{
            this.thermoMode?.let {
                when (this.thermoMode) {
                    "1" -> mModeRadioGroup.check(R.id.radio_auto)
                    "3" -> mModeRadioGroup.check(R.id.radio_cool)
                    "4" -> mModeRadioGroup.check(R.id.radio_heat)
                    "240" -> mModeRadioGroup.check(R.id.radio_away)
                }
            }
        }
    }

    /**
     * Formatting and unit choice are left to UIHelper, which receives the device's raw
     * temperature.
     */
    private fun updateCurrentTemp() {
        mDevice?.apply {
            var currentTempture = this.temperature

            val resources = this@ThermostatDetailFragment.resources
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, currentTempture, resources)
        }
    }

    /**
     * Update thumb position and values based on RadioID clicked
     */
    private fun updateThumbsWithSetpoint() {
        // Both values start at 0 and are overwritten in each mode branch before use. When no mode
        // is checked, nothing on the slider changes.
        mDevice?.apply{
            var upperSetpoint = 0f
            var lowerSetpoint = 0f

            when (mModeRadioGroup.checkedRadioButtonId) {
                R.id.radio_auto -> {
                    // In auto, upperSetpoint is cool and lowerSetpoint is heat. Stored Celsius
                    // hundredths become Fahrenheit hundredths by x*9/5+3200, so 2200 (22.00 °C)
                    // becomes 7160 (71.60 °F).
                    upperSetpoint = this!!.thermoSetpointCool.toFloat()
                    lowerSetpoint = this!!.thermoSetpointHeat.toFloat()

                    if (mIsTemperatureF) {
                        mSlider.minValue = 4900f
                        mSlider.maxValue = 8900f
                        upperSetpoint = upperSetpoint * 9 / 5 + 3200
                        lowerSetpoint = lowerSetpoint * 9 / 5 + 3200
                    } else {
                        mSlider.minValue = 900f
                        mSlider.maxValue = 3200f
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(true)
                    mSlider.upperThumbValue = upperSetpoint
                    mSlider.setUpperThumbString((ThermostatController.roundSetPoint(upperSetpoint) / 100).toString() + "")

                    // adjust lower and upper setpoint if difference < min setpoint diff
                    if (upperSetpoint - lowerSetpoint < 200) {
                        // The gap is 200 in display units, so 2 °F or 2 °C, and the lowered heat
                        // value is converted back with (x-3200)*5/9 before it is stored. Example
                        // in Fahrenheit: cool 7160 and heat 7070 give heat 6960, which is stored
                        // as 2088.
                        lowerSetpoint = upperSetpoint - 200
                        mDevice!!.setThermoSetpointHeat((if (mIsTemperatureF) (lowerSetpoint - 3200) * 5 / 9 else lowerSetpoint).toInt().toString())
                    }

                    mSlider.lowerThumbValue = lowerSetpoint
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(lowerSetpoint) / 100).toString() + "")
                }

                // Away shows both thumbs like auto, but draws the stored values without enforcing
                // any gap.
                R.id.radio_away -> {
                    lowerSetpoint = this!!.thermoSetpointHeatAway.toFloat()
                    upperSetpoint = this!!.thermoSetpointCoolAway .toFloat()

                    if (mIsTemperatureF) {
                        mSlider.minValue = 4900f
                        mSlider.maxValue = 8900f
                        lowerSetpoint = lowerSetpoint * 9 / 5 + 3200
                        upperSetpoint = upperSetpoint * 9 / 5 + 3200
                    } else {
                        mSlider.minValue = 900f
                        mSlider.maxValue = 3200f
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(true)
                    mSlider.lowerThumbValue = lowerSetpoint
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(lowerSetpoint) / 100).toString())
                    mSlider.upperThumbValue = upperSetpoint
                    mSlider.setUpperThumbString((ThermostatController.roundSetPoint(upperSetpoint) / 100).toString())
                }

                // Cool mode hides the heat thumb and starts the range higher: 53.00 to 89.00 °F,
                // or 11.00 to 32.00 °C.
                R.id.radio_cool -> {
                    upperSetpoint = this!!.thermoSetpointCool.toFloat()

                    if (mIsTemperatureF) {
                        mSlider.minValue = 5300f
                        mSlider.maxValue = 8900f
                        upperSetpoint = upperSetpoint * 9 / 5 + 3200
                    } else {
                        mSlider.minValue = 1100f
                        mSlider.maxValue = 3200f
                    }

                    mSlider.setShowLowerThumb(false)
                    mSlider.setShowUpperThumb(true)
                    mSlider.upperThumbValue = upperSetpoint
                    mSlider.setUpperThumbString((ThermostatController.roundSetPoint(upperSetpoint) / 100).toString() + "")
                }

                // Heat mode hides the cool thumb and ends the range lower: 49.00 to 85.00 °F, or
                // 9.00 to 30.00 °C.
                R.id.radio_heat -> {
                    lowerSetpoint = this!!.thermoSetpointHeat.toFloat()

                    if (mIsTemperatureF) {
                        mSlider.minValue = 4900f
                        mSlider.maxValue = 8500f
                        lowerSetpoint = lowerSetpoint * 9 / 5 + 3200
                    } else {
                        mSlider.minValue = 900f
                        mSlider.maxValue = 3000f
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(false)
                    mSlider.lowerThumbValue = lowerSetpoint
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(lowerSetpoint) / 100).toString() + "")
                }
                else -> {
                }
            }
        }
    }

    /**
     * Shows the command-sent dialog and starts a fresh 20-second timeout. A control data update or
     * onDestroyView cancels the timeout earlier, and calling this again while waiting replaces the
     * earlier timeout.
     */
    fun showProgress() {
        showCommandSentDialog()

        synchronized(this) { mDialogCount += 2 }
        if (mProgressTimer !=null) {
            mProgressTimer!!.removeCallbacksAndMessages(null)
            mProgressTimer =null
        }

        mProgressTimer = Handler(Looper.getMainLooper())
        mProgressTimer!!.postDelayed(object : Runnable {
            override fun run() {

                // The timeout passed with no control update, so the dialog is cleared and the
                // handler dropped.
                clearCommandSentDialog()

                mProgressTimer =null
            }

        },  COMMAND_REQUEST_WAITING_MILLISECS)
    }

    /**
     * Thumb down cancels a pending send, and thumb move keeps the labels and the auto/away gap.
     * Thumb up rounds the value and schedules the send after the 20 ms debounce.
     */
    private fun setupVerticalSeekbar() {
        mSlider.setOnThumbActionListener(object : VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {
            // A new touch discards the debounce timer, so a value released moments earlier is not
            // sent when the user grabs a thumb again.
            override fun OnThumbDown(thumbIndex: Int, thumbValue: Float) {
                if (mDelayCommandTimer != null) {
                    mDelayCommandTimer!!.cancel()
                    mDelayCommandTimer = null
                }
            }

            override fun OnThumbMove(thumbIndex: Int, thumbValue: Float) {

                // The gap check uses the mode stored in mDevice (1 auto, 240 away), not the
                // checked radio button.
                if (mIsTemperatureF && (mDevice!!.getThermoMode() == "1"||mDevice!!.getThermoMode() =="240")) {
                    //F auto or away mode, heat and cool can't close, delta 4F
                    val currentTHeatValue = mSlider.lowerThumbValue
                    val currentTCoolValue = mSlider.upperThumbValue
                    if (thumbIndex === 0) { //cool thumb
                        // Example: with heat at 7000, if roundSetPoint gives 7300 for the dragged
                        // cool thumb, the gap is only 300, so cool is pinned at 7400. Returning
                        // skips the plain label update below.
                        if (ThermostatController.roundSetPoint(thumbValue) - currentTHeatValue < 400) {
                            val pinnedCoolValue = currentTHeatValue + 400
                            mSlider.upperThumbValue = pinnedCoolValue
                            mSlider.setUpperThumbString((ThermostatController.roundSetPoint(pinnedCoolValue) / 100).toString() + "")
                            return
                        }
                    } else { //heat thumb
                        if (currentTCoolValue - ThermostatController.roundSetPoint(thumbValue) < 400) {
                            val pinnedHeatValue = currentTCoolValue - 400
                            mSlider.lowerThumbValue = pinnedHeatValue
                            mSlider.setLowerThumbString((ThermostatController.roundSetPoint(pinnedHeatValue) / 100).toString() + "")
                            return
                        }
                    }
                } else if (!mIsTemperatureF && (mDevice!!.getThermoMode() == "1"||mDevice!!.getThermoMode() =="240")) {
                    //C auto or away mode, heat and cool can't close, delta 2C
                    val currentTHeatValue = mSlider.lowerThumbValue
                    val currentTCoolValue = mSlider.upperThumbValue
                    if (thumbIndex === 0) { //cool thumb
                        // Example: with heat at 2000, a cool drag that rounds to 2150 is pinned at
                        // 2200.
                        if (ThermostatController.roundSetPoint(thumbValue) - currentTHeatValue < 200) {
                            val pinnedCoolValue = currentTHeatValue + 200
                            mSlider.upperThumbValue = pinnedCoolValue
                            mSlider.setUpperThumbString((ThermostatController.roundSetPoint(pinnedCoolValue) / 100).toString() + "")
                            return
                        }
                    } else { //heat thumb
                        if (currentTCoolValue - ThermostatController.roundSetPoint(thumbValue) < 200) {
                            val pinnedHeatValue = currentTCoolValue - 200
                            mSlider.lowerThumbValue = pinnedHeatValue
                            mSlider.setLowerThumbString((ThermostatController.roundSetPoint(pinnedHeatValue) / 100).toString() + "")
                            return
                        }
                    }
                }
                // Outside the gap rules, only the thumb's label is updated here.
                if (thumbIndex === 0) { //cool thumb
                    mSlider.setUpperThumbString((ThermostatController.roundSetPoint(thumbValue) / 100).toString() + "")
                } else { //heat thumb
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue) / 100).toString() + "")
                }
            }

            override fun OnThumbUp(thumbIndex: Int, thumbValue: Float) {
                // round value float to the resolution supported by the thermostat
                val roundedValue = ThermostatController.roundSetPoint(thumbValue).toFloat()
                if (thumbIndex === 0) { //cool thumb
                    mSlider.upperThumbValue = roundedValue
                } else { //heat thumb
                    mSlider.lowerThumbValue = roundedValue
                }
                if (mDevice != null) {
                    // Marks the device with doNotUpdate(1) before the command is scheduled, as the
                    // radio listeners do.
                    mDevice!!.doNotUpdate(1)

                    // Passes the raw, unrounded value. The task's cool and heat branches round it
                    // again, while auto and away read both thumbs from the slider.
                    delayedTimerEvent(thumbValue)
                }
            }
        })
    }

    /**
     * Reuses one Timer. Each release schedules another task, and only a thumb down or onPause
     * cancels the ones already queued, so two quick releases both send.
     */
    private fun delayedTimerEvent(thumbValue: Float) {
        if (mDelayCommandTimer == null) {
            // Timer(false) runs its tasks on a non-daemon background thread.
            mDelayCommandTimer = Timer(false)
        }

        mDelayCommandTimer?.schedule(DelayedCommandTimerTask(this@ThermostatDetailFragment, thumbValue), COMMAND_REQUEST_DELAY_MILLISECS)
    }

    /**
     * Holds the fragment weakly, so a queued task does not keep a destroyed fragment alive.
     * mThumbValue is the raw released value.
     */
    private class DelayedCommandTimerTask internal constructor(fragment: ThermostatDetailFragment, private val mThumbValue: Float) : TimerTask() {
        private val mThisWeakRef = WeakReference<ThermostatDetailFragment>(fragment)

        override fun run() {
            // run executes on the Timer's own thread, so the work that reads views and shows
            // dialogs is posted to the main thread.
            Handler(Looper.getMainLooper()).post {
            // The fragment may be collected or detached by the time this runs; then nothing is
            // sent.
            val fragment = mThisWeakRef.get()

            fragment?.let {
                if (fragment.isAdded() && fragment.mDevice!=null)
                {
                    fragment.mDevice!!.doNotUpdate(1)

                    // Auto and away send both thumbs as they stand now, so a value just pinned by
                    // OnThumbMove is what goes out.
                    val upperSetpoint = fragment.mSlider.upperThumbValue
                    val lowerSetpoint = fragment.mSlider.lowerThumbValue

                    val checkedModeId = fragment.mModeRadioGroup.checkedRadioButtonId


                    when (checkedModeId) {
                        R.id.radio_auto, R.id.radio_away -> {
                            // Setpoints are rounded in display units and converted to Celsius when
                            // the display is Fahrenheit.
                            val highSP = if (GlobalInfo.sTempertureFormat == "F")
                                ThermostatController.convertFtoC(ThermostatController.roundSetPoint(upperSetpoint))
                            else
                                ThermostatController.roundSetPoint(upperSetpoint)

                            val lowSP = if (GlobalInfo.sTempertureFormat == "F")
                                ThermostatController.convertFtoC(ThermostatController.roundSetPoint(lowerSetpoint))
                            else
                                ThermostatController.roundSetPoint(lowerSetpoint)

                            // The mode id tells RADIO_AUTO_AWAYResponseListener whether to write
                            // the normal pair or the away pair. showProgress then waits for the
                            // data update.
                            ThermostatController.doSetBothSetpoint(lowSP, highSP, fragment, RADIO_AUTO_AWAYResponseListener(fragment, true, checkedModeId), RADIOErrorListener(fragment, true, HomePortalCommands.DEVICE_THERMOSTAT), false, fragment.mDevice!!)
                            fragment.showProgress()
                        }

                        R.id.radio_cool -> {
                            // Cool and heat send the released value instead of reading the slider.
                            val convertValue = if (GlobalInfo.sTempertureFormat == "F")
                                ThermostatController.convertFtoC(ThermostatController.roundSetPoint(mThumbValue))
                            else
                                ThermostatController.roundSetPoint(mThumbValue)

                            ThermostatController.doSetCoolSetpoint(convertValue, fragment, RADIO_CoolResponseListener(fragment, true,mThumbValue), RADIOErrorListener(fragment,true, HomePortalCommands.DEVICE_THERMOSTAT), false, fragment.mDevice!!)
                            fragment.showProgress()

                        }

                        R.id.radio_heat -> {

                            val convertValue = if (GlobalInfo.sTempertureFormat == "F")
                                ThermostatController.convertFtoC(ThermostatController.roundSetPoint(mThumbValue))
                            else
                                ThermostatController.roundSetPoint(mThumbValue)

                            ThermostatController.doSetHeatSetpoint(convertValue, fragment, RADIO_HeatResponseListener(fragment, true, mThumbValue), RADIOErrorListener(fragment,true, HomePortalCommands.DEVICE_THERMOSTAT), false, fragment.mDevice!!)
                            fragment.showProgress()
                        }
                        else -> {
                        }
                    }
                }

            }
            }
        }
    }

    /**
     * Applies a successful two-setpoint command to mDevice. The values come from the slider as it
     * stands when the response arrives, and go through storedSetpoint, so Fahrenheit values are
     * stored as Celsius.
     */
    private class RADIO_AUTO_AWAYResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mCheckID : Int) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // Only a response that passes this check updates mDevice.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as ThermostatDetailFragment
                if (fragment.isAdded() && fragment.mDevice != null) {

                    val upperSetpoint = fragment.mSlider.upperThumbValue
                    val lowerSetpoint = fragment.mSlider.lowerThumbValue

                    when (mCheckID) {


                        R.id.radio_auto -> {
                            // make the local data the same as thermostat until data is refreshed from server
                            fragment.mDevice!!.setThermoSetpointCool(fragment.storedSetpoint(upperSetpoint))
                            fragment.mDevice!!.setThermoSetpointHeat(fragment.storedSetpoint(lowerSetpoint))
                        }

                        R.id.radio_away -> {
                            fragment.mDevice!!.setThermoSetpointCoolAway(fragment.storedSetpoint(upperSetpoint))
                            fragment.mDevice!!.setThermoSetpointHeatAway(fragment.storedSetpoint(lowerSetpoint))
                        }

                        R.id.radio_cool -> {
                            // make the local data the same as thermostat until data is refreshed from server
                            fragment.mDevice!!.setThermoSetpointCool(ThermostatController.roundSetPoint(upperSetpoint).toString())
                        }

                        R.id.radio_heat -> {
                            // make the local data the same as thermostat until data is refreshed from server
                            fragment.mDevice!!.setThermoSetpointHeat(ThermostatController.roundSetPoint(lowerSetpoint).toString())
                        }

                    }
                }
            }


        }
    }

    /**
     * Used by the mode, fan, schedule and remote commands, whose new values are already in
     * mDevice. Success needs no further change.
     */
    private class ModeResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }


        /**
         * Once the heat-only command succeeds, stores the released heat value, rounded and in
         * Celsius.
         */
        private class RADIO_HeatResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mThumbValue: Float) : VolleyResponseListener(outerclass, mShowProgressDialog) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val fragment = referencedFragment as ThermostatDetailFragment
                    if (fragment.isAdded() && fragment.mDevice != null) {

                        fragment.mDevice!!.setThermoSetpointHeat(fragment.storedSetpoint(mThumbValue))
                    }
                }
            }
        }

    /**
     * On any failure of a mode, fan, schedule or remote command, asks DevicesCenter for a fresh
     * copy of this device. The shared listener then clears the dialog and, on success, redraws
     * over the locally changed values. A timeout also shows a dismissible dialog.
     */
    private class ModeErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName:String ) : VolleyErrorListener(outerclass, mShowProgressDialog,mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as ThermostatDetailFragment


            val requestBodyJsonObject = JSONObject()


            try {
                // The refresh body names only this device; a JSON failure is logged and the
                // request is still sent.
                requestBodyJsonObject.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(requestBodyJsonObject, referencedFragment, fragment.mDevicesCenterListener!!, false)

            // Detected by the error's toString text, which for a TimeoutError without a message is
            // just its class name.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(fragment.context)
                        .setMessage(R.string.v2_mg_action_timeout)
                        .setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setOnCancelListener(DialogInterface.OnCancelListener { dialog -> dialog.dismiss() })
                val timeoutDlg = builder.create()
                timeoutDlg.setCancelable(true)
                timeoutDlg.setCanceledOnTouchOutside(true)
                // Added to the inherited mDialogs list before it is shown.
                referencedFragment.mDialogs.add(timeoutDlg)
                timeoutDlg.show()
            }
        }
    }

    /**
     * Once the cool-only command succeeds, stores the released cool value, rounded and in Celsius.
     */
    private class RADIO_CoolResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mThumbValue: Float) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as ThermostatDetailFragment
                if (fragment.isAdded() && fragment.mDevice != null) {

                    fragment.mDevice!!.setThermoSetpointCool(fragment.storedSetpoint(mThumbValue))
                }
            }
        }
    }

    /**
     * Same recovery as ModeErrorListener, used for the setpoint commands sent by the slider task.
     */
    private class RADIOErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName:String ) : VolleyErrorListener(outerclass, mShowProgressDialog,mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as ThermostatDetailFragment


            val requestBodyJsonObject = JSONObject()


            try {
                requestBodyJsonObject.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(requestBodyJsonObject,referencedFragment, fragment.mDevicesCenterListener!!, false)

            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(fragment.context)
                        .setMessage(R.string.v2_mg_action_timeout)
                        .setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setOnCancelListener(DialogInterface.OnCancelListener { dialog -> dialog.dismiss() })
                val timeoutDlg = builder.create()
                timeoutDlg.setCancelable(true)
                timeoutDlg.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(timeoutDlg)
                timeoutDlg.show()
            }
        }
    }

    /**
     * A switched-off device shows only the power-off block and hides every control.
     */
    private fun checkDevicePower(device: Device) {
        if (device.isSwitchedOn) {
            mPowerOffBlock.visibility = View.GONE
            mDeviceDetailBlock.visibility = View.VISIBLE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Rounds a display-unit slider value and converts it to Celsius for Fahrenheit displays,
     * giving the string form mDevice stores.
     */
    private fun storedSetpoint(value: Float): String =
            (if (mIsTemperatureF) ThermostatController.convertFtoC(ThermostatController.roundSetPoint(value)) else ThermostatController.roundSetPoint(value)).toString()

    /**
     * Delay between a thumb release and sending the setpoint command.
     */
    private val COMMAND_REQUEST_DELAY_MILLISECS: Long = 20
    /**
     * How long showProgress waits for a control data update before it clears the dialog itself.
     */
    private val COMMAND_REQUEST_WAITING_MILLISECS: Long = 20*1000

}
