package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

class EditTriggerFragment : CommandFragment() {

    // View
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mTemperatureBlock: View
    private lateinit var mHumidityBlock: View
    private lateinit var mPowerBlock: View
    private lateinit var mRegionBlock: View
    private lateinit var mLuxBlock: View
    private lateinit var mDCforaWhileactionBlock: View
    private lateinit var mAQSBlock: View


    private lateinit var mCondition: ParsedRuleCondition
    private var mCurrentShownDeviceList = arrayListOf<Device>()

    // Fills the device spinner for the selected trigger type, shows the matching condition
    // blocks and restores the saved device and motion region selection.
    private fun setDeviceSpinnerWithDevicesList() {
        var haDevices = listOf<Device>()
        val triggerType = mTriggerTypeSpinner.selectedItem
        if (triggerType == Triggers.DC_OPEN || triggerType == Triggers.DC_CLOSE
                || triggerType == Triggers.DC_OPEN_For_Awhile  || triggerType == Triggers.DC_CLOSE_For_Awhile
        ) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.door_contact" }
        }
        else if (triggerType == Triggers.AIR_QUALITY_CO2) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.aqs" || it.type == "device_type.co2_detector" }
        }
        else if (triggerType == Triggers.AIR_QUALITY_INDEX) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.aqs" }
        }
        else if (triggerType == Triggers.MOTION) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                // Which device types count as motion sources depends on the active flavor, so the
                // motion list differs between builds.
                if(FlavorFactory.getFlavorInstance().isFilterBlaupunktMotionDevice()) {
                    it.type == "device_type.pir" || it.type == "device_type.svgs" || it.type == "device_type.glass"
                            || it.type == "device_type.ir_camera" || it.type == "device_type.ir_camcoder"|| it.type == "device_type.out_view"
                } else  {
                    if(FlavorFactory.getFlavorInstance().isEnableMotionDetected()){
                        it.type == "device_type.pir" || it.type == "device_type.svgs" || it.type == "device_type.glass"
                            || it.type == "device_type.ipcam"
                    }else{
                        it.type == "device_type.pir" || it.type == "device_type.svgs" || it.type == "device_type.glass"
                    }
                }
            }
        }
        else if (triggerType == Triggers.NO_MOTION) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.pir" }
        }
        else if (triggerType == Triggers.SCENE_BUTTON) {
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.wss" }
        }
        else if (triggerType == Triggers.VDP_BUTTON_PRESSED) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.vdp"
            }
        }
        else if (triggerType == Triggers.TEMP_ABOVE || triggerType == Triggers.TEMP_BELOW) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.temperature_sensor" || it.type == "device_type.room_sensor"
                        || it.type == "device_type.radiator" || it.type == "device_type.thermostat"
                        || it.type == "device_type.taiseia_hvac" || it.type == "device_type.lmht"
            }
        }
        else if (triggerType == Triggers.HUMIDITY_ABOVE || triggerType == Triggers.HUMIDITY_BELOW) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.room_sensor" || it.type == "device_type.lmht"
            }
        }
        else if (triggerType == Triggers.POWER_CONSUMPTION) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.power_meter" || it.type == "device_type.power_switch_meter" ||
                        it.type == "device_type.dimmer_meter"
            }
        }
        else if (triggerType == Triggers.LUX_ABOVE || triggerType == Triggers.LUX_BELOW ) {
            haDevices = DevicesCenter.getInstace().devices.filter {
                it.type == "device_type.light_meter" || it.type == "device_type.lmht" || it.type == "device_type.lmht"
            }
        }
        else if (triggerType == Triggers.DIDO_OPEN || triggerType == Triggers.DIDO_CLOSE ){
            haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dido50" }
        }
        else if (triggerType ==  Triggers.DIO52_DI_OPEN||triggerType ==  Triggers.DIO52_DI_CLOSE){
            var devices_list = mutableListOf<Device>()
            val devices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dio52_di"}
            devices.forEach { device->
                val re_sid = device.sid.dropLast(2)
                val deviceDo = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate).filter { it.type == "device_type.dio52_do" &&
                        it.sid.startsWith(re_sid)
                }
                // Only the first matching DO device is checked, and the DI device is offered only
                // when that DO reports mode "2".
                if ( deviceDo[0].getDIO52Mode() == "2" ){
                    devices_list.add(device)
                }
            }
            haDevices = devices_list

        }
        // Emptied before refilling so rows from an earlier trigger type or area never linger.
        mCurrentShownDeviceList.clear()

        // Every condition block is hidden first so that a block left over from the previous
        // trigger type never stays visible.
        mDeviceSpinnerBlock.visibility = View.GONE
        mSceneButtonSpinnerBlock.visibility = View.GONE
        mTemperatureBlock.visibility = View.GONE
        mHumidityBlock.visibility = View.GONE
        mPowerBlock.visibility = View.GONE
        mRegionBlock.visibility = View.GONE
        mLuxBlock.visibility = View.GONE
        mAQSBlock.visibility = View.GONE
        mDCforaWhileactionBlock.visibility = View.GONE

        // With no candidate devices, all blocks stay hidden and the spinner keeps its previous
        // adapter and listener.
        if (haDevices.isEmpty()) return

        val areaName = mAreaSpinner.selectedItem as String
        val areaId = areaName.toAreaValue()
        // Devices are narrowed to the selected area by comparing the area's numeric value as a
        // string with each device's area.
        mCurrentShownDeviceList = haDevices.filter { it.area == areaId.toString() } as ArrayList<Device>

        if (mCurrentShownDeviceList.isNotEmpty()) {
            mDeviceSpinnerBlock.visibility = View.VISIBLE

            if (triggerType == Triggers.SCENE_BUTTON) {
                mSceneButtonSpinnerBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.TEMP_ABOVE || triggerType == Triggers.TEMP_BELOW) {
                mTemperatureBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.HUMIDITY_ABOVE || triggerType == Triggers.HUMIDITY_BELOW) {
                mHumidityBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.POWER_CONSUMPTION) {
                mPowerBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.LUX_ABOVE || triggerType == Triggers.LUX_BELOW) {
                mLuxBlock.visibility = View.VISIBLE

            } else if (triggerType == Triggers.AIR_QUALITY_INDEX || triggerType == Triggers.AIR_QUALITY_CO2) {
                mAQSBlock.visibility = View.VISIBLE
            } else if (triggerType == Triggers.MOTION) {
                // Shown for every motion trigger, but the device listener below decides the final
                // visibility once a row is selected.
                mRegionBlock.visibility = View.VISIBLE
            }else if (triggerType == Triggers.DC_OPEN_For_Awhile  || triggerType == Triggers.DC_CLOSE_For_Awhile) {
                mDCforaWhileactionBlock.visibility = View.VISIBLE
            }


            val deviceNames = mCurrentShownDeviceList.toAreaZoneDescriptionList()

            val dataAdapter = DeviceListSpinnerAdapter(context,
                R.layout.device_list_row_action_spinner, deviceNames)
            dataAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
            // The adapter gets the same list it shows, so row positions map directly onto
            // mCurrentShownDeviceList.
            dataAdapter.setDevices(mCurrentShownDeviceList)
            mDeviceSpinner.adapter = dataAdapter

            // When editing an existing condition, the saved area and zone pick the initial row; a
            // new condition starts at the first device.
            if (!mCondition.mEmptyRuleCondition) {
                val area = mCondition.mArea
                mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(area, mCondition.mZone))
            } else mDeviceSpinner.setSelection(0)

            mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

                    // The region block appears only for camera devices when the flavor enables
                    // motion detection, so this listener can hide the block that was shown for the
                    // motion trigger below.
                    if (mTriggerTypeSpinner.selectedItem == Triggers.MOTION && FlavorFactory.getFlavorInstance().isEnableMotionDetected() ) {
                        val device = mCurrentShownDeviceList.get(i)
                        if(device.type == "device_type.ipcam"){
                            mRegionBlock.visibility = View.VISIBLE
                            // The saved region is restored only when the highlighted row is the
                            // device the saved condition refers to; any other camera starts at the
                            // first region.
                            val equalDevoce =  i == mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea, mCondition.mZone)
                            if (mCondition.mEmptyRuleCondition || mCondition.mMotionRegion.equals("") || !equalDevoce){
                                mRegionSpinner.setSelection(0)
                            }else{
                                // The saved region is 1-based while spinner positions are 0-based,
                                // so a stored "3" selects position 2.
                                mRegionSpinner.setSelection(mCondition.mMotionRegion.toInt()-1)

                            }

                        }else{
                            mRegionBlock.visibility = View.GONE
                        }
                    }else{
                        mRegionBlock.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
        }
    }
}
