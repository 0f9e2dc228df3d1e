package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

class EditTriggerFragment : CommandFragment() {

    /**
     * Must be bound to its view before initTriggerTypeSpinner sets the adapter and listener.
     */
    private lateinit var mTriggerTypeSpinner: Spinner

    /**
     * Must be assigned before initTriggerTypeSpinner runs. The selection logic reads its type,
     * area and zone, and reading an unassigned lateinit throws.
     */
    private lateinit var mCondition: ParsedRuleCondition

    // Fills the trigger type spinner, shows the condition blocks that match the chosen trigger,
    // and selects the trigger of the saved condition.
    private fun initTriggerTypeSpinner() {
        // The spinner positions follow the order of this list, so positions found with getPosition
        // depend on it.
        val triggerTypes = Triggers.getTriggers()
        val adapter = ArrayAdapter(context, R.layout.spinner_text, android.R.id.text1, triggerTypes)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTriggerTypeSpinner.adapter = adapter
        mTriggerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Every block is hidden first so that switching triggers never leaves the previous
                // trigger's fields on screen. Each branch below then shows only what its trigger
                // needs.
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
                // The chosen trigger is matched against Triggers constants by equality. A trigger
                // that matches no branch leaves every block hidden.
                val condType = adapter.getItem(position)
                if (condType == Triggers.MODE_CHANGE ||
                        condType == Triggers.MODE_CHANGE_EXIT ||
                        condType == Triggers.MODE_CHANGE_ENTRY
                ){
                    mModeBlock.visibility = View.VISIBLE
                    mAreaBlock.visibility = View.VISIBLE
                    mModeBlock.visibility = View.VISIBLE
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
                    mScheduleBlock.visibility = View.VISIBLE
                    initScheduleTypeSpinner()
                } else if (condType == Triggers.LUX_ABOVE ||
                    condType == Triggers.LUX_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinner.visibility = View.VISIBLE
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
        // Comparing with true means a null flag is treated as a saved condition, not an empty one.
        // An empty condition starts on the first trigger in the list.
        if (mCondition.mEmptyRuleCondition == true) {
            mTriggerTypeSpinner.setSelection(0)
        }
        else {
            // The listener is attached before this call, so the selection made here also shows the
            // matching blocks. getPosition returns -1 if Triggers.getTriggers() does not contain
            // the trigger.
            mTriggerTypeSpinner.setSelection(
                    when (mCondition.type) {
                        RuleConditionParser.MODE_CHANGE -> adapter.getPosition(Triggers.MODE_CHANGE)
                        RuleConditionParser.MODE_CHANGE_EXIT -> adapter.getPosition(Triggers.MODE_CHANGE_EXIT)
                        RuleConditionParser.MODE_START_ENTRY -> adapter.getPosition(Triggers.MODE_CHANGE_ENTRY)
                        RuleConditionParser.DC_OPEN ->
                        {
                            // The same condition type is shown as a different trigger depending on the device type
                            val device = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                            // A device that is not found at this area and zone (null) falls
                            // through to the plain door/contact trigger.
                            when(device?.type){
                                "device_type.dio52_di"->adapter.getPosition(Triggers.DIO52_DI_OPEN)
                                "device_type.dido50"->adapter.getPosition(Triggers.DIDO_OPEN)
                                else -> adapter.getPosition(Triggers.DC_OPEN)
                            }
                        }
                        // Mirrors the open case: the close trigger shown depends on the device
                        // type at the condition's area and zone.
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
                        // A restored-motion condition is shown as the no-motion trigger, not as a
                        // motion trigger.
                        RuleConditionParser.MOTION_RESTORED -> adapter.getPosition(Triggers.NO_MOTION)
                        RuleConditionParser.MOTION_DETECTED -> adapter.getPosition(Triggers.MOTION)
                        RuleConditionParser.TRIGGER_ALARM -> adapter.getPosition(Triggers.TRIGGER_ALARM)
                        RuleConditionParser.SCENE_PRESSED -> {
                            // A button press from a device of type "device_type.vdp" is shown as
                            // the VDP trigger, and any other or missing device as a scene button.
                            val device:Device? = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                            when(device?.type){
                                "device_type.vdp"->adapter.getPosition(Triggers.VDP_BUTTON_PRESSED)
                                else -> adapter.getPosition(Triggers.SCENE_BUTTON)
                            }
                        }
                        // The base and fair variants of each air quality condition share one
                        // trigger entry.
                        RuleConditionParser.AIR_QUALITY_INDEX, RuleConditionParser.AIR_QUALITY_INDEX_FAIR -> adapter.getPosition(Triggers.AIR_QUALITY_INDEX)
                        RuleConditionParser.AIR_QUALITY_CO2, RuleConditionParser.AIR_QUALITY_CO2_FAIR -> adapter.getPosition(Triggers.AIR_QUALITY_CO2)
                        // A single SCHEDULE trigger covers the one-off schedule and every
                        // recurring interval listed below.
                        RuleConditionParser.SCHEDULE_ONCE -> adapter.getPosition(Triggers.SCHEDULE)
                        RuleConditionParser.SCHEDULE_EVERYMONTH, RuleConditionParser.SCHEDULE_EVERYWEEK, RuleConditionParser.SCHEDULE_EVERYDAY, RuleConditionParser.SCHEDULE_EVERYHOUR
                        , RuleConditionParser.SCHEDULE_EVERY30MINS, RuleConditionParser.SCHEDULE_EVERY20MINS, RuleConditionParser.SCHEDULE_EVERY15MINS, RuleConditionParser.SCHEDULE_EVERY10MINS-> adapter.getPosition(Triggers.SCHEDULE)
                        RuleConditionParser.TEMPERATURE_ABOVE -> adapter.getPosition(Triggers.TEMP_ABOVE)
                        RuleConditionParser.TEMPERATURE_BELOW -> adapter.getPosition(Triggers.TEMP_BELOW)
                        RuleConditionParser.HUMIDITY_ABOVE -> adapter.getPosition(Triggers.HUMIDITY_ABOVE)
                        RuleConditionParser.HUMIDITY_BELOW -> adapter.getPosition(Triggers.HUMIDITY_BELOW)
                        // Only the above-threshold power condition has a trigger here.
                        RuleConditionParser.POWER_CONSUMPTION_ABOVE -> adapter.getPosition(Triggers.POWER_CONSUMPTION)
                        RuleConditionParser.LUX_ABOVE -> adapter.getPosition(Triggers.LUX_ABOVE)
                        RuleConditionParser.LUX_BELOW -> adapter.getPosition(Triggers.LUX_BELOW)
                        else -> 0
                    }
            )
        }
    }

}
