package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import java.io.Serializable

/**
 * Screen for editing one rule trigger. The result goes back to the caller through the hosting
 * activity's result: RESULT_OK with the trigger string, or RESULT_CANCELED.
 */
class EditTriggerFragment : CommandFragment() {
    companion object {
        /**
         * Takes no arguments because onCreateView reads the condition from the activity intent.
         */
        fun newInstance(): EditTriggerFragment = EditTriggerFragment()
    }

    private lateinit var mCondition: ParsedRuleCondition
    lateinit var mEveryday: ToggleButton
    private lateinit var mSunday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mSaturday: ToggleButton

    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mAreaBlock: View
    private lateinit var mModeSpinner: Spinner
    private lateinit var mModeBlock: View
    private lateinit var mPowerEditText: EditText
    private lateinit var mPowerBlock: View
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mRegionBlock: View
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mTemperatureBlock: View
    private lateinit var mAQSSpinner: Spinner
    private lateinit var mAQSBlock: View
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mHumidityBlock: View

    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mDeviceSpinnerBlock: View

    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mSceneButtonSpinnerBlock: View

    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mAlarmBlock: View


    private lateinit var mLuxSpinner: View
    private lateinit var mLuxBlock: View

    private lateinit var mLuxnumberPicker: NumberPicker
    private lateinit var  mLuxnumberPickerBlock: View

    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mDCforaWhileactionBlock: View

    private lateinit var mScheduleSpinner: Spinner
    private lateinit var mScheduleBlock: View
    lateinit var mDateBlock: View
    private lateinit var mTimeBlock: View
    private lateinit var mMonthDateBlock: View
    private lateinit var mWeekDayBlock: View

    private lateinit var mTimeSpinner: View
    private lateinit var mTimePicker: TimePicker

    private lateinit var mMonthDateSpinner: Spinner
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         // The condition comes from the hosting activity's intent rather than fragment arguments.
         // A missing extra, or one of any other type, falls through to a fresh condition flagged
         // as new.
         mCondition = when (val c: Serializable? = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA)) {
             is ParsedRuleCondition -> {
                 c
                }
             else -> {
                 // No condition passed in: start from a fresh one
                 ParsedRuleCondition(name = null, isNewCondition = true)
             }
         }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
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
        // The week_0 to week_6 ids map to Sunday through Saturday, so index 0 is Sunday.
        mSunday = root.findViewById(R.id.week_0) as ToggleButton
        mMonday = root.findViewById(R.id.week_1) as ToggleButton
        mTuesday = root.findViewById(R.id.week_2) as ToggleButton
        mWednesday = root.findViewById(R.id.week_3) as ToggleButton
        mThursday = root.findViewById(R.id.week_4) as ToggleButton
        mFriday = root.findViewById(R.id.week_5) as ToggleButton
        mSaturday = root.findViewById(R.id.week_6) as ToggleButton

        mSaveButton = root.findViewById(R.id.save_button) as Button
        mCancelButton = root.findViewById(com.sonisafe.nt.R.id.cancel_button) as Button

        // The init calls run only after every view field is bound. Reading a lateinit field before
        // it is assigned throws UninitializedPropertyAccessException.
        initTriggerTypeSpinner()
        initAreaSpinner()
        initModeSpinner()
        initAlarmSpinner()
        initSceneButtonsSpinner()
        initDateSelection()
        initPowerEditText()


        mCancelButton.setOnClickListener {
            UIHelper.hideSoftKeyboard(requireActivity())
            // An empty Intent is passed, so the caller receives non-null result data with no
            // extras.
            requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
            finishCurrentActivity()
        }

        mSaveButton.setOnClickListener {
            // When validation fails, nothing else happens and the screen stays open for
            // correction.
            if (isValid()) {
                // The keyboard is hidden while the activity is still alive, before it finishes.
                UIHelper.hideSoftKeyboard(requireActivity())
                val triggerString = produceTriggerString()
                // A null trigger string is reported as RESULT_CANCELED, so the caller sees the
                // same outcome as pressing cancel.
                if (triggerString != null) {
                    val intent = Intent()
                    // The result carries only the trigger string, under the key RuleDetailFragment
                    // reads. The edited condition object itself is not returned.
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


}
