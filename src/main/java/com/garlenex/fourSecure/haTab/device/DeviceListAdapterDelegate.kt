/*
 * Does the row work of a device list for a RecyclerView adapter: the host adapter passes view
 * creation and binding here, and the delegate sends device commands through the polling command
 * fragment it was given. Binding resets every shared part of a recycled row. It then sets the
 * name, icons and fault markers, the favourite box, and one control picked by device type, or only
 * status text when isAllDevicesRow is set. Switch toggles update the Device object before the
 * request goes out. Each request wraps any listener the caller passes in a
 * DeviceControlResponseListener and a DeviceControlErrorListener.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.android.volley.Response
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.deviceDetail.DeviceDetailActivity
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ShutterControlWarningDialog
import org.json.JSONException
import org.json.JSONObject

/**
 * Binds device rows (device_list_row) for a host adapter: name, area and type, icon, fault icons,
 * favourite box, and the one dynamic control the device type offers. Controls send
 * PANEL_DEVICE_CONTROL (or the thermostat and Taiseia commands through their controllers).
 */
class DeviceListAdapterDelegate(internal val mCommandFragment: PollingCommandFragment, internal val mAdapter: RecyclerView.Adapter<*>) {

    /**
     * Rows of the all-devices list show the device status as text and no controls.
     */
    var isAllDevicesRow: Boolean = false

    /**
     * Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
     */
    fun onCreateViewHolder(parent: ViewGroup): DeviceListRowViewHolder {
        val view = LayoutInflater
                .from(mCommandFragment.context)
                .inflate(R.layout.device_list_row, parent, false)
        return DeviceListRowViewHolder(view)
    }

    // Every row uses the same layout.
    fun getItemViewType(device: Device): Int = 0

    fun onBindViewHolder(holder: DeviceListRowViewHolder, device: Device) {
        holder.mNameTextView.text = UIHelper.getDeviceNameOrZone(device)
        holder.mAreaTypeTextView.text = UIHelper.getAreaTypeString(device)
        holder.mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(device))
        // A recycled row may still carry a dimmer's faded icon or base, so both alphas are reset
        // before the type-specific code below sets them again.
        holder.mIcon.alpha = 1f
        holder.mDimmerIconBase.alpha = 0f

        setFaultIcons(holder, device)

        // Each bind installs a new favourite listener for the current device, replacing the one
        // left from the row's previous device.
        holder.mFavoriteIcon.isChecked = FavoritesCenter.getInstace(mCommandFragment.context).isInFavoriteList(device)
        holder.mFavoriteIcon.setOnClickListener(FavoriteIconClickListener(this, device, holder))

        setDeviceDynamicControl(holder, device)

        // Rows without detail were made not clickable by the adapter.
        if (holder.mRootView.isClickable) {
            holder.mRootView.setOnClickListener {
                // Opens the detail screen using the device's sid and type.
                mCommandFragment.startNewActivity(false, DeviceDetailActivity.newIntent(mCommandFragment.requireContext(), device.sid, device.type))
            }
        }
    }

    private fun setFaultIcons(holder: DeviceListRowViewHolder, device: Device) {
        val faults = device.statusFault
        val supervision = faults.contains(Device.STATUS_FAULT_SUPERVISION_ERROR)
        val bypass = device.isBypassed
        val lowBattery = faults.contains(Device.STATUS_FAULT_LOW_BATTERY)
        // Each marker is shown on its own condition, and the wrapper appears when at least one is:
        // a low battery alone shows the wrapper with only that icon.
        holder.mIconFault.visibility = if (supervision) View.VISIBLE else View.GONE
        holder.mIconByPass.visibility = if (bypass) View.VISIBLE else View.GONE
        holder.mIconLowBattery.visibility = if (lowBattery) View.VISIBLE else View.GONE
        holder.mStatusFaultWrapper.visibility = if (supervision || bypass || lowBattery) View.VISIBLE else View.GONE
    }

    private fun setDeviceDynamicControl(holder: DeviceListRowViewHolder, device: Device) {
        // All control types share these views, so they are hidden first to clear whatever a
        // recycled row showed. Each branch turns back on what it needs.
        holder.mToggle.visibility = View.GONE
        holder.mSwitchStatusTextView.visibility = View.GONE
        holder.mRSTSView.visibility = View.GONE
        holder.mIconHueColor.visibility = View.GONE

        // All-devices rows get only the status text, whatever the device type.
        if (isAllDevicesRow) {
            showStatusText(holder, device)
            return
        }

        when (device.type) {
            // Plain on/off devices, door locks included, get just the toggle.
            Device.TYPE_SWITCH, Device.TYPE_POWER_SWITCH_METER, Device.TYPE_DIO52_DO, Device.TYPE_DOOR_LOCK -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SWITCH)
                setSwitchToggle(holder, device)
            }
            Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER, Device.TYPE_HUE -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SEEKBAR)
                setSwitchToggle(holder, device)
                setSeekBar(holder, device)
                // A dimmer that is off shows a fully faded icon, while Hue keeps its icon visible.
                if (device.type != Device.TYPE_HUE && !device.isSwitchedOn) holder.mIcon.alpha = 0f
            }
            Device.TYPE_SHUTTER -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SEEKBAR)
                setSeekBar(holder, device)
                // The shutter icon follows the current level instead of the type icon.
                updateShutterIconDimLevel(holder, device.statusDimLevel.toInt())
            }
            Device.TYPE_WINDOW_COVERING -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS)
                setShutterButtons(holder, device)
            }
            Device.TYPE_THERMOSTAT, Device.TYPE_RADIATOR -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_THERMOSTAT)
                holder.mDynamicControlThermostat.findViewById<TextView>(R.id.temp_text_view)?.text =
                        UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.temperature, mCommandFragment.resources)
                holder.mToggle.visibility = View.VISIBLE
                // Checked unless the mode is off, either exactly or by the off prefix.
                holder.mToggle.isChecked = !device.thermoMode.startsWith(Device.STATUS_THERMO_MODE_OFF_PREFIX) && device.thermoMode != Device.STATUS_THERMO_MODE_OFF
                // The device keeps the mode it was switched to (4 <-> 9004), so the next tap turns it back into it.
                ThermostatController.setToggleHandler(mCommandFragment, View.OnClickListener {
                    if (holder.mToggle.isChecked) device.setSwitchedOn() else device.setSwitchedOff()
                },
                        DeviceControlResponseListener(this, null, device, mCommandFragment, true),
                        DeviceControlErrorListener(this, null, mCommandFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true, holder.mToggle, device)
            }
            Device.TYPE_TAISEIA -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TAISEIA)
                holder.mDynamicControlTaiseia.findViewById<TextView>(R.id.temp_text_view)?.text =
                        UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.taiseiaRoomTemp, mCommandFragment.resources)
                holder.mToggle.visibility = View.VISIBLE
                // Power "1" means on; any other value shows the toggle off.
                holder.mToggle.isChecked = device.taiseiaPower == "1"
                // The extra click action is empty here, unlike the thermostat, so a tap does not
                // change the Device object.
                TaiseiaController.setToggleHandler(mCommandFragment, View.OnClickListener { },
                        DeviceControlResponseListener(this, null, device, mCommandFragment, true),
                        DeviceControlErrorListener(this, null, mCommandFragment, true, HomePortalCommands.DEVICE_TAISEIA),
                        true, holder.mToggle, device)
            }
            Device.TYPE_AQS, Device.TYPE_CO2 -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_AQS)
                // AQS rows pass the air quality level and CO2 rows the CO2 level; the flavor
                // decides how the level is drawn.
                val status = if (device.type == Device.TYPE_AQS) device.aqsLevel else device.getCO2Level()
                FlavorFactory.getFlavorInstance().onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(
                        holder.mDynamicControlAQS, status, mCommandFragment.requireContext(), false)
            }
            Device.TYPE_TEMPERATURE, Device.TYPE_RH, Device.TYPE_ROOM_SENSOR -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TEXT_VIEW)
                holder.mRSTSView.visibility = View.VISIBLE
                holder.mTSextview.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.temperature, mCommandFragment.resources)
                // Humidity gets a percent sign only when it is present, so an empty value leaves
                // the field blank instead of showing "%".
                holder.mRSTextview.text = if (device.statusHumidity.isEmpty()) "" else device.statusHumidity + "%"
                // Clears any text a recycled row may still show.
                holder.mDescriptionTextView.text = ""
            }
            Device.TYPE_IPCAM, Device.TYPE_IRCAM, Device.TYPE_OV, Device.TYPE_IRCAMCORDER -> {
                holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_IMAGE)
                // The camcorder type asks for a video, and the other camera types ask for an
                // image.
                val requestValue = if (device.type == Device.TYPE_IRCAMCORDER) Device.REQUEST_VALUE_VIDEO else Device.REQUEST_VALUE_IMAGE
                holder.mImagebutton.setOnClickListener {
                    doDeviceControlRequest(device, requestValue, null, null, null)
                }
            }
            else -> showStatusText(holder, device)
        }
    }

    private fun showStatusText(holder: DeviceListRowViewHolder, device: Device) {
        holder.showDynamicControlType(DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TEXT_VIEW)
        // The door-contact state is checked before the switch state. A device with neither known
        // state gets an empty description.
        val res = when {
            device.statusOpen == Device.STATUS_DC_OPEN -> R.string.v2_de_status_dc_open
            device.statusOpen == Device.STATUS_DC_CLOSED -> R.string.v2_de_status_dc_close
            device.statusSwitch == Device.STATUS_ON -> R.string.v2_de_status_on
            device.statusSwitch == Device.STATUS_OFF -> R.string.v2_de_status_off
            else -> 0
        }
        holder.mDescriptionTextView.text = if (res != 0) mCommandFragment.getString(res) else ""
    }

    private fun setSwitchToggle(holder: DeviceListRowViewHolder, device: Device) {
        holder.mToggle.visibility = View.VISIBLE
        // The toggle starts from the device's switch state at bind time.
        holder.mToggle.isChecked = device.isSwitchedOn
        holder.mToggle.setOnClickListener {
            // The click has already flipped the toggle, so its checked state is the one the user
            // asked for. The Device object is updated before the request, so a rebind shows the
            // new state at once.
            if (holder.mToggle.isChecked) {
                device.setSwitchedOn()
                doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_ON, null, DeviceToggleOnResponseListener, DeviceToggleOnErrorListener)
            } else {
                device.setSwitchedOff()
                doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_OFF, null, DeviceToggleOffResponseListener, DeviceToggleOffErrorListener)
            }
            // Dimmer icons fade with the toggle, matching the bind-time rule for dimmers that are
            // off.
            if (device.type == Device.TYPE_DIMMER || device.type == Device.TYPE_DIMMER_METER) {
                holder.mIcon.alpha = if (holder.mToggle.isChecked) 1f else 0f
            }
        }
    }

    private fun setSeekBar(holder: DeviceListRowViewHolder, device: Device) {
        val seekBar = holder.mSeekbar as SeekBar
        val percentTextView = holder.mDynamicControlSeekbar.findViewById<TextView>(R.id.seekBar_value)
        // Levels are 0..100 on the device and steps of ten on the bar.
        val level = device.statusDimLevel.toInt()
        seekBar.max = 10
        // Integer division truncates: level 47 sets progress 4 and the label "40%", and level 100
        // sets 10 and "100%".
        seekBar.progress = level / 10
        percentTextView.text = "${(level / 10) * 10}%"
        // A new listener on each bind captures this row's device and label.
        seekBar.setOnSeekBarChangeListener(DynamicControlSeekBarListener(this, percentTextView, device, holder))
    }

    private fun setShutterButtons(holder: DeviceListRowViewHolder, device: Device) {
        val container = holder.mDynamicControlShutterButtons
        container.findViewById<ImageView>(R.id.up_image_view).setOnClickListener {
            doShutterRequest(device, Device.REQUEST_VALUE_SHUTTER_UP)
        }
        container.findViewById<ImageView>(R.id.stop_image_view).setOnClickListener {
            // Stop is sent at once, without the warning dialog.
            doDeviceControlRequest(device, Device.REQUEST_VALUE_SHUTTER_STOP, null, null, null)
        }
        container.findViewById<ImageView>(R.id.down_image_view).setOnClickListener {
            doShutterRequest(device, Device.REQUEST_VALUE_SHUTTER_DOWN)
        }
    }

    /**
     * Up and down ask for confirmation first where the flavor shows the shutter warning and the
     * user has not turned it off for this device.
     */
    private fun doShutterRequest(device: Device, requestValue: String) {
        if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {
            val warningDialog = ShutterControlWarningDialog(mCommandFragment, device.sid)
            if (warningDialog.isShowWarning()) {
                warningDialog.setOnDismissListener(object : ShutterControlWarningDialog.OnDismissListener {
                    override fun onConfirm() {
                        // The command is sent only on confirm; cancelling sends nothing.
                        doDeviceControlRequest(device, requestValue, null, null, null)
                    }

                    override fun onCancel() {}
                })
                warningDialog.show()
                // Returning here makes the command wait for the dialog instead of being sent now.
                return
            }
        }
        doDeviceControlRequest(device, requestValue, null, null, null)
    }

    /**
     * Shows the shutter icon for a level of 0..100 in steps of 20: 0 gives shutter_5 and 81–100
     * shutter_0.
     */
    fun updateShutterIconDimLevel(holder: DeviceListRowViewHolder, level: Int) {
        // A level outside 0..100 matches no branch and leaves the icon as it was, which at bind
        // time is the device type icon.
        if (level == 0)
            holder.mIcon.setImageResource(R.drawable.device_shutter_5)
        else if (level in 1..20)
            holder.mIcon.setImageResource(R.drawable.device_shutter_4)
        else if (level in 21..40)
            holder.mIcon.setImageResource(R.drawable.device_shutter_3)
        else if (level in 41..60)
            holder.mIcon.setImageResource(R.drawable.device_shutter_2)
        else if (level in 61..80)
            holder.mIcon.setImageResource(R.drawable.device_shutter_1)
        else if (level in 81..100)
            holder.mIcon.setImageResource(R.drawable.device_shutter_0)
    }

    /**
     * Builds the PANEL_DEVICE_CONTROL body from the device and the request value and sends it with
     * the session token. Callers may pass null for the extra parameters and for either listener.
     */
    fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, String>?,
                               responseListener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?) {
        val obj = JSONObject()
        try {
            // Area and zone are sent as JSON numbers; the other fields are sent as given.
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_sid", device.sid)
            obj.put("device_type", device.type)
            obj.put("request_value", requestValue)

            // Extra parameters are added last, so a key that matches a base field replaces its
            // value.
            if (moreParams != null) {
                for (key in moreParams.keys) {
                    obj.put(key, moreParams[key])
                }
            }
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message ?: "")
        }

        // The caller's listeners, possibly null, go to the wrapping listeners and not straight to
        // the request.
        mCommandFragment.sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL,
                GlobalInfo.sToken,
                obj,
                DeviceControlResponseListener(this, responseListener, device, mCommandFragment, true),
                DeviceControlErrorListener(this, errorListener, mCommandFragment, true, HomePortalCommands.PANEL_DEVICE_CONTROL),
                true,
                null)
    }
}
