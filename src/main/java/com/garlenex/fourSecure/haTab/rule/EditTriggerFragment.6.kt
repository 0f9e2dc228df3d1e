package com.garlenex.fourSecure.haTab.rule

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.toAlarmString

/**
 * Fills each trigger spinner from mCondition. mCondition and the spinners are lateinit and must be
 * set before any init method runs.
 */
class EditTriggerFragment : CommandFragment() {
    private lateinit var mCondition: ParsedRuleCondition
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mAQSSpinner: Spinner

    private var SCENE_BUTTON_1_INDEX = 0
    private val SCENE_BUTTON_2_INDEX = 1
    private val SCENE_BUTTON_3_INDEX = 2
    private val SCENE_BUTTON_4_INDEX = 3

    private fun initSceneButtonsSpinner() {
        val sceneButtons = FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context)
        val adapter = ArrayAdapter(context, R.layout.spinner_text, sceneButtons)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSceneButtonSpinner.adapter = adapter
        if (!mCondition.mEmptyRuleCondition) {
            // Only "1", "2" and "3" map to their own entries. Any other value, including an empty
            // one, selects the fourth button.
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
        // The Secom flavor is checked before SSAM, so it wins if both flags are set.
        val res = if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom) R.array.alarm_type_spinner_secom
                    else if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_SSAM) R.array.alarm_type_spinner_ssam
                    else R.array.alarm_type_spinner
        val adapter = ArrayAdapter.createFromResource(context, res, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAlarmSpinner.adapter = adapter
        if (!mCondition.mEmptyRuleCondition) {
            // getPosition only finds the alarm text if it exactly matches an entry of the chosen
            // array.
            mAlarmSpinner.setSelection(adapter.getPosition(mCondition.mAlarm.toAlarmString()))
        } else {
            mAlarmSpinner.setSelection(0)
        }
    }

    private fun initAQSSpinner(type: String) {
        val adapter = ArrayAdapter.createFromResource(context, R.array.trigger_quality_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAQSSpinner.adapter = adapter
        // Index 0 is picked for CO2 "800", 2 for "1000", and 1 when the condition is empty.
        if (type == Triggers.AIR_QUALITY_INDEX) {
            if (!mCondition.mEmptyRuleCondition && mCondition.mAirQualityIndex != "") {
                if (mCondition.mAirQualityCO2 == "800") {
                    mAQSSpinner.setSelection(0)
                } else if (mCondition.mAirQualityCO2 == "1000") {
                    mAQSSpinner.setSelection(2)
                }
            } else {
                mAQSSpinner.setSelection(1)
            }
        } else if (type == Triggers.AIR_QUALITY_CO2){
            if (!mCondition.mEmptyRuleCondition && mCondition.mAirQualityCO2 != "") {
                if (mCondition.mAirQualityCO2 == "800") {
                    mAQSSpinner.setSelection(0)
                } else if (mCondition.mAirQualityCO2 == "1000") {
                    mAQSSpinner.setSelection(2)
                }
            } else {
                mAQSSpinner.setSelection(1)
            }
        }
    }

    private fun initTemperatureSpinner(type: String) {
        // Fahrenheit lists 14 to 104 °F in 91 steps and Celsius lists -10 to 40 °C in 51 steps, so
        // index 0 is the lowest temperature.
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
                // The stored value is matched as a string against ranges. For example, Celsius
                // index 30 shows 20 °C and matches "2000".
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

}
