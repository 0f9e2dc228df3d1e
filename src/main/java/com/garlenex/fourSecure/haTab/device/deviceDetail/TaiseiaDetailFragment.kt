/*
 * Drives a detail screen for one climate device: five mode views, a setpoint slider, fan-speed
 * radio buttons, room temperature and total energy. The device comes from DevicesCenter. It is
 * fetched again on creation and on resume, and by one listener fed by both DevicesCenter and the
 * websocket "DEVICE_STATUS" channel; that listener redraws only room temperature and energy.
 * Setpoint and fan speed are kept per mode in a local TaiseiaSetting row and saved on every
 * change, and choosing a mode loads that mode's row. The Apply button sends mode, setpoint and fan
 * speed through TaiseiaController, and the response listener copies server values into the device
 * while the local row wins for fan and setpoint. initSetting must run before anything that reads
 * the row.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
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
import com.garlenex.fourSecure.haTab.device.TaiseiaController
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaDatabaseHandler
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaSetting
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
 * Holds the device, the setting row for the shown mode and the bound views. The mode constants
 * below carry the same numbers as the mode strings "0" to "4" that updateCurrentMode switches on.
 */
class TaiseiaDetailFragment : PollingCommandFragment() {
    /**
     * Each constant equals the numeric form of a mode string, so the mode click listener can
     * compare modeStr.toInt() with mCurTaiseiaMode directly; for example, "1" matches DRY_MODE.
     */
    private val DRY_MODE = 1
    private val FAN_MODE = 2
    private val AUTO_MODE = 3
    private val HEAT_MODE = 4
    private var COOL_MODE = 0

    //display
    private lateinit var mTemperatureTextView: TextView
    /**
     * Shows taiseiaEnergy formatted to one decimal by updateEnergy.
     */
    private lateinit var mEnergyTextView: TextView

    /**
     * Title and unit are set once in onCreateView, to total usage and kilowatt-hours, so the field
     * shows energy rather than power.
     */
    private lateinit var mEnergyTitleTextView: TextView
    private lateinit var mEnergyUnitTextView: TextView

    /**
     * Shows the device's taiseiaRoomTemp, written by updateCurrentTemp.
     */
    private lateinit var mNowTemperatureTextView: TextView
    /**
     * Progress is the setpoint minus 16. For example, progress 9 means a setpoint of 25, and
     * progress 0 means 16.
     */
    private lateinit var mTempSlider: SeekBar
    /**
     * Shown in place of mTempSlider in fan and auto modes. Its thumb is made fully transparent in
     * onCreateView, so only the track shows.
     */
    private lateinit var mTempDisableSlider: SeekBar
    /**
     * Set only by updateCurrentMode. It is read by the mode click listener to ignore the current
     * mode, by updateFan to pick the allowed speeds, and by the delayed command task to skip
     * setpoint commands.
     */
    private var mCurTaiseiaMode = 0
    /**
     * Written by the fan toggle listener with the same number stored in the device and the row.
     */
    private var mCurFanspeed = 0

    //mode switch
    private lateinit var mCoolTextview: TextView
    /**
     * Each mode view acts as both a button and an indicator. updateCurrentMode selects the active
     * one and disables it, so it cannot be tapped again.
     */
    private lateinit var mDryTextview: TextView
    private lateinit var mFanTextView: TextView
    private lateinit var mFanTextview: TextView
    private lateinit var mAutoTextview: TextView
    private lateinit var mHeatTextview: TextView

    //fan speed
    private lateinit var mFanAutoBtn: RadioButton
    /**
     * The order auto, one to four matches fan speed values 0 to 4; updateFan relies on this when
     * it indexes fanBtnArr by speed.
     */
    private lateinit var mFanOneBtn: RadioButton
    private lateinit var mFanTwoBtn: RadioButton
    private lateinit var mFanThreeBtn: RadioButton
    private lateinit var mFanFourBtn: RadioButton

    //apply
    private lateinit var mApplyBtn: Button

    //bar
    private lateinit var mRadioGroup: RadioGroup

    /**
     * Created in onCreateView from the fragment context. Rows are looked up by MAC id, user id,
     * device id and mode string.
     */
    private lateinit var mTaiseiaSettingDB: TaiseiaDatabaseHandler
    /**
     * The row for the mode currently shown; initSetting replaces it on every mode change. It stays
     * null until initSetting runs, while the handlers dereference it with !!.
     */
    private var mTaiseiaSettingData: TaiseiaSetting? = null

    /**
     * newInstance puts the device id in two places: in the field and in the arguments bundle.
     */
    companion object {
        private const val ARG_DEVICE_ID = "deviceID"
        /**
         * The arguments bundle lets onCreateView recover the id after the system recreates the
         * fragment, when the field is back to its empty default.
         */
        fun newInstance(deviceID: String): TaiseiaDetailFragment {
            val fragment = TaiseiaDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return fragment
        }
    }

    /**
     * Delay before a queued setpoint command runs, in milliseconds.
     */
    private val COMMAND_REQUEST_DELAY_MILLISECS = 2000L
    private var mDeviceID: String = ""
    /**
     * Fetched from DevicesCenter in onCreateView, onResume and every successful data update. It is
     * set to null in onPause, so most handlers check it first.
     */
    var mDevice: Device? = null

    /**
     * Created lazily by delayedTimerEvent; cancelled and set to null in onPause.
     */
    private var mDelayCommandTimer: Timer? = null

    /**
     * The order matters. The device id, database and device are resolved first, and a data update
     * is requested. Views are bound next. initSetting then loads the row that setupSeekbar and
     * updateAllViews read. The fan listener is attached last.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A value from the bundle takes priority; the field set by newInstance is the fallback.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mTaiseiaSettingDB = TaiseiaDatabaseHandler(context)
        // May give null; the later steps that use mDevice are guarded or use ?.let.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)


        //get latest data
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateCurrentTemp()
                updateEnergy()
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }
        // The same listener object is later registered with the websocket in onResume and passed
        // to DevicesCenter again by both error listeners.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        //inflate layout
        val returnView: View = inflater.inflate(R.layout.fragment_taiseia_detail, container, false)

        //set text view and on click listener
        setupModeRadioButtons(returnView)

        //others
        mTemperatureTextView = returnView.findViewById(R.id.temp_seekBar_value)
        mNowTemperatureTextView = returnView.findViewById(R.id.now_temp_text_view)
        mTempSlider = returnView.findViewById(R.id.temp_seekBar)
        mTempDisableSlider = returnView.findViewById(R.id.temp_seekBar_disable)
        // Alpha 0 hides the thumb, so this slider only shows a track when a mode has no setpoint.
        mTempDisableSlider.thumb.alpha = 0

        mTemperatureTextView = returnView.findViewById(R.id.temp_seekBar_value)

        //fan speed
        mFanAutoBtn = returnView.findViewById(R.id.fan_auto_btn)
        mFanOneBtn = returnView.findViewById(R.id.fan_one_btn)
        mFanTwoBtn = returnView.findViewById(R.id.fan_two_btn)
        mFanThreeBtn = returnView.findViewById(R.id.fan_three_btn)
        mFanFourBtn = returnView.findViewById(R.id.fan_four_btn)

        //apply
        mApplyBtn = returnView.findViewById(R.id.apply_button)

        //bar
        mRadioGroup = returnView.findViewById(R.id.fan_speed_group)


        //show energy not power
        mEnergyTextView = returnView.findViewById(R.id.energy_text_view)
        mEnergyTitleTextView = returnView.findViewById(R.id.energy_title)
        mEnergyUnitTextView = returnView.findViewById(R.id.engergy_unit_text_view)
        // Overrides the layout's title and unit so this screen reads as cumulative usage.
        mEnergyTitleTextView.text = getString(R.string.v2_de_power_meter_total_usage)
        mEnergyUnitTextView.text = getString(R.string.v2_kilo_watt_hour)


        //set init mode
        mDevice?.let { initSetting(it.taiseiaMode!!) }

        //set all view
        setupSeekbar()
        // Runs after setupSeekbar. When updateSetPoint moves the slider, onProgressChanged
        // therefore fires and saves the clamped setpoint to the row.
        updateAllViews()
        // The Apply listener is attached only if mDevice was found at this point.
        setupApplyButtons()

        // Attached after updateAllViews, so the first isChecked set by updateFan does not run the
        // toggle listener. Later checks made by updateFan do run it and write the same speed back.
        mRadioGroup.setOnCheckedChangeListener(mToggleListener)
        return returnView
    }

    override fun onResume() {
        super.onResume()
        // Fetched again because onPause cleared it.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // Registered under "DEVICE_STATUS" with the class name as key; onPause removes it with the
        // same pair.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling drops any queued setpoint command. The reference is cleared because a
        // cancelled Timer cannot take new tasks, so delayedTimerEvent must build a fresh one.
        mDelayCommandTimer?.run {
            cancel()
            mDelayCommandTimer = null
        }
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
        // With mDevice cleared, the guarded handlers and late responses do nothing until
        // onResume or onDataUpdatedSuccessful fetches the device again.
        mDevice = null
    }

    //on click
    private fun setupApplyButtons() {
        // Mode comes from the device; setpoint and fan come from the row saved for that mode. For
        // example, mode "4" with a row setpoint "25" and fan "2" calls
        // doSetSetPointAndFanSpeed("4", 25, 2, ...). The response listener receives taiseiaTemp as
        // its thumb value.
        if (mDevice != null) {
            mApplyBtn.setOnClickListener { // get all needed params
                val mode = mDevice!!.taiseiaMode
                val sp = mTaiseiaSettingData!!.setpoint.toInt()
                val speed = mTaiseiaSettingData!!.fanspeed.toInt()
                TaiseiaController.doSetSetPointAndFanSpeed(mode!!, sp, speed, this,
                        RADIO_ResponseListener(this, true, mDevice!!.taiseiaTemp!!.toInt()),
                        RADIOErrorListener(this, true, HomePortalCommands.DEVICE_TAISEIA), true, mDevice!!)
            }
        }
    }

    /**
     * Moving the slider saves the new setpoint to the row at once. Releasing it also copies the
     * setpoint to the device and redraws all views.
     */
    private fun setupSeekbar() {
        // manually setup on change listener to decide what action to execute
        mTempSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // For example, progress 0 gives 16 and progress 16 gives 32.
                val sp: Int = i + 16
                mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, sp.toString(), resources)
                // Saved on every progress change, whether it comes from the user or from
                // updateSetPoint setting the progress.
                mTaiseiaSettingData!!.setpoint = sp.toString()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
            }

            // doNotUpdate(1) is called on the device when a drag starts and again when it ends.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // gather the final progress and then send out the changes
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    val progress: Int = seekBar.progress
                    // The device temperature gets the same value that onProgressChanged already
                    // saved. updateAllViews then redraws the slider from the row, not from
                    // taiseiaTemp.
                    mDevice!!.taiseiaTemp = (progress + 16).toString()
                    updateAllViews()
                }
            }
        })
    }


    /**
     * Each known button writes its speed to the device, the row and the database, and to
     * mCurFanspeed. Any other id changes nothing.
     */
    private val mToggleListener: RadioGroup.OnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        when (checkedId) {
            R.id.fan_auto_btn -> {
                // Auto speed is stored as "0"; buttons one to four store "1" to "4".
                mDevice!!.taiseiaFan = "0"
                mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 0
            }
            R.id.fan_one_btn -> {
                mDevice!!.taiseiaFan = "1"
                mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 1
            }
            R.id.fan_two_btn -> {
                mDevice!!.taiseiaFan = "2"
                mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 2
            }
            R.id.fan_three_btn -> {
                mDevice!!.taiseiaFan = "3"
                mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 3
            }
            R.id.fan_four_btn -> {
                mDevice!!.taiseiaFan = "4"
                mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 4
            }
            else -> {

            }

        }
    }

    //method
    private fun setupModeRadioButtons(parent: View) {
        mCoolTextview = parent.findViewById(R.id.cool_text_view)
        mDryTextview = parent.findViewById(R.id.dry_text_view)
        mFanTextview = parent.findViewById(R.id.fan_text_view)
        mAutoTextview = parent.findViewById(R.id.auto_text_view)
        mHeatTextview = parent.findViewById(R.id.heat_text_view)

        // Any view other than the first four maps to "4", which only the heat view reaches.
        // Nothing happens while mDevice is null.
        val onClickListener: View.OnClickListener = View.OnClickListener { view ->
            if (mDevice != null) {
                mDevice!!.doNotUpdate(1)
                val modeStr: String = when (view) {
                    mCoolTextview -> {
                        "0"
                    }
                    mDryTextview -> {
                        "1"
                    }
                    mFanTextview -> {
                        "2"
                    }
                    mAutoTextview -> {
                        "3"
                    }
                    else -> {
                        "4"
                    }
                }

                // Tapping the current mode is ignored; the active mode's view is also disabled by
                // updateCurrentMode.
                if (modeStr.toInt() != mCurTaiseiaMode) {
                    // Switches the device mode, then loads that mode's own row, so the setpoint
                    // and fan shown are the ones last saved for it. For example, leaving cool at
                    // 24 for heat shows heat's saved setpoint. No command is sent until Apply.
                    mDevice!!.taiseiaMode = modeStr
                    initSetting(modeStr)

                    updateAllViews()
                }
            }
        }

        mCoolTextview.setOnClickListener(onClickListener)
        mDryTextview.setOnClickListener(onClickListener)
        mFanTextview.setOnClickListener(onClickListener)
        mAutoTextview.setOnClickListener(onClickListener)
        mHeatTextview.setOnClickListener(onClickListener)
    }

    /**
     * updateCurrentMode has to run before updateFan, because it sets mCurTaiseiaMode, which
     * updateFan reads.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateCurrentTemp()
        updateSetPoint()
        updateFan()
        updateEnergy()
    }

    /**
     * For each mode string, this selects and disables that mode's view and shows or hides the
     * setpoint slider and fan buttons. An unknown or null mode changes nothing and leaves
     * mCurTaiseiaMode as it was.
     */
    private fun updateCurrentMode() {
        if (mDevice != null) {
            if (mDevice!!.taiseiaMode != null) {
                // Cool "0" and heat "4" allow the setpoint and all five speeds. Dry "1" allows the
                // setpoint and speeds one and two. Fan "2" has no setpoint and allows speeds one
                // to four. Auto "3" shows the hidden-thumb slider and allows auto, one and two.
                when (mDevice!!.taiseiaMode) {
                    "0" -> {
                        //taiseia switch mode
                        mCoolTextview.isSelected = true
                        mDryTextview.isSelected = false
                        mFanTextview.isSelected = false
                        mAutoTextview.isSelected = false
                        mHeatTextview.isSelected = false
                        mCoolTextview.isEnabled = false
                        mDryTextview.isEnabled = true
                        mFanTextview.isEnabled = true
                        mAutoTextview.isEnabled = true
                        mHeatTextview.isEnabled = true

                        //temp setting
                        mTempSlider.isEnabled = true
                        mTempSlider.visibility = View.VISIBLE
                        mTempDisableSlider.visibility = View.GONE
                        mTemperatureTextView.visibility = View.VISIBLE

                        //fan speed
                        mFanAutoBtn.isEnabled = true
                        mFanOneBtn.isEnabled = true
                        mFanTwoBtn.isEnabled = true
                        mFanThreeBtn.isEnabled = true
                        mFanFourBtn.isEnabled = true

                        // COOL_MODE is 0, matching the "0" branch.
                        mCurTaiseiaMode = COOL_MODE

                        //hide
                        mFanAutoBtn.visibility = View.VISIBLE
                        mFanThreeBtn.visibility = View.VISIBLE
                        mFanFourBtn.visibility = View.VISIBLE
                    }
                    "1" -> {
                        //taiseia switch mode
                        mCoolTextview.isSelected = false
                        mDryTextview.isSelected = true
                        mFanTextview.isSelected = false
                        mAutoTextview.isSelected = false
                        mHeatTextview.isSelected = false
                        mCoolTextview.isEnabled = true
                        mDryTextview.isEnabled = false
                        mFanTextview.isEnabled = true
                        mAutoTextview.isEnabled = true
                        mHeatTextview.isEnabled = true

                        //temp setting
                        mTempSlider.isEnabled = true
                        mTempSlider.visibility = View.VISIBLE
                        mTempDisableSlider.visibility = View.GONE
                        mTemperatureTextView.visibility = View.VISIBLE

                        //fan speed
                        mFanAutoBtn.isEnabled = false
                        mFanOneBtn.isEnabled = true
                        mFanTwoBtn.isEnabled = true
                        mFanThreeBtn.isEnabled = false
                        mFanFourBtn.isEnabled = false

                        mCurTaiseiaMode = DRY_MODE

                        //hide
                        mFanAutoBtn.visibility = View.INVISIBLE
                        // INVISIBLE rather than GONE keeps the space of the hidden buttons, so the
                        // remaining buttons stay where they were.
                        mFanThreeBtn.visibility = View.INVISIBLE
                        mFanFourBtn.visibility = View.INVISIBLE
                    }
                    "2" -> {
                        //taiseia switch mode
                        mCoolTextview.isSelected = false
                        mDryTextview.isSelected = false
                        mFanTextview.isSelected = true
                        mAutoTextview.isSelected = false
                        mHeatTextview.isSelected = false
                        mCoolTextview.isEnabled = true
                        mDryTextview.isEnabled = true
                        mFanTextview.isEnabled = false
                        mAutoTextview.isEnabled = true
                        mHeatTextview.isEnabled = true

                        //temp setting
                        mTempSlider.isEnabled = false
                        // Fan mode swaps in the thumbless slider and hides the setpoint text,
                        // since no setpoint applies.
                        mTempSlider.visibility = View.GONE
                        mTempDisableSlider.visibility = View.VISIBLE
                        mTemperatureTextView.visibility = View.GONE

                        //fan speed
                        mFanAutoBtn.isEnabled = false
                        mFanOneBtn.isEnabled = true
                        mFanTwoBtn.isEnabled = true
                        mFanThreeBtn.isEnabled = true
                        mFanFourBtn.isEnabled = true

                        mCurTaiseiaMode = FAN_MODE
                        //hide
                        mFanAutoBtn.visibility = View.INVISIBLE
                        mFanThreeBtn.visibility = View.VISIBLE
                        mFanFourBtn.visibility = View.VISIBLE
                    }
                    "3" -> {
                        //taiseia switch mode
                        mCoolTextview.isSelected = false
                        mDryTextview.isSelected = false
                        mFanTextview.isSelected = false
                        mAutoTextview.isSelected = true
                        mHeatTextview.isSelected = false
                        mCoolTextview.isEnabled = true
                        mDryTextview.isEnabled = true
                        mFanTextview.isEnabled = true
                        mAutoTextview.isEnabled = false
                        mHeatTextview.isEnabled = true

                        //temp setting
                        mTempSlider.isEnabled = false
                        mTempSlider.visibility = View.GONE
                        mTempDisableSlider.visibility = View.VISIBLE
                        // Unlike fan mode, auto keeps the setpoint text visible; updateSetPoint
                        // fills it with the fixed auto string.
                        mTemperatureTextView.visibility = View.VISIBLE

                        //fan speed
                        mFanAutoBtn.isEnabled = true
                        mFanOneBtn.isEnabled = true
                        mFanTwoBtn.isEnabled = true
                        mFanThreeBtn.isEnabled = false
                        mFanFourBtn.isEnabled = false

                        mCurTaiseiaMode = AUTO_MODE
                        //hide
                        mFanAutoBtn.visibility = View.VISIBLE
                        mFanThreeBtn.visibility = View.INVISIBLE
                        mFanFourBtn.visibility = View.INVISIBLE
                    }
                    "4" -> {
                        //taiseia switch mode
                        mCoolTextview.isSelected = false
                        mDryTextview.isSelected = false
                        mFanTextview.isSelected = false
                        mAutoTextview.isSelected = false
                        mHeatTextview.isSelected = true
                        mCoolTextview.isEnabled = true
                        mDryTextview.isEnabled = true
                        mFanTextview.isEnabled = true
                        mAutoTextview.isEnabled = true
                        mHeatTextview.isEnabled = false

                        //temp setting
                        mTempSlider.isEnabled = true
                        mTempSlider.visibility = View.VISIBLE
                        mTempDisableSlider.visibility = View.GONE
                        mTemperatureTextView.visibility = View.VISIBLE

                        //fan speed
                        mFanAutoBtn.isEnabled = true
                        mFanOneBtn.isEnabled = true
                        mFanTwoBtn.isEnabled = true
                        mFanThreeBtn.isEnabled = true
                        mFanFourBtn.isEnabled = true

                        mCurTaiseiaMode = HEAT_MODE
                        //hide
                        mFanAutoBtn.visibility = View.VISIBLE
                        mFanThreeBtn.visibility = View.VISIBLE
                        mFanFourBtn.visibility = View.VISIBLE
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Formats taiseiaRoomTemp with the user's measurement unit; it runs on creation, on every data
     * update and after each command response.
     */
    private fun updateCurrentTemp() {
        if (mDevice != null) {
            mNowTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, mDevice!!.taiseiaRoomTemp!!, resources)

        }
    }

    /**
     * In auto mode the text shows a fixed auto-setpoint string and the slider is not moved. Other
     * modes take the setpoint from the row, not from the device.
     */
    private fun updateSetPoint() {
        if (mDevice != null) {
            if (mDevice!!.taiseiaMode == "3") {
                mTemperatureTextView.text = getString(R.string.v2_ha_taiseia_hvac_auto_setpoint)
            } else {
                mTemperatureTextView.text = getString(R.string.v2_ha_taiseia_hvac_auto_setpoint)
                // Read from the row for the current mode; the value is stored as a string.
                var sp = mTaiseiaSettingData!!.setpoint.toInt()
                // Clamped to 16..32 before converting back to progress, so a stored 32 gives
                // progress 16.
                if (sp >= 32) sp = 32
                if (sp <= 16) sp = 16
                // If the progress actually changes, onProgressChanged runs and saves the clamped
                // value, so a stored 40 is rewritten as 32.
                mTempSlider.progress = sp - 16
                mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, sp.toString(), resources)
            }

        }
    }

    /**
     * Checks the button whose index equals the row's fan speed, but only for speeds the current
     * mode allows. For example, a row speed of 3 in dry mode checks nothing new and leaves the
     * previous button checked.
     */
    private fun updateFan() {
        if (mDevice != null) {
            // Taken from the row, so each mode shows its own saved speed.
            val curFan: Int = mTaiseiaSettingData!!.fanspeed.toInt()
            val fanBtnArr = arrayOf(mFanAutoBtn, mFanOneBtn, mFanTwoBtn, mFanThreeBtn, mFanFourBtn)
            if (mCurTaiseiaMode == COOL_MODE || mCurTaiseiaMode == HEAT_MODE) {
                // include five fan speed
                when (curFan) {
                    0 -> {
                        fanBtnArr[0].isChecked = true
                    }
                    1 -> {
                        fanBtnArr[1].isChecked = true
                    }
                    2 -> {
                        fanBtnArr[2].isChecked = true
                    }
                    3 -> {
                        fanBtnArr[3].isChecked = true
                    }
                    4 -> {
                        fanBtnArr[4].isChecked = true
                    }
                    else -> {

                    }
                }
                // Auto speed is allowed in cool, heat and auto modes, and disabled in dry and fan
                // modes.
                mFanAutoBtn.isEnabled = true

            }
            if (mCurTaiseiaMode == AUTO_MODE) {
                // include three fan speed
                when (curFan) {
                    0 -> {
                        fanBtnArr[0].isChecked = true
                    }
                    1 -> {
                        fanBtnArr[1].isChecked = true
                    }
                    2 -> {
                        fanBtnArr[2].isChecked = true
                    }
                    else -> {

                    }
                }
                mFanAutoBtn.isEnabled = true

            }
            if (mCurTaiseiaMode == DRY_MODE) {
                // include two fan speed
                when (curFan) {
                    1 -> {
                        fanBtnArr[1].isChecked = true
                    }
                    2 -> {
                        fanBtnArr[2].isChecked = true
                    }
                    else -> {

                    }
                }
                mFanAutoBtn.isEnabled = false

            }

            if (mCurTaiseiaMode == FAN_MODE) {
                // include four fan speed
                when (curFan) {
                    1 -> {
                        fanBtnArr[1].isChecked = true
                    }
                    2 -> {
                        fanBtnArr[2].isChecked = true
                    }
                    3 -> {
                        fanBtnArr[3].isChecked = true
                    }
                    4 -> {
                        fanBtnArr[4].isChecked = true
                    }
                    else -> {

                    }
                }
                mFanAutoBtn.isEnabled = false
            }

        }
    }

    /**
     * Uses the default locale, so "12.345" shows as 12.3, or with a comma where the locale uses
     * one.
     */
    private fun updateEnergy() {
        if (mDevice != null) {
            mEnergyTextView.text = String.format("%.1f", mDevice!!.taiseiaEnergy!!.toFloat())
        }
    }

    //Async
    private class ModeResponseListener internal constructor(outerclass: CommandFragment, ShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, ShowProgressDialog) {
        /**
         * Only reports a server error through the shared check; it does not touch the device or
         * the views.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * On any error, it asks DevicesCenter for fresh data for this device id, so the views resync
     * through mDevicesCenterListener. On a timeout it also shows a dialog.
     */
    private class ModeErrorListener internal constructor(outerclass: CommandFragment, ShowProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, ShowProgressDialog, commandName) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
            // The cast assumes the listener was built with this fragment.
            val taiseiaDetailFragment = referencedFragment as TaiseiaDetailFragment
            val jsonObject = JSONObject()
            try {
                jsonObject.put("deviceId", taiseiaDetailFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            DevicesCenter.getInstace().requestDataUpdate(jsonObject, referencedFragment, taiseiaDetailFragment.mDevicesCenterListener!!, false)
            // Throwable.toString gives the bare class name only when there is no message, so this
            // branch fires for a TimeoutError without a message.
            if (error.toString() == "com.android.volley.TimeoutError") {
                val timeoutDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(taiseiaDetailFragment.context)
                timeoutDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                timeoutDialogBuilder.setPositiveButton(R.string.v2_ok, ModeTimeoutOkListener())
                timeoutDialogBuilder.setOnCancelListener(ModeTimeoutCancelListener())
                val timeoutAlertDialog: AlertDialog = timeoutDialogBuilder.create()
                timeoutAlertDialog.setCancelable(true)
                timeoutAlertDialog.setCanceledOnTouchOutside(true)
                // The dialog is kept in the fragment's mDialogs list as well as shown.
                referencedFragment.mDialogs.add(timeoutAlertDialog)
                timeoutAlertDialog.show()
            }
        }

        /**
         * OK cancels the dialog, which reaches the cancel listener below; that listener does
         * nothing.
         */
        private inner class ModeTimeoutOkListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        }

        private inner class ModeTimeoutCancelListener : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface) {

            }
        }
    }

    //radio
    private class RADIO_ResponseListener(outerclass: CommandFragment, ShowProgressDialog: Boolean, private val mThumbValue: Int) :
            VolleyResponseListener(outerclass, ShowProgressDialog) {

        /**
         * Runs only when the response passes the server check, the fragment is added and mDevice
         * is present. It copies energy, power, mode and fan, then lets the local row override fan
         * and temperature.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val taiseiaDetailFragment = referencedFragment as TaiseiaDetailFragment
                if (taiseiaDetailFragment.isAdded && taiseiaDetailFragment.mDevice != null) {
                    val dataJsonObject = responseJsonObject.getJSONObject("data")
                    taiseiaDetailFragment.mDevice!!.taiseiaEnergy = dataJsonObject.getString("energy_used")
                    taiseiaDetailFragment.mDevice!!.taiseiaPower = dataJsonObject.getString("power")
                    taiseiaDetailFragment.mDevice!!.taiseiaMode = dataJsonObject.getString("mode")
                    taiseiaDetailFragment.mDevice!!.taiseiaFan = dataJsonObject.getString("fan_speed")

                    // Temperature is read only outside dry "1" and fan "2". A value above 32 is
                    // replaced by "25"; for example, 40 becomes 25, and 30 is kept.
                    if (taiseiaDetailFragment.mDevice!!.taiseiaMode != "1" && taiseiaDetailFragment.mDevice!!.taiseiaMode != "2") {
                        if (dataJsonObject.getString("temperature").toInt() > 32) {
                            taiseiaDetailFragment.mDevice!!.taiseiaTemp = "25"
                        } else {
                            taiseiaDetailFragment.mDevice!!.taiseiaTemp = dataJsonObject.getString("temperature")
                        }
                    }

                    //local save is priority
                    taiseiaDetailFragment.mDevice!!.taiseiaFan = taiseiaDetailFragment.mTaiseiaSettingData!!.fanspeed
                    taiseiaDetailFragment.mDevice!!.taiseiaTemp = taiseiaDetailFragment.mTaiseiaSettingData!!.setpoint
                    // Room temperature always comes from the server.
                    taiseiaDetailFragment.mDevice!!.taiseiaRoomTemp = dataJsonObject.getString("room_temperature")
                    // Only room temperature and energy are redrawn here. A mode returned by the
                    // server reaches the mode views only on the next updateAllViews.
                    taiseiaDetailFragment.updateCurrentTemp()
                    taiseiaDetailFragment.updateEnergy()
                }
            }

        }

    }

    /**
     * Same behaviour as ModeErrorListener. It is the error listener given to both the Apply
     * command and the delayed setpoint command.
     */
    internal class RADIOErrorListener(outerclass: CommandFragment, ShowProgressDialog: Boolean, commandName: String) :
            VolleyErrorListener(outerclass, ShowProgressDialog, commandName) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
            val taiseiaDetailFragment = referencedFragment as TaiseiaDetailFragment
            val jsonObject = JSONObject()
            try {
                jsonObject.put("deviceId", taiseiaDetailFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            DevicesCenter.getInstace().requestDataUpdate(jsonObject, referencedFragment, taiseiaDetailFragment.mDevicesCenterListener!!, false)
            // Same test as in ModeErrorListener: it matches only a TimeoutError whose toString is
            // the bare class name.
            if (error.toString() == "com.android.volley.TimeoutError") {
                val timeoutDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(taiseiaDetailFragment.context)
                timeoutDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                timeoutDialogBuilder.setPositiveButton(R.string.v2_ok, RadioTimeoutOkListener())
                timeoutDialogBuilder.setOnCancelListener(RadioTimeoutCancelListener())
                val timeoutAlertDialog: AlertDialog = timeoutDialogBuilder.create()
                timeoutAlertDialog.setCancelable(true)
                timeoutAlertDialog.setCanceledOnTouchOutside(true)
                // Added to mDialogs before it is shown, as in ModeErrorListener.
                referencedFragment.mDialogs.add(timeoutAlertDialog)
                timeoutAlertDialog.show()
            }
        }

        /**
         * OK cancels the dialog; the cancel listener below does nothing.
         */
        private inner class RadioTimeoutOkListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        }

        private inner class RadioTimeoutCancelListener : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface) {

            }
        }
    }


    /**
     * Runs on the Timer's thread. A weak reference lets a queued task exist without holding the
     * fragment; if the fragment is gone, detached or has no device, the task does nothing.
     */
    private class DelayedCommandTimerTask(taiseiaDetailFragment: TaiseiaDetailFragment, private val mThumbValue: Float) : TimerTask() {
        private val mThisWeakRef: WeakReference<TaiseiaDetailFragment> = WeakReference(taiseiaDetailFragment)

        override fun run() {
            val taiseiaDetailFragment: TaiseiaDetailFragment? = mThisWeakRef.get()
            if (taiseiaDetailFragment != null && taiseiaDetailFragment.isAdded && taiseiaDetailFragment.mDevice != null) {
                // future command request
                taiseiaDetailFragment.mDevice!!.doNotUpdate(1)
                // The setpoint is read from the slider when the task runs, not from the value
                // given at scheduling; progress 9 sends 25.
                val setpoint = taiseiaDetailFragment.mTempSlider.progress + 16
                when {
                    // Fan and auto modes have no setpoint, so no command is sent.
                    taiseiaDetailFragment.mCurTaiseiaMode == taiseiaDetailFragment.FAN_MODE || taiseiaDetailFragment.mCurTaiseiaMode == taiseiaDetailFragment.AUTO_MODE -> {
                        // fan or auto mode , no anything
                    }
                    else -> {
                        // Sends only the setpoint; mode and fan are not included, unlike the Apply
                        // command.
                        TaiseiaController.doSetSetpoint(setpoint, taiseiaDetailFragment,
                                RADIO_ResponseListener(taiseiaDetailFragment, true, setpoint), RADIOErrorListener(taiseiaDetailFragment, true, HomePortalCommands.DEVICE_TAISEIA), true, taiseiaDetailFragment.mDevice!!)
                    }
                }
            }
        }

    }

    /**
     * Builds a non-daemon Timer on first use and reuses it. Earlier tasks are not cancelled, so
     * two calls within 2000 ms queue two commands, each sent 2000 ms after its own call.
     */
    private fun delayedTimerEvent(thumbValue: Float) {
        // send the command after a short delay
        if (mDelayCommandTimer == null) {
            mDelayCommandTimer = Timer(false)
        }
        mDelayCommandTimer?.schedule(DelayedCommandTimerTask(this, thumbValue), COMMAND_REQUEST_DELAY_MILLISECS)
    }

    //load local user setting
    private fun initSetting(mode :String){
        // Looks up the row for this MAC id, user and device in the given mode.
        val sUsername = GlobalInfo.sUserID
        val sDeiveID = mDeviceID
        mTaiseiaSettingData = mTaiseiaSettingDB.getTaiseiaSetting(GlobalInfo.sMacID, sUsername, sDeiveID, mode)


//        cool 0
//        heat 4
//        fan 2
//        auto 3
//        dry 1

        if (mTaiseiaSettingData == null) {
            // When the requested row is missing, rows for all five modes "0" to "4" are added,
            // then the requested one is read again. For example, first opening in heat adds five
            // rows and reads row "4". If the read still gives null, the last row built is kept,
            // which is mode "4".
            for (i in 0..4) {
                mTaiseiaSettingData = TaiseiaSetting(GlobalInfo.sMacID, sUsername, sDeiveID, i.toString())
                mTaiseiaSettingDB.addSetting(mTaiseiaSettingData!!)
            }
            // The row of the mode asked for is the one edited.
            mTaiseiaSettingData = mTaiseiaSettingDB.getTaiseiaSetting(GlobalInfo.sMacID, sUsername, sDeiveID, mode) ?: mTaiseiaSettingData
        }
    }
}
