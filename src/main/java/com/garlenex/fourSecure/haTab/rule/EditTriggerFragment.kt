/*
 * Lets the user create or edit one rule trigger and returns it to the calling activity as a text
 * expression. onCreateView reads a ParsedRuleCondition from the activity intent, or starts an
 * empty one, binds every view and runs the init methods, which fill the spinners and preselect
 * values from that condition. Choosing a trigger type hides every condition block and shows only
 * the ones that type needs. setDeviceSpinnerWithDevicesList then filters devices by type and by
 * the selected area. On Save, isValid checks the power field and produceTriggerString turns
 * spinner positions, strTime, mSelectedDate, mSelDayOfMonth and selWeekList into the expression,
 * so every adapter's entry order must match the index constants declared at the top.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAlarmString
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar

class EditTriggerFragment : CommandFragment() {
    /**
     * Bounds of the area numbers that initAreaSpinner scans. Area N is labelled with entry N-1 of
     * that method's name array.
     */
    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5

    /**
     * Positions in the two mode lists. MODE_DISARM_INDEX, MODE_FULLARM_INDEX and MODE_HOME_INDEX
     * index R.array.trigger_mode_spinner. MODE_EXIT_ARM_INDEX and MODE_EXIT_HOME_INDEX index
     * R.array.trigger_mode_exit_spinner. For a plain mode change, produceTriggerString writes the
     * selected position itself as the mode value, so these positions double as stored mode codes.
     */
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2
    private val MODE_EXIT_HOME_INDEX = 1
    private var MODE_DISARM_INDEX = 0
    private var MODE_EXIT_ARM_INDEX = 0

    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE_EXIT = 1
    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE_ENTRY = 2
    private val TRIGGER_SPINNER_INDEX_DC_OPEN = 3
    private val TRIGGER_SPINNER_INDEX_DC_CLOSE = 4
    private val TRIGGER_SPINNER_INDEX_MOTION = 5

    private val TRIGGER_SPINNER_INDEX_NO_MOTION = 6
    private val TRIGGER_SPINNER_INDEX_SCENE_BUTTON = 7
    private val TRIGGER_SPINNER_INDEX_TRIGGER_ALARM = 8
    private val TRIGGER_SPINNER_INDEX_SCHEDULE = 9

    private val TRIGGER_SPINNER_INDEX_TEMP_ABOVE = 10
    private val TRIGGER_SPINNER_INDEX_TEMP_BELOW = 11
    private val TRIGGER_SPINNER_INDEX_HUMID_ABOVE = 12
    private val TRIGGER_SPINNER_INDEX_HUMID_BELOW = 13
    private val TRIGGER_SPINNER_INDEX_POWER_CONSUMPTION = 14
    private val TRIGGER_SPINNER_INDEX_AIR_QUALITY_INDEX = 15
    private val TRIGGER_SPINNER_INDEX_AIR_QUALITY_CO2 = 16
    private val TRIGGER_SPINNER_INDEX_LUX_ABOVE = 17
    private val TRIGGER_SPINNER_INDEX_LUX_BELOW = 18
    private val TRIGGER_SPINNER_INDEX_DIDO_OPEN = 19
    private val TRIGGER_SPINNER_INDEX_DIDO_CLOSE = 20
    private val TRIGGER_SPINNER_INDEX_DIO52_DI_OPEN = 21
    private val TRIGGER_SPINNER_INDEX_DIO52_DI_CLOSE = 22
    private val TRIGGER_SPINNER_INDEX_VDP_BUTTON_PRESSED = 23
    /**
     * Positions in R.array.trigger_quality_spinner. produceTriggerString maps GOOD to AQI <= 50 or
     * CO2 <= 800, FAIR to the band above that up to 100 or 1000, and POOR to anything above 100 or
     * 1000.
     */
    private val AIR_QUALITY_FAIR = 1
    private var AIR_QUALITY_GOOD = 0
    private val AIR_QUALITY_POOR = 2

    /**
     * Positions in the list built by initScheduleTypeSpinner. The first three entries are always
     * added. The five interval entries are added only when the flavor allows them, so positions 3
     * to 7 exist only then. The same numbers decide which blocks the schedule listener shows and
     * which expression produceTriggerString writes.
     */
    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX = 1
    private val SCHEDULE_EVERY_MONTH_INDEX = 2
    private val SCHEDULE_EVERY_HOUR_INDEX = 3
    private val SCHEDULE_EVERY_30MINS_INDEX = 4
    private val SCHEDULE_EVERY_20MINS_INDEX = 5
    private val SCHEDULE_EVERY_15MINS_INDEX = 6
    private val SCHEDULE_EVERY_10MINS_INDEX = 7
    /**
     * Positions in the scene button list. Stored buttons "1" to "3" select positions 0 to 2, and
     * any other value selects 3. produceTriggerString writes position + 1 back, so position 2
     * becomes button==3.
     */
    private var SCENE_BUTTON_1_INDEX = 0
    private val SCENE_BUTTON_2_INDEX = 1
    private val SCENE_BUTTON_3_INDEX = 2
    private val SCENE_BUTTON_4_INDEX = 3

    /**
     * Largest value isValid accepts in the power field. The typed number is multiplied by 10 in
     * the expression, so 6900 allows a threshold of at most 69000.
     */
    private val POWER_CONSUMPTION_MAXIMUM = 6900

    private var TRIGGER_SPINNER_INDEX_MODE_CHANGE = 0

    /**
     * Each spinner sits inside a *Block container view. The trigger type listener and
     * setDeviceSpinnerWithDevicesList show or hide the blocks, while the spinners keep their
     * adapters.
     */
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mRegionBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mAreaBlock: View
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mModeBlock: View
    private lateinit var mWeekDayBlock: View

    /**
     * One toggle per weekday. initWeekDateTypeSpinner puts them in a list in the order week_0 to
     * week_6, and a button's index in that list is the day number stored in selWeekList.
     */
    private lateinit var mFriday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mSaturday: ToggleButton
    private lateinit var mSunday : ToggleButton
    private lateinit var mThursday : ToggleButton
    private lateinit var mTuesday : ToggleButton
    private lateinit var mWednesday : ToggleButton
    /**
     * Checking it checks all seven day buttons. The day listeners keep it checked exactly when
     * selWeekList holds seven days.
     */
    internal lateinit var mEveryday : ToggleButton

    private lateinit var mScheduleBlock: View
    private lateinit var mScheduleSpinner: Spinner
    internal lateinit var mDateBlock: View
    private lateinit var mPowerEditText: EditText
    private lateinit var mTimeBlock: View

    private lateinit var mTimePicker : TimePicker
    /**
     * Holds the time_content label that mirrors the picker as HH:MM.
     */
    private lateinit var mTimeSpinner: View

    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mHumidityBlock: View
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mTemperatureBlock: View

    private lateinit var mMonthDateBlock: View
    private lateinit var mMonthDateSpinner: Spinner

    private lateinit var mLuxBlock: View
    /**
     * Clickable view holding the lux_content label. initLuxSpinner makes a tap on it reveal the
     * number picker and its block.
     */
    private lateinit var mLuxSpinner: View
    private lateinit var mDCforaWhileactionBlock: View
    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mLuxnumberPicker: NumberPicker
    private lateinit var mLuxnumberPickerBlock: View

    private lateinit var mPowerBlock: View
    private lateinit var mAQSSpinner: Spinner
    private lateinit var mAQSBlock: View
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mAlarmBlock: View
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mCancelButton: Button

    private lateinit var mSaveButton: Button
    /**
     * Chosen time as four digits HHMM, so 7:05 gives "0705". It is set by initTimeTypeSpinner and
     * by the picker listener, and read by the schedule branches of produceTriggerString. It stays
     * empty until a time block has been shown.
     */
    private var strTime = ""
    /**
     * Condition being edited. For a new trigger it is a ParsedRuleCondition with
     * mEmptyRuleCondition set, and every init method tests that flag before reading saved values.
     */
    private lateinit var mCondition: ParsedRuleCondition
    /**
     * Day numbers 0 to 6 that are currently checked, in the order they were checked. The day
     * listener tests contains before adding, so the list never holds duplicates.
     */
    internal val selWeekList: ArrayList<Int> = ArrayList()
    /**
     * Once-only date as shown to the user, in the format chosen by
     * GlobalInfo.sUserInfo.mDateFormat. produceTriggerString converts it back to yyyyMMdd.
     */
    internal var mSelectedDate = ""
    /**
     * Day of month as 1-based text, equal to spinner position + 1. It stays empty until the
     * monthly spinner reports a selection.
     */
    private var mSelDayOfMonth = ""

    /**
     * Devices currently listed in mDeviceSpinner. The spinner position is used as an index into
     * this list by produceTriggerString and by the device selection listener.
     */
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()

    private var mDeviceType = ""




    /**
     * Resolves the condition, binds all views, fills the spinners and wires Save and Cancel.
     * mCondition must be set before the init calls, because every one of them reads it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         // getSerializableExtra gives null when the extra is absent. A null, or any object that is
         // not a ParsedRuleCondition, falls into the else branch.
         mCondition = when (val c: Serializable? = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA)) {
             is ParsedRuleCondition -> {
                 c
                }
             else -> {
                 // No condition passed in: start from a fresh one
                 ParsedRuleCondition(mEmptyRuleCondition = true)
             }
         }

        // Inflated with attachToRoot set to false, because the view is returned and the framework
        // attaches it.
        val root = inflater.inflate(R.layout.fragment_rule_trigger, container, false)
        mTriggerTypeSpinner = root.findViewById(R.id.trigger_type_spinner) as Spinner
        mAreaSpinner = root.findViewById(R.id.area_spinner) as Spinner
        mModeSpinner = root.findViewById(R.id.mode_spinner) as Spinner
        mPowerEditText = root.findViewById(R.id.power_edit_text) as EditText
        mRegionSpinner = root.findViewById(R.id.region_spinner) as Spinner
        mTemperatureSpinner = root.findViewById(R.id.temperature_spinner) as Spinner
        mAQSSpinner = root.findViewById(R.id.aqs_spinner) as Spinner
        mHumiditySpinner = root.findViewById(R.id.humidity_spinner) as Spinner
        mDeviceSpinner = root.findViewById(R.id.device_spinner) as Spinner
        mScheduleSpinner = root.findViewById(R.id.schedule_spinner) as Spinner
        mTimeSpinner =  root.findViewById(R.id.time_spinner) as View
        mTimePicker =  root.findViewById(R.id.timePicker) as TimePicker
        mMonthDateSpinner = root.findViewById(R.id.month_date_spinner) as Spinner
        mSceneButtonSpinner = root.findViewById(R.id.scene_button_spinner) as Spinner
        mAlarmSpinner = root.findViewById(R.id.alarm_spinner) as Spinner
        mLuxSpinner = root.findViewById(R.id.lux_spinner) as View
        mLuxnumberPicker =  root.findViewById(R.id.lux_numberpicker) as NumberPicker
        mLuxnumberPickerBlock =  root.findViewById(R.id.lux_numberpicker_block) as View
        mDCforaWhileactionSpinner = root.findViewById(R.id.action_spinner) as Spinner
        mDCforaWhileactionBlock = root.findViewById(R.id.action_spinner_block) as View

        mAreaBlock = root.findViewById(R.id.area_spinner_block) as View
        mTemperatureBlock = root.findViewById(R.id.temperature_spinner_block) as View
        mAQSBlock = root.findViewById(R.id.aqs_spinner_block) as View



        mDeviceSpinnerBlock = root.findViewById(R.id.device_spinner_block) as View
        mModeBlock = root.findViewById(R.id.mode_spinner_block) as View
        mPowerBlock = root.findViewById(R.id.power_spinner_block) as View
        mRegionBlock = root.findViewById(R.id.region_spinner_block) as View
        mHumidityBlock = root.findViewById(R.id.humidity_spinner_block) as View
        mScheduleBlock = root.findViewById(R.id.schedule_spinner_block) as View
        mDateBlock = root.findViewById(R.id.date_block) as View
        mTimeBlock = root.findViewById(R.id.time_spinner_block) as View
        mMonthDateBlock = root.findViewById(R.id.month_date_spinner_block) as View
        mWeekDayBlock = root.findViewById(R.id.week_date_block) as View
        mSceneButtonSpinnerBlock = root.findViewById(R.id.scene_button_spinner_block) as View
        mAlarmBlock = root.findViewById(R.id.alarm_spinner_block) as View
        mLuxBlock = root.findViewById(R.id.lux_spinner_block) as View

        mEveryday = root.findViewById(R.id.everyday) as ToggleButton
        mSunday = root.findViewById(R.id.week_0) as ToggleButton
        mMonday = root.findViewById(R.id.week_1) as ToggleButton
        mTuesday = root.findViewById(R.id.week_2) as ToggleButton
        mWednesday = root.findViewById(R.id.week_3) as ToggleButton
        mThursday = root.findViewById(R.id.week_4) as ToggleButton
        mFriday = root.findViewById(R.id.week_5) as ToggleButton
        mSaturday = root.findViewById(R.id.week_6) as ToggleButton

        mSaveButton = root.findViewById(R.id.save_button) as Button
        mCancelButton = root.findViewById(com.sonisafe.nt.R.id.cancel_button) as Button

        // Spinner selection listeners run after layout, not inside setSelection. So when the
        // trigger type listener first runs, the area, mode and other spinners initialised below
        // already have their adapters. Called without an argument, initModeSpinner prepares the
        // plain mode-change list.
        initTriggerTypeSpinner()
        initAreaSpinner()
        initModeSpinner()
        initAlarmSpinner()
        initSceneButtonsSpinner()
        initDateSelection()
        initPowerEditText()


        // Cancel asks first; on Yes the caller receives RESULT_CANCELED with an empty Intent.
        mCancelButton.setOnClickListener(EditTriggerCancelListener(this))

        // If isValid fails nothing happens beyond its toast, and the screen stays open.
        mSaveButton.setOnClickListener {
            if (isValid()) {
                // The power field may still hold focus with the keyboard up, so the keyboard is
                // hidden before the activity finishes.
                UIHelper.hideSoftKeyboard(requireActivity())
                val triggerString = produceTriggerString()
                // A null expression, for instance when there is no area or no matching device,
                // ends as RESULT_CANCELED rather than returning a trigger.
                if (triggerString != null) {
                    val intent = Intent()
                    intent.putExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA, triggerString)
                    requireActivity().setResult(Activity.RESULT_OK, intent)
                    finishCurrentActivity()
                } else {
                    requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
                    finishCurrentActivity()
                }
            }
        }
        return root
    }

    // Fills the trigger type spinner, shows the condition blocks that match the chosen trigger,
    // and selects the trigger of the saved condition.
    private fun initTriggerTypeSpinner() {
        // Triggers.getTriggers supplies the labels. Types are later selected by finding their
        // label with adapter.getPosition, not by a fixed number.
        val triggerTypes = Triggers.getTriggers()
        val adapter = ArrayAdapter(context, R.layout.spinner_text, android.R.id.text1, triggerTypes)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTriggerTypeSpinner.adapter = adapter
        mTriggerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Every block is hidden first, so switching types never leaves a block of the
                // previous type on screen.
                mModeBlock.visibility = View.GONE
                mScheduleBlock.visibility = View.GONE
                mDateBlock.visibility = View.GONE
                mAreaBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mDeviceSpinnerBlock.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE
                mSceneButtonSpinnerBlock.visibility = View.GONE
                mAlarmBlock.visibility = View.GONE
                mTemperatureBlock.visibility = View.GONE
                mAQSBlock.visibility = View.GONE
                mHumidityBlock.visibility = View.GONE
                mPowerBlock.visibility = View.GONE
                mRegionBlock.visibility = View.GONE
                mLuxBlock.visibility = View.GONE
                mLuxnumberPicker.visibility = View.GONE
                mLuxnumberPickerBlock.visibility = View.GONE
                mDCforaWhileactionBlock.visibility = View.GONE
                // The chosen label is compared with Triggers constants, so the list entries must
                // be exactly those strings.
                val condType = adapter.getItem(position)!!
                if (condType == Triggers.MODE_CHANGE ||
                        condType == Triggers.MODE_CHANGE_EXIT ||
                        condType == Triggers.MODE_CHANGE_ENTRY
                ){
                    mModeBlock.visibility = View.VISIBLE
                    mAreaBlock.visibility = View.VISIBLE
                    mModeBlock.visibility = View.VISIBLE
                    // Rebuilds the mode list, because exit and entry triggers use a different
                    // resource array from a plain mode change.
                    initModeSpinner(condType)
                }
                else if (condType == Triggers.DC_OPEN ||
                        condType == Triggers.DC_CLOSE ||
                        condType == Triggers.NO_MOTION||
                        condType == Triggers.DIDO_OPEN ||
                        condType == Triggers.DIDO_CLOSE||
                        condType == Triggers.DIO52_DI_OPEN ||
                        condType == Triggers.DIO52_DI_CLOSE){
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    // setDeviceSpinnerWithDevicesList hides the device and value blocks again and
                    // shows them only when the selected area has a matching device. The blocks
                    // made visible here can therefore end up hidden.
                    setDeviceSpinnerWithDevicesList()
                }
                else if (condType == Triggers.DC_OPEN_For_Awhile ||
                        condType == Triggers.DC_CLOSE_For_Awhile){
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initDCforAwhileTimePeriodSpinner()
                }
                else if (condType == Triggers.AIR_QUALITY_INDEX ||
                        condType == Triggers.AIR_QUALITY_CO2)
                {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mAQSBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initAQSSpinner(condType)
                } else if (condType == Triggers.SCENE_BUTTON ||
                    condType == Triggers.VDP_BUTTON_PRESSED) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (condType == Triggers.TRIGGER_ALARM) {
                    // An alarm trigger depends only on the area and alarm type, so no device list
                    // is built.
                    mAreaBlock.visibility = View.VISIBLE
                    mAlarmBlock.visibility = View.VISIBLE
                } else if (condType == Triggers.TEMP_ABOVE ||
                    condType == Triggers.TEMP_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mTemperatureBlock.visibility = View.VISIBLE
                    initTemperatureSpinner(condType)
                    setDeviceSpinnerWithDevicesList()
                } else if (condType == Triggers.HUMIDITY_ABOVE ||
                    condType == Triggers.HUMIDITY_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mHumidityBlock.visibility = View.VISIBLE
                    initHumiditySpinner(condType)
                    setDeviceSpinnerWithDevicesList()
                } else if (condType == Triggers.POWER_CONSUMPTION) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mPowerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (condType == Triggers.SCHEDULE) {
                    // The area block stays hidden because schedule expressions name no area.
                    mScheduleBlock.visibility = View.VISIBLE
                    initScheduleTypeSpinner()
                } else if (condType == Triggers.LUX_ABOVE ||
                    condType == Triggers.LUX_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mLuxBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initLuxSpinner(condType)
                } else if (condType == Triggers.MOTION)
                {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mRegionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initRegionSpinner()
                }
            }
        }
        // A new trigger selects the first listed type. A saved one maps the parser's condition
        // type to its label, and any type not handled below falls back to position 0.
        if (mCondition.mEmptyRuleCondition == true) {
            mTriggerTypeSpinner.setSelection(0)
        }
        else {
            mTriggerTypeSpinner.setSelection(
                    when (mCondition.type) {
                        RuleConditionParser.MODE_CHANGE -> adapter.getPosition(Triggers.MODE_CHANGE)
                        RuleConditionParser.MODE_CHANGE_EXIT -> adapter.getPosition(Triggers.MODE_CHANGE_EXIT)
                        RuleConditionParser.MODE_START_ENTRY -> adapter.getPosition(Triggers.MODE_CHANGE_ENTRY)
                        RuleConditionParser.DC_OPEN ->
                        {
                            // The same condition type is shown as a different trigger depending on the device type
                            val device = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                            // When no device exists at the stored area and zone, device is null
                            // and the plain door contact label is chosen.
                            when(device?.type){
                                "device_type.dio52_di"->adapter.getPosition(Triggers.DIO52_DI_OPEN)
                                "device_type.dido50"->adapter.getPosition(Triggers.DIDO_OPEN)
                                else -> adapter.getPosition(Triggers.DC_OPEN)
                            }
                        }
                        RuleConditionParser.DC_CLOSE ->
                        {
                            val device:Device? = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                            when(device?.type){
                                "device_type.dio52_di"->adapter.getPosition(Triggers.DIO52_DI_CLOSE)
                                "device_type.dido50"->adapter.getPosition(Triggers.DIDO_CLOSE)
                                else -> adapter.getPosition(Triggers.DC_CLOSE)
                            }
                        }
                        RuleConditionParser.DC_OPEN_FOR_AWHILE -> adapter.getPosition(Triggers.DC_OPEN_For_Awhile)
                        RuleConditionParser.DC_CLOSE_FOR_AWHILE -> adapter.getPosition(Triggers.DC_CLOSE_For_Awhile)
                        RuleConditionParser.MOTION_RESTORED -> adapter.getPosition(Triggers.NO_MOTION)
                        RuleConditionParser.MOTION_DETECTED -> adapter.getPosition(Triggers.MOTION)
                        RuleConditionParser.TRIGGER_ALARM -> adapter.getPosition(Triggers.TRIGGER_ALARM)
                        RuleConditionParser.SCENE_PRESSED -> {
                            // A stored button press on a device of type device_type.vdp reopens as
                            // the VDP trigger. Any other device, or no device, reopens as a scene
                            // button.
                            val device:Device? = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                            when(device?.type){
                                "device_type.vdp"->adapter.getPosition(Triggers.VDP_BUTTON_PRESSED)
                                else -> adapter.getPosition(Triggers.SCENE_BUTTON)
                            }
                        }
                        // The plain and _FAIR variants both reopen as one trigger. initAQSSpinner
                        // then picks the band from the stored threshold.
                        RuleConditionParser.AIR_QUALITY_INDEX, RuleConditionParser.AIR_QUALITY_INDEX_FAIR -> adapter.getPosition(Triggers.AIR_QUALITY_INDEX)
                        RuleConditionParser.AIR_QUALITY_CO2, RuleConditionParser.AIR_QUALITY_CO2_FAIR -> adapter.getPosition(Triggers.AIR_QUALITY_CO2)
                        RuleConditionParser.SCHEDULE_ONCE -> adapter.getPosition(Triggers.SCHEDULE)
                        // Every schedule kind appears as the single SCHEDULE trigger.
                        // initScheduleTypeSpinner then selects the concrete kind.
                        RuleConditionParser.SCHEDULE_EVERYMONTH, RuleConditionParser.SCHEDULE_EVERYWEEK, RuleConditionParser.SCHEDULE_EVERYDAY, RuleConditionParser.SCHEDULE_EVERYHOUR
                        , RuleConditionParser.SCHEDULE_EVERY30MINS, RuleConditionParser.SCHEDULE_EVERY20MINS, RuleConditionParser.SCHEDULE_EVERY15MINS, RuleConditionParser.SCHEDULE_EVERY10MINS-> adapter.getPosition(Triggers.SCHEDULE)
                        RuleConditionParser.TEMPERATURE_ABOVE -> adapter.getPosition(Triggers.TEMP_ABOVE)
                        RuleConditionParser.TEMPERATURE_BELOW -> adapter.getPosition(Triggers.TEMP_BELOW)
                        RuleConditionParser.HUMIDITY_ABOVE -> adapter.getPosition(Triggers.HUMIDITY_ABOVE)
                        RuleConditionParser.HUMIDITY_BELOW -> adapter.getPosition(Triggers.HUMIDITY_BELOW)
                        RuleConditionParser.POWER_CONSUMPTION_ABOVE -> adapter.getPosition(Triggers.POWER_CONSUMPTION)
                        RuleConditionParser.LUX_ABOVE -> adapter.getPosition(Triggers.LUX_ABOVE)
                        RuleConditionParser.LUX_BELOW -> adapter.getPosition(Triggers.LUX_BELOW)
                        else -> 0
                    }
            )
        }
    }

    /**
     * Lists "Area N" only for areas 1 to 5 that hold at least one device, and reselects the stored
     * area.
     */
    private fun initAreaSpinner() {
        val items = ArrayList<String>()
        val nameArray = arrayOf(
                getString(R.string.v2_area) + " " + "1"
                , getString(R.string.v2_area) + " " + "2"
                , getString(R.string.v2_area) + " " + "3"
                , getString(R.string.v2_area) + " " + "4"
                , getString(R.string.v2_area) + " " + "5")

        // Only list areas that have at least one device
        for ( index in AREA1 ..AREA5  ) {
            // Area ids are passed to DevicesCenter as the text "1" to "5".
            if(DevicesCenter.getInstace().getDevicesByArea(index.toString()).size > 0)
                items.add(nameArray[index-1])
        }
        // With no populated area the spinner gets no adapter, so selectedItem is null. The mode
        // and alarm branches of produceTriggerString then return null.
        if(items.size>0)
        {
            val adapter = ArrayAdapter(context, R.layout.spinner_text, items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = adapter
            mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Changing the area rebuilds the device list for the current trigger type.
                    setDeviceSpinnerWithDevicesList()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        if ( !mCondition.mEmptyRuleCondition )
            // indexOf gives -1 when the stored area's name is not in the filtered list, and maxOf
            // turns that into the first entry. For example, if only areas 1 and 3 have devices and
            // the stored name is "Area 3", the selection is position 1.
            mAreaSpinner.setSelection(maxOf(0, items.indexOf(nameArray[mCondition.mArea.toAreaIndex()])))
        else
            mAreaSpinner.setSelection(0)
    }


    /**
     * The default argument lets onCreateView prepare the plain mode list before any trigger type
     * is chosen. Any choice other than the three mode triggers leaves the spinner unchanged.
     */
    private fun initModeSpinner(choice: String = Triggers.MODE_CHANGE ) {
        if ( choice == Triggers.MODE_CHANGE ) {
            val adapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_spinner, R.layout.spinner_text)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

            mModeSpinner.adapter = adapter

            if ( !mCondition.mEmptyRuleCondition ) {
                // Stored "1" selects position 1 and "0" selects position 0. Any other value
                // selects position 2, which produceTriggerString writes back as mode==2.
                val mode = when ( mCondition.mMode ) {
                    "1" ->  MODE_FULLARM_INDEX
                    "0" ->  MODE_DISARM_INDEX
                    else -> MODE_HOME_INDEX
                }
                mModeSpinner.setSelection(mode)
            } else
                mModeSpinner.setSelection(0)
        } else if ( choice == Triggers.MODE_CHANGE_EXIT || choice == Triggers.MODE_CHANGE_ENTRY ) {
            val adapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_exit_spinner, R.layout.spinner_text)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

            mModeSpinner.adapter = adapter

            if ( !mCondition.mEmptyRuleCondition ) {
                // Only "1" selects the arm entry at position 0, and any other value selects
                // position 1. produceTriggerString turns position 0 back into "1" and any other
                // position into "2".
                val mode = when ( mCondition.mMode ) {
                    "1" ->  MODE_EXIT_ARM_INDEX
                    else -> MODE_EXIT_HOME_INDEX
                }
                mModeSpinner.setSelection(mode)
            } else
                mModeSpinner.setSelection(0)
        }
    }

    /**
     * Builds the list of schedule kinds, shows the date and time inputs each kind needs, and
     * selects the stored kind.
     */
    private fun initScheduleTypeSpinner() {
        val items = ArrayList<String>()
        items.add(getString(R.string.v2_schedule_once))
        items.add(getString(R.string.v2_schedule_weekly))
        items.add(getString(R.string.v2_schedule_monthly))
        // The five interval entries are added only when the flavor enables hourly schedules. When
        // GlobalInfo.sXML_Version is 2, tag groups must also be enabled.
        if(FlavorFactory.getFlavorInstance().isShowScheduleHourly()) {
            if(GlobalInfo.sXML_Version == 2){
                if(FlavorFactory.getFlavorInstance().isShowTagGroup()){
                    items.add(getString(R.string.v2_schedule_hourly))
                    items.add(getString(R.string.v2_schedule_every) +" 30 " + getString(R.string.v2_minute))
                    items.add(getString(R.string.v2_schedule_every) +" 20 " + getString(R.string.v2_minute))
                    items.add(getString(R.string.v2_schedule_every) +" 15 " + getString(R.string.v2_minute))
                    items.add(getString(R.string.v2_schedule_every) +" 10 " + getString(R.string.v2_minute))
                }
            }else{
                items.add(getString(R.string.v2_schedule_hourly))
                items.add(getString(R.string.v2_schedule_every) +" 30 " + getString(R.string.v2_minute))
                items.add(getString(R.string.v2_schedule_every) +" 20 " + getString(R.string.v2_minute))
                items.add(getString(R.string.v2_schedule_every) +" 15 " + getString(R.string.v2_minute))
                items.add(getString(R.string.v2_schedule_every) +" 10 " + getString(R.string.v2_minute))
            }
        }


        val adapter = ArrayAdapter(context, R.layout.spinner_text, items)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mScheduleSpinner.adapter = adapter
        mScheduleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Every date and time input is hidden first, so only the inputs of the newly
                // chosen kind remain visible.
                mDateBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE

                // The positions match the SCHEDULE_*_INDEX constants only because the entries were
                // added above in that order.
                when ( position ) {
                    SCHEDULE_ONCE_INDEX -> {
                        showDateBlock()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_WEEK_INDEX -> {
                        initWeekDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_MONTH_INDEX -> {
                        initMonthDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    // Interval schedules need no date or time input
                    SCHEDULE_EVERY_HOUR_INDEX -> {
                    }
                    SCHEDULE_EVERY_30MINS_INDEX -> {
                    }
                    SCHEDULE_EVERY_20MINS_INDEX -> {
                    }
                    SCHEDULE_EVERY_15MINS_INDEX -> {
                    }
                    SCHEDULE_EVERY_10MINS_INDEX -> {
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
                mDateBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE
            }
        }

        // -------------------------------------------------------------------------------------
        // ------------Select the schedule type of an existing rule condition------------------------------------------
        // -------------------------------------------------------------------------------------
        if ( !mCondition.mEmptyRuleCondition ) {
            // A saved type that is not one of the listed kinds, such as SCHEDULE_EVERYDAY, selects
            // the weekly entry. initWeekDateTypeSpinner then checks all seven days for it.
            val selectedIndex = when ( mCondition.type ) {
                RuleConditionParser.SCHEDULE_ONCE -> SCHEDULE_ONCE_INDEX
                RuleConditionParser.SCHEDULE_EVERYMONTH -> SCHEDULE_EVERY_MONTH_INDEX
                RuleConditionParser.SCHEDULE_EVERYWEEK -> SCHEDULE_EVERY_WEEK_INDEX
                RuleConditionParser.SCHEDULE_EVERYHOUR -> SCHEDULE_EVERY_HOUR_INDEX
                RuleConditionParser.SCHEDULE_EVERY30MINS -> SCHEDULE_EVERY_30MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY20MINS -> SCHEDULE_EVERY_20MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY15MINS -> SCHEDULE_EVERY_15MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY10MINS -> SCHEDULE_EVERY_10MINS_INDEX
                else -> SCHEDULE_EVERY_WEEK_INDEX
            }
            mScheduleSpinner.setSelection(selectedIndex)
        } else
            mScheduleSpinner.setSelection(0)
    }

    /**
     * Shows the once-only date and sets mSelectedDate in the user's date format.
     */
    private fun showDateBlock() {
        mDateBlock.visibility = View.VISIBLE

        val calendar = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy/MM/dd")
        val today_text = mDateBlock.findViewById(R.id.schedule_date) as TextView

        // Format codes 0, 1 and 2 put the year, day or month first. Any other code keeps the
        // yyyy/MM/dd formatter created above.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> formatter = SimpleDateFormat("yyyy/MM/dd")// 2019/12/31
            1 -> formatter = SimpleDateFormat("dd/MM/yyyy")// 31/12/2019
            2 -> formatter = SimpleDateFormat("MM/dd/yyyy")// 12/31/2019
        }
        // A new condition, or one with no stored date, starts at today.
        if ( mCondition.mEmptyRuleCondition || mCondition.mScheduleOnceDate == "" ) {
            mSelectedDate = formatter.format(calendar.time)
            today_text.text = mSelectedDate
        } else {
            // The stored date is always yyyy/MM/dd; show it in the user's format
            val storedDateFormat = SimpleDateFormat("yyyy/MM/dd")
            // The stored text is parsed as yyyy/MM/dd and re-formatted, so with format 1 the day
            // comes first. parse throws a ParseException when the stored text is not in that form.
            mSelectedDate = formatter.format(storedDateFormat.parse(mCondition.mScheduleOnceDate))
            today_text.text = mSelectedDate
        }
    }

    private fun initDateSelection() {
        // A tap anywhere on the date block is handed to DateSelectionListener, which receives this
        // fragment.
        mDateBlock.setOnClickListener(DateSelectionListener(this))
    }

    /**
     * Shows the time picker in 24-hour mode, loads the stored start time, and keeps the label and
     * strTime in step with the picker.
     */
    private fun initTimeTypeSpinner() {
        mTimeBlock.visibility = View.VISIBLE

        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)
        if (!mCondition.mEmptyRuleCondition) {
            // The stored time is split on ":" and both parts are parsed as integers, so "7:05"
            // sets hour 7 and minute 5. Text without a colon, or with non-numeric parts, throws.
            if (mCondition.mScheduleTimeStart != "") {
                val timeSplit = mCondition.mScheduleTimeStart.split(":")
                mTimePicker.hour = Integer.parseInt(timeSplit[0])
                mTimePicker.minute = Integer.parseInt(timeSplit[1])
            }
        }
        // The label shows the picker's current time whether or not a stored value was applied.
        mTimeSpinner.findViewById<TextView>(R.id.time_content).text =
            timeFix(mTimePicker.hour) + ":" + timeFix(mTimePicker.minute)

        // strTime is set here as well as in the listener, because an unchanged picker never fires
        // its listener and strTime would otherwise stay empty.
        strTime = timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)//initialize default value
        // Setting the listener replaces any earlier one, so showing the block again does not stack
        // listeners.
        mTimePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(timePicker: TimePicker, hourOfDay: Int, minute: Int) {
                mTimeSpinner.findViewById<TextView>(R.id.time_content).text =
                    timeFix(hourOfDay) + ":" + timeFix(minute)
                strTime = timeFix(hourOfDay) + timeFix(minute)
            }
        })
    }

    /**
     * Builds labels by pairing R.array.periods_numbs with R.array.action_switch_on_periods entry
     * by entry. The string array sets the count, so the int array must be at least as long.
     */
    private fun initDCforAwhileTimePeriodSpinner() {
        //DC for a while spinner
        val switchOnPeriodNum =
            arrayOfNulls<String>(resources.getStringArray(R.array.action_switch_on_periods).size)
        for (i in switchOnPeriodNum.indices) {
            val switchValue = resources.getIntArray(R.array.periods_numbs)[i]
            val unity = resources.getStringArray(R.array.action_switch_on_periods)[i]
            switchOnPeriodNum[i] = "$switchValue $unity"
        }
        val dcforAwhileadapter = ArrayAdapter(
            context, R.layout.spinner_text, switchOnPeriodNum
        )
        dcforAwhileadapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mDCforaWhileactionSpinner.adapter = dcforAwhileadapter
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mDCforAwhaleTimePeriod != "") {
                val switchOnTime = mCondition.mDCforAwhaleTimePeriod
                // getSwitchOnTimeIndex turns the stored period in seconds-like text into a list
                // position.
                mDCforaWhileactionSpinner.setSelection(getSwitchOnTimeIndex(switchOnTime))
            } else {
                mDCforaWhileactionSpinner.setSelection(0)
            }
        } else {
            mDCforaWhileactionSpinner.setSelection(0)
        }
    }

    /**
     * Maps a stored period to its spinner position, from "10" to 1 up to "1800" to 19. Any other
     * text returns 0. It must stay the inverse of the when blocks in produceTriggerString, where
     * position 0 writes >=5. So a stored "5" is not listed, returns 0, and is written back
     * unchanged.
     */
    private fun getSwitchOnTimeIndex(time: String?): Int {
        when (time) {
            "10" -> return 1
            "20" -> return 2
            "30" -> return 3
            "40" -> return 4
            "50" -> return 5
            "60" -> return 6
            "70" -> return 7
            "80" -> return 8
            "90" -> return 9
            "100" -> return 10
            "120" -> return 11
            "180" -> return 12
            "240" -> return 13
            "300" -> return 14
            "600" -> return 15
            "900" -> return 16
            "1200" -> return 17
            "1500" -> return 18
            "1800" -> return 19
        }
        return 0
    }

    /**
     * Shows the day-of-month list, where position p stands for day p + 1.
     */
    private fun initMonthDateTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            context,
            R.array.month_date_type_spinner, R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mMonthDateBlock.visibility = View.VISIBLE
        mMonthDateSpinner.adapter = adapter

        mMonthDateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                pos: Int,
                id: Long
            ) {
                // Only this listener sets mSelDayOfMonth, so the monthly expression relies on a
                // selection callback having run at least once.
                mSelDayOfMonth = (pos + 1).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryMonthDate != "") {
                // The stored day is 1-based, so "15" selects position 14. Non-numeric text leaves
                // date at 0, which selects the first day.
                var date = 0
                try {
                    date =
                        Integer.parseInt(mCondition.mScheduleEveryMonthDate) - 1
                }catch (e: NumberFormatException) {
                    //do nothing
                }
                mMonthDateSpinner.setSelection(date)
            } else {
                mMonthDateSpinner.setSelection(0)
            }
        } else {
            mMonthDateSpinner.setSelection(0)
        }
    }

    /**
     * Wires the seven day toggles and the everyday toggle to selWeekList, and checks the stored
     * days.
     */
    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE
        // The order here fixes each day number, because a button's index in weekDayList is what
        // goes into selWeekList.
        val weekDayList = arrayListOf<ToggleButton>()
        weekDayList.add(mSunday)
        weekDayList.add(mMonday)
        weekDayList.add(mTuesday)
        weekDayList.add(mWednesday)
        weekDayList.add(mThursday)
        weekDayList.add(mFriday)
        weekDayList.add(mSaturday)

        // Unchecking everyday clears the days only when all seven were set. When the user unchecks
        // one day, the day listener unchecks everyday while six remain, and this check keeps those
        // six checked.
        mEveryday.setOnCheckedChangeListener { button, b ->
            if (b) {
                weekDayList.forEach { it.isChecked = b }
            }else if (selWeekList.size == 7) { //if and only if all the week days are selected, uncheck them
                weekDayList.forEach { it.isChecked = false }
            }
        }

        weekDayList.forEach { dayButton ->
            dayButton.setOnCheckedChangeListener { _, isChecked ->
                val index = weekDayList.indexOf(dayButton)
                if (isChecked) {
                    if (!selWeekList.contains(index)) {
                        selWeekList.add(index)
                    }
                } else {
                    selWeekList.remove(index)
                }
                // For example, checking the seventh missing day makes the size 7 and checks
                // everyday. Unchecking any day makes the size 6 and unchecks it.
                mEveryday.isChecked = selWeekList.size == 7
            }
        }

        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryWeekDays.size > 0) {
                for (day in mCondition.mScheduleEveryWeekDays) {
                    // Checking the button fires its listener on a change, so it fills selWeekList.
                    // A value outside 0..6 or a non-numeric one throws.
                    weekDayList[Integer.parseInt(day)].isChecked = true
                }
            } else {
                // A stored every-day schedule carries no day list, so all seven buttons are
                // checked.
                if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                    weekDayList.forEach { it.isChecked = true }
                }
            }
        } else {
            if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                weekDayList.forEach { it.isChecked = true }
            }
        }
    }

    /**
     * The flavor supplies the button labels, so the number of entries depends on it.
     */
    private fun initSceneButtonsSpinner() {
        val sceneButtons = FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context)
        val adapter = ArrayAdapter(context, R.layout.spinner_text, sceneButtons)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSceneButtonSpinner.adapter = adapter
        if (!mCondition.mEmptyRuleCondition) {
            mSceneButtonSpinner.setSelection(when(mCondition.mSceneButtonPressed) {
                "1" -> SCENE_BUTTON_1_INDEX
                "2" -> SCENE_BUTTON_2_INDEX
                "3" -> SCENE_BUTTON_3_INDEX
                else -> SCENE_BUTTON_4_INDEX
            })
        } else {
            mSceneButtonSpinner.setSelection(0)
        }
    }

    private fun initAlarmSpinner() {
        // The flavor picks one of three alarm label arrays.
        val res = if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom) R.array.alarm_type_spinner_secom
                    else if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_SSAM) R.array.alarm_type_spinner_ssam
                    else R.array.alarm_type_spinner
        val adapter = ArrayAdapter.createFromResource(context, res, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAlarmSpinner.adapter = adapter
        if (!mCondition.mEmptyRuleCondition) {
            // The stored alarm code is turned back into a label by toAlarmString and found by its
            // text. That label must therefore appear in the array the flavor chose.
            mAlarmSpinner.setSelection(adapter.getPosition(mCondition.mAlarm.toAlarmString()))
        } else {
            mAlarmSpinner.setSelection(0)
        }
    }

    /**
     * Fills the quality band list and selects the band of the stored threshold for the given
     * trigger type.
     */
    private fun initAQSSpinner(type: String) {
        val adapter = ArrayAdapter.createFromResource(context, R.array.trigger_quality_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAQSSpinner.adapter = adapter
        // Index 0 is picked for AQI "50" or CO2 "800", 2 for "100" or "1000", and 1 when the
        // condition is empty.
        if (type == Triggers.AIR_QUALITY_INDEX) {
            if (!mCondition.mEmptyRuleCondition && mCondition.mAirQualityIndex != "") {
                // A stored value other than the two listed leaves the spinner on its default first
                // entry.
                if (mCondition.mAirQualityIndex == "50") {
                    mAQSSpinner.setSelection(AIR_QUALITY_GOOD)
                } else if (mCondition.mAirQualityIndex == "100") {
                    mAQSSpinner.setSelection(AIR_QUALITY_POOR)
                }
            } else {
                mAQSSpinner.setSelection(AIR_QUALITY_FAIR)
            }
        } else if (type == Triggers.AIR_QUALITY_CO2){
            if (!mCondition.mEmptyRuleCondition && mCondition.mAirQualityCO2 != "") {
                if (mCondition.mAirQualityCO2 == "800") {
                    mAQSSpinner.setSelection(AIR_QUALITY_GOOD)
                } else if (mCondition.mAirQualityCO2 == "1000") {
                    mAQSSpinner.setSelection(AIR_QUALITY_POOR)
                }
            } else {
                mAQSSpinner.setSelection(AIR_QUALITY_FAIR)
            }
        }
    }

    /**
     * Fahrenheit offers 91 entries from 14 to 104 degrees, and Celsius offers 51 entries from -10
     * to 40.
     */
    private fun initTemperatureSpinner(type: String) {
        val temps = if (GlobalInfo.sTempertureFormat == "F") Array(91, {i -> (i + 14).toString() + getString(R.string.v2_degree_f)})
                    else Array(51, {i -> (i - 10).toString() + getString(R.string.v2_degree_c)})
        val adapter = ArrayAdapter(context, R.layout.spinner_text, temps)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTemperatureSpinner.adapter = adapter

        // Stored range values (hundredths of a degree Celsius) matching each spinner entry
        val ranges = if (GlobalInfo.sTempertureFormat == "F") Array(91, {i -> ThermostatController.convertFtoC((i + 14) * 100).toString()})
        else Array(51, {i -> ((i - 10) * 100).toString()})
        if (type == Triggers.TEMP_ABOVE) {
            if (!mCondition.mEmptyRuleCondition && mCondition.mTemperatureRangeMin != "") {
                // The position is found by exact text match against ranges. For example, the
                // Celsius value "2500" is at index 35, which is the 25 degree entry. A value not
                // in ranges gives -1.
                mTemperatureSpinner.setSelection(ranges.indexOf(mCondition.mTemperatureRangeMin))
            } else {
                mTemperatureSpinner.setSelection(0)
            }
        } else if (type == Triggers.TEMP_BELOW){
            if (!mCondition.mEmptyRuleCondition && mCondition.mTemperatureRangeMax != "") {
                mTemperatureSpinner.setSelection(ranges.indexOf(mCondition.mTemperatureRangeMax))
            } else {
                mTemperatureSpinner.setSelection(0)
            }
        }
    }

    /**
     * The picker offers levels 0 to 16 without wrapping around. Tapping the lux label reveals the
     * picker and its block.
     */
    private fun initLuxSpinner(type: String) {
        mLuxSpinner.setOnClickListener {
            mLuxnumberPicker.visibility = View.VISIBLE
            mLuxnumberPickerBlock.visibility = View.VISIBLE
        }
        val luxNumberView = mLuxSpinner.findViewById<TextView>(R.id.lux_content)

        // Clearing displayed values makes the picker show plain numbers.
        mLuxnumberPicker.setDisplayedValues(null)
        mLuxnumberPicker.minValue = 0
        mLuxnumberPicker.maxValue = 16
        mLuxnumberPicker.wrapSelectorWheel = false
        when (type) {
            Triggers.LUX_ABOVE -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMin == "") {
                    mLuxnumberPicker.value = 0
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                } else {
                    // toInt throws on non-numeric text. With wrapping off, NumberPicker clamps a
                    // stored level outside 0 to 16 to the nearest end.
                    mLuxnumberPicker.value = mCondition.mLuxRangeMin.toInt()
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                }
            }
            Triggers.LUX_BELOW -> {

                if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMax == "") {
                    mLuxnumberPicker.value = 0
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                } else {
                    mLuxnumberPicker.value = mCondition.mLuxRangeMax.toInt()
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                }
            }
        }
        // Keep the displayed lux level in step with the picker
        mLuxnumberPicker.setOnValueChangedListener { _, _, newVal ->
            luxNumberView.text = newVal.toString()
        }
    }

    private fun initHumiditySpinner(type: String) {
        // listOf(range).flatten() expands the stepped progression into its values, giving 21
        // entries from 0% to 100%.
        val humidityArr = listOf(0..100 step 5).flatten().map { "$it%" }.toTypedArray()
        val dataAdapter = ArrayAdapter(context, R.layout.spinner_text, humidityArr)
        dataAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mHumiditySpinner.adapter = dataAdapter

        // Same steps without the percent sign, to find the stored value's position
        val humidityArr2 = listOf(0..100 step 5).flatten().map { it.toString() }.toTypedArray()
        when (type) {
            Triggers.HUMIDITY_ABOVE -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMin == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    // For example, a stored "35" is at position 7. A value that is not a multiple
                    // of 5 in range gives -1.
                    mHumiditySpinner.setSelection(humidityArr2.indexOf(mCondition.mHumidityRangeMin))
                }
            }
            Triggers.HUMIDITY_BELOW -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMax == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    mHumiditySpinner.setSelection(humidityArr2.indexOf(mCondition.mHumidityRangeMax))
                }
            }
        }
    }

    /**
     * Shows the stored threshold divided by 10, the inverse of the multiply by 10 in
     * produceTriggerString. Integer division drops the last digit, so both "1500" and "1505" show
     * 150.
     */
    private fun initPowerEditText() {
        val valueString = if (mCondition.mEmptyRuleCondition || mCondition.mPowerConsumptionRangeMin == "") {
            ""
        } else {
            (mCondition.mPowerConsumptionRangeMin.toInt() / 10).toString()
        }
        mPowerEditText.setText(valueString)
    }

    private fun initRegionSpinner() {
        // The entries are Region 1, Region 2 and Any, at positions 0 to 2. produceTriggerString
        // writes position + 1 and treats 3 as any region.
        val regionArr = arrayOf(
                getString(R.string.v2_cm_region) + " 1",
                resources.getString(R.string.v2_cm_region) + " 2",
                getString(R.string.v2_de_parameter_any)
        )

        val regionAdapter = ArrayAdapter(context, R.layout.spinner_text, regionArr)
        regionAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mRegionSpinner.adapter = regionAdapter

        if (mCondition.mEmptyRuleCondition || mCondition.mMotionRegion == "") {
            mRegionSpinner.setSelection(0)
        } else {
            // Regions are stored 1-based
            mRegionSpinner.setSelection(mCondition.mMotionRegion.toInt() - 1)
        }
    }

    // Fills the device spinner for the selected trigger type, shows the matching condition
    // blocks and restores the saved device and motion region selection.
    private fun setDeviceSpinnerWithDevicesList() {
        // The list stays empty unless the selected type is one of the device-based types below, so
        // mode, alarm and schedule triggers leave it empty.
        var haDevices = listOf<Device>()
        // The trigger type spinner is read here, so the filter follows the current type even when
        // the area listener triggers this call.
        val triggerType = mTriggerTypeSpinner.selectedItem
        if (triggerType == Triggers.DC_OPEN || triggerType == Triggers.DC_CLOSE
                || triggerType == Triggers.DC_OPEN_For_Awhile  || triggerType == Triggers.DC_CLOSE_For_Awhile
        ) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.door_contact" }
        }
        else if (triggerType == Triggers.AIR_QUALITY_CO2) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.aqs" || it.type == "device_type.co2_detector" }
        }
        else if (triggerType == Triggers.AIR_QUALITY_INDEX) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.aqs" }
        }
        else if (triggerType == Triggers.MOTION) {
            // Which device types count as motion sources depends on two flavor switches. One adds
            // several camera types, and the other adds device_type.ipcam.
            haDevices = DevicesCenter.getInstace().devices.filter {
                if(FlavorFactory.getFlavorInstance().isFilterBlaupunktMotionDevice()) {
                    it.type == "device_type.pir" || it.type == "device_type.svgs" || it.type == "device_type.glass"
                            || it.type == "device_type.ir_camera" || it.type == "device_type.ir_camcoder"|| it.type == "device_type.out_view"
                } else  {
                    if(FlavorFactory.getFlavorInstance().isEnableMotionDetected()){
                        it.type == "device_type.pir" || it.type == "device_type.svgs" || it.type == "device_type.glass"
                            || it.type == "device_type.ipcam"
                    }else{
                        it.type == "device_type.pir" || it.type == "device_type.svgs" || it.type == "device_type.glass"
                    }
                }
            }
        }
        else if (triggerType == Triggers.NO_MOTION) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.pir" }
        }
        else if (triggerType == Triggers.SCENE_BUTTON) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.wss" }
        }
        else if (triggerType == Triggers.VDP_BUTTON_PRESSED) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.vdp"
            }
        }
        else if (triggerType == Triggers.TEMP_ABOVE || triggerType == Triggers.TEMP_BELOW) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.temperature_sensor" || it.type == "device_type.room_sensor"
                        || it.type == "device_type.radiator" || it.type == "device_type.thermostat"
                        || it.type == "device_type.taiseia_hvac" || it.type == "device_type.lmht"
            }
        }
        else if (triggerType == Triggers.HUMIDITY_ABOVE || triggerType == Triggers.HUMIDITY_BELOW) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.room_sensor" || it.type == "device_type.lmht"
            }
        }
        else if (triggerType == Triggers.POWER_CONSUMPTION) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.power_meter" || it.type == "device_type.power_switch_meter" ||
                        it.type == "device_type.dimmer_meter"
            }
        }
        else if (triggerType == Triggers.LUX_ABOVE || triggerType == Triggers.LUX_BELOW ) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.light_meter" || it.type == "device_type.lmht" || it.type == "device_type.lmht"
            }
        }
        else if (triggerType == Triggers.DIDO_OPEN || triggerType == Triggers.DIDO_CLOSE ){
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dido50" }
        }
        else if (triggerType ==  Triggers.DIO52_DI_OPEN||triggerType ==  Triggers.DIO52_DI_CLOSE){
            // A DIO52 input is listed only when a matching output device exists and the first such
            // output reports DIO52 mode "2". An output matches when its sid starts with the
            // input's sid minus its last two characters.
            var devices_list = mutableListOf<Device>()
            val devices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dio52_di"}
            devices.forEach { device->
                val re_sid = device.sid.dropLast(2)
                // Output devices are searched through getDevices with DevicesCenter.HAPredicate,
                // not through the plain devices list.
                val deviceDo = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate).filter { it.type == "device_type.dio52_do" &&
                        it.sid.startsWith(re_sid)
                }
                if ( deviceDo.isNotEmpty() && deviceDo[0].getDIO52Mode() == "2" ){
                    devices_list.add(device)
                }
            }
            haDevices = devices_list

        }
        // The list is cleared before the early return below, so a type with no devices leaves no
        // stale entries for produceTriggerString.
        mCurrentShownDeviceList.clear()

        // All device-dependent blocks start hidden. They are shown again below only when the
        // selected area has a matching device.
        mDeviceSpinnerBlock.visibility = View.GONE
        mSceneButtonSpinnerBlock.visibility = View.GONE
        mTemperatureBlock.visibility = View.GONE
        mHumidityBlock.visibility = View.GONE
        mPowerBlock.visibility = View.GONE
        mRegionBlock.visibility = View.GONE
        mLuxBlock.visibility = View.GONE
        mAQSBlock.visibility = View.GONE
        mDCforaWhileactionBlock.visibility = View.GONE

        // Returning here leaves mCurrentShownDeviceList empty. The size guard in
        // produceTriggerString then fails, so no trigger is produced.
        if (haDevices.isEmpty()) return

        // The area label is turned back into its number with toAreaValue and compared as text with
        // each device's area.
        val areaName = mAreaSpinner.selectedItem as String
        val areaId = areaName.toAreaValue()
        // The cast works because filter collects into an ArrayList.
        mCurrentShownDeviceList = haDevices.filter { it.area == areaId.toString() } as ArrayList<Device>

        if (mCurrentShownDeviceList.isNotEmpty()) {
            mDeviceSpinnerBlock.visibility = View.VISIBLE

            // The scene button block appears only for SCENE_BUTTON. A VDP trigger always writes
            // button 1.
            if (triggerType == Triggers.SCENE_BUTTON) {
                mSceneButtonSpinnerBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.TEMP_ABOVE || triggerType == Triggers.TEMP_BELOW) {
                mTemperatureBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.HUMIDITY_ABOVE || triggerType == Triggers.HUMIDITY_BELOW) {
                mHumidityBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.POWER_CONSUMPTION) {
                mPowerBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.LUX_ABOVE || triggerType == Triggers.LUX_BELOW) {
                mLuxBlock.visibility = View.VISIBLE

            } else if (triggerType == Triggers.AIR_QUALITY_INDEX || triggerType == Triggers.AIR_QUALITY_CO2) {
                mAQSBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.MOTION) {
                mRegionBlock.visibility = View.VISIBLE
            }else if (triggerType == Triggers.DC_OPEN_For_Awhile  || triggerType == Triggers.DC_CLOSE_For_Awhile) {
                mDCforaWhileactionBlock.visibility = View.VISIBLE
            }


            val deviceNames = mCurrentShownDeviceList.toAreaZoneDescriptionList()

            // The adapter receives both the labels and the device list.
            val dataAdapter = DeviceListSpinnerAdapter(context,
                R.layout.device_list_row_action_spinner, deviceNames)
            dataAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
            dataAdapter.setDevices(mCurrentShownDeviceList)
            mDeviceSpinner.adapter = dataAdapter

            if (!mCondition.mEmptyRuleCondition) {
                // findDeviceIndex locates the stored area and zone within the filtered list.
                mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea, mCondition.mZone))
            } else mDeviceSpinner.setSelection(0)

            mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {

                    // The region choice matters only for motion triggers on device_type.ipcam when
                    // the flavor enables motion detection. For every other device the region block
                    // is hidden again.
                    if (mTriggerTypeSpinner.selectedItem == Triggers.MOTION && FlavorFactory.getFlavorInstance().isEnableMotionDetected() ) {
                        val device = mCurrentShownDeviceList.get(i)
                        if(device.type == "device_type.ipcam"){
                            mRegionBlock.visibility = View.VISIBLE
                            // The stored region is restored only when the selected device is the
                            // one the condition was saved for. Picking another camera resets the
                            // region to the first entry.
                            val equalDevoce =  i == mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea, mCondition.mZone)
                            if (mCondition.mEmptyRuleCondition || mCondition.mMotionRegion.equals("") || !equalDevoce){
                                mRegionSpinner.setSelection(0)
                            }else{
                                mRegionSpinner.setSelection(mCondition.mMotionRegion.toInt()-1)

                            }

                        }else{
                            mRegionBlock.visibility = View.GONE
                        }
                    }else{
                        mRegionBlock.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
        }
    }

    // Builds the trigger expression for the current selection; null when no trigger can be formed
    private fun produceTriggerString(): String? {
        // Stays null when a branch cannot build an expression, for example when no device is
        // selected or the type is not handled.
        var strTrigger: String? = null
        if (mTriggerTypeSpinner.selectedItem == Triggers.MODE_CHANGE) {
            // If the area spinner has no item, the safe cast yields null and the method returns
            // null at once. For example, area 2 at position 1 gives "a2.mode==1".
            val area = (mAreaSpinner.selectedItem as? String ?: return null).toAreaValue()
            strTrigger = "a$area.mode==" + mModeSpinner.selectedItemPosition.toString()
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.MODE_CHANGE_EXIT) {
            val area = (mAreaSpinner.selectedItem as? String ?: return null).toAreaValue()
            // Position 0, the arm entry, writes "1" and any other position writes "2". For
            // example, area 1 with arm gives "a1.mode==1&&a1.exit==1".
            val status = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
            strTrigger = "a$area.mode==" + status + "&&a" + area + ".exit==" + status
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.MODE_CHANGE_ENTRY) {
            val area = (mAreaSpinner.selectedItem as? String ?: return null).toAreaValue()
            val status = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
            strTrigger = "a$area.mode==" + status + "&&a" + area + ".entry==" + status
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_OPEN || mTriggerTypeSpinner.selectedItem == Triggers.DIDO_OPEN
                || mTriggerTypeSpinner.selectedItem == Triggers.DIO52_DI_OPEN) {
            // The guard keeps the spinner position inside the filtered device list and excludes
            // -1, which a spinner reports when nothing is selected. For example, area 1 zone 3
            // gives "a1z3.open".
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                strTrigger = "a$area" + "z" + zone + ".open"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_OPEN_For_Awhile) {

            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // Position p writes the p-th period, and these thresholds must match
                // getSwitchOnTimeIndex. For example, position 2 in area 1 zone 3 gives
                // "{a1z3.open}>=20".
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> strTrigger = "{a$area" + "z" + zone + ".open}>=5"
                    1 -> strTrigger = "{a$area" + "z" + zone + ".open}>=10"
                    2 -> strTrigger = "{a$area" + "z" + zone + ".open}>=20"
                    3 -> strTrigger = "{a$area" + "z" + zone + ".open}>=30"
                    4 -> strTrigger = "{a$area" + "z" + zone + ".open}>=40"
                    5 -> strTrigger = "{a$area" + "z" + zone + ".open}>=50"
                    6 -> strTrigger = "{a$area" + "z" + zone + ".open}>=60"
                    7 -> strTrigger = "{a$area" + "z" + zone + ".open}>=70"
                    8 -> strTrigger = "{a$area" + "z" + zone + ".open}>=80"
                    9 -> strTrigger = "{a$area" + "z" + zone + ".open}>=90"
                    10 -> strTrigger = "{a$area" + "z" + zone + ".open}>=100"
                    11 -> strTrigger = "{a$area" + "z" + zone + ".open}>=120"
                    12 -> strTrigger = "{a$area" + "z" + zone + ".open}>=180"
                    13 -> strTrigger = "{a$area" + "z" + zone + ".open}>=240"
                    14 -> strTrigger = "{a$area" + "z" + zone + ".open}>=300"
                    15 -> strTrigger = "{a$area" + "z" + zone + ".open}>=600"
                    16 -> strTrigger = "{a$area" + "z" + zone + ".open}>=900"
                    17 -> strTrigger = "{a$area" + "z" + zone + ".open}>=1200"
                    18 -> strTrigger = "{a$area" + "z" + zone + ".open}>=1500"
                    19 -> strTrigger = "{a$area" + "z" + zone + ".open}>=1800"
                    else -> strTrigger = ""
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_CLOSE || mTriggerTypeSpinner.selectedItem == Triggers.DIDO_CLOSE
                || mTriggerTypeSpinner.selectedItem == Triggers.DIO52_DI_CLOSE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                strTrigger = "a$area" + "z" + zone + ".close"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_CLOSE_For_Awhile) {

            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> strTrigger = "{a$area" + "z" + zone + ".close}>=5"
                    1 -> strTrigger = "{a$area" + "z" + zone + ".close}>=10"
                    2 -> strTrigger = "{a$area" + "z" + zone + ".close}>=20"
                    3 -> strTrigger = "{a$area" + "z" + zone + ".close}>=30"
                    4 -> strTrigger = "{a$area" + "z" + zone + ".close}>=40"
                    5 -> strTrigger = "{a$area" + "z" + zone + ".close}>=50"
                    6 -> strTrigger = "{a$area" + "z" + zone + ".close}>=60"
                    7 -> strTrigger = "{a$area" + "z" + zone + ".close}>=70"
                    8 -> strTrigger = "{a$area" + "z" + zone + ".close}>=80"
                    9 -> strTrigger = "{a$area" + "z" + zone + ".close}>=90"
                    10 -> strTrigger = "{a$area" + "z" + zone + ".close}>=100"
                    11 -> strTrigger = "{a$area" + "z" + zone + ".close}>=120"
                    12 -> strTrigger = "{a$area" + "z" + zone + ".close}>=180"
                    13 -> strTrigger = "{a$area" + "z" + zone + ".close}>=240"
                    14 -> strTrigger = "{a$area" + "z" + zone + ".close}>=300"
                    15 -> strTrigger = "{a$area" + "z" + zone + ".close}>=600"
                    16 -> strTrigger = "{a$area" + "z" + zone + ".close}>=900"
                    17 -> strTrigger = "{a$area" + "z" + zone + ".close}>=1200"
                    18 -> strTrigger = "{a$area" + "z" + zone + ".close}>=1500"
                    19 -> strTrigger = "{a$area" + "z" + zone + ".close}>=1800"
                    else -> strTrigger = ""
                }
            }

        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // The device is looked up again by area and zone to read its type, which chooses
                // the expression form.
                val device2 = DevicesCenter.getInstace().getDeviceByAreaZone(area.toString(), zone)
                if (device2.getType() == "device_type.svgs" || device2.getType() == "device_type.glass") {
                    strTrigger = "a$area" + "z" + zone + ".trigger"
                } else if (device2.getType() == "device_type.ipcam") {
                    // Region positions 0 and 1 become motion==1 and motion==2. Position 2 (Any)
                    // gives region 3, which uses the plain motion test.
                    val region = mRegionSpinner.selectedItemPosition + 1
                    if (region <= 2) {
                        strTrigger = "a$area" + "z" + zone + ".motion==" + region
                    } else {
                        strTrigger = "a$area" + "z" + zone + ".motion"
                    }
                } else {
                    strTrigger = "a$area" + "z" + zone + ".motion"
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.NO_MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                strTrigger = "a$area" + "z" + zone + ".no_motion"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.SCENE_BUTTON) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // For example, the third button (position 2) in area 1 zone 4 gives
                // "a1z4.button==3".
                strTrigger = "a$area" + "z" + zone + ".button==" + (mSceneButtonSpinner.selectedItemPosition + 1)
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.VDP_BUTTON_PRESSED) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                strTrigger = "a$area" + "z" + zone + ".button==1"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.TRIGGER_ALARM) {
            val area = (mAreaSpinner.selectedItem as? String ?: return null).toAreaValue()
            // The "any alarm" code "0" is written as >0 so that it matches every alarm, while a
            // specific alarm uses ==. For example, burglar entry in area 1 gives "a1.alarm==4".
            val alarm = (mAlarmSpinner.selectedItem as String).toTriggerAlarmValue()
            if (alarm == "0")
                strTrigger = "a$area.alarm>$alarm"
            else
                strTrigger = "a$area.alarm==$alarm"
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.TEMP_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // For example, the Celsius 25 entry becomes "2500", so area 1 zone 2 gives
                // "a1z2.temp>=2500".
                strTrigger = "a$area" + "z" + zone + ".temp>=" + (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.AIR_QUALITY_INDEX) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                val aqs = mAQSSpinner.selectedItemPosition
                // Bands are chosen by position. An unexpected position falls back to the good
                // band, the same as AIR_QUALITY_GOOD.
                if (aqs == AIR_QUALITY_GOOD) {
                    strTrigger = "a$area" + "z" + zone + ".pm2_5_aqi<=50"
                } else if (aqs == AIR_QUALITY_FAIR) {
                    strTrigger = "a$area" + "z" + zone + ".pm2_5_aqi>50" + "&&a" + area + "z" + zone + ".pm2_5_aqi<=100"
                } else if (aqs == AIR_QUALITY_POOR) {
                    strTrigger = "a$area" + "z" + zone + ".pm2_5_aqi>100"
                } else {
                    strTrigger = "a$area" + "z" + zone + ".pm2_5_aqi<=50"
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.AIR_QUALITY_CO2) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                val aqs = mAQSSpinner.selectedItemPosition
                // The CO2 bands use 800 and 1000 as limits, and these must match the values
                // initAQSSpinner recognises.
                if (aqs == AIR_QUALITY_GOOD) {
                    strTrigger = "a$area" + "z" + zone + ".co2<=800"
                } else if (aqs == AIR_QUALITY_FAIR) {
                    strTrigger = "a$area" + "z" + zone + ".co2>800" + "&&a" + area + "z" + zone + ".co2<=1000"
                } else if (aqs == AIR_QUALITY_POOR) {
                    strTrigger = "a$area" + "z" + zone + ".co2>1000"
                } else {
                    strTrigger = "a$area" + "z" + zone + ".co2<=800"
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.TEMP_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                strTrigger = "a$area" + "z" + zone + ".temp<=" + (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.HUMIDITY_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // The percent sign is removed, so "35%" writes humi>=35.
                strTrigger = "a" + area + "z" + zone + ".humi>=" + (mHumiditySpinner.selectedItem as String).replace("%", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.LUX_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // The level comes straight from the picker, so level 5 in area 1 zone 2 gives
                // "a1z2.lux>=5".
                strTrigger = "a" + area + "z" + zone + ".lux>=" + mLuxnumberPicker.value.toString().replace("level ", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.LUX_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                strTrigger = "a" + area + "z" + zone + ".lux<=" + mLuxnumberPicker.value.toString().replace("level ", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.HUMIDITY_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]

                val zone = device.zone
                strTrigger = "a" + area + "z" + zone + ".humi<=" + (mHumiditySpinner.selectedItem as String).replace("%", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val zone = device.zone
                // The typed value is multiplied by 10, so 150 writes power>=1500. isValid has
                // already rejected blank input.
                strTrigger = "a" + area + "z" + zone + ".power>=" + mPowerEditText.text.toString().toInt() * 10
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.SCHEDULE) {

            // Normalise the selected date to yyyyMMdd whatever the user's date format is
            val strCurDate: String = when (GlobalInfo.sUserInfo.mDateFormat) {
                // With format 1 or 2, the shown text is parsed in that format and rewritten year
                // first. The slashes are then removed to give yyyyMMdd.
                0 -> {
                    mSelectedDate
                }
                1 -> {
                    val date1 = SimpleDateFormat("dd/MM/yyyy").parse(mSelectedDate)
                    SimpleDateFormat("yyyy/MM/dd").format(date1).toString()
                }
                2 -> {
                    val date1 = SimpleDateFormat("MM/dd/yyyy").parse(mSelectedDate)
                    SimpleDateFormat("yyyy/MM/dd").format(date1).toString()
                }
                else -> {
                    mSelectedDate
                }
            }.replace("/", "")

            if (mScheduleSpinner.selectedItemPosition == SCHEDULE_ONCE_INDEX) {
                // A once-only schedule is a date range and a time range that both start and end at
                // the chosen values. For example, at 0705 it gives
                // "YYYYMMDD_<date>_<date>&&HHMM_0705_0705".
                strTrigger = "YYYYMMDD_$strCurDate" + "_" + strCurDate + "&&" + "HHMM_" + strTime + "_" + strTime
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_MONTH_INDEX) {
                // For example, day 15 at 0705 gives "day==15&&HHMM_0705_0705".
                strTrigger = "day==" + mSelDayOfMonth + "&&" + "HHMM_" + strTime + "_" + strTime
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_WEEK_INDEX) {
                // With all seven days selected, the time range alone is enough, so no weekday term
                // is added.
                if (selWeekList.size == 7) {
                    strTrigger = "HHMM_" + strTime + "_" + strTime
                }
                else {
                    strTrigger = ""
                    // Each day d adds "WHHMM_" plus d and the time for both range ends, joined
                    // with "||". For example, Monday then Wednesday at 0705 gives
                    // "(WHHMM_10705_10705||WHHMM_30705_30705)". An empty selWeekList yields "()".
                    for (i in 0 until selWeekList.size) {
                        strTrigger += if (i == selWeekList.size - 1)
                            "WHHMM_" + selWeekList[i] + strTime +
                                "_" + selWeekList[i] + strTime
                        else
                            "WHHMM_" + selWeekList[i] + strTime +
                                "_" + selWeekList[i] + strTime + "||"
                    }
                    strTrigger = "($strTrigger)"
                }
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_HOUR_INDEX) {
                // Interval kinds fire at the listed minutes throughout the whole day, 0000 to
                // 2359.
                strTrigger = "min==0" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_30MINS_INDEX) {
                strTrigger = "(min==0||min==30)" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_20MINS_INDEX) {
                strTrigger = "(min==0||min==20||min==40)" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_15MINS_INDEX) {
                strTrigger = "(min==0||min==15||min==30||min==45)" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_10MINS_INDEX) {
                strTrigger = "(min==0||min==10||min==20||min==30||min==40||min==50)" + "&&" + "HHMM_0000_2359"
            }
        }

        return strTrigger
    }

    // Maps a localized alarm label to its trigger code; unknown labels fall back to "0".
    fun String.toTriggerAlarmValue(): String {
        // Labels are compared with strings from the application's resources, so they follow the
        // same locale as the spinner entries. The first matching label wins.
        return when (this) {
            MyApplication.instance.resources.getString(R.string.v2_alarm_any) -> "0"
            MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry) -> "4"
            MyApplication.instance.resources.getString(R.string.v2_cid_1130) -> "5"
            MyApplication.instance.resources.getString(R.string.v2_cid_1111) -> "6"
            MyApplication.instance.resources.getString(R.string.v2_cid_1100) -> "7"
            MyApplication.instance.resources.getString(R.string.v2_cid_1154) -> "8"
            MyApplication.instance.resources.getString(R.string.v2_cid_1122) -> "9"
            MyApplication.instance.resources.getString(R.string.v2_cid_1120) -> "10"
            MyApplication.instance.resources.getString(R.string.v2_cid_1101) -> "11"
            MyApplication.instance.resources.getString(R.string.v2_cid_1110) -> "12"
            MyApplication.instance.resources.getString(R.string.v2_cid_1162) -> "13"
            MyApplication.instance.resources.getString(R.string.v2_cid_1136) -> "14"
            MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet) -> "15"
            MyApplication.instance.resources.getString(R.string.v2_cid_1158) -> "16"
            MyApplication.instance.resources.getString(R.string.v2_cid_1159) -> "17"
            MyApplication.instance.resources.getString(R.string.v2_cid_1170) -> "23"
            MyApplication.instance.resources.getString(R.string.v2_cid_1171) -> "24"
            MyApplication.instance.resources.getString(R.string.v2_cid_1172) -> "25"
            MyApplication.instance.resources.getString(R.string.v2_cid_1151) -> "18"
            MyApplication.instance.resources.getString(R.string.v2_cid_1114) -> "19"
            MyApplication.instance.resources.getString(R.string.v2_cid_1760) -> "90"
            MyApplication.instance.resources.getString(R.string.v2_cid_1761) -> "91"
            MyApplication.instance.resources.getString(R.string.v2_cid_1762) -> "92"
            MyApplication.instance.resources.getString(R.string.v2_cid_1763) -> "93"
            MyApplication.instance.resources.getString(R.string.v2_cid_1753) -> "99"
            else -> {
                "0"
            }
        }
    }

    // Strips the degree label and appends "00"; Fahrenheit input is converted to Celsius.
    fun String.toTriggerTemperatureValue(unit:String = "celcius"): String {
        // For Celsius, the degree suffix is removed and "00" appended, so the 25 entry gives
        // "2500". For Fahrenheit, 77 becomes 7700 before convertFtoC. toInt throws if anything but
        // digits and a sign remain.
        return when (GlobalInfo.sTempertureFormat) {
            "F" -> {
                ThermostatController.convertFtoC(this.replace(getString(R.string.v2_degree_f), "").plus("00").toInt()).toString()
            }
            else -> {
                this.replace(MyApplication.instance.resources.getString(R.string.v2_degree_c), "") + "00"
            }
        }
    }

    /**
     * Pads to two digits, so 7 gives "07" and 12 gives "12". It builds both the HH:MM label and
     * the HHMM strTime.
     */
    private fun timeFix(c: Int): String {
        return if (c >= 10)
            c.toString()
        else
            "0" + c.toString()

    }


    /**
     * Only the power consumption input is checked, and every other type passes. Blank text is
     * rejected first so that toInt sees digits. For example, 7000 is rejected and 6900 is allowed.
     */
    private fun isValid(): Boolean {
        if (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) {
            if (mPowerEditText.text.isBlank()) {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
                return false
            }
            if (mPowerEditText.text.toString().toInt() > POWER_CONSUMPTION_MAXIMUM) {
                UIHelper.showToast(getString(R.string.v2_mg_invalid_power_consumption_value))
                return false
            }
        }
        return true
    }

    companion object {

        /**
         * Creates the fragment without arguments, because the condition is read from the hosting
         * activity's intent rather than from fragment arguments.
         */
        fun newInstance() = EditTriggerFragment()
    }

}
