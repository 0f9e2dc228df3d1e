package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter

class EditActionFragment: CommandFragment() {

    companion object {
        private val UPIC_APPLIANCE1_INDEX = 0
        private var UPIC_APPLIANCE2_INDEX = -1
        private var UPIC_APPLIANCE3_INDEX = -1
        private var UPIC_APPLIANCE4_INDEX = -1
        private var UPIC_APPLIANCE5_INDEX = -1
    }

    lateinit var mSceneAction: SceneAction

    private lateinit var mActionSpinner: Spinner
    private lateinit var  mSceneSpinner: Spinner
    private lateinit var  mAlarmSpinner: Spinner
    private lateinit var  mExtraAttributeSpinner: Spinner
    private lateinit var mTimePicker: TimePicker

    private lateinit var mBrightnessTextView: TextView
    private lateinit var mBrightnessSeekbar: SeekBar
    private var mBrightnessSeekLastPos: Int = 0

    private lateinit var  mAlarmSpinnerBlock: View


    private fun initSceneSpinner() {
        val scenes = ArrayList<String>()
        // Loop through all existing scenes and add their names to the 'scenes' list
        for (scene in ScenesCenter.instace.scenes) {
            scenes.add(scene.mName)
        }
        // With no scenes, no adapter is set and the spinner keeps whatever it had.
        if (!scenes.isEmpty()) {
            val scenesArray: Array<String> = scenes.toTypedArray()
            val adapter = ArrayAdapter(
                context,
                R.layout.spinner_text,
                scenesArray
            )
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mSceneSpinner.adapter = adapter

            // select currently selected scene or scene one by default
            if (mSceneAction.mEmptyAction || mSceneAction.mActionResult.sceneNo == "") {
                mSceneSpinner.setSelection(0)
            } else {
                var found = false

                // Loop through scenes to find and set the selected scene
                for (scene in ScenesCenter.instace.scenes) {
                    // The stored scene number is padded to five digits before it is compared with
                    // mNo.
                    if (scene.mNo == toFiveDigitSceneNumber(mSceneAction.mActionResult.sceneNo)) {
                        found = true

                        // The adapter was built from this same list in the same order, so the list
                        // index is also the spinner row.
                        mSceneSpinner.setSelection(ScenesCenter.instace.scenes.indexOf(scene))
                        break
                    }
                }
                if (!found) {
                    // scene not found, select first one
                    mSceneSpinner.setSelection(0)
                }
            }
        }
    }

    // fills the alarm spinner according to the device type
    private fun setAlarmSpinner(type: String) {
        // The block is shown even for device types no branch handles, in which case the spinner
        // keeps its previous adapter.
        mAlarmSpinnerBlock.setVisibility(View.VISIBLE)
        when (type) {
            "device_type.temperature_sensor", "device_type.radiator", "device_type.thermostat", "device_type.taiseia_hvac" -> {
                var alarmSpinnerItems =
                    arrayOf(
                        getString(R.string.v2_cid_1158), getString(R.string.v2_cid_1159)
                    )

                val isRuleTriggerAlarm_Secom = FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()
                if (isRuleTriggerAlarm_Secom) {
                    alarmSpinnerItems =
                        arrayOf(
                            getString(R.string.v2_cid_1173),
                            getString(R.string.v2_cid_1174)
                        )
                }

                val adapter = ArrayAdapter(
                    context,
                    R.layout.spinner_text,
                    alarmSpinnerItems
                )
                adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = adapter
                var index = 0
                // Temperature codes map TSH to row 0 and TSL to row 1; any other code selects row
                // 0. The flavor swaps only the labels, not the row order.
                when (mSceneAction.mActionResult.alarm) {
                    "TSL" -> index = 1
                    "TSH" -> index = 0
                }
                mAlarmSpinner.setSelection(index)
            }

            "device_type.lmht", "device_type.room_sensor" -> {
                var alarmSpinnerItems =
                    arrayOf(
                        getString(R.string.v2_cid_1158),
                        getString(R.string.v2_cid_1159),
                        getString(R.string.v2_cid_1171),
                        getString(R.string.v2_cid_1172)
                    )
                val isRuleTriggerAlarm_Secom = FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()
                if (isRuleTriggerAlarm_Secom){
                    alarmSpinnerItems = arrayOf(
                        getString(R.string.v2_cid_1173),
                        getString(R.string.v2_cid_1174),
                        getString(R.string.v2_cid_1171),
                        getString(R.string.v2_cid_1172)
                    )
                }
                val adapter = ArrayAdapter(
                    context,
                    R.layout.spinner_text,
                    alarmSpinnerItems
                )
                adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = adapter
                var index = 0
                // Humidity codes take rows 2 and 3 after the two temperature rows; unknown codes
                // select row 0.
                when (mSceneAction.mActionResult.alarm) {
                    "TSL" -> index = 1
                    "TSH" -> index = 0
                    "HMH" -> index = 2
                    "HML" -> index = 3
                }

                mAlarmSpinner.setSelection(index)
            }

            "device_type.power_meter", "device_type.power_switch_meter", "device_type.dimmer_meter" ->
            {
                val alarmSpinnerItems =
                        arrayOf(
                            getString(R.string.v2_cid_1170))
                val adapter = ArrayAdapter(
                    context,
                    R.layout.spinner_text,
                    alarmSpinnerItems
                )
                adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = adapter

                // Power meters offer a single alarm, so the first row is the only choice.
                mAlarmSpinner.setSelection(0)
            }
        }
    }

    private fun setExtraSpinnerWithSwitchOnPeriods() {

        // The loop runs over the labels array, so periods_numbs must have at least as many
        // entries, paired by index, e.g. 1 and "minute" give "1 minute".
        val periods =
            arrayOfNulls<String>(resources.getStringArray(R.array.action_switch_on_periods).size)
        // build array of switch periods, format is "No. name" like "1 minute"
        for (i in periods.indices) {
            val no = resources.getIntArray(R.array.periods_numbs)[i]
            val label = resources.getStringArray(R.array.action_switch_on_periods)[i]
            periods[i] = "$no $label"
        }

        val adapter = ArrayAdapter(
            context,
            R.layout.spinner_text,
            periods
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraAttributeSpinner.adapter = adapter
        // A new action starts at the first period and skips the brightness restore.
        if (mSceneAction.mEmptyAction) {
            mExtraAttributeSpinner.setSelection(0)
        } else {
            val switchOn = mSceneAction.mActionResult.switchOnTime
            mExtraAttributeSpinner.setSelection(getSwitchOnTimeIndex(switchOn))
            val sValue: Int? = mSceneAction.mActionResult.hueBrightnessLevel.toIntOrNull()
            if (sValue != null) {
                // Brightness is stored as a percentage and the seek bar moves in steps of ten:
                // "75" puts the bar at 7 but the label still reads "75%". A non-numeric value
                // leaves bar and label unchanged.
                val seekBarValue = sValue/10

                mBrightnessSeekbar.setProgress(seekBarValue)
                mBrightnessSeekLastPos = mBrightnessSeekbar.getProgress()
                mBrightnessTextView.text = "${mSceneAction.mActionResult.hueBrightnessLevel}" + "%"
            }
        } }


    private fun setExtraSpinnerWithSwitchUntilPeriods() {
        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)

        if (mSceneAction.mActionResult != null) {
            if (!mSceneAction.mActionResult.switchOnUntilTime.equals("")) {
                val from = mSceneAction.mActionResult.switchOnUntilTime

                // switchOnUntilTime is read as "HHmm": "0730" gives hour 7, minute 30. A value
                // under two characters or with non-digits throws.
                val time = from.substring(2)
                mTimePicker.setMinute(time.toInt())
                val hours = from.substring(0, 2)
                mTimePicker.setHour(hours.toInt())
            }
        }

        mTimePicker.setOnTimeChangedListener { _, _, _ -> }
    }

    private fun setExtraSpinnerWithUPICButtons(type: ArrayList<Char?>, actionindex: Int) {
        val selectedItemPosition = mActionSpinner.selectedItemPosition
        val isSecomUPIC = FlavorFactory.getFlavorInstance().isSecomUPIC()
        var resID = R.array.action_upic_appliance_tv_setopbox_buttons
        if (isSecomUPIC){
            resID = UPIC_APPLIANCE1_INDEX
            // Appliance 2 to 5 indices are -1 here, so those checks match only when the spinner
            // reports -1, i.e. nothing is selected.
            if(selectedItemPosition == UPIC_APPLIANCE1_INDEX || selectedItemPosition == UPIC_APPLIANCE4_INDEX){
                resID = R.array.action_upic_appliance_tv_setopbox_buttons_secom
            }else if (selectedItemPosition == UPIC_APPLIANCE3_INDEX){
                resID = R.array.action_upic_appliance_audioplayer_buttons_secom
            }else if(selectedItemPosition == UPIC_APPLIANCE2_INDEX){
                resID = R.array.action_upic_appliance_ac_buttons_secom
            }else if(selectedItemPosition == UPIC_APPLIANCE5_INDEX){
                resID = R.array.action_upic_appliance_ac_fan_buttons_secom
            }
        }else{
            // Throws if the selected row is -1 or past the end of type, so type needs one entry
            // per action spinner row. A null or unknown code falls through to the TV/set-top box
            // buttons.
            val entry = type[selectedItemPosition] //get appliance type of current selected appliance

            when (entry) {
                'A', 'B' -> resID =
                    R.array.action_upic_appliance_tv_setopbox_buttons

                'C' -> resID =
                    R.array.action_upic_appliance_audioplayer_buttons

                'D' -> resID =
                    R.array.action_upic_appliance_ac_buttons

                'E' -> resID =
                    R.array.action_upic_appliance_ac_fan_buttons

                else -> resID =
                    R.array.action_upic_appliance_tv_setopbox_buttons
            }
        }

        val adapter: ArrayAdapter<*> = ArrayAdapter.createFromResource(
            context, resID, R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraAttributeSpinner.adapter = adapter
        if (mSceneAction.mEmptyAction) {
            mExtraAttributeSpinner.setSelection(0)
        } else {
            //this action has been assigned previously
            if (mActionSpinner.selectedItemPosition == actionindex) //which is the previously assigned action
                // The saved button index is restored only while the action spinner still shows the
                // action it was saved for; any other appliance starts at its first button.
                mExtraAttributeSpinner.setSelection(mSceneAction.mActionResult.upicApplianceButtonIndex)
            else mExtraAttributeSpinner.setSelection(0)
        }
    }

}
