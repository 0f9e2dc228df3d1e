/*
 * Lets the user build or edit one rule condition (mode, temperature range, lux range or a weekday
 * time period) and hands it back to the calling activity as a condition string. onCreateView reads
 * an optional ParsedRuleCondition from the activity intent, binds the views and runs the init
 * methods in turn; each one fills its widgets and, when a condition was passed, restores the saved
 * values. Choosing a condition type hides every block in mSpinnerBlocks and shows only the ones
 * that type uses, and the area spinner refreshes the device list through
 * setDeviceSpinnerWithDevicesList. On save, getTimeValid checks the period order and
 * produceConditionString encodes the widget state, part of which WeekButtonCheckedListener keeps
 * in selWeekList.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

/**
 * Hosted by an activity whose intent may carry the condition under
 * EditTriggerActivity.RULE_CONDITION_EXTRA; the result goes back through that activity's
 * setResult.
 */
class EditConditionFragment : CommandFragment() {

    /**
     * Condition being edited; when the intent carries none it is an instance flagged
     * mEmptyRuleCondition, and every init method then selects position 0 instead of restoring
     * saved values.
     */
    private lateinit var mCondition: ParsedRuleCondition

    private lateinit var mConditionSpinner: Spinner

    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mModeSpinner: Spinner

    private lateinit var mTempLowerboundSpinner: Spinner
    private lateinit var mTempUpperboundSpinner: Spinner
    /**
     * Public so WeekButtonCheckedListener can turn it on when all seven days are checked and off
     * when any day is unchecked.
     */
    lateinit var mEveryday: ToggleButton
    private lateinit var mSaveButton: Button

    private lateinit var mCancelButton: Button

    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mTemperatureSpinnerBlock: View
    private lateinit var mWeekDayBlock: View
    private lateinit var mTimeSpinnerBlock: View
    private lateinit var mLuxSpinnerBlock: View

    private lateinit var mLuxUpperboundSpinner: Spinner
    private lateinit var mLuxLowerboundSpinner: Spinner
    private lateinit var mStartTimeSpinner: View
    private lateinit var mEndTimeSpinner: View
    private lateinit var mStartTimePicker: TimePicker
    private lateinit var mEndTimePicker: TimePicker

    private lateinit var mSunday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mSaturday: ToggleButton
    /**
     * Day numbers, in the order their buttons were checked, taken from the last character of each
     * day button's tag; only WeekButtonCheckedListener writes it, and a size of 7 is read as every
     * day both by the Everyday toggle and when saving.
     */
    val selWeekList = arrayListOf<Int>()

    private var CONDITION_SPINNER_MODE_INDEX = 0
    private val CONDITION_SPINNER_TEMPERATURE_RANGE_INDEX = 1
    private val CONDITION_SPINNER_LUX_RANGE_INDEX = 2
    private val CONDITION_SPINNER_TIME_PERIOD_INDEX = 3

    /**
     * Mode spinner positions; produceConditionString writes the position itself as the mode value,
     * so these must match the stored values "0" to "2" and the order of
     * R.array.trigger_mode_spinner.
     */
    private var MODE_DISARM_INDEX = 0
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2

    /**
     * Inclusive bounds of the area numbers scanned by initAreaSpinner.
     */
    private val AREA1 = 1
    private val AREA5 = 5

    /**
     * Every section the condition spinner can toggle, so each type change starts with all of them
     * hidden.
     */
    private val mSpinnerBlocks = arrayListOf<View>()
    /**
     * Devices backing the device spinner, in adapter order; produceConditionString reads the
     * chosen device by spinner position from this list, so it must be replaced together with the
     * adapter.
     */
    private var mCurrentShownDeviceList: ArrayList<Device> = arrayListOf()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // as? turns a missing or differently typed extra into null, which selects the empty
        // condition below.
        val condition = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA) as? ParsedRuleCondition
        mCondition = condition
                ?: ParsedRuleCondition(mEmptyRuleCondition = true)

        val view = inflater.inflate(R.layout.fragment_edit_condition, container, false)
        mConditionSpinner = view.findViewById(R.id.condition_spinner)

        mAreaSpinner = view.findViewById(R.id.area_spinner)
        mDeviceSpinner = view.findViewById(R.id.device_spinner)
        mModeSpinner = view.findViewById(R.id.mode_spinner)
        mTempLowerboundSpinner = view.findViewById(R.id.temp_lowerbound_spinner)
        mTempUpperboundSpinner = view.findViewById(R.id.temp_upperbound_spinner)

        mLuxUpperboundSpinner = view.findViewById(R.id.lux_upperbound_spinner)
        mLuxLowerboundSpinner = view.findViewById(R.id.lux_lowerbound_spinner)
        mStartTimeSpinner = view.findViewById(R.id.time_lowerbound_spinner)
        mEndTimeSpinner = view.findViewById(R.id.time_upperbound_spinner)
        mStartTimePicker = view.findViewById(R.id.start_timePicker)
        mEndTimePicker = view.findViewById(R.id.end_timePicker)

        mSaveButton = view.findViewById(R.id.save_button)
        mCancelButton = view.findViewById(R.id.cancel_button)

        mAreaSpinnerBlock = view.findViewById(R.id.area_spinner_block)
        mDeviceSpinnerBlock = view.findViewById(R.id.device_spinner_block)
        mModeSpinnerBlock = view.findViewById(R.id.mode_spinner_block)
        mTemperatureSpinnerBlock = view.findViewById(R.id.temperature_spinner_block)
        mWeekDayBlock = view.findViewById(R.id.week_date_block)
        mTimeSpinnerBlock = view.findViewById(R.id.time_spinner_block)
        mLuxSpinnerBlock = view.findViewById(R.id.lux_spinner_block)


        mEveryday = view.findViewById(R.id.everyday)
        mSunday = view.findViewById(R.id.week_0)
        mMonday = view.findViewById(R.id.week_1)
        mTuesday = view.findViewById(R.id.week_2)
        mWednesday = view.findViewById(R.id.week_3)
        mThursday = view.findViewById(R.id.week_4)
        mFriday = view.findViewById(R.id.week_5)
        mSaturday = view.findViewById(R.id.week_6)

        mSpinnerBlocks.add(mAreaSpinnerBlock)
        mSpinnerBlocks.add(mDeviceSpinnerBlock)
        mSpinnerBlocks.add(mModeSpinnerBlock)
        mSpinnerBlocks.add(mTemperatureSpinnerBlock)
        mSpinnerBlocks.add(mWeekDayBlock)
        mSpinnerBlocks.add(mTimeSpinnerBlock)
        mSpinnerBlocks.add(mLuxSpinnerBlock)

        // The pickers are registered too, so switching the condition type also closes a time
        // picker that was opened earlier.
        mSpinnerBlocks.add(mStartTimePicker)
        mSpinnerBlocks.add(mEndTimePicker)


        // mCondition must be set before these run. The condition listener and the area listener
        // both call setDeviceSpinnerWithDevicesList, which returns without change while the area
        // spinner has no selected item.
        initConditionSpinner()
        initAreaSpinner()
        initModeTypeSpinner()
        initTemperatureSpinner()
        initLuxRangeSpinner()
        initWeekDateTypeSpinner()
        initTimeSpinner()


        mSaveButton.setOnClickListener {
            val returnIntent = Intent()
            val conditionString = produceConditionString()

            // Only a time period can fail this check. Otherwise a null string means no area is
            // listed or no device is selectable for a range condition, and it is reported as
            // RESULT_CANCELED with no extra.
            if (getTimeValid()) {   // start time must be before end time
                if (conditionString != null) {
                    returnIntent.putExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA, conditionString)

                    requireActivity().setResult(Activity.RESULT_OK, returnIntent)
                    finishCurrentActivity()
                } else {
                    requireActivity().setResult(Activity.RESULT_CANCELED, returnIntent)
                    finishCurrentActivity()
                }
            } else {
                // Keeps the screen open and shows the period message; the dialog is added to
                // mDialogs, and ConfirmDialogListener only dismisses it.
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_ha_rule_time_period)
                builder.setPositiveButton(R.string.v2_ok, ConfirmDialogListener)

                val dialog = builder.create()
                mDialogs.add(dialog)
                dialog.show()
            }
        }

        mCancelButton.setOnClickListener(ConfirmCancelClickListener(this))

        return view
    }


    /**
     * Reports RESULT_OK with an empty intent and finishes the activity; the cancel button in
     * onCreateView is wired to ConfirmCancelClickListener, not to this class.
     */
    class CancelClickListener(private val fragment: EditConditionFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            val resultIntent = Intent()
            fragment.activity!!.setResult(Activity.RESULT_OK, resultIntent)
            fragment.finishCurrentActivity()
        }
    }

    /**
     * Fills the type spinner from Conditions.conditions and, for a saved condition, maps the
     * parser type to one of those entries through adapter.getPosition.
     */
    private fun initConditionSpinner() {
        val conditionList = Conditions.conditions
        val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, conditionList)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mConditionSpinner.adapter = adapter

        mConditionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Hides all blocks first, so only the sections of the new type stay visible. For
                // temperature and lux, the device and range blocks are left to
                // setDeviceSpinnerWithDevicesList, which shows them only when the chosen area has
                // a matching device.
                mSpinnerBlocks.forEach {
                    it.visibility = View.GONE
                }

                // Compares the selected string with the Conditions constants by value, so those
                // constants must be the same strings that Conditions.conditions lists.
                when (adapter.getItem(position)) {
                    Conditions.MODE -> {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        mModeSpinnerBlock.visibility = View.VISIBLE
                    }
                    Conditions.LUX_LEVEL_RANGE -> {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        setDeviceSpinnerWithDevicesList()
                    }
                    Conditions.TEMPERATURE_RANGE -> {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        setDeviceSpinnerWithDevicesList()
                    }
                    // Only the weekday block and the time labels appear; the pickers stay hidden
                    // until a time label is tapped.
                    Conditions.TIME_PERIOD -> {
                        mWeekDayBlock.visibility = View.VISIBLE
                        mTimeSpinnerBlock.visibility = View.VISIBLE
                    }
                }
            }
        }

        if (!mCondition.mEmptyRuleCondition) {
            when (mCondition.type) {
                RuleConditionParser.MODE_CHANGE ->
                    mConditionSpinner.setSelection(adapter.getPosition(Conditions.MODE))

                RuleConditionParser.TEMPERATURE_RANGE ->
                    mConditionSpinner.setSelection(adapter.getPosition(Conditions.TEMPERATURE_RANGE))

                RuleConditionParser.LUX_RANGE ->
                    mConditionSpinner.setSelection(adapter.getPosition(Conditions.LUX_LEVEL_RANGE))

                // Every schedule variant maps to the single time-period entry, so reopening one
                // and saving rewrites it as an every-day or per-weekday period; unknown types
                // select position 0.
                RuleConditionParser.SCHEDULE_ONCE,
                RuleConditionParser.SCHEDULE_EVERYMONTH,
                RuleConditionParser.SCHEDULE_EVERYWEEK,
                RuleConditionParser.SCHEDULE_EVERYDAY,
                RuleConditionParser.SCHEDULE_EVERYHOUR,
                RuleConditionParser.SCHEDULE_EVERY30MINS,
                RuleConditionParser.SCHEDULE_EVERY20MINS,
                RuleConditionParser.SCHEDULE_EVERY15MINS,
                RuleConditionParser.SCHEDULE_EVERY10MINS ->
                    mConditionSpinner.setSelection(adapter.getPosition(Conditions.TIME_PERIOD))

                else -> mConditionSpinner.setSelection(0)
            }

        } else {
            mConditionSpinner.setSelection(0)
        }

    }

    /**
     * Lists "Area n" for each area from 1 to 5 that holds at least one device, so list positions
     * do not equal area numbers; with devices only in areas 2 and 4 the list is [Area 2, Area 4].
     */
    private fun initAreaSpinner() {
        val areaList = ArrayList<String>()

        val areaStringArray = arrayOf(getString(R.string.v2_area) + " 1",
                getString(R.string.v2_area) + " 2",
                getString(R.string.v2_area) + " 3",
                getString(R.string.v2_area) + " 4",
                getString(R.string.v2_area) + " 5")

        for (i in AREA1..AREA5) {
            val devices = DevicesCenter.getInstace().devices

            // only areas that contain at least one device are offered
            val filterdDevices = devices.filterByArea(i.toString())

            if (filterdDevices.isNotEmpty()) {
                areaList.add(areaStringArray.get(i - 1))
            }
        }

        // With no device in any area the spinner gets no adapter; its selectedItem then stays
        // null, and produceConditionString returns null for a mode condition.
        if (areaList.isNotEmpty()) {
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, areaList)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = adapter

            mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {

                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    setDeviceSpinnerWithDevicesList()
                }
            }
        }

        if (!mCondition.mEmptyRuleCondition) {
            // Looks up the saved area's label in the filtered list; indexOf gives -1 when that
            // area currently has no devices, and maxOf moves that to the first entry.
            mAreaSpinner.setSelection(maxOf(0, areaList.indexOf(areaStringArray[mCondition.mArea.toAreaIndex()])))
        } else {
            mAreaSpinner.setSelection(0)
        }

    }


    /**
     * The mode value and the spinner position are the same number, so "0", "1" or "2" restores
     * directly and any other value selects disarm.
     */
    private fun initModeTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(
                context, R.array.trigger_mode_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = adapter

        if (!mCondition.mEmptyRuleCondition) {
            val index = when (mCondition.mMode) {
                "0" -> MODE_DISARM_INDEX
                "1" -> MODE_FULLARM_INDEX
                "2" -> MODE_HOME_INDEX
                else -> MODE_DISARM_INDEX
            }

            mModeSpinner.setSelection(index)
        } else {
            mModeSpinner.setSelection(0)
        }

    }

    /**
     * List must contain "°C" or "°F" at end of string.
     */
    private fun initTemperatureSpinner() {
        // Fahrenheit offers 91 whole degrees from 14 to 104 and Celsius offers 51 from -10 to 40;
        // both bound spinners show the same labels.
        var tempList: List<String>
        if (GlobalInfo.sTempertureFormat == "F") {
            tempList = List(91) {
                (it + 14).toString() + getString(R.string.v2_degree_f)
            }
        } else {
            tempList = List(51) {
                (it - 10).toString() + getString(R.string.v2_degree_c)
            }
        }

        val lowerboundAdapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempList)
        lowerboundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val upperboundAdapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempList)
        upperboundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        mTempLowerboundSpinner.adapter = lowerboundAdapter
        mTempUpperboundSpinner.adapter = upperboundAdapter

        // rule data is stored in °C (times 100)
        val tempCIntList: List<String>
        // tempCIntList runs parallel to tempList, so index i holds the stored form of label i; in
        // Celsius, 25°C sits at index 35 with the value "2500".
        if (GlobalInfo.sTempertureFormat == "F") {
            tempCIntList = List(91) {
                ThermostatController.convertFtoC((it + 14) * 100).toString()
            }
        } else {
            tempCIntList = List(51) {
                ((it - 10) * 100).toString()
            }
        }

        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mTemperatureRangeMin != "") {
                // Restores by exact string match between the saved value and tempCIntList, which
                // uses the same encoding toTemperatureValue produces on save.
                mTempLowerboundSpinner.setSelection(tempCIntList.indexOf(mCondition.mTemperatureRangeMin))
            } else {
                mTempLowerboundSpinner.setSelection(0)
            }
        } else {
            mTempLowerboundSpinner.setSelection(0)
        }

        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mTemperatureRangeMax != "") {
                mTempUpperboundSpinner.setSelection(tempCIntList.indexOf(mCondition.mTemperatureRangeMax))
            } else {
                mTempUpperboundSpinner.setSelection(0)
            }
        } else {
            mTempUpperboundSpinner.setSelection(0)
        }

    }

    private fun initLuxRangeSpinner() {
        // Lux levels are the plain integers 0 to 16; they are saved and restored as the same
        // strings, with no conversion.
        var luxList = List(17) {
            it.toString()
        }

        val lowerboundAdapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, luxList)
        lowerboundAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        val upperboundAdapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, luxList)
        upperboundAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mLuxLowerboundSpinner.adapter = lowerboundAdapter
        mLuxUpperboundSpinner.adapter = upperboundAdapter

        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mLuxRangeMin != "") {
                mLuxLowerboundSpinner.setSelection(luxList.indexOf(mCondition.mLuxRangeMin))
            } else {
                mLuxLowerboundSpinner.setSelection(0)
            }
        } else {
            mLuxLowerboundSpinner.setSelection(0)
        }

        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mLuxRangeMax != "") {
                mLuxUpperboundSpinner.setSelection(luxList.indexOf(mCondition.mLuxRangeMax))
            } else {
                mLuxUpperboundSpinner.setSelection(0)
            }
        } else {
            mLuxUpperboundSpinner.setSelection(0)
        }
    }


    /**
     * Wires the Everyday toggle and the seven day buttons, then restores the saved days. The block
     * made visible here is hidden again by the condition listener unless the type is a time
     * period.
     */
    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE

        val dayArr = arrayListOf<ToggleButton>(mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday)

        // Turning Everyday on checks every day. Turning it off clears the days only when all seven
        // are selected, so it leaves the other days alone when a day button is what turned it off.
        mEveryday.setOnCheckedChangeListener { _, b ->
            if (b) {
                dayArr.forEach {
                    it.isChecked = b
                }
            } else {
                if (selWeekList.size == 7) {
                    dayArr.forEach {
                        it.isChecked = false
                    }
                }
            }
        }

        // Each day button gets its own listener, which adds or removes its day number as its
        // checked state changes.
        dayArr.forEach {
            it.setOnCheckedChangeListener(WeekButtonCheckedListener(it, this, dayArr));
        }

        if (!mCondition.mEmptyRuleCondition) {
            if (!mCondition.mScheduleEveryWeekDays.isEmpty()) {
                // performClick toggles each saved day on, which runs its listener and fills
                // selWeekList; the early return skips the every-day check below.
                mCondition.mScheduleEveryWeekDays.forEach {
                    dayArr.get(it.toInt()).performClick()
                }
                return
            }
        }

        //check situation if Everyday
        if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
            // Checking all seven buttons fires their listeners, and the seventh addition turns
            // Everyday on.
            dayArr.forEach {
                it.isChecked = true
            }
        }

    }

    /**
     * The two time labels act as tabs: tapping one shows its picker and makes the other INVISIBLE,
     * which keeps its layout space.
     */
    private fun initTimeSpinner() {
        mStartTimeSpinner.setOnClickListener {
            mStartTimePicker.visibility = View.VISIBLE
            mEndTimePicker.visibility = View.INVISIBLE
        }

        mEndTimeSpinner.setOnClickListener {
            mStartTimePicker.visibility = View.INVISIBLE
            mEndTimePicker.visibility = View.VISIBLE
        }

        mStartTimePicker.setIs24HourView(true)
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleTimeStart != "") {
                // Saved times are "HH:MM"; "09:30" sets hour 9 and minute 30.
                var hhmm: List<String> = mCondition.mScheduleTimeStart.split(":")
                mStartTimePicker.setHour(hhmm[0].toInt())
                mStartTimePicker.setMinute(hhmm[1].toInt())
            }
        }

        val mStartTimeSpinnerText = mStartTimeSpinner.findViewById<TextView>(R.id.time_content)
        // Shows the picker's starting value, which is the restored time or the picker's own
        // default.
        mStartTimeSpinnerText.text = timeFix(mStartTimePicker.getHour()) +
                ":" + timeFix(mStartTimePicker.getMinute())

        mStartTimePicker.setOnTimeChangedListener { _, hourOfDay, minute ->
            val mStartTimeSpinnerText = mStartTimeSpinner.findViewById<TextView>(R.id.time_content)
            mStartTimeSpinnerText.text = timeFix(hourOfDay) + ":" + timeFix(minute)
        }

        mEndTimePicker.setIs24HourView(true)
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleTimeEnd != "") {
                var hhmm: List<String> = mCondition.mScheduleTimeEnd.split(":")
                mEndTimePicker.setHour(hhmm[0].toInt())
                mEndTimePicker.setMinute(hhmm[1].toInt())
            }
        }

        val mEndTimeSpinnerText = mEndTimeSpinner.findViewById<TextView>(R.id.time_upperbound_content)
        mEndTimeSpinnerText.text = timeFix(mEndTimePicker.getHour()) +
                ":" + timeFix(mEndTimePicker.getMinute())

        mEndTimePicker.setOnTimeChangedListener { _, hourOfDay, minute ->
            val mEndTimeSpinnerText = mEndTimeSpinner.findViewById<TextView>(R.id.time_upperbound_content)
            mEndTimeSpinnerText.text = timeFix(hourOfDay) + ":" + timeFix(minute)
        }
    }

    /**
     * Pads to two digits so "HH:MM" labels and HHMM values keep a fixed width: 7 becomes "07" and
     * 12 stays "12".
     */
    private fun timeFix(c: Int): String {
        return if (c >= 10) {
            c.toString()
        } else {
            "0" + c.toString()
        }
    }


    /**
     * Rebuilds the device spinner for the selected area and condition type. It runs on every
     * condition or area change; for types other than temperature and lux, the else branch yields
     * no devices, so the device and range blocks stay hidden.
     */
    private fun setDeviceSpinnerWithDevicesList() {
        // With no selected area there is nothing to filter, so it returns before touching the
        // blocks.
        val areaIndexStr = mAreaSpinner.selectedItem as? String ?: return
        val area = areaIndexStr.toAreaValue()
        val selectedCondition = mConditionSpinner.selectedItem

        // devices able to report temperature or lux, depending on the selected condition
        val deviceList = DevicesCenter.getInstace().devices
        // Keeps devices whose type string can report the chosen measurement; "device_type.lmht"
        // qualifies for both temperature and lux.
        val filterdDevices = when (selectedCondition) {
            Conditions.TEMPERATURE_RANGE ->
                deviceList.filter {
                    it.type == "device_type.room_sensor"
                            || it.type == "device_type.temperature_sensor"
                            || it.type == "device_type.thermostat"
                            || it.type == "device_type.radiator"
                            || it.type == "device_type.taiseia_hvac"
                            || it.type == "device_type.lmht"
                }
            Conditions.LUX_LEVEL_RANGE ->
                deviceList.filter {
                    it.type == "device_type.light_meter"
                            || it.type == "device_type.lmht"
                }
            else -> arrayListOf<Device>()
        }

        // The list is cleared and the dependent blocks are hidden first, so an early return leaves
        // no stale devices or ranges on screen.
        mCurrentShownDeviceList.clear()

        mDeviceSpinnerBlock.visibility = View.GONE
        mTemperatureSpinnerBlock.visibility = View.GONE
        mLuxSpinnerBlock.visibility = View.GONE

        if (filterdDevices.isEmpty()) { // 有可能沒有外部測溫設備
            return
        }

        // The value from toAreaValue is compared as a string with each device's area field.
        mCurrentShownDeviceList = ArrayList(filterdDevices.filter {
            it.area == area.toString()
        })

        if (mCurrentShownDeviceList.isNotEmpty()) {
            mDeviceSpinnerBlock.visibility = View.VISIBLE
            // show the range block matching the condition
            if (selectedCondition == Conditions.TEMPERATURE_RANGE) {
                mTemperatureSpinnerBlock.visibility = View.VISIBLE

            } else if (selectedCondition == Conditions.LUX_LEVEL_RANGE) {
                mLuxSpinnerBlock.visibility = View.VISIBLE
            }

            val list = mCurrentShownDeviceList.toAreaZoneDescriptionList()

            val adapter = DeviceListSpinnerAdapter(context!!, R.layout.device_list_row_action_spinner, list)
            adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
            adapter.setDevices(mCurrentShownDeviceList)
            mDeviceSpinner.adapter = adapter

            // Reselects the saved device through findDeviceIndex on every rebuild, not just the
            // first, so switching areas and coming back picks it again.
            if (!mCondition.mEmptyRuleCondition) {
                mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea, mCondition.mZone))
            } else {
                mDeviceSpinner.setSelection(0)
            }

        }


    }


    /**
     * Returns null when no area is listed, or when a temperature or lux condition has no in-range
     * device selection.
     */
    private fun produceConditionString(): String? {
        var conditionString: String? = null

        // Encodes the type chosen in the condition spinner; a type with no branch below leaves the
        // result null.
        val conditionSpinnerItem = mConditionSpinner.selectedItem

        when (conditionSpinnerItem) {
            Conditions.MODE -> {
                val selAreaStr = mAreaSpinner.selectedItem as? String ?: return null
                val areaValue = selAreaStr.toAreaValue()
                val index = mModeSpinner.selectedItemPosition
                // The mode spinner at position 1 gives "a<area>.mode==1", where <area> is the
                // value toAreaValue returns for the selected label.
                conditionString = "a" + areaValue + ".mode==" + index.toString()
            }

            Conditions.TEMPERATURE_RANGE -> {
                // Position -1 means no device is selected, and a position past the list cannot be
                // read; either way the result stays null.
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                    val selAreaStr = mAreaSpinner.selectedItem as String
                    val areaValue = selAreaStr.toAreaValue()
                    val device = mCurrentShownDeviceList.get(mDeviceSpinner.selectedItemPosition)
                    val zone = device.zone
                    // Both bounds address the same device as a<area>z<zone>; with zone 4 and a
                    // range of 20°C to 25°C the result is
                    // "a<area>z4.temp>=2000&&a<area>z4.temp<=2500".
                    conditionString = "a" + areaValue + "z" + zone + ".temp>=" + toTemperatureValue(mTempLowerboundSpinner.selectedItem.toString()) + "&&" + "a" + areaValue + "z" + zone + ".temp<=" + toTemperatureValue(mTempUpperboundSpinner.selectedItem.toString())
                }
            }

            Conditions.LUX_LEVEL_RANGE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                    val selAreaStr = mAreaSpinner.selectedItem as String
                    val areaValue = selAreaStr.toAreaValue()
                    val device = mCurrentShownDeviceList.get(mDeviceSpinner.selectedItemPosition)
                    val zone = device.zone
                    // Lux bounds are written as their labels: 3 and 8 give "...lux>=3&&...lux<=8".
                    conditionString = "a" + areaValue + "z" + zone + ".lux>=" + mLuxLowerboundSpinner.selectedItem + "&&" + "a" + areaValue + "z" + zone + ".lux<=" + mLuxUpperboundSpinner.selectedItem
                }
            }

            Conditions.TIME_PERIOD -> {
                // Reads the pickers directly, so a time counts even if its picker was never
                // opened.
                var startTime = toTimeValue(timeFix(mStartTimePicker.getHour()) + ":" + timeFix(mStartTimePicker.getMinute()))
                var endTime = toTimeValue(timeFix(mEndTimePicker.getHour()) + ":" + timeFix(mEndTimePicker.getMinute()))

                //every day condition=HHMM_0900_1000
                var condition = ""
                // Seven selected days collapse into one every-day term. Otherwise each day d adds
                // "WHHMM_" + d + start + "_" + d + end, joined by "||" and wrapped in parentheses.
                // Days [1,3] from 09:00 to 10:00 give "(WHHMM_10900_11000||WHHMM_30900_31000)",
                // with days in check order, and an empty selection gives "()".
                if (selWeekList.size == 7) {
                    condition = "HHMM_" + startTime + "_" + endTime
                } else {
                    for (i in 0..selWeekList.size - 1) {
                        if (i == selWeekList.size - 1) {
                            condition += "WHHMM_" + selWeekList.get(i) + startTime + "_" + selWeekList.get(i) + endTime
                        } else {
                            condition += "WHHMM_" + selWeekList.get(i) + startTime + "_" + selWeekList.get(i) + endTime + "||"
                        }
                    }

                    condition = "(" + condition + ")"
                }

                conditionString = condition

            }
        }

        return conditionString
    }

    /**
     * Drops the colon, so "09:05" becomes "0905"; the zero padding from timeFix keeps four digits.
     */
    private fun toTimeValue(time: String): String {
        return time.replace(":", "")
    }

    /**
     * Strips the unit suffix and appends "00" to reach the hundredths encoding of tempCIntList:
     * "25°C" becomes "2500" and "-5°C" becomes "-500". A Fahrenheit label such as "77°F" becomes
     * 7700 before convertFtoC.
     */
    private fun toTemperatureValue(value: String): String {
        var tempStr = ""
        if (GlobalInfo.sTempertureFormat == "F") {
            tempStr = ThermostatController.convertFtoC(value.replace(getString(R.string.v2_degree_f), "").plus("00").toInt()).toString()
        } else {
            tempStr = value.replace(getString(R.string.v2_degree_c), "").plus("00")
        }

        return tempStr
    }


    /**
     * Plain factory with no arguments; the fragment reads its input from the host activity's
     * intent instead.
     */
    companion object {

        fun newInstance(): EditConditionFragment {
            return EditConditionFragment()
        }
    }


    /**
     * Compares the HHMM strings as integers, so 09:00 against 10:00 is 900 < 1000 and passes.
     * Equal times or a start after the end fail, so a period cannot cross midnight; other
     * condition types always pass.
     */
    private fun getTimeValid(): Boolean {

        var timeValid = true

        if (mConditionSpinner.selectedItem == Conditions.TIME_PERIOD) {
            var startTime = toTimeValue(timeFix(mStartTimePicker.getHour()) + ":" + timeFix(mStartTimePicker.getMinute()))
            var endTime = toTimeValue(timeFix(mEndTimePicker.getHour()) + ":" + timeFix(mEndTimePicker.getMinute()))
            if (startTime.toInt() >= endTime.toInt()) {
                timeValid = false
            }
        }

        return timeValid
    }
}

/**
 * Keeps selWeekList and the Everyday toggle in step with one day button; the fragment creates one
 * of these per button.
 */
class WeekButtonCheckedListener(private val weekButton: ToggleButton,
                                private val editConditionFragment: EditConditionFragment,
                                private val dayArr: ArrayList<ToggleButton>) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val tag = weekButton.tag as String
        // The day number is the last character of the button's tag, so the tag must end in a
        // digit; toInt throws on anything else.
        val week = tag.last().toString().toInt()

        if (isChecked) {
            editConditionFragment.selWeekList.add(week)

        } else {
            // Unchecking any day always turns Everyday off; that toggle's own listener then leaves
            // the days alone, because selWeekList holds fewer than seven.
            editConditionFragment.selWeekList.remove(week)

            editConditionFragment.mEveryday.setChecked(false);

            // Six left after a removal means all seven were on, so turning one day off from the
            // every-day state clears them all. Each forced uncheck re-enters this listener and
            // removes its day, until selWeekList is empty.
            if (editConditionFragment.selWeekList.size == 6) {
                dayArr.forEach {
                    it.isChecked = false
                }
            }
        }

        // Reaching seven days turns Everyday on; its listener re-checks the days, which raises no
        // further events because they are already checked.
        if (editConditionFragment.selWeekList.size == 7) {
            editConditionFragment.mEveryday.setChecked(true)
        }

    }
}

/**
 * Shared listener that only dismisses the dialog it is attached to; the save button uses it for
 * the invalid-period message.
 */
object ConfirmDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
