/*
 * Drives a dimmer or shutter slider row. During a user drag, the percent label and the icon update
 * locally. On release, exactly one control request carries the final level. doNotUpdate(0) is
 * called when touch starts and doNotUpdate(1) when it stops. Between the two calls the parent view
 * may not intercept the gesture.
 */
package com.garlenex.fourSecure.haTab.device

import android.widget.SeekBar
import android.widget.TextView
import com.garlenex.fourSecure.models.Device

class DynamicControlSeekBarListener(private val delegate: DeviceListAdapterDelegate, private val percentTextView: TextView, private val device: Device, internal val holder: DeviceListRowViewHolder) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
        // Programmatic progress changes, such as the row being bound, are ignored, so the label
        // and icon only react to drags.
        if (!fromUser) {
            return
        }
        // The slider works in steps of ten percent, so progress 7 shows "70%" and progress 0 shows
        // "0%".
        val value = progressValue * 10
        percentTextView.text = "$value%"

        // For dimmers the icon is fully opaque at any level above 0 and fully transparent at
        // exactly 0.
        if ("device_type.dimmer" == device.type || "device_type.dimmer_meter" == device.type) {
            if (value > 0) {
                holder.mIcon.alpha = 1f
            } else {
                holder.mIcon.alpha = 0f
            }
        }

        // For shutters the delegate sets the icon's dim level from the same percent value.
        if ("device_type.shutter" == device.type) {
            delegate.updateShutterIconDimLevel(holder, value)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Hold back status refreshes while the user drags the slider
        device.doNotUpdate(0)
        // Keeps the parent from taking over the drag. onStopTrackingTouch releases this hold.
        seekBar.parent.requestDisallowInterceptTouchEvent(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Called with 1 at release, pairing with the 0 call made when tracking started.
        device.doNotUpdate(1)
        seekBar.parent.requestDisallowInterceptTouchEvent(false)
        val power_level = seekBar.progress.times(10)
        // Level 0 sends command "0" with no parameters. Any other level sends "1" plus
        // dimmer_power_level; for example, progress 4 sends "40".
        if (power_level == 0) {
            device.setSwitchedOff()

            delegate.doDeviceControlRequest(device, "0", null, DynamicControlOffResponseListener(this), DynamicControlOffErrorListener)
        } else {
            device.setSwitchedOn()
            // The local device state is updated before the request is sent, so it already reflects
            // the new level while the reply is pending.
            device.setStatusDimLevel(power_level.toString())

            val control_params = HashMap<String, String>()
            control_params["dimmer_power_level"] = power_level.toString()
            delegate.doDeviceControlRequest(device, "1", control_params, DynamicControlOnResponseListener(this), DynamicControlOnErrorListener)
        }
    }
}
