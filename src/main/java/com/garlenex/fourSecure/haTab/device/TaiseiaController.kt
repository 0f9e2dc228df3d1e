/*
 * Builds JSON bodies for DEVICE_TAISEIA REST commands that switch a device on or off or change its
 * mode, setpoint or fan speed, and sends them through the given CommandFragment with the global
 * token. Every body starts with the device's area and zone as integers and its sid, then adds the
 * fields for one action. A JSONException is only logged, and the command is still sent with
 * whatever keys were added before the failure. Response, error and progress handling go straight
 * through to sendRESTCommand.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.widget.SwitchCompat
import android.view.View

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device

import org.json.JSONException
import org.json.JSONObject

object TaiseiaController {
    /**
     * Replaces any click listener on the toggle. On each click it calls the device's
     * doNotUpdate(1), sends a power command taken from the switch's new checked state, and then
     * runs the caller's listener, which therefore sees the switch already changed. For example,
     * tapping a switch that is off makes isChecked true and sends power "1".
     */
    fun setToggleHandler(commandFragment: CommandFragment, onClickListener: View.OnClickListener,
                         responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
                         showProgress: Boolean, toggle: SwitchCompat,
                         device: Device) {
        toggle.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                device.doNotUpdate(1)

                val paramsForToggle = JSONObject()
                // The cast relies on the clicked view being the toggle, which holds because this
                // listener is set only on toggle.
                val tb = v as SwitchCompat
                try {
                    paramsForToggle.put("area", Integer.valueOf(device.area))
                    paramsForToggle.put("zone", Integer.valueOf(device.zone))
                    paramsForToggle.put("device_sid", device.sid)

                    // Power goes as the string "1" or "0" here, while doSetSetPointAndFanSpeed
                    // sends it as the integer 1.
                    if (tb.isChecked) {
                        paramsForToggle.put("power", "1")
                    } else {
                        paramsForToggle.put("power", "0")
                    }
                } catch (e: JSONException) {
                    val error = e.message
                    if (error != null) {
                        LogUtils.d("climax.4secure", error)
                    }
                }
                commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, paramsForToggle, responseListener, errorListener, showProgress, null)

                onClickListener.onClick(v)
            }
        })

    }

    /**
     * Sends the mode string as given, without checking it, and adds no power field.
     */
    fun doChangeMode(taiseiaMode: String, commandFragment: CommandFragment,
                     responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
                     showProgress: Boolean, device: Device) {
        val body = JSONObject()
        try {
            body.put("area", Integer.valueOf(device.area))
            body.put("zone", Integer.valueOf(device.zone))
            body.put("device_sid", device.sid)
            body.put("mode", taiseiaMode)
        } catch (e: JSONException) {
            val error = e.message
            if (error != null) {
                LogUtils.d("climax.4secure", error)
            }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, body, responseListener, errorListener, showProgress, null)
    }

    /**
     * Temperature is put as a JSON number, so a setpoint of 24 is sent as 24.
     */
    fun doSetSetpoint(setpoint: Int, commandFragment: CommandFragment,
                      responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
                      showProgress: Boolean, device: Device) {
        val body = JSONObject()
        try {
            body.put("area", Integer.valueOf(device.area))
            body.put("zone", Integer.valueOf(device.zone))
            body.put("device_sid", device.sid)
            body.put("temperature", setpoint)
        } catch (e: JSONException) {
            val error = e.message
            if (error != null) {
                LogUtils.d("climax.4secure", error)
            }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, body, responseListener, errorListener, showProgress, null)
    }

    /**
     * The fan speed is turned into a string, so fanSpeed 3 is sent as "3", unlike the numeric
     * temperature.
     */
    fun doSetFanSpeed(fanSpeed: Int, commandFragment: CommandFragment,
                      responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
                      showProgress: Boolean, device: Device) {
        val body = JSONObject()
        try {
            body.put("area", Integer.valueOf(device.area))
            body.put("zone", Integer.valueOf(device.zone))
            body.put("device_sid", device.sid)
            body.put("fan_speed", fanSpeed.toString())
        } catch (e: JSONException) {
            val error = e.message
            if (error != null) {
                LogUtils.d("climax.4secure", error)
            }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, body, responseListener, errorListener, showProgress, null)
    }

    /**
     * Sets power on, mode, temperature and fan speed in one request, with power as the integer 1.
     * For example, mode "2", setpoint 26 and fanSpeed 1 give power 1, mode "2", temperature 26 and
     * fan_speed "1", alongside area, zone and device_sid.
     */
    fun doSetSetPointAndFanSpeed(taiseiaMode: String, setpoint: Int, fanSpeed: Int,
                                 commandFragment: CommandFragment,
                                 responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
                                 showProgress: Boolean, device: Device) {
        val body = JSONObject()
        try {
            body.put("area", Integer.valueOf(device.area))
            body.put("zone", Integer.valueOf(device.zone))
            body.put("device_sid", device.sid)

            body.put("power", 1)
            body.put("mode", taiseiaMode)
            body.put("temperature", setpoint)
            body.put("fan_speed", fanSpeed.toString())
        } catch (e: JSONException) {
            val error = e.message
            if (error != null) {
                LogUtils.d("climax.4secure", error)
            }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, body, responseListener, errorListener, showProgress, null)
    }

    private fun activeTaiseiaMode(modeString: String): String {
        var mode = modeString
        when (modeString) {
            "0" -> mode = "0"
            "1" -> mode = "1"
            "2" -> mode = "2"
            "3" -> mode = "3"
            "4" -> mode = "4"
        }
        return mode
    }
}
