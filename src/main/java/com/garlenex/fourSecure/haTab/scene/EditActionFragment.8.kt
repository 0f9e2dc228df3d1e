package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.models.SceneAction
import java.util.regex.Pattern

/**
 * Edits a single scene action. The visible controls depend on the device group type and on the
 * action currently picked in the spinner.
 */
class EditActionFragment : CommandFragment() {
    /**
     * This is lateinit and is read when the spinner is set up, so it has to be assigned first.
     */
    lateinit var mSceneAction: SceneAction

    private lateinit var mActionSpinner: Spinner
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mBrightnessLabelTextView: TextView
    private lateinit var mBrightnessBlock: View
    /**
     * Holds the last chosen color. It is reset to 0 whenever a color, whites or preset action is
     * picked.
     */
    private var mLastColor: Int = 0
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    /**
     * The current thermostat mode as an index 0 to 3, or -1 after off is chosen.
     */
    private var mThermoCurMode: Int = 0

    /**
     * Builds the action spinner and its listener for one device group type, hides the blocks that
     * type never uses, and then restores the selection from mSceneAction. It reads mSceneAction,
     * which must be set before this is called.
     */
    private fun setActionSpinnerWithGroupType(groupType: String) {
        mActionSpinnerBlock.visibility = View.VISIBLE
        if ("switch" == groupType) {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            // Positions are compared against index constants, so the item order in spinner_items
            // must match those constants. A new listener replaces the previous one on each call.
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Toggle and switch-on need no extra input, so both hide the period spinner
                    // and the time picker.
                    if (position == ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        // For "on for", the period spinner is shown but its text field is hidden.
                        mExtraAttruibuteText.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        // For "on until", the time picker is used instead of the period spinner,
                        // which stays hidden.
                        mTimePicker.visibility = View.VISIBLE
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            mBrightnessBlock.visibility = View.GONE
            hideAllHueControls()
        } else if ("dimmer" == groupType) {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    if (position == ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        // For a dimmer, every action that turns the light on shows the brightness
                        // bar. Toggle and off hide it.
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.VISIBLE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            hideAllHueControls()
        } else if ("shutter" == groupType) {
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_ha_shutter_level)
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Open shows the level bar; close hides it.
                    if (position == ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            hideAllHueControls()
        } else if ("hue" == groupType) {
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)
            val spinner_items = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off), getString(R.string.v2_de_hue_color), getString(R.string.v2_de_hue_whites), getString(R.string.v2_de_hue_preset))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    if (position == ACTION_HUE_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        // Plain switching actions hide every hue picker. Only the last three
                        // positions show them.
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.VISIBLE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_CONTROL_INDEX) {
                        showAllHueControls()
                        mColorPickerBlock.visibility = View.VISIBLE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE
                        // Each time color is chosen, the picker returns to its centre and
                        // mLastColor resets to 0. An earlier pick is not carried over.
                        mColorPickerView.selectCenter()
                        mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
                        mLastColor = 0
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_WHITES_CONTROL_INDEX) {
                        showAllHueControls()
                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.VISIBLE
                        mActualColorBlock.visibility = View.GONE
                        // Whites follow the same reset as color: centred selector and mLastColor
                        // set to 0.
                        mWhitesPickerView.selectCenter()
                        mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
                        mLastColor = 0
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_PRESET_CONTROL_INDEX) {
                        showAllHueControls()
                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.VISIBLE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE
                        // The preset view has no selector to recentre, but mLastColor is still
                        // reset.
                        mLastColor = 0
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        } else if ("thermostat" == groupType) {
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            // The thermostat spinner has two items, off and on. The ACTION_THERMO indices select
            // between them.
            val spinner_items = arrayOf(getString(R.string.v2_de_status_off), getString(R.string.v2_de_status_on))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Turning on shows the mode block but not the setpoint bars. Those appear only
                    // when a saved mode is restored.
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mThermoModeBlock.visibility = View.VISIBLE

                        mThermoModeAuto.isChecked = false
                        mThermoModeCool.isChecked = false
                        mThermoModeHeat.isChecked = false
                        mThermoModeAway.isChecked = false
                        // Mode index 0 to 3 maps to auto, cool, heat and away. Any other value,
                        // such as the -1 set on off, leaves every toggle unchecked.
                        when (mThermoCurMode) {
                            0 -> mThermoModeAuto.isChecked = true
                            1 -> mThermoModeCool.isChecked = true
                            2 -> mThermoModeHeat.isChecked = true
                            3 -> mThermoModeAway.isChecked = true
                            else -> {
                            }
                        }
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mThermoModeBlock.visibility = View.GONE
                        mThermoCoolTempBlock.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        // A value of -1 makes a later switch back to on show no mode as checked,
                        // until one is chosen again.
                        mThermoCurMode = -1
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // For Fahrenheit, both bars use the same interval constant, and each is offset by its
            // own lower bound when set.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
            } else {
                // With 22 positions (0 to 21), the cool bar covers 11 to 32 and the heat bar
                // covers 9 to 30 whole degrees. These offsets must match the ones used when
                // restoring and reading the value.
                mThermoCoolTempSeekbar.max = 21
                mThermoHeatTempSeekbar.max = 21
            }
            // The bars start at 0 whenever the thermostat layout is built. They are moved only
            // when a saved action with "tmst=" is restored below.
            mThermoCoolTempSeekbar.progress = 0
            mThermoHeatTempSeekbar.progress = 0
            hideAllHueControls()
        } else if ("radiator" == groupType) {
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            // The radiator has only a heat setpoint. Mode and cool blocks stay hidden, and the
            // heat block is shown or hidden by the on/off listener.
            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            val spinner_items = arrayOf(getString(R.string.v2_de_status_off), getString(R.string.v2_de_status_on))
            val adapter = ArrayAdapter(context, R.layout.spinner_text, spinner_items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter
            mActionSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
            } else {
                // Max 50 pairs with the (raw - 500) / 50 mapping used when a radiator action is
                // restored.
                mThermoHeatTempSeekbar.max = 50
            }
            // The heat bar starts at 0 and is moved only when a saved radiator action is restored.
            mThermoHeatTempSeekbar.progress = 0
            hideAllHueControls()
        } else {
            return
        }
        // Restoration runs after the adapter and listener are installed, so the selection made
        // here triggers the matching visibility changes.
        if (!mSceneAction.mEmptyAction) {
            val action = mSceneAction.mActionResult.action
            if ("shutter" == groupType) {
                var index = ACTION_SHUTTER_ON_INDEX
                // The stored action is compared with the switch-on index, not the shutter index.
                // Any other stored value selects close.
                if (action == ACTION_SWITCH_ON_INDEX) {
                    index = ACTION_SHUTTER_ON_INDEX
                } else {
                    index = ACTION_SHUTTER_OFF_INDEX
                }
                mActionSpinner.setSelection(index)
            } else if ("thermostat" == groupType) {
                // State is restored only if the raw action contains "tmst=" in any letter case.
                // Otherwise no selection is set, and the spinner keeps the first item of the new
                // adapter.
                if (mSceneAction.mRawActionString.indexOf("tmst=", 0, ignoreCase = true) < 0) {
                } else {
                    if (!mSceneAction.mThermoPower) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                        // Thermostat mode codes: "1" auto, "3" cool, "4" heat, "240" away
                        when(mSceneAction.mActionResult.mThermoMode) {
                            "1" -> {
                                // The listener clears all four mode toggles and rechecks the one
                                // named by mThermoCurMode. This field must therefore agree with
                                // the toggle checked here.
                                mThermoCurMode = 0
                                mThermoModeAuto.isChecked = true
                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    // Fahrenheit progress is the converted temperature minus the
                                    // cool or heat lower bound, on a bar whose max was set just
                                    // above.
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    // The Celsius value is read as hundredths of a degree: integer
                                    // division by 100 drops the fraction, then the offset shifts
                                    // it onto the bar. Cool starts at 11 and heat at 9, so "2500"
                                    // gives progress 14 for cool and 16 for heat.
                                    mThermoCoolTempSeekbar.progress = (mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100) - 11
                                    mThermoHeatTempSeekbar.progress = (mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100) - 9
                                }
                            }
                            "240" -> {
                                mThermoCurMode = 3
                                mThermoModeAway.isChecked = true
                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress = (mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100) - 11
                                    mThermoHeatTempSeekbar.progress = (mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100) - 9
                                }
                            }
                            "3" -> {
                                mThermoCurMode = 1
                                mThermoModeCool.isChecked = true
                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress = (mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100) - 11
                                }
                            }
                            "4" -> {
                                mThermoCurMode = 2
                                mThermoModeHeat.isChecked = true
                                mThermoHeatTempBlock.visibility = View.VISIBLE
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.progress = (mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100) - 9
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            } else if ("radiator" == groupType) {
                if (mSceneAction.mRawActionString.indexOf("tmst=", 0, ignoreCase = true) < 0) {
                } else {
                    if (!mSceneAction.mActionResult.mThermoPower) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                        mThermoHeatTempBlock.visibility = View.VISIBLE
                        if (GlobalInfo.sTempertureFormat == "F") {
                            mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
                            // Only an all-digit string is converted to Fahrenheit. A signed or
                            // decimal value leaves the bar at 0.
                            val pattern = Pattern.compile("[0-9]*")
                            val isNumber = pattern.matcher(mSceneAction.mActionResult.mThermoHeatTemp)
                            var progress = 0
                            if (isNumber.matches())
                                progress = ThermostatController.converCtoF(mSceneAction.mActionResult.mThermoHeatTemp) - RADIATOR_LOWER_BOUND_F
                            mThermoHeatTempSeekbar.progress = progress
                        } else {
                            mThermoHeatTempSeekbar.max = 50
                            // The radiator Celsius bar steps by 50 raw units starting at 500. For
                            // example, "2150" gives (2150 - 500) / 50 = 33, and the maximum of 50
                            // corresponds to a raw 3000.
                            mThermoHeatTempSeekbar.progress = ((mSceneAction.mActionResult.mThermoHeatTemp.toFloat() - 500) / 50).toInt()
                        }
                    }
                }
            } else {
                // Fallback for switch, dimmer and hue: the stored action is used as a spinner
                // position. An index past the end selects the first item, so action 7 on the
                // five-item switch list gives 0.
                val size = mActionSpinner.adapter.count
                mActionSpinner.setSelection(if (action >= size) 0 else action)
            }
        } else {
            // A new, empty action always starts on the first item.
            mActionSpinner.setSelection(0)
        }
    }
}
