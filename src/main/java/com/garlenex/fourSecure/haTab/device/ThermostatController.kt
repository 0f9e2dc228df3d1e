/*
 * Builds JSON request bodies for thermostat commands and hands each to
 * CommandFragment.sendRESTCommand with the DEVICE_THERMOSTAT command and the current
 * GlobalInfo.sToken. It also holds pure helpers for rounding slider values and converting units.
 * Every do* method copies area, zone and sid from the Device, adds a one-letter "mode" and its own
 * fields, logs and swallows any JSONException, and then sends whatever was built. setToggleHandler
 * wires a SwitchCompat so each click sends an on or off command and then calls the caller's own
 * listener. The temperature helpers mostly treat values as degrees multiplied by 100.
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
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless singleton; the only shared input is GlobalInfo.sToken, read at the moment each command
 * is sent.
 */
object ThermostatController {
    fun setToggleHandler(commandFragment: CommandFragment, onClickListener: View.OnClickListener,
                         responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
                         showProgress: Boolean, toggle: SwitchCompat, device: Device){
        // Replaces any click listener already set on the toggle, so the caller's own listener must
        // be passed in as onClickListener rather than set separately.
        toggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?){
                device.doNotUpdate(1)
                // For a SwitchCompat the checked state flips before click listeners run, so this
                // is the new position the user chose, not the old one.
                val onOff = (view as SwitchCompat).isChecked
                val thermoMode = device.thermoMode
                LogUtils.d("climax.4secure", device.toString())

                // If thermoMode is not one of the four 9-prefixed codes below, for example "1" or
                // "9002", these defaults stay in place. The on command then carries an empty
                // thermo_mode and setpoints of 0, and because 0 is not -1 the 1000/3000
                // substitutes in doTurnOnThermostatControl are not used.
                var setPointH = 0
                var setPointC = 0
                var mode = ""
                if(thermoMode.startsWith("9")){ // modes prefixed with "9" map back to their active thermo mode
                    when (thermoMode) {
                        "9001" -> {
                            mode = "1"
                            setPointH = Integer.valueOf(device.thermoSetpointHeat)
                            setPointC = Integer.valueOf(device.thermoSetpointCool)
                        }
                        "9003" -> {
                            mode = "3"
                            setPointH = Integer.valueOf(device.thermoSetpointHeat)
                            setPointC = Integer.valueOf(device.thermoSetpointCool)
                        }
                        "9004" -> {
                            mode = "4"
                            setPointH = Integer.valueOf(device.thermoSetpointHeat)
                            setPointC = Integer.valueOf(device.thermoSetpointCool)
                        }
                        "9240" -> {
                            // Only the "9240" case reads the away pair, the same choice
                            // doChangeMode and the setpoint methods make for mode "240".
                            mode = "240"
                            setPointH = Integer.valueOf(device.thermoSetpointHeatAway)
                            setPointC = Integer.valueOf(device.thermoSetpointCoolAway)
                        }
                    }
                }
                // Turning on restores the mode and setpoints worked out above; turning off sends
                // only thermo_mode "0", so no setpoints travel with it.
                if(onOff){
                    doTurnOnThermostatControl(commandFragment, responseListener,
                            errorListener, showProgress, device, mode, setPointH, setPointC)
                }
                else{
                    doTurnOffThermostatControl(commandFragment, responseListener,
                            errorListener, showProgress, device)
                }
                // Runs after the send call returns, for both on and off. It is skipped if an
                // exception escapes earlier, such as a NumberFormatException from Integer.valueOf.
                onClickListener.onClick(view)
            }
        })
    }

    /**
     * previousThermoMode is sent exactly as given. A setpoint of -1 means "none", so a call with
     * ("3", -1, 2400) sends thermo_setpoint 1000 and thermo_c_setpoint 2400.
     */
    internal fun doTurnOnThermostatControl(commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                                           errorListener: VolleyErrorListener, showProgress: Boolean, device: Device,
                                           previousThermoMode: String, heatSetPoint: Int, coolSetPoint: Int){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "P")
            obj.put("thermo_mode",previousThermoMode)
            if (heatSetPoint == -1) {
                obj.put("thermo_setpoint", 1000)
            } else{
                obj.put("thermo_setpoint", heatSetPoint)
            }
            if (coolSetPoint == -1) {
                obj.put("thermo_c_setpoint", 3000)
            } else{
                obj.put("thermo_c_setpoint", coolSetPoint)
            }

        } catch (e: JSONException) {
            // Only logged: the request below still goes out with whatever fields were added before
            // the failure. NumberFormatException from Integer.valueOf is not a JSONException, so
            // it escapes this block and stops the send.
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Sends the same identity fields as the on command with thermo_mode "0" and no setpoints.
     */
    internal fun doTurnOffThermostatControl(commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                                            errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "P")
            obj.put("thermo_mode","0")
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Both setpoints come from the device, not the caller. The comparison is with "240" only, so
     * passing "9240" here selects the regular pair rather than the away pair.
     */
    fun doChangeMode(thermoMode: String, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                     errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "P")
            obj.put("thermo_mode",thermoMode)
            if (thermoMode == "240") {
                obj.put("thermo_setpoint", device.thermoSetpointHeatAway)
                obj.put("thermo_c_setpoint", device.thermoSetpointCoolAway)
            } else{
                obj.put("thermo_setpoint", device.thermoSetpointHeat)
                obj.put("thermo_c_setpoint", device.thermoSetpointCool)
            }
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Only the cool value changes. The heat value is resent from the device, taken from the away
     * setting when the stored mode resolves to "240" through activeThermoMode, so "9240" counts as
     * well.
     */
    fun doSetCoolSetpoint(coolSetpoint: Int, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                          errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "P")
            val thermoMode = device.thermoMode
            obj.put("thermo_mode",activeThermoMode(thermoMode))
            obj.put("thermo_setpoint", if (activeThermoMode(thermoMode) == "240") device.thermoSetpointHeatAway else device.thermoSetpointHeat)
            obj.put("thermo_c_setpoint", coolSetpoint)
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Mirror of doSetCoolSetpoint: the caller's heat value is sent, and the device's cool value,
     * or the away cool value under mode "240", is resent with it.
     */
    fun doSetHeatSetpoint(heatSetpoint: Int, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                          errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "P")
            val thermoMode = device.thermoMode
            obj.put("thermo_mode",activeThermoMode(thermoMode))
            obj.put("thermo_c_setpoint", if (activeThermoMode(thermoMode) == "240") device.thermoSetpointCoolAway else device.thermoSetpointCool)
            obj.put("thermo_setpoint", heatSetpoint)
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Along with both setpoints, it restates fan mode, schedule mode and temperature format from
     * the device, so one request carries the full set of settings.
     */
    fun doSetBothSetpoint(heatSetpoint: Int, coolSetpoint: Int, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                          errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "P")
            obj.put("thermo_mode", activeThermoMode(device.thermoMode))
            obj.put("thermo_c_setpoint", coolSetpoint)
            obj.put("thermo_setpoint", heatSetpoint)
            obj.put("thermo_fan_mode", Integer.valueOf(device.thermoFanMode))
            obj.put("thermo_schd_mode", Integer.valueOf(device.thermoScheduleSetting))
            // Unlike the do*Mode methods, which send their value as a string, fan and schedule
            // here go out as integers.
            obj.put("status_temp_format", device.tempFormat)
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Uses request mode "F" and sends only the fan field, so setpoints and thermo_mode are left
     * out of this request.
     */
    fun doSetFanMode(fanMode: Int, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                     errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "F")
            obj.put("thermo_fan_mode", fanMode.toString())
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Same pattern as doSetFanMode with request mode "S" and only the schedule field.
     */
    fun doSetScheduleMode(scheduleMode: Int, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                          errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "S")
            obj.put("thermo_schd_mode", scheduleMode.toString())
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }

    /**
     * Same pattern with request mode "R" and only the thermo_remote field.
     */
    fun doSetRemoteMode(remote: Int, commandFragment: CommandFragment, responseListener: VolleyResponseListener,
                        errorListener: VolleyErrorListener, showProgress: Boolean, device: Device){
        val obj = JSONObject()
        try {
            obj.put("area", Integer.valueOf(device.area))
            obj.put("zone", Integer.valueOf(device.zone))
            obj.put("device_id", device.sid)
            obj.put("mode", "R")
            obj.put("thermo_remote", remote.toString())
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, obj, responseListener, errorListener, showProgress, null)
    }


    /**
     * Truncates toward zero, then rounds to the nearest 100 with half rounding up. 2349.9 becomes
     * 2349 (residue 49), giving 2300, while 2350 gives 2400. For negatives the residue is
     * negative, so -2360 gives -2300.
     */
    fun roundSetPoint(thumbValue: Float): Int {
        var roundsetvalue = thumbValue.toInt()
        val residue = roundsetvalue % 100
        roundsetvalue -= residue
        if(residue >= 50){
            roundsetvalue += 100;
        }
        return roundsetvalue;
    }

    /**
     * Same scheme at a step of 50: 2374 (residue 24) gives 2350, and 2375 gives 2400.
     */
    fun roundSetPointToHalfDegree(thumbValue: Float): Int {
        var roundsetvalue = thumbValue.toInt()
        val residue = roundsetvalue % 50
        roundsetvalue -= residue
        if(residue >= 25){
            roundsetvalue += 50
        }
        return roundsetvalue
    }

    /**
     * Converts Fahrenheit×100 to Celsius×100 with integer division, then drops the last digit.
     * 7200 gives 4000*5/9 = 2222, which becomes 2220.
     */
    fun convertFtoC(roundsetvalue: Int): Int{
        val value = (roundsetvalue - 3200) * 5 / 9
        return value - (value % 10)
    }

    /**
     * The input is Celsius×100 as text, and the output is whole °F rounded to the nearest degree:
     * "2150" is 21.5 °C, or 70.7 °F, giving 71. Non-numeric text throws NumberFormatException.
     */
    fun converCtoF(degree: String): Int{
        return Math.round(((degree.toFloat() / 100) * 9 / 5) + 32)
    }

    /**
     * Here the input is plain degrees, not scaled. Going through Float.toString into BigDecimal
     * rounds the float's printed form to one decimal, so "21.3" gives 70.34, which becomes 70.3.
     */
    fun converCtoFregular(degree: String): Double{
        val f = ((degree.toFloat()) * 9 / 5) + 32;
        return BigDecimal(f.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    /**
     * Always rounds up, so "1" kg (2.2046 lb) gives 3.
     */
    fun convertKGtoLB(kg: String): Int{
        val pounds = kg.toFloat() * 2.2046226218;
        return Math.ceil(pounds).toInt()
    }

    /**
     * Takes Fahrenheit×100 and returns Celsius×100 snapped to a multiple of 50, with the
     * conversion truncated toward zero first.
     */
    fun mapRadiatorValuetoCelsius(roundsetvalue: Int): Int {
        // rounding to the nearest 50
        val value = (roundsetvalue - 3200) * 5 / 9;
        val roundedDown = value - (value % 100);
        var resultValue = 0;

        val residue = value % 100;
        // A residue of 0–25 keeps roundedDown, 26–74 adds 50, and 75–99 adds 100. For example,
        // 7000 maps to 2111 and gives 2100, 7100 maps to 2166 and gives 2150, and 7300 maps to
        // 2277 and gives 2300. A negative residue always adds 50, so a value of -130 gives -50.
        if(residue < 0 || 25 < residue){
            if(75 <= residue && residue <= 100){
                resultValue = roundedDown + 100;
            }
            else{
                resultValue = roundedDown + 50
            }
        }
        else{
            resultValue = roundedDown;
        }

        return resultValue;
    }

    /**
     * Maps the four 9-prefixed codes to their plain mode and passes every other string through
     * unchanged, so it is safe to call on a mode that is already plain.
     */
    private fun activeThermoMode(modeString: String): String{
        return when(modeString){
            "9001" -> "1"
            "9003" -> "3"
            "9004" -> "4"
            "9240" -> "240"
            else -> modeString
        }
    }

}
