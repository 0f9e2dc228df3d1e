package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.SceneAction
import com.skydoves.colorpickerpreference.ColorPickerView

/**
 * Editor for a single scene action: holds the views for preset colours, fan, mode,
 * temperature and colour picker controls, and the device, group and action being edited.
 */
class EditActionFragment : CommandFragment() {
    /**
     * Reads SceneActivity.DEBUG once, when the fragment is constructed. Later changes to that flag
     * do not reach this field.
     */
    private var debug = SceneActivity.DEBUG

    /**
     * All lateinit views must be assigned before first use. Any read before that throws rather
     * than yielding null.
     */
    private lateinit var mBrightnessSeekBar: SeekBarPreference
    private lateinit var mHueColorPicker: ColorPreference
    private lateinit var mWhitesPickerView: ColorPickerView
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mSaturationTextView: TextView
    private lateinit var mSaturationBlock: View
    private lateinit var mColorTemperatureBlock: SeekBarPreference
    private lateinit var mPresetColorBlock1: ColorPreference
    private lateinit var mPresetColorBlock2: ColorPreference
    private lateinit var mPresetColorBlock3: ColorPreference
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempText : TextView
    private lateinit var mTaiseiaTempBlock: View
    lateinit var mUPICText : TextView
    lateinit var mActionText : TextView
    /**
     * Public and lateinit, so it must be assigned before any read, whether from inside or outside
     * the fragment. Otherwise the read throws UninitializedPropertyAccessException.
     */
    lateinit var mSceneAction : SceneAction
    private lateinit var mTimePicker: TimePicker

    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeBlock: View

    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    /**
     * Both start null and may stay null, so callers must null-check them.
     */
    var mDevice: Device? = null
    var mGroup: Group? = null
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoHeatTempSeekbar : SeekBar
    private lateinit var mThermoHeatTempText: TextView
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoCoolTempSeekbar : SeekBar
    private lateinit var mThermoCoolTempText: TextView

    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15CoolTempSeekbar : SeekBar
    private lateinit var mThermo15CoolTempText: TextView
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15HeatTempSeekbar : SeekBar
    private lateinit var mThermo15HeatTempText: TextView
    private lateinit var mThermo15ModeHeat: ToggleButton

    private lateinit var mSceneSpinnerBlock: View


    /**
     * Defaults to false until a caller sets it.
     */
    var mShowApplyScene : Boolean = false

    /**
     * Starts null and is nullable, so every use must handle a missing value.
     */
    var app : App? = null
}
