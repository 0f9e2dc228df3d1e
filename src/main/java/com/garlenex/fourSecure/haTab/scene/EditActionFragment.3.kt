package com.garlenex.fourSecure.haTab.scene

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorPickerView
import java.util.ArrayList

/**
 * Holds view references for editing a scene action. Every lateinit field must be assigned before
 * its first read. Touching one earlier, for example from a listener that fires before setup
 * finishes, throws at runtime.
 */
class EditActionFragment : CommandFragment() {
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempText: TextView
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempText: TextView
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mGroupTypeSpinnerBlock: View
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mActionSpinner: Spinner
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mExtraAttruibuteText: TextView
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mTimePicker: TimePicker

    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoModeHeat:ToggleButton
    private lateinit var mThermoModeCool:ToggleButton
    private lateinit var mThermoModeAuto:ToggleButton
    private lateinit var mThermoModeAway:ToggleButton

    private lateinit var mColorPickerBlock : View
    /**
     * Reading this list or the group list before assignment throws
     * UninitializedPropertyAccessException. It does not yield an empty list, so guard with
     * ::mCurrentShownDeviceList.isInitialized where the order is unsure.
     */
    private lateinit var mCurrentShownDeviceList : ArrayList<Device>
    private lateinit var mCurrentShownGroupList : ArrayList<Group>

    private lateinit var mColorPresetBlock : View
    private lateinit var mPresetColor1 : Button
    private lateinit var mPresetColor2 : Button
    private lateinit var mPresetColor3 : Button

    private lateinit var mHueBlock: View
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mActualColorBlock: View

    private lateinit var mWhitesPickerBlock: View
    private lateinit var mWhitesPickerView: ColorPickerView

    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15ModeHeat:ToggleButton
    /**
     * A plain Int with an initial value of 0, because Kotlin does not allow lateinit on primitive
     * types. Until a mode is written, 0 is what gets read.
     */
    private var mThermo15CurMode:Int = 0

    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempText: TextView

    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempText: TextView

    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaModeAuto:ToggleButton
    private lateinit var mTaiseiaModeCool:ToggleButton
    private lateinit var mTaiseiaModeHeat:ToggleButton
    private lateinit var mTaiseiaModeDry:ToggleButton
    private lateinit var mTaiseiaModeFan:ToggleButton

    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton

    private lateinit var mTaiseiaTempText: TextView
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempBlock: View
    /**
     * Nullable rather than lateinit, so every reader must handle null until a drawable has been
     * assigned.
     */
    private var currentColorDrawable: GradientDrawable? = null
}
