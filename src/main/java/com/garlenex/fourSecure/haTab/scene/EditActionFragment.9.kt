package com.garlenex.fourSecure.haTab.scene

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.SceneAction

class EditActionFragment : CommandFragment() {
    private lateinit var mActionSpinner: Spinner
    private lateinit var mActionSpinnerBlock: View
    lateinit var mActionText: TextView
    private lateinit var mBrightnessBlock: View
    private lateinit var mBrightnessLabelTextView: TextView
    private var mDevice: Device? = null
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mExtraAttruibuteText: TextView
    /**
     * Set on the first hue on-type selection. Later selections then reset brightness to 5.
     */
    private var mFirstTouch = false
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mGroupTypeSpinnerBlock: View
    private var mLastColor = 0
    lateinit var mSceneAction: SceneAction
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    /**
     * Set to 1 as the default fan speed when Taiseia starts from its initial state.
     */
    private var mTaiseiaFanSpeed = 0
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15ModeCool: ToggleButton
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempText: TextView
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempText: TextView
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mTimePicker: TimePicker
    lateinit var mUPICText: TextView
    /**
     * Values 0 to 4 select a Taiseia mode. -1 is set when off is chosen, and the defaults in the
     * on-listener apply only then.
     */
    private var mTaiseiaCurMode = 0
    /**
     * 0 is auto, 1 cool, 2 heat and 3 away. -1 is set when the off action is chosen.
     */
    private var mThermoCurMode = 0
    /**
     * 0 is cool and 1 is heat, for thermostats of type "100".
     */
    private var mThermo15CurMode = 0
    /**
     * This is read once, when the fragment is created. Some listeners read
     * GlobalInfo.STempertureFormat directly instead.
     */
    private val mIsTemperatureF: Boolean = GlobalInfo.STempertureFormat == "F"

    /**
     * Fills the action spinner and the related controls for the given device type,
     * then selects the action already stored in the scene action.
     */
    private fun setActionSpinnerWithDeviceType(deviceType: String) {
        // 0 equals View.VISIBLE. Every block hidden here is shown again only by the branch for its
        // device type.
        mActionSpinnerBlock.setVisibility(0)
        mThermo15ModeBlock.setVisibility(View.GONE)
        mThermo15CoolTempBlock.setVisibility(View.GONE)
        mThermo15HeatTempBlock.setVisibility(View.GONE)
        mGroupSpinnerBlock.setVisibility(View.GONE)
        mGroupTypeSpinnerBlock.setVisibility(View.GONE)
        mUPICText.setVisibility(View.GONE)
        mActionText.setVisibility(View.VISIBLE)
        // These five types share one listener. dio52_do has a shorter, device-labelled list and is
        // matched by raw position instead of by the constants.
        if (deviceType == "device_type.power_switch_sensor" || deviceType == "device_type.power_switch_meter" || deviceType == "device_type.dido50" || deviceType == "device_type.dio52_do" || deviceType == "device_type.vcm") {
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val ss: Array<String?>
            if (deviceType == "device_type.dio52_do") {
                // dio52_do has four entries built from the device's own DIO52 labels. Position 2
                // shows the period spinner, and no entry shows the time picker.
                ss = arrayOfNulls(4)
                ss[0] = getString(R.string.v2_ha_action_toggle)
                ss[1] = mDevice?.getDIO52Str1() ?: ""
                ss[2] = (mDevice?.getDIO52Str1() ?: "") + " " + getString(R.string.v2_for)
                ss[3] = mDevice?.getDIO52Str0() ?: ""
            } else {
                ss = arrayOf<String?>(
                    getString(R.string.v2_ha_action_toggle),
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_on_for),
                    getString(R.string.v2_ha_action_switch_on_until),
                    getString(R.string.v2_ha_action_switch_off)
                )
            }
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(getContext(), R.layout.spinner_text, ss)
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Apart from dio52_do, positions are compared against the ACTION_* constants.
                    // The string array order above must therefore stay in line with those
                    // constants.
                    if (deviceType != "device_type.dio52_do") {
                        if (position == Companion.ACTION_TOGGLE_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_ON_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                            mExtraAttruibuteText.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_ON_UNTIL_INDEX) {
                            // The until-periods are filled even though the extra spinner block is
                            // hidden. The time picker is what is shown for this action.
                            setExtraSpinnerWithSwitchUntilPeriods()
                            mTimePicker.setVisibility(View.VISIBLE)
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        } else if (position == Companion.ACTION_SWITCH_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                        }
                    } else if (position == 0) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == 1) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == 2) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                        mExtraAttruibuteText.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == 3) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            mBrightnessBlock.setVisibility(View.GONE)
            hideAllHueControls()
        } else if (deviceType == "device_type.dimmer" || deviceType == "device_type.dimmer_meter") {
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_toggle),
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_on_for),
                    getString(R.string.v2_ha_action_switch_on_until),
                    getString(R.string.v2_ha_action_switch_off)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                        mExtraAttruibuteText.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.VISIBLE)
                    } else if (position == Companion.ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.shutter") {
            mBrightnessLabelTextView.setVisibility(View.VISIBLE)
            mBrightnessLabelTextView.setText(getString(R.string.v2_ha_shutter_level))
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(),
                R.layout.spinner_text,
                arrayOf<String?>(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Only open shows the level seekbar, which is labelled as the shutter level
                    // above.
                    if (position == Companion.ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                    } else if (position == Companion.ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.window_covering") {
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(),
                R.layout.spinner_text,
                arrayOf<String?>(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The brightness block stays as set above, already hidden for window
                    // coverings.
                    if (position == Companion.ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.thermostat") {
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)

            // mDevice must be set for thermostat and upic types; the !! throws otherwise. Type
            // "100" gets a cool/heat spinner, and every other thermostat gets an off/on spinner
            // with mode toggles.
            if (mDevice!!.getTypeID() == "100") {
                mThermoModeBlock.setVisibility(View.GONE)
                mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                mThermoModeBlock.setVisibility(View.GONE)
                mThermoCoolTempBlock.setVisibility(View.GONE)
                mThermoHeatTempBlock.setVisibility(View.GONE)
                mTimePicker.setVisibility(View.GONE)
                mThermo15ModeCool.setChecked(false)
                mThermo15ModeHeat.setChecked(false)
                val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                    getContext(), R.layout.spinner_text, arrayOf<String?>(
                        getString(R.string.v2_ha_thermostat_cool),
                        getString(R.string.v2_ha_thermostat_heat)
                    )
                )
                `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.setAdapter(`as`)
                mActionSpinner.setOnItemSelectedListener(object :
                    AdapterView.OnItemSelectedListener {
                    public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The off/on index constants double as the cool and heat positions of this
                        // two-item list. Cool sets mThermo15CurMode to 0, and heat sets it to 1.
                        if (position == Companion.ACTION_THERMO_OFF_INDEX) {
                            mThermo15CoolTempBlock.setVisibility(View.VISIBLE)
                            mThermo15HeatTempBlock.setVisibility(View.GONE)
                            mThermo15CurMode = 0
                            mThermoModeCool.setChecked(true)
                            mThermo15ModeHeat.setChecked(false)
                            if (GlobalInfo.STempertureFormat == "F") {
                                mThermo15CoolTempText.setText(
                                    (mThermo15CoolTempSeekbar.getProgress() + Companion.THERMOSTAT_LOWER_BOUND_F_COOL).toString() + getResources().getString(
                                        R.string.v2_degree_f
                                    )
                                )
                            } else {
                                // The Celsius label is progress plus 11. For example, progress 13
                                // shows 24 followed by the degree-C suffix.
                                mThermo15CoolTempText.setText(
                                    (mThermo15CoolTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                        R.string.v2_degree_c
                                    )
                                )
                            }
                        } else if (position == Companion.ACTION_THERMO_ON_INDEX) {
                            mThermo15CoolTempBlock.setVisibility(View.GONE)
                            mThermo15HeatTempBlock.setVisibility(View.VISIBLE)
                            mThermo15CurMode = 1
                            mThermoModeCool.setChecked(false)
                            mThermoModeHeat.setChecked(true)
                            if (GlobalInfo.STempertureFormat == "F") {
                                mThermo15HeatTempText.setText(
                                    (mThermo15HeatTempSeekbar.getProgress() + Companion.THERMOSTAT_LOWER_BOUND_F_COOL).toString() + getResources().getString(
                                        R.string.v2_degree_f
                                    )
                                )
                            } else {
                                // The heat label offset is 9. For example, progress 11 shows 20.
                                mThermo15HeatTempText.setText(
                                    (mThermo15HeatTempSeekbar.getProgress() + 9).toString() + getResources().getString(
                                        R.string.v2_degree_c
                                    )
                                )
                            }
                        }
                    }

                    public override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                })
                hideAllHueControls()
            } else {
                val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                    getContext(), R.layout.spinner_text, arrayOf<String?>(
                        getString(R.string.v2_de_status_off),
                        getString(R.string.v2_de_status_on)
                    )
                )
                `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.setAdapter(`as`)
                mActionSpinner.setOnItemSelectedListener(object :
                    AdapterView.OnItemSelectedListener {
                    public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (position == Companion.ACTION_THERMO_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                            mThermoModeBlock.setVisibility(View.VISIBLE)
                            mThermoModeAuto.setChecked(false)
                            mThermoModeCool.setChecked(false)
                            mThermoModeHeat.setChecked(false)
                            mThermoModeAway.setChecked(false)
                            // For any value outside 0 to 3, including the -1 set when off is
                            // chosen, Auto is clicked instead of just checked. performClick also
                            // runs the button's click listener, not only the checked state.
                            when (mThermoCurMode) {
                                0 -> mThermoModeAuto.setChecked(true)
                                1 -> mThermoModeCool.setChecked(true)
                                2 -> mThermoModeHeat.setChecked(true)
                                3 -> mThermoModeAway.setChecked(true)
                                else -> mThermoModeAuto.performClick()
                            }
                        } else if (position == Companion.ACTION_THERMO_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                            mThermoModeBlock.setVisibility(View.GONE)
                            mThermoCoolTempBlock.setVisibility(View.GONE)
                            mThermoHeatTempBlock.setVisibility(View.GONE)
                            mTimePicker.setVisibility(View.GONE)
                            // -1 marks the off state, so returning to on goes through the
                            // performClick branch above.
                            mThermoCurMode = -1
                        }
                    }

                    public override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                })

                // Both seekbars are reset to 0 here, and a restored stored action further down
                // then overrides them. For Celsius, max 21 matches the 11-based and 9-based
                // offsets used when restoring.
                if (mIsTemperatureF) {
                    mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                    mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                } else {
                    mThermoCoolTempSeekbar.setMax(21)
                    mThermoHeatTempSeekbar.setMax(21)
                }
                mThermoCoolTempSeekbar.setProgress(0)
                mThermoHeatTempSeekbar.setProgress(0)
                hideAllHueControls()
            }
        } else if (deviceType == "device_type.radiator") {
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)

            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_switch_off),
                    getString(R.string.v2_ha_action_switch_on)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The radiator list is off then on, so the thermostat on/off constants are
                    // reused as its positions.
                    if (position == Companion.ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                    } else if (position == Companion.ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mThermoHeatTempBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })

            // The radiator has only a heat seekbar. The Celsius max of 50 matches the (value -
            // 500) / 50 mapping used when restoring.
            if (mIsTemperatureF) {
                mThermoHeatTempSeekbar.setMax(RADIATOR_INTERVAL_F)
            } else {
                mThermoHeatTempSeekbar.setMax(50)
            }
            hideAllHueControls()
        } else if (deviceType == "device_type.hue") {
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.VISIBLE)
            mBrightnessLabelTextView.setVisibility(View.VISIBLE)

            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_toggle),
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_on_for),
                    getString(R.string.v2_ha_action_switch_on_until),
                    getString(R.string.v2_ha_action_switch_off),
                    getString(R.string.v2_de_hue_color),
                    getString(R.string.v2_de_hue_whites),
                    getString(R.string.v2_de_hue_preset)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_HUE_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        // The first on-type selection leaves the brightness seekbar untouched and
                        // only fills the period spinner. Every later one resets brightness
                        // progress to 5. The same flag is shared by all hue branches below.
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
                        mExtraAttruibuteText.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mTimePicker.setVisibility(View.VISIBLE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        hideAllHueControls()
                    } else if (position == Companion.ACTION_HUE_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.setVisibility(View.VISIBLE)
                        mColorPresetBlock.setVisibility(View.GONE)
                        mWhitesPickerBlock.setVisibility(View.GONE)
                        mActualColorBlock.setVisibility(View.GONE)

                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mColorPickerView.selectCenter()
                        // The selector drawable is redrawn and mLastColor is cleared to 0, so a
                        // color left from an earlier visit is not reused.
                        mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0) as Drawable?)
                        mLastColor = 0
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_WHITES_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.setVisibility(View.GONE)
                        mColorPresetBlock.setVisibility(View.GONE)
                        mWhitesPickerBlock.setVisibility(View.VISIBLE)
                        mActualColorBlock.setVisibility(View.GONE)

                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mWhitesPickerView.selectCenter()
                        mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0) as Drawable?)
                        mLastColor = 0
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_PRESET_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.setVisibility(View.GONE)
                        mColorPresetBlock.setVisibility(View.VISIBLE)
                        mWhitesPickerBlock.setVisibility(View.GONE)
                        mActualColorBlock.setVisibility(View.GONE)

                        if (mFirstTouch) {
                            mBrightnessSeekbar.setProgress(5)
                        } else {
                            mFirstTouch = true
                            setExtraSpinnerWithSwitchOnPeriods()
                        }
                        mLastColor = 0x0
                        mBrightnessBlock.setVisibility(View.VISIBLE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
        } else if (deviceType == "device_type.taiseia_hvac") {
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)

            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_switch_on),
                    getString(R.string.v2_ha_action_switch_off)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_TAISEIA_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)

                        // All mode toggles are cleared first, so only the one chosen by
                        // mTaiseiaCurMode stays checked.
                        mTaiseiaModeBlock.setVisibility(View.VISIBLE)
                        mTaiseiaModeCool.setChecked(false)
                        mTaiseiaModeDry.setChecked(false)
                        mTaiseiaModeFan.setChecked(false)
                        mTaiseiaModeAuto.setChecked(false)
                        mTaiseiaModeHeat.setChecked(false)
                        when (mTaiseiaCurMode) {
                            0 -> mTaiseiaModeCool.setChecked(true)
                            1 -> mTaiseiaModeDry.setChecked(true)
                            2 -> mTaiseiaModeFan.setChecked(true)
                            3 -> mTaiseiaModeAuto.setChecked(true)
                            4 -> mTaiseiaModeHeat.setChecked(true)
                        }
                        // 判斷是否為初始狀態
                        if (mTaiseiaCurMode == -1) {
                            // 默認溫度 25 => 16 + 9
                            mTaiseiaTempSeekbar.setProgress(9)
                            // 默認風速為低
                            mTaiseiaFanSpeed = 1
                        }
                    } else if (position == Companion.ACTION_TAISEIA_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTaiseiaModeBlock.setVisibility(View.GONE)
                        mTaiseiaFanBlock.setVisibility(View.GONE)
                        mTaiseiaTempBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                        mTaiseiaCurMode = -1
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else if (deviceType == "device_type.upic") {
            var UPICName = mDevice!!.getUPICName()
            for (s in UPICName) {
                LogUtils.e("homeapp.scene", "name = " + s)
            }
            val type = mDevice!!.getUPICType()
            val flavorInstance: FlavorBase = FlavorFactory.getFlavorInstance()
            // Outside the isSecomUPIC flavor, blank device names become "appliance N", numbered
            // from 1 by list position. The Secom flavor ignores the device names and uses five
            // fixed labels instead.
            if (!flavorInstance.isSecomUPIC()) {
                for (i in UPICName.indices) {
                    if (UPICName.get(i) == "") {
                        UPICName.set(i, getString(R.string.v2_ha_upic_appliance) + " " + (i + 1))
                    }
                }
            } else {
                UPICName = arrayListOf(
                    getString(R.string.v2_de_upic_tv),
                    getString(R.string.v2_de_upic_ac),
                    getString(R.string.v2_de_upic_audio),
                    getString(R.string.v2_de_upic_box),
                    getString(R.string.v2_de_upic_fan)
                )
            }
            val `as` = ArrayAdapter(getContext(), R.layout.spinner_text, UPICName)
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            // The stored action is read once, when the listener is built. Every later upic
            // selection passes that same value to the extra spinner.
            val action: Int = mSceneAction.getMActionResult().getAction()
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setExtraSpinnerWithUPICButtons(type, action)
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
            // For upic, the UPIC label replaces the action label, and the extra attribute block
            // with its text is always shown.
            mUPICText.setVisibility(View.VISIBLE)
            mActionText.setVisibility(View.GONE)
            mExtraAttributeSpinnerBlock.setVisibility(View.VISIBLE)
            mExtraAttruibuteText.setVisibility(View.VISIBLE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTimePicker.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
        } else if (deviceType == "device_type.door_lock") {
            mBrightnessLabelTextView.setVisibility(View.GONE)
            mBrightnessBlock.setVisibility(View.GONE)
            mTaiseiaModeBlock.setVisibility(View.GONE)
            mTaiseiaTempBlock.setVisibility(View.GONE)
            mTaiseiaFanBlock.setVisibility(View.GONE)
            mThermoModeBlock.setVisibility(View.GONE)
            mThermoCoolTempBlock.setVisibility(View.GONE)
            mThermoHeatTempBlock.setVisibility(View.GONE)
            val `as`: ArrayAdapter<String?> = ArrayAdapter<String?>(
                getContext(), R.layout.spinner_text, arrayOf<String?>(
                    getString(R.string.v2_ha_action_to_lock),
                    getString(R.string.v2_ha_action_to_unlock)
                )
            )
            `as`.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.setAdapter(`as`)
            mActionSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position == Companion.ACTION_DOOR_LOCK_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    } else if (position == Companion.ACTION_DOOR_UNLOCK_INDEX) {
                        mExtraAttributeSpinnerBlock.setVisibility(View.GONE)
                        mBrightnessBlock.setVisibility(View.GONE)
                        mTimePicker.setVisibility(View.GONE)
                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            hideAllHueControls()
        } else {
            // Unknown device types return here. They get no adapter, no listener and no restored
            // selection. The Taiseia and thermostat blocks also keep whatever visibility they had
            // before.
            return
        }
        // An empty scene action always starts at position 0. Only a stored action restores a
        // selection and control values.
        if (!mSceneAction.getMEmptyAction()) {
            val action: Int = mSceneAction.getMActionResult().getAction()
            if (deviceType == "device_type.power_switch_sensor" || deviceType == "device_type.power_switch_meter" || deviceType == "device_type.dimmer" || deviceType == "device_type.dimmer_meter" || deviceType == "device_type.dido50" || deviceType == "device_type.dio52_do" || deviceType == "device_type.vcm") {
                // For these types, the stored action is used directly as the spinner position. Any
                // value past the end of the list falls back to 0. For example, dio52_do has 4
                // entries, so a stored 4 selects 0.
                if (action >= mActionSpinner.getAdapter().getCount()) {
                    mActionSpinner.setSelection(0)
                } else {
                    mActionSpinner.setSelection(action)
                }
            } else if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                // Shutters and window coverings store switch-style actions. Only
                // ACTION_SWITCH_ON_INDEX restores as open; every other stored value, including
                // toggle, restores as close.
                if (action == Companion.ACTION_SWITCH_ON_INDEX) mActionSpinner.setSelection(ACTION_SHUTTER_ON_INDEX)
                else mActionSpinner.setSelection(ACTION_SHUTTER_OFF_INDEX)
            } else if (deviceType == "device_type.door_lock") {
                if (action >= mActionSpinner.getAdapter().getCount()) {
                    mActionSpinner.setSelection(0)
                } else {
                    mActionSpinner.setSelection(action)
                }
            } else if (deviceType == "device_type.taiseia_hvac") {
                // Taiseia values are restored only when the raw action string contains "saanet=",
                // matched case-insensitively. Without it, the spinner keeps its adapter default.
                if (mSceneAction.getMRawActionString().indexOf("saanet=", 0, true) >= 0) {
                    // A power code of "00" means off. Any other value restores the on state
                    // together with mode, fan speed and setpoint.
                    if (mSceneAction.getMTaiseiaPower() == "00") {
                        mActionSpinner.setSelection(ACTION_TAISEIA_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_TAISEIA_ON_INDEX)
                        // Mode codes "00" to "04" set mTaiseiaCurMode to 0 to 4. This matches the
                        // order the on-listener uses to check cool, dry, fan, auto and heat. An
                        // unknown mode code checks no mode toggle.
                        when (mSceneAction.getMTaiseiaMode()) {
                            "00" -> {
                                mTaiseiaCurMode = 0
                                mTaiseiaModeCool.setChecked(true)
                                mTaiseiaTempBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                when (mSceneAction.getMTaiseiaFanspeed()) {
                                    "00" -> mTaiseiaFanAutoBtn.setChecked(true)
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    "03" -> mTaiseiaFanThreeBtn.setChecked(true)
                                    "04" -> mTaiseiaFanFourBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                                // The Taiseia setpoint is a hex string, and progress is that value
                                // minus 16. For example, "19" parses to 25, which gives progress
                                // 9, the same default used in the listener above. A setpoint that
                                // is not valid hex throws NumberFormatException.
                                mTaiseiaTempSeekbar.setProgress(mSceneAction.getMTaiseiaSetpoint().toInt(16) - 16)
                            }

                            "01" -> {
                                mTaiseiaCurMode = 1
                                mTaiseiaTempBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                // In dry mode, only fan speeds one and two can be chosen. The
                                // auto, three and four buttons are made invisible, and any other
                                // stored speed falls back to one.
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaModeDry.setChecked(true)
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaFanThreeBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaFanFourBtn.setVisibility(View.INVISIBLE)
                                when (mSceneAction.getMTaiseiaFanspeed()) {
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                                mTaiseiaTempSeekbar.setProgress(mSceneAction.getMTaiseiaSetpoint().toInt(16) - 16)
                            }

                            "02" -> {
                                mTaiseiaCurMode = 2
                                // Fan mode has no setpoint, so the temperature block is hidden and
                                // the setpoint is not read. Only the auto fan button is hidden.
                                mTaiseiaTempBlock.setVisibility(View.GONE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaModeFan.setChecked(true)
                                mTaiseiaFanAutoBtn.setVisibility(View.INVISIBLE)
                                when (mSceneAction.getMTaiseiaFanspeed()) {
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    "03" -> mTaiseiaFanThreeBtn.setChecked(true)
                                    "04" -> mTaiseiaFanFourBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                            }

                            "03" -> {
                                mTaiseiaCurMode = 3
                                mTaiseiaTempBlock.setVisibility(View.GONE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                mTaiseiaModeAuto.setChecked(true)
                                // Auto mode allows auto, one and two fan speeds. Three and four
                                // are hidden, and other stored speeds fall back to one.
                                mTaiseiaFanThreeBtn.setVisibility(View.INVISIBLE)
                                mTaiseiaFanFourBtn.setVisibility(View.INVISIBLE)
                                when (mSceneAction.getMTaiseiaFanspeed()) {
                                    "00" -> mTaiseiaFanAutoBtn.setChecked(true)
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                            }

                            "04" -> {
                                mTaiseiaCurMode = 4
                                mTaiseiaTempBlock.setVisibility(View.VISIBLE)
                                mTaiseiaFanBlock.setVisibility(View.VISIBLE)
                                mTaiseiaModeHeat.setChecked(true)
                                when (mSceneAction.getMTaiseiaFanspeed()) {
                                    "00" -> mTaiseiaFanAutoBtn.setChecked(true)
                                    "01" -> mTaiseiaFanOneBtn.setChecked(true)
                                    "02" -> mTaiseiaFanTwoBtn.setChecked(true)
                                    "03" -> mTaiseiaFanThreeBtn.setChecked(true)
                                    "04" -> mTaiseiaFanFourBtn.setChecked(true)
                                    else -> mTaiseiaFanOneBtn.setChecked(true)
                                }
                                mTaiseiaTempSeekbar.setProgress(mSceneAction.getMTaiseiaSetpoint().toInt(16) - 16)
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.thermostat") {
                // A stored thermostat action is restored only if its raw string contains "tmst="
                // (case-insensitive) and its area and zone equal this device's. Otherwise no
                // selection is made here, and the spinner keeps the position it got from
                // setAdapter.
                if (mSceneAction.getMRawActionString().indexOf("tmst=", 0, true) >= 0 && mSceneAction.getMArea()
                        .equals(mDevice!!.getArea()) && mSceneAction.getMZone()
                        .equals(mDevice!!.getZone())
                ) {
                    if (!mSceneAction.getMThermoPower()) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        // Type "100" uses the two-item cool/heat list. Mode "3" selects position
                        // ACTION_THERMO_OFF_INDEX and mode "4" selects ACTION_THERMO_ON_INDEX, the
                        // same positions the listener above treats as cool and heat. Any other
                        // mode leaves the selection unchanged.
                        if (mDevice!!.getTypeID() == "100") {
                            when (mSceneAction.getMThermoMode()) {
                                "3" -> {
                                    mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                                    mThermo15CurMode = 0
                                    // show cool temp seekbar
                                    mThermo15CoolTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermo15CoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermo15CoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                    } else {
                                        mThermo15CoolTempSeekbar.setMax(21)
                                        // Stored Celsius temperatures are read as an integer,
                                        // divided by 100 with truncation, then offset by 11 for
                                        // cool. For example, "2400" gives 24 - 11 = 13, and "2450"
                                        // also gives 13. With max 21, the cool seekbar spans 11 to
                                        // 32. A non-integer string throws NumberFormatException
                                        // from Integer.valueOf.
                                        mThermo15CoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) / 100 - 11
                                        )
                                    }
                                }

                                "4" -> {
                                    mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                                    mThermo15CurMode = 1
                                    // show heat temp seekbar
                                    mThermo15HeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermo15HeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermo15HeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                    } else {
                                        mThermo15HeatTempSeekbar.setMax(21)
                                        // Heat uses an offset of 9 instead of 11. For example,
                                        // "2000" gives 20 - 9 = 11. With max 21, the heat seekbar
                                        // spans 9 to 30.
                                        mThermo15HeatTempSeekbar.setProgress(
                                            (Integer.valueOf(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) / 100 - 9)
                                        )
                                    }
                                }
                            }
                        } else {
                            mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                            // Mode codes "1", "3", "4" and "240" set mThermoCurMode to 0, 1, 2 and
                            // 3. These values are the auto, cool, heat and away order the
                            // on-listener uses to re-check the toggles.
                            when (mSceneAction.getMThermoMode()) {
                                "1" -> {
                                    mThermoCurMode = 0
                                    mThermoModeAuto.setChecked(true)
                                    mThermoCoolTempBlock.setVisibility(View.VISIBLE)
                                    mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoCoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                        mThermoCoolTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.getMThermoCoolTemp())
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                        mThermoHeatTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.getMThermoHeatTemp())
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoCoolTempSeekbar.setMax(21)
                                        mThermoHeatTempSeekbar.setMax(21)
                                        mThermoCoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) / 100 - 11
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            (Integer.valueOf(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) / 100 - 9)
                                        )
                                        mThermoCoolTempText.setText(
                                            (mThermoCoolTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                                R.string.v2_degree_c
                                            )
                                        )
                                        mThermoHeatTempText.setText(
                                            (mThermoHeatTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                                R.string.v2_degree_c
                                            )
                                        )
                                    }
                                }

                                "3" -> {
                                    mThermoCurMode = 1
                                    mThermoModeCool.setChecked(true)
                                    mThermoCoolTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoCoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                        mThermoCoolTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.getMThermoCoolTemp())
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoCoolTempSeekbar.setMax(21)
                                        mThermoCoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) / 100 - 11
                                        )
                                        mThermoCoolTempText.setText((mThermoCoolTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                    }
                                }

                                "4" -> {
                                    mThermoCurMode = 2
                                    mThermoModeHeat.setChecked(true)
                                    mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoHeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                        mThermoHeatTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.getMThermoHeatTemp())
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoHeatTempSeekbar.setMax(21)
                                        mThermoHeatTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) / 100 - 9
                                        )
                                        mThermoHeatTempText.setText((mThermoHeatTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                    }
                                }

                                "240" -> {
                                    mThermoCurMode = 3
                                    mThermoModeAway.setChecked(true)
                                    mThermoCoolTempBlock.setVisibility(View.VISIBLE)
                                    mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                                    if (mIsTemperatureF) {
                                        mThermoCoolTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoHeatTempSeekbar.setMax(THERMOSTAT_INTERVAL_F)
                                        mThermoCoolTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            ThermostatController.converCtoF(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        )
                                        mThermoCoolTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.getMThermoCoolTemp())
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                        mThermoHeatTempText.setText(
                                            ThermostatController.converCtoF(mSceneAction.getMThermoHeatTemp())
                                                .toString() + getResources().getString(R.string.v2_degree_f)
                                        )
                                    } else {
                                        mThermoCoolTempSeekbar.setMax(21)
                                        mThermoHeatTempSeekbar.setMax(21)
                                        mThermoCoolTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.getMThermoCoolTemp()
                                            ) / 100 - 11
                                        )
                                        mThermoHeatTempSeekbar.setProgress(
                                            Integer.valueOf(
                                                mSceneAction.getMThermoHeatTemp()
                                            ) / 100 - 9
                                        )
                                        mThermoCoolTempText.setText((mThermoCoolTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                        mThermoHeatTempText.setText((mThermoHeatTempSeekbar.getProgress() + 11).toString() + getResources().getString(
                                            R.string.v2_degree_c
                                        ))
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.radiator") {
                // Same gate as the thermostat: "tmst=" must be present and area and zone must
                // match the device before anything is restored.
                if (mSceneAction.getMRawActionString().indexOf("tmst=", 0, true) >= 0 && mSceneAction.getMArea()
                        .equals(mDevice!!.getArea()) && mSceneAction.getMZone()
                        .equals(mDevice!!.getZone())
                ) {
                    if (!mSceneAction.getMThermoPower()) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                        mThermoHeatTempBlock.setVisibility(View.VISIBLE)
                        if (mIsTemperatureF) {
                            mThermoHeatTempSeekbar.setMax(RADIATOR_INTERVAL_F)
                            mThermoHeatTempSeekbar.setProgress(
                                ThermostatController.converCtoF(
                                    mSceneAction.getMThermoHeatTemp()
                                ) - RADIATOR_LOWER_BOUND_F
                            )
                        } else {
                            mThermoHeatTempSeekbar.setMax(50)
                            // The radiator's Celsius heat value is mapped as (value - 500) / 50
                            // and truncated to an Int. For example, "2100" gives (2100 - 500) / 50
                            // = 32. A seekbar max of 50 covers stored values 500 to 3000. A string
                            // that is not a number throws NumberFormatException from toFloat().
                            mThermoHeatTempSeekbar.setProgress(((mSceneAction.getMThermoHeatTemp().toFloat() - 500) / 50).toInt())
                        }
                    }
                }
            } else {
                // The remaining types, hue and upic, also use the stored action as a position,
                // clamped to 0 when it is out of range.
                val adapter: SpinnerAdapter = mActionSpinner.getAdapter()
                if (action >= adapter.getCount()) {
                    mActionSpinner.setSelection(0)
                } else {
                    mActionSpinner.setSelection(action)
                }
            }
        } else {
            mActionSpinner.setSelection(0)
        }
    }
}
