package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device

/**
 * Fragment state for editing one rule trigger. All view fields are lateinit, so touching one
 * before it is assigned throws UninitializedPropertyAccessException.
 */
class EditTriggerFragment : CommandFragment() {
    /**
     * Area numbers start at 1, unlike the spinner positions below, which start at 0.
     */
    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5

    /**
     * These are list positions. Full arm and exit home share 1, and disarm and exit arm share 0,
     * so each name only makes sense against the list it indexes.
     */
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2
    private val MODE_EXIT_HOME_INDEX = 1
    private var MODE_DISARM_INDEX = 0
    private var MODE_EXIT_ARM_INDEX = 0

    /**
     * Trigger positions run 0 to 23 with no gaps, and 0 is TRIGGER_SPINNER_INDEX_MODE_CHANGE.
     * Inserting a type shifts every later value, so these must stay in the spinner's order.
     */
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
     * Good is position 0 and fair is 1, so declaration order does not match position order.
     */
    private val AIR_QUALITY_FAIR = 1
    private var AIR_QUALITY_GOOD = 0
    private val AIR_QUALITY_POOR = 2

    /**
     * Schedule positions 0 to 7 must follow the spinner order.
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
     * Scene button n sits at position n - 1, e.g. button 3 is at 2.
     */
    private var SCENE_BUTTON_1_INDEX = 0
    private val SCENE_BUTTON_2_INDEX = 1
    private val SCENE_BUTTON_3_INDEX = 2
    private val SCENE_BUTTON_4_INDEX = 3

    private val POWER_CONSUMPTION_MAXIMUM = 6900

    private var TRIGGER_SPINNER_INDEX_MODE_CHANGE = 0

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

    private lateinit var mFriday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mSaturday: ToggleButton
    private lateinit var mSunday : ToggleButton
    private lateinit var mThursday : ToggleButton
    private lateinit var mTuesday : ToggleButton
    private lateinit var mWednesday : ToggleButton
    internal lateinit var mEveryday : ToggleButton

    private lateinit var mScheduleBlock: View
    private lateinit var mScheduleSpinner: Spinner
    internal lateinit var mDateBlock: View
    private lateinit var mPowerEditText: EditText
    private lateinit var mTimeBlock: View

    private lateinit var mTimePicker : TimePicker
    private lateinit var mTimeSpinner: View

    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mHumidityBlock: View
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mTemperatureBlock: View

    private lateinit var mMonthDateBlock: View
    private lateinit var mMonthDateSpinner: Spinner

    private lateinit var mLuxBlock: View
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
    private var strTime = ""
    /**
     * This is lateinit, so it must be assigned before any read.
     */
    private lateinit var mCondition: ParsedRuleCondition
    /**
     * The reference is fixed but the contents can change, and internal lets other code in the
     * module add or clear days.
     */
    internal val selWeekList: ArrayList<Int> = ArrayList()
    internal var mSelectedDate = ""
    private var mSelDayOfMonth = ""

    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()

    private var mDeviceType = ""



    companion object {

        /**
         * Takes no arguments, so all state is set up after construction.
         */
        fun newInstance() = EditTriggerFragment()
    }

}
