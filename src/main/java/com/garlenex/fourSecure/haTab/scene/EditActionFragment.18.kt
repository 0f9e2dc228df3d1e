package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.SeekBar
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import java.util.ArrayList

class EditActionFragment: CommandFragment() {
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private var mCurrentShownDeviceList = ArrayList<Device>()

    // Thermostat
    private var mThermoCurMode = 0
    private fun setupThermoData(){
        mThermoModeAuto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // mThermoCurMode holds the mode that is on (0 auto, 1 cool, 2 heat, 3 away). Only
                // that one toggle is unchecked, so the others must already be off.
                when(mThermoCurMode){
                    1 -> mThermoModeCool.isChecked = false
                    2 -> mThermoModeHeat.isChecked = false
                    3 -> mThermoModeAway.isChecked = false
                }
                mThermoCurMode = 0
                // Clicking a ToggleButton flips it, so clicking the mode that is already on would
                // turn it off. Forcing it back to checked keeps exactly one mode on.
                mThermoModeAuto.isChecked = true
                mThermoCoolTempBlock.visibility  = View.VISIBLE
                mThermoHeatTempBlock.visibility  = View.VISIBLE

                // Both seek bars get their max reset on every mode change, so switching the
                // temperature format takes effect the next time a mode is picked.
                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    // Celsius cool range is progress 0..21 plus 11, so 11..32 °C. For example,
                    // progress 10 shows 21 °C.
                    mThermoCoolTempSeekbar.max = 21
                    // Celsius heat range is progress 0..21 plus 9, so 9..30 °C.
                    mThermoHeatTempSeekbar.max = 21

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                }
            }
        })




        mThermoModeCool.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0 ->mThermoModeAuto.isChecked = false
                    2 ->mThermoModeHeat.isChecked = false
                    3 ->mThermoModeAway.isChecked = false
                }
                mThermoCurMode = 1
                mThermoModeCool.isChecked = true

                mThermoCoolTempBlock.visibility = View.VISIBLE
                // Cool mode only needs the cool setpoint, so the heat block is hidden.
                mThermoHeatTempBlock.visibility = View.GONE

                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                }
            }
        })

        mThermoModeHeat.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0->mThermoModeAuto.isChecked = false
                    1->mThermoModeCool.isChecked = false
                    3->mThermoModeAway.isChecked = false
                }
                mThermoCurMode = 2
                mThermoModeHeat.isChecked = true

                mThermoHeatTempBlock.visibility = View.VISIBLE
                // Heat mode only needs the heat setpoint, so the cool block is hidden.
                mThermoCoolTempBlock.visibility = View.GONE

                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoHeatTempSeekbar.max = 21
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                }
            }
        })

        mThermoModeAway.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0->mThermoModeAuto.isChecked = false
                    1->mThermoModeCool.isChecked = false
                    2->mThermoModeHeat.isChecked = false
                }
                mThermoCurMode = 3
                mThermoModeAway.isChecked = true


                // Away shows both setpoints, just like auto.
                mThermoCoolTempBlock.visibility = View.VISIBLE
                mThermoHeatTempBlock.visibility = View.VISIBLE

                if(GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoHeatTempSeekbar.max = 21

                    mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                    mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                }

            }
        })

        mThermoCoolTempSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            // Runs on every progress change, including ones not made by the user, because fromUser
            // is ignored.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if(GlobalInfo.sTempertureFormat == "F"){
                    // Fahrenheit text is built by the helper from the raw progress and the cool
                    // lower bound. Cool and heat pass different bounds, so each needs its matching
                    // constant.
                    mThermoCoolTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_COOL)
                }else{
                    mThermoCoolTempText.text = (seekBar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        mThermoHeatTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // For a device action, the radiator check uses the selected device's type.
                // Otherwise it compares the group type spinner's label with the radiator string.
                if(mActionTypeSpinner.selectedItem == DEVICE_ACTION){
                    // Assumes mCurrentShownDeviceList is in the same order as the device spinner's
                    // items. The selected position indexes straight into it, so a position past
                    // the list's end would throw.
                    val selectedDevice = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                    if(selectedDevice.type == "device_type.radiator"){
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            // Radiators step by half a degree starting at 5
                            mThermoHeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(selectedDevice, (5 + (seekBar.progress.toFloat()/2)).toString(), resources)
                        }

                    }else{
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                        }else{
                            mThermoHeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(selectedDevice, (seekBar.progress + 9).toString(), resources)
                        }
                    }

                }else{
                    if(mGroupTypeSpinner.selectedItem == getString(R.string.v2_de_type_radiator)){
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            // A group has no single device, so the value is shown with a plain °C
                            // suffix instead of a device's measurement unit.
                            mThermoHeatTempText.text = (5 + (seekBar.progress.toFloat()/2)).toString() + resources.getString(R.string.v2_degree_c)
                        }
                    }else{
                        if(GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                        }else{
                            mThermoHeatTempText.text = (seekBar.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }



}
