package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.SceneAction

class EditActionFragment : CommandFragment() {
    // GUI
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mActionSpinnerBlock: View
    var mDevice: Device? = null
    internal lateinit var mSceneAction: SceneAction
    private var mCurrentShownDeviceList: ArrayList<Device> = arrayListOf()

    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mAlarmSpinnerBlock: View


    /**
     * Rebuilds the device spinner for the chosen action type and area. Every dependent block is
     * hidden first, and only the device block is shown again, so the action, alarm and colour
     * blocks reappear only once a device is selected.
     */
    private fun setDeviceSpinnerWithDevicesList() {
        val selectedArea = (mAreaSpinner.selectedItem as String).toAreaValue()
        val fullDeviceList = when (mActionTypeSpinner.selectedItem) {
            DEVICE_ACTION -> {
                DevicesCenter.getInstace().devices.filter {
                    // A dio52_do device counts only when its DIO52 mode is "2"; in any other mode
                    // it is left out of device actions.
                    it.type == "device_type.power_switch_sensor" ||
                            it.type == "device_type.power_switch_meter" ||
                            it.type == "device_type.dimmer" ||
                            it.type == "device_type.dimmer_meter" ||
                            it.type == "device_type.shutter" ||
                            it.type == "device_type.window_covering" ||
                            it.type == "device_type.upic" ||
                            it.type == "device_type.hue" ||
                            it.type == "device_type.door_lock" ||
                            ("device_type.dido50" == it.type) ||
                            ("device_type.dio52_do" == it.type && it.getDIO52Mode() == "2") ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.thermostat" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.vcm"
                }
            }
            ALARM -> {
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.thermostat" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.temperature_sensor" ||
                            it.type == "device_type.room_sensor" ||
                            it.type == "device_type.power_switch_meter" ||
                            it.type == "device_type.dimmer_meter" ||
                            it.type == "device_type.power_meter" ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.lmht"
                }
            }
            REQUEST_VIDEO -> {
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.ipcam" ||
                            it.type == "device_type.vdp"
                }
            }
            REQUEST_IMAGE, REQUEST_IMAGE_NO_FLASH -> {
                DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.ir_camera" ||
                            it.type == "device_type.ir_camcoder" ||
                            it.type == "device_type.out_view"
                }
            }
            else -> {
                // An unrecognised action type gives an empty list, so every block stays hidden.
                ArrayList<Device>()
            }
        }

        // hide relative view first
        mCurrentShownDeviceList.clear()
        // Hiding everything before deciding what to show stops blocks from the previous type or
        // device from lingering.
        mDeviceSpinnerBlock.visibility = View.GONE
        mGroupSpinnerBlock.visibility = View.GONE
        mActionSpinnerBlock.visibility = View.GONE
        mExtraAttributeSpinnerBlock.visibility = View.GONE
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mBrightnessBlock.visibility = View.GONE
        mAlarmSpinnerBlock.visibility = View.GONE

        // Areas are compared by their string form, so devices are matched on text rather than on
        // the area value itself.
        if (fullDeviceList.isNotEmpty()) {
            // refresh device spinner
            mCurrentShownDeviceList = ArrayList(
                    fullDeviceList.filter { it.area.toString() == selectedArea.toString() }
            )
            if (mCurrentShownDeviceList.isNotEmpty()) {
                mDeviceSpinnerBlock.visibility = View.VISIBLE
                // set zone in area value
                val area_list = mCurrentShownDeviceList.toAreaZoneDescriptionList()
                // create device list adapter
                val spinnerAdapter = DeviceListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, area_list)
                spinnerAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                spinnerAdapter.setDevices(mCurrentShownDeviceList)
                // The adapter and the listener both index mCurrentShownDeviceList, so spinner
                // positions map directly to devices.
                mDeviceSpinner.adapter = spinnerAdapter
                mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // get select device zone
                        mDevice = mCurrentShownDeviceList[position]
                        LogUtils.d("acme.app", "[EditActionFragment][setDeviceSpinnerWithDevicesList] onItemSelected device = $mDevice")
                        // device action
                        if (mActionTypeSpinner.selectedItem == DEVICE_ACTION) {
                            // mDevice was assigned just above, so the !! cannot throw here.
                            setActionSpinnerWithDeviceType(mDevice!!.type)
                        } else if (mActionTypeSpinner.selectedItem == ALARM) {
                            setAlarmSpinner(mDevice!!.type)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }

                // When editing an existing action, the saved device is preselected by its area and
                // zone; a new action starts on the first device.
                if(!mSceneAction.getMEmptyAction()) {
                    val defaultArea = mSceneAction.getMActionResult().area
                    mDeviceSpinner.setSelection( findDeviceIndex(mCurrentShownDeviceList, defaultArea, mSceneAction.getMActionResult().zone) )
                }else{
                    mDeviceSpinner.setSelection(0)
                }
            }
        }
    }

    /**
     * Maps a stored switch-on time to its spinner index. Values with a ':' prefix take indexes 0
     * to 10, and plain values take 11 to 19. For example, ":50" gives 5 and "10" gives 15. Any
     * unknown value falls back to 0.
     */
    private fun getSwitchOnTimeIndex(time_sec: String):Int{
        return when(time_sec){
            "2" -> 11
            "3" -> 12
            "4" -> 13
            "5" -> 14
            "10" -> 15
            "15" -> 16
            "20" -> 17
            "25" -> 18
            "30" -> 19
            ":5" -> 0
            ":10" -> 1
            ":20" -> 2
            ":30" -> 3
            ":40" -> 4
            ":50" -> 5
            ":60" -> 6
            ":70" -> 7
            ":80" -> 8
            ":90" -> 9
            ":100" -> 10
            else -> 0
        }
    }

    /**
     * An entry matches when it equals timeValue once every ':' is removed, so an entry written
     * "1:30" would match "130". If nothing matches, index 0 is returned and the first period is
     * selected.
     */
    private fun toSwitchOnUntilTimeIndex(timeValue: String): Int {
        val timeArray = resources.getStringArray(R.array.internal_action_switch_until_periods)
        for(i in timeArray.indices){
            val time = timeArray[i]
            if( timeValue == time.replace(":","") ){
                return i
            }
        }

        return 0
    }
}
