package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

/**
 * Screen for editing one scene action. Save sends the new action string under
 * EDIT_ACTION_RESULT_EXTRA and the original mSceneAction under ORIGINAL_SCENE_ACTION_EXTRA as the
 * activity's RESULT_OK result, then finishes the activity. Cancel only finishes it.
 */
class EditActionFragment : CommandFragment() {

    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mTimePicker: TimePicker
    private lateinit var mSceneSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    private lateinit var mGroupTypeSpinnerBlock: View
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mActionSpinnerBlock: View

    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mSceneSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    /**
     * Background of mActualColor, cast to GradientDrawable. It is null when the light_color view
     * or its background is missing. Any other drawable type fails the cast.
     */
    private var currentColorDrawable: GradientDrawable? = null
    private var mActualColor: View? = null
    private lateinit var mHueSeekbar: SeekBar
    private lateinit var mSaturationSeekbar: SeekBar
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mSaturationTextView: TextView
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mBrightnessLabelTextView: TextView
    private lateinit var mWhitesPickerView: ColorPickerView
    private lateinit var mColorPickerView: ColorPickerView
    /**
     * Holds the brightness seekbar progress as inflated from the layout. It is read before
     * setupBrightnessSeekbar is called.
     */
    private var mBrightnessSeekLastPos: Int = 0

    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempText: TextView
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton

    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempText: TextView
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempText: TextView

    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15ModeCool: ToggleButton
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempText: TextView
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempText: TextView

    /**
     * Every conditional block of the form, filled once in onCreateView. The preset, colour picker,
     * whites and actual-colour blocks are not in this list.
     */
    private val mSpinnerBlocks = ArrayList<View>()

    private lateinit var mExtraAttruibuteText: TextView
    lateinit var mUPICText: TextView
    lateinit var mActionText: TextView

    /**
     * Indexed by mDeviceSpinner's selected position on save. Entries must stay in the same order
     * as the spinner items. The field must be assigned before Save is pressed with a device
     * action, or reading it throws.
     */
    private lateinit var mCurrentShownDeviceList: ArrayList<Device>
    /**
     * Indexed by mGroupSpinner's selected position on save, under the same rules as the device
     * list: same order as the spinner, and assigned before a group action is saved.
     */
    private lateinit var mCurrentShownGroupList: ArrayList<Group>

    /**
     * Mode index checked on save. Only modes 0 and 3 trigger the cool-versus-heat comparison, and
     * any other value skips it.
     */
    private var mThermoCurMode: Int = 0


    /**
     * Binds all views, fills the spinners and pickers, and installs the Save and Cancel handlers.
     * Nothing is shown to the user until the returned view is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
            com.garlenex.fourSecure.R.layout.fragment_edit_action,
            container, false
        )

        // Runs the lookups against rootView, so findViewById resolves inside the inflated layout.
        rootView?.apply {

            mActionTypeSpinner = findViewById(com.garlenex.fourSecure.R.id.action_type_spinner)
            mAreaSpinner = findViewById(com.garlenex.fourSecure.R.id.area_spinner)
            mGroupTypeSpinner = findViewById(com.garlenex.fourSecure.R.id.group_type_spinner)
            mGroupSpinner = findViewById(com.garlenex.fourSecure.R.id.group_spinner)
            mDeviceSpinner = findViewById(com.garlenex.fourSecure.R.id.device_spinner)
            mActionSpinner = findViewById(com.garlenex.fourSecure.R.id.action_spinner)
            mModeSpinner = findViewById(com.garlenex.fourSecure.R.id.mode_spinner)
            mExtraAttributeSpinner = findViewById(com.garlenex.fourSecure.R.id.extra_spinner)
            mTimePicker = findViewById(com.garlenex.fourSecure.R.id.timePicker)
            mSceneSpinner = findViewById(com.garlenex.fourSecure.R.id.scene_spinner)
            mSceneSpinner = findViewById(com.garlenex.fourSecure.R.id.scene_spinner)
            mAlarmSpinner = findViewById(com.garlenex.fourSecure.R.id.alarm_spinner)
            mSaveButton = findViewById(com.garlenex.fourSecure.R.id.save_button)
            mCancelButton = findViewById(com.sonisafe.nt.R.id.cancel_button)

            mGroupTypeSpinnerBlock =
                findViewById(com.garlenex.fourSecure.R.id.group_type_spinner_block)
            mGroupSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.group_spinner_block)
            mDeviceSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.device_spinner_block)
            mActionSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.action_spinner_block)

            mExtraAttributeSpinnerBlock =
                findViewById(com.garlenex.fourSecure.R.id.extra_spinner_block)
            mHueBlock = findViewById(com.garlenex.fourSecure.R.id.hue_block)
            mSaturationBlock = findViewById(com.garlenex.fourSecure.R.id.saturation_block)
            mBrightnessBlock = findViewById(com.garlenex.fourSecure.R.id.brightness_block)
            mModeSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.mode_spinner_block)
            mAreaSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.area_spinner_block)
            mSceneSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.scene_spinner_block)
            mAlarmSpinnerBlock = findViewById(com.garlenex.fourSecure.R.id.alarm_spinner_block)

            mHueSeekbar = findViewById(com.garlenex.fourSecure.R.id.hue_seekBar)
            mSaturationSeekbar = findViewById(com.garlenex.fourSecure.R.id.saturation_seekBar)
            mSaturationTextView = findViewById(com.garlenex.fourSecure.R.id.saturation_value)
            // Starting label before any saturation seekbar listener is installed.
            mSaturationTextView.text = "0%"
            mBrightnessSeekbar = findViewById(com.garlenex.fourSecure.R.id.brightness_seekBar)
            mBrightnessTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_value)
            mBrightnessLabelTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_label)
            mBrightnessTextView.text = "10%"
            mColorPickerView = findViewById(com.garlenex.fourSecure.R.id.colorPickerView)
            mWhitesPickerView = findViewById(com.garlenex.fourSecure.R.id.whitesPickerView)
            mColorPresetBlock = findViewById(com.garlenex.fourSecure.R.id.preset_block)
            mColorPickerBlock = findViewById(com.garlenex.fourSecure.R.id.color_block)
            mWhitesPickerBlock = findViewById(com.garlenex.fourSecure.R.id.whites_block)
            mActualColorBlock = findViewById(com.garlenex.fourSecure.R.id.actualcolor_block)
            mActualColor = findViewById(com.garlenex.fourSecure.R.id.light_color)
            mBrightnessSeekbar = findViewById(com.garlenex.fourSecure.R.id.brightness_seekBar)
            mBrightnessTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_value)
            mBrightnessLabelTextView = findViewById(com.garlenex.fourSecure.R.id.brightness_label)
            // This is the brightness label shown when the view is created, because it is the last
            // text assigned before setup.
            mBrightnessTextView.text = "50%"
            // Read before setupBrightnessSeekbar below, so this is the layout's initial progress,
            // not anything the setup assigns.
            mBrightnessSeekLastPos = mBrightnessSeekbar.progress



            mTaiseiaModeBlock = findViewById(com.garlenex.fourSecure.R.id.taiseia_mode_block)
            mTaiseiaTempBlock = findViewById(com.garlenex.fourSecure.R.id.taiseia_setpoint_block)
            mTaiseiaFanBlock = findViewById(com.garlenex.fourSecure.R.id.taiseia_fan_block)
            mTaiseiaModeCool = findViewById(com.garlenex.fourSecure.R.id.cool)
            mTaiseiaModeDry = findViewById(com.garlenex.fourSecure.R.id.dry)
            mTaiseiaModeFan = findViewById(com.garlenex.fourSecure.R.id.fan)
            mTaiseiaModeAuto = findViewById(com.garlenex.fourSecure.R.id.auto)
            mTaiseiaModeHeat = findViewById(com.garlenex.fourSecure.R.id.heat)
            mTaiseiaTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.taiseia_setpoint_seekBar)
            mTaiseiaFanAutoBtn = findViewById(com.garlenex.fourSecure.R.id.fan_auto_btn)
            mTaiseiaFanOneBtn = findViewById(com.garlenex.fourSecure.R.id.fan_one_btn)
            mTaiseiaFanTwoBtn = findViewById(com.garlenex.fourSecure.R.id.fan_two_btn)
            mTaiseiaFanThreeBtn = findViewById(com.garlenex.fourSecure.R.id.fan_three_btn)
            mTaiseiaFanFourBtn = findViewById(com.garlenex.fourSecure.R.id.fan_four_btn)
            mTaiseiaTempText = findViewById(com.garlenex.fourSecure.R.id.taiseia_setpoint_value)

            mThermoModeBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_mode_block)
            mThermoCoolTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_cool_setpoint_block)
            mThermoHeatTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_heat_setpoint_block)
            mThermoModeAuto = findViewById(com.garlenex.fourSecure.R.id.thermo_auto)
            mThermoModeCool = findViewById(com.garlenex.fourSecure.R.id.thermo_cool)
            mThermoModeHeat = findViewById(com.garlenex.fourSecure.R.id.thermo_heat)
            mThermoModeAway = findViewById(com.garlenex.fourSecure.R.id.thermo_away)
            mThermoCoolTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_cool_setpoint_seekBar)
            mThermoHeatTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_heat_setpoint_seekBar)
            mThermoCoolTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_cool_setpoint_value)
            mThermoHeatTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_heat_setpoint_value)

            mThermo15ModeBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_15_mode_block)
            mThermo15CoolTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool_setpoint_block)
            mThermo15HeatTempBlock = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat_setpoint_block)
            mThermo15ModeCool = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool)
            mThermo15ModeHeat = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat)
            mThermo15CoolTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool_setpoint_seekBar)
            mThermo15HeatTempSeekbar = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat_setpoint_seekBar)
            mThermo15CoolTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_15_cool_setpoint_value)
            mThermo15HeatTempText = findViewById(com.garlenex.fourSecure.R.id.thermo_15_heat_setpoint_value)


            mExtraAttruibuteText = findViewById(com.garlenex.fourSecure.R.id.extra_title)
            mUPICText = findViewById(com.garlenex.fourSecure.R.id.upic_title)
            mActionText = findViewById(com.garlenex.fourSecure.R.id.action_title)


            // Holds the grouped blocks in a fixed order: selection spinners, then
            // hue/saturation/brightness, then mode, scene, area and alarm, then the Taiseia and
            // thermostat blocks.
            mSpinnerBlocks.apply {

                add(mGroupTypeSpinnerBlock)
                add(mGroupSpinnerBlock)
                add(mDeviceSpinnerBlock)
                add(mActionSpinnerBlock)
                add(mExtraAttributeSpinnerBlock)

                add(mHueBlock)
                add(mSaturationBlock)
                add(mBrightnessBlock)

                add(mModeSpinnerBlock)
                add(mSceneSpinnerBlock)
                add(mAreaSpinnerBlock)
                add(mAlarmSpinnerBlock)

                add(mTaiseiaModeBlock)
                add(mTaiseiaTempBlock)
                add(mTaiseiaFanBlock)
                add(mThermoModeBlock)
                add(mThermoCoolTempBlock)
                add(mThermoHeatTempBlock)
                add(mThermo15ModeBlock)
                add(mThermo15CoolTempBlock)
                add(mThermo15HeatTempBlock)
            }


            // These setup calls come only after every view lookup above. Any lateinit field they
            // read must already be assigned, or Kotlin throws on access.
            initActionTypeSpinner()
            initModeSpinner()
            initSceneSpinner()
            initAreaSpinner()
            setExtraSpinnerWithSwitchOnPeriods()
            // The safe call never skips. Both seekbars are non-null types once assigned, so both
            // setup functions always run.
            mSaturationSeekbar?.let { mSeekBar -> setupSaturationSeekbar(mSeekBar) }
            mBrightnessSeekbar?.let { mSeekBar -> setupBrightnessSeekbar(mSeekBar) }
            setupTaiseiaData()
            setupThermoData()
            setupThermo15Data()
            // Runs after the seekbar and thermostat setup calls, so the drawable is only available
            // from this point on.
            currentColorDrawable = mActualColor?.background as GradientDrawable?

            initPresetColor(this@apply)
            // Every save path finishes the activity, with two exceptions. A thermostat "on" action
            // whose cool setpoint is below its heat setpoint shows a warning and keeps the screen
            // open. A device action with no valid device selection does nothing at all. In every
            // other case, a null produceActionString() sets no result, but the activity still
            // finishes.
            mSaveButton.setOnClickListener {

                // A fresh Intent on each click, so extras from an earlier blocked attempt never
                // carry over.
                var mIntent = Intent()
                when (mActionTypeSpinner.selectedItem) {
                    DEVICE_ACTION -> {
                        // selectedItemPosition is -1 when nothing is selected. The size check
                        // stops an out-of-range index when the shown list is shorter than the
                        // spinner's entries. If either check fails, this branch has no else, so
                        // the click is ignored.
                        if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                            &&  mDeviceSpinner.selectedItemPosition != -1 ) {
                            val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]

                            // Only thermostat devices get extra checks. All other device types are
                            // saved directly.
                            if (device.type == "device_type.thermostat") {
                                // A thermostat device with typeID "100" is saved without the
                                // cool/heat setpoint comparison, whatever the action or mode.
                                if (device.typeID == "100") {
                                    produceActionString()?.let {
                                        // The new action string and the unmodified mSceneAction
                                        // are returned together in one result.
                                        mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                        mIntent.putExtra(
                                                SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                mSceneAction
                                        )
                                        requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                    }
                                    finishCurrentActivity()
                                } else {
                                    //If Action Spinner Selected is ON for Thermostat
                                    if (mActionSpinner.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                        //In modes 0 and 3 the cool setpoint must not be below the heat setpoint
                                        if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                            // Only raw seekbar progress is compared, so both
                                            // seekbars must share the same scale and offset. For
                                            // example, cool at 20 and heat at 22 shows the warning
                                            // and saves nothing, while equal values are accepted.
                                            if (mThermoCoolTempSeekbar.progress < mThermoHeatTempSeekbar.progress) {
                                                val mMaterBuilder = AlertDialog.Builder(this@EditActionFragment.context)
                                                mMaterBuilder.setTitle("")
                                                mMaterBuilder.setMessage(com.garlenex.fourSecure.R.string.v2_mg_thermostat_heat_cool_apart)

                                                val dialog = mMaterBuilder.create()
                                                // The dialog is registered in mDialogs before it is
                                                // shown.
                                                mDialogs.add(dialog)
                                                dialog.show()

                                                // These apply even though they follow show(). The
                                                // user can dismiss the warning by tapping outside
                                                // it, then adjust the seekbars and save again.
                                                dialog.setCancelable(true)
                                                dialog.setCanceledOnTouchOutside(true)

                                            } else {
                                                produceActionString()?.let {
                                                    mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                                    mIntent.putExtra(
                                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                            mSceneAction
                                                    )
                                                    requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                                }
                                                finishCurrentActivity()
                                            }
                                        } else {
                                            produceActionString()?.let {
                                                mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                                mIntent.putExtra(
                                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                        mSceneAction
                                                )
                                                requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                            }
                                            finishCurrentActivity()
                                        }
                                    } else {
                                        produceActionString()?.let {
                                            mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                            mIntent.putExtra(
                                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                    mSceneAction
                                            )
                                            requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                        }
                                        finishCurrentActivity()
                                    }
                                }
                            } else {
                                produceActionString()?.let {
                                    mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                    mIntent.putExtra(
                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                            mSceneAction
                                    )
                                    requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                }
                                finishCurrentActivity()
                            }
                        }
                    }
                    // Unlike the device branch, an invalid group selection does not block saving.
                    // It falls through to the plain save further down.
                    GROUP_ACTION -> {
                        if (mCurrentShownGroupList.size > mGroupSpinner.selectedItemPosition
                            && mGroupSpinner.selectedItemPosition != -1) {
                            val mGroup = mCurrentShownGroupList[mGroupSpinner.selectedItemPosition]
                            // Groups are matched on mType "thermostat", while devices use type
                            // "device_type.thermostat". Groups have no typeID exception, so every
                            // thermostat group gets the setpoint check when switched on.
                            if (mGroup.mType == "thermostat") {
                                //If Action Spinner Selected is ON for Thermostat
                                if (mActionSpinner.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                    //In modes 0 and 3 the cool setpoint must not be below the heat setpoint
                                    if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                        // Same rule as the device branch. Cool progress below heat
                                        // progress shows the warning, and nothing is saved or
                                        // finished.
                                        if (mThermoCoolTempSeekbar.progress < mThermoHeatTempSeekbar.progress) {
                                            val mMaterBuilder = AlertDialog.Builder(this@EditActionFragment.context)
                                            mMaterBuilder.setTitle("")
                                            mMaterBuilder.setMessage(com.garlenex.fourSecure.R.string.v2_mg_thermostat_heat_cool_apart)

                                            val dialog = mMaterBuilder.create()
                                            mDialogs.add(dialog)
                                            dialog.show()

                                            dialog.setCancelable(true)
                                            dialog.setCanceledOnTouchOutside(true)

                                        } else {
                                            produceActionString()?.let {
                                                mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                                mIntent.putExtra(
                                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                        mSceneAction
                                                )
                                                requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                            }
                                            finishCurrentActivity()
                                        }
                                    } else {
                                        produceActionString()?.let {
                                            mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                            mIntent.putExtra(
                                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                    mSceneAction
                                            )
                                            requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                        }
                                        finishCurrentActivity()
                                    }
                                } else {
                                    produceActionString()?.let {
                                        mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                        mIntent.putExtra(
                                                SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                mSceneAction
                                        )
                                        requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                    }
                                    finishCurrentActivity()
                                }
                            } else {
                                produceActionString()?.let {
                                    mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                    mIntent.putExtra(
                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                            mSceneAction
                                    )
                                    requireActivity().setResult(Activity.RESULT_OK, mIntent)
                                }
                                finishCurrentActivity()
                            }
                        } else {
                            produceActionString()?.let {
                                mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                                mIntent.putExtra(
                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                        mSceneAction
                                )
                                requireActivity().setResult(Activity.RESULT_OK, mIntent)
                            }
                            finishCurrentActivity()
                        }
                    }
                    else -> {
                        produceActionString()?.let {
                            mIntent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, it)
                            mIntent.putExtra(
                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                    mSceneAction
                            )
                            requireActivity().setResult(Activity.RESULT_OK, mIntent)
                        }
                        finishCurrentActivity()
                    }
                }
            }
            // Finishes without calling setResult. The caller therefore sees RESULT_CANCELED unless
            // a result was set earlier.
            mCancelButton.setOnClickListener {
                finishCurrentActivity()
            }
        }

        return rootView
    }

}
