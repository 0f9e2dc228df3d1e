/*
 * Holds app-wide UI helpers in one singleton. Lazily built tables turn device, scene and event
 * type strings into readable labels and drawable ids; other helpers handle unit, dp and colour
 * conversions, fragment swaps, toasts and the keyboard. Logout runs in stages: `logout` or
 * `logoutWhileAppInBackground` clears listeners and device state at once, then schedules a timer
 * task delayed 1000 ms plus 1000 ms per active camera. That task sends the logout request, and
 * either Volley listener finishes the activities and resets the `GlobalInfo` statics through
 * `logoutOrQuitCleanUpStaticItems`. Toasts share `sCurrentToast`, so each new toast cancels the
 * one before it.
 */
package com.garlenex.fourSecure.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import kotlin.math.ln
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

object UIHelper {

    /**
     * Last toast made by ShowToastRunnable, kept so the next toast can cancel it first. In this
     * object it is written only inside that runnable, which showToast posts to the main looper, so
     * reads and writes happen on the UI thread.
     */
    internal var sCurrentToast: Toast? = null

    /**
     * Built once on first access, and the labels are resolved through getResString at that moment,
     * so later lookups return those cached strings. Several keys share a label (hub2 and rhub both
     * read as panel). The avl41 entries append " A" or " B" so the plain and _2 variants, which
     * share one string resource, can be told apart.
     */
    private val sDeviceTypeToReadableMap by
    lazy {
        DeviceTypeToReadableMap().apply { putAll(hashMapOf(
                "device_type.hub" to getResString(R.string.v2_adv_dh_hub),
                "device_type.hub2" to getResString(R.string.v2_adv_dh_panel),
                "device_type.rhub" to getResString(R.string.v2_adv_dh_panel),
                "device_type.thermostat" to getResString(R.string.v2_adv_dh_thermostat),
                "device_type.radiator" to getResString(R.string.v2_adv_dh_radiator),
                "device_type.keyfob" to getResString(R.string.v2_adv_dh_keyfob),
                "device_type.smoke" to getResString(R.string.v2_adv_dh_smoke_sensor),
                "device_type.alarm.smoke" to getResString(R.string.v2_adv_dh_smoke_sensor),
                "device_type.co" to getResString(R.string.v2_adv_dh_carbon_monoxide_sensor),
                "device_type.alarm.co" to getResString(R.string.v2_adv_dh_carbon_monoxide_sensor),
                "device_type.alarm.co2" to getResString(R.string.v2_adv_dh_co2_sensor),
                "device_type.alarm.glass" to getResString(R.string.v2_adv_dh_glass_sensor),
                "device_type.Dr" to getResString(R.string.v2_adv_dh_door),
                "device_type.alarm.door" to getResString(R.string.v2_adv_dh_door),
                "device_type.pir" to getResString(R.string.v2_adv_dh_motion_infrared_sensor),
                "device_type.alarm.motion" to getResString(R.string.v2_adv_dh_motion_infrared_sensor),
                "device_type.alarm.combustible_gas" to getResString(R.string.v2_adv_dh_combustible_gas_sensor),
                "device_type.alarm.flood" to getResString(R.string.v2_adv_dh_water_leak),
                "device_type.alarm.panic" to getResString(R.string.v2_adv_dh_panic_alarm),
                "device_type.relay" to getResString(R.string.v2_adv_hd_relay),
                "device_type.camera180" to getResString(R.string.v2_ipcam),
                "device_type.camera360" to getResString(R.string.v2_ipcam),
                "device_type.camera720" to getResString(R.string.v2_drawer_menu_video_camera),
                "device_type.camera" to getResString(R.string.v2_drawer_menu_video_camera),
                "device_type.camera720p" to getResString(R.string.v2_drawer_menu_video_camera_720p),
                "device_type.camera1080p" to getResString(R.string.v2_drawer_menu_video_camera_1080p),
                "device_type.camera2K" to getResString(R.string.v2_drawer_menu_video_camera_2K),
                "device_type.camera2MP" to getResString(R.string.v2_drawer_menu_video_camera_2MP),
                "device_type.camera5MP" to getResString(R.string.v2_drawer_menu_video_camera_5MP),
                "device_type.camera6MP" to getResString(R.string.v2_drawer_menu_video_camera_6MP),
                "device_type.siren" to getResString(R.string.v2_adv_dh_siren),
                "device_type.dio" to getResString(R.string.v2_dio),
                "device_type.avl41_do" to getResString(R.string.v2_avl41_do) + " A",
                "device_type.avl41_di" to getResString(R.string.v2_avl41_di) + " A",
                "device_type.avl41_do_2" to getResString(R.string.v2_avl41_do) + " B",
                "device_type.avl41_di_2" to getResString(R.string.v2_avl41_di) + " B",
                "device_type.water_valve" to getResString(R.string.v2_water_valve),
                "device_type.curtain" to getResString(R.string.v2_curtain),
                "device_type.light" to getResString(R.string.v2_wifi_light),
                "device_type.wifi_smart_plug" to getResString(R.string.v2_wifi_smart_plug),
                "device_type.smart_hp" to getResString(R.string.v2_smart_hp),
                "device_type.cooling_tower" to getResString(R.string.v2_cooling_tower),
                "device_type.boiler" to getResString(R.string.v2_boiler_hp),
                "device_type.tank" to getResString(R.string.v2_hp_tank),
                "device_type.heating_loop" to getResString(R.string.v2_hp_heating_loop),
                "device_type.scale" to getResString(R.string.v2_scale),
                "device_type.ecg" to getResString(R.string.v2_ecg),
                "device_type.bp" to getResString(R.string.v2_bp),
                "device_type.oxygen" to getResString(R.string.v2_oxygen),
                "device_type.glucose" to getResString(R.string.v2_glucose),
                "device_type.radson_radon_sensor" to getResString(R.string.v2_radon_sensor),
                "device_type.dio52_do" to getResString(R.string.v2_dio52_do),
                "device_type.dio52_di" to getResString(R.string.v2_dio52_di)
        )) }
    }

    /**
     * Built once on first access. Its keys differ from the label table: wifi_keyfob, smartpower
     * and co2 have icons here but no label, so such a device gets a real icon yet reads as
     * unknown. The dio52, radiator and thermostat entries let containsKey succeed in
     * mapTypeToDeviceIconResourceID, which then picks their icon from the device itself.
     * mapDeviceTypeToDeviceIconResourceID returns these stored icons as they are.
     */
    private val sTypeToDeviceIconMap by
    lazy {
        TypeToDeviceIconMap().apply { putAll(hashMapOf(
                "device_type.hub" to R.drawable.device_hub,
                "device_type.hub2" to R.drawable.device_hub2,
                "device_type.rhub" to R.drawable.device_hub,
                "device_type.thermostat" to R.drawable.device_thermostat,
                "device_type.radiator" to R.drawable.device_radiator,
                "device_type.keyfob" to R.drawable.device_keyfob,
                "device_type.wifi_keyfob" to R.drawable.device_wifi_keyfob,
                "device_type.smoke" to R.drawable.device_smoke_sensor,
                "device_type.alarm.smoke" to R.drawable.device_smoke_sensor,
                "device_type.co" to R.drawable.device_co_sensor,
                "device_type.alarm.co" to R.drawable.device_co_sensor,
                "device_type.co2" to R.drawable.device_co_sensor,
                "device_type.alarm.co2" to R.drawable.device_co_sensor,
                "device_type.alarm.glass" to R.drawable.device_glass_sensor,
                "device_type.Dr" to R.drawable.device_door_sensor,
                "device_type.alarm.door" to R.drawable.device_door_sensor,
                "device_type.pir" to R.drawable.device_pir,
                "device_type.alarm.motion" to R.drawable.device_pir,
                "device_type.alarm.combustible_gas" to R.drawable.device_gas_sensor,
                "device_type.alarm.flood" to R.drawable.device_water_leak,
                "device_type.alarm.panic" to R.drawable.device_panic_alarm,
                "device_type.smartpower" to R.drawable.device_smartpower,
                "device_type.camera180" to R.drawable.device_cam_180,
                "device_type.camera360" to R.drawable.device_cam_360,
                "device_type.camera720p" to R.drawable.device_cam_720,
                "device_type.camera" to R.drawable.device_cam_720,
                "device_type.camera1080p" to R.drawable.device_cam_1080,
                "device_type.camera2MP" to R.drawable.device_cam_2mp,
                "device_type.camera5MP" to R.drawable.device_cam_5mp,
                "device_type.camera6MP" to R.drawable.device_cam_180,
                "device_type.camera2K" to R.drawable.device_cam_2k,
                "device_type.siren" to R.drawable.device_siren,
                "device_type.avl41_di" to R.drawable.device_avl41_di,
                "device_type.avl41_do" to R.drawable.device_avl41_do,
                "device_type.avl41_di_2" to R.drawable.device_avl41_di,
                "device_type.avl41_do_2" to R.drawable.device_avl41_do,
                "device_type.dio" to R.drawable.device_dio,
                "device_type.water_valve" to R.drawable.device_water_valve,
                "device_type.curtain" to R.drawable.device_curtain,
                "device_type.light" to R.drawable.device_light,
                "device_type.wifi_smart_plug" to R.drawable.device_wifi_smart_plug,
                "device_type.smart_hp" to R.drawable.device_smart_hp,
                "device_type.cooling_tower" to R.drawable.device_cooling_tower,
                "device_type.boiler" to R.drawable.device_boiler_hp,
                "device_type.tank" to R.drawable.device_hp_tank,
                "device_type.heating_loop" to R.drawable.device_heating_loop,
                "device_type.scale" to R.drawable.device_scale,
                "device_type.ecg" to R.drawable.device_ecg,
                "device_type.bp" to R.drawable.device_bp,
                "device_type.oxygen" to R.drawable.device_oxygen,
                "device_type.glucose" to R.drawable.device_glucose,
                "device_type.relay" to R.drawable.device_relay,
                "device_type.radson_radon_sensor" to R.drawable.device_radon_sensor,
                "device_type.dio52_do" to R.drawable.device_dio_52_do_m_1,
                "device_type.dio52_di" to R.drawable.device_dio_52_di_m_1
        )) }
    }

    /**
     * Only alarm-like types have a dedicated event icon; any other type falls back to event_device
     * in mapTypeToEventIconResourceID.
     */
    private val sTypeToEventIconMap by
    lazy {
        hashMapOf(
                "device_type.alarm.smoke" to R.drawable.event_smoke,
                "device_type.co" to R.drawable.event_carbon_monoxide,
                "device_type.alarm.co" to R.drawable.event_carbon_monoxide,
                "device_type.co2" to R.drawable.event_co_2,
                "device_type.alarm.co2" to R.drawable.event_co_2,
                "device_type.alarm.glass" to R.drawable.event_glass,
                "device_type.alarm.door" to R.drawable.event_door,
                "device_type.Dr" to R.drawable.event_door,
                "device_type.alarm.motion" to R.drawable.event_motion,
                "device_type.pir" to R.drawable.event_motion,
                "device_type.alarm.combustible_gas" to R.drawable.event_combustible_gas,
                "device_type.alarm.flood" to R.drawable.event_water_leak,
                "device_type.alarm.panic" to R.drawable.event_panic,
                "device_type.relay" to R.drawable.event_relay
        )
    }

    /**
     * Starts empty, and nothing in this object puts entries into it, so
     * mapTypeToTagGroupIconResourceID returns device_unknown for every group.
     */
    private val sTypeToTagGroupIconMap by
    lazy {
        hashMapOf<String, Int>()
    }

    /**
     * A null device gives an empty string. A device with an empty name shows the localized zone
     * word plus its zone, e.g. zone 3 becomes "Zone 3" in English.
     */
    fun getDeviceNameOrZone(device: Device?): String {
        if (device == null) return ""

        return if (device.name != "") device.name else getResString(R.string.v2_zone) + " " + device.zone
    }

    /**
     * When the flavor enables area display the result reads like "Area 2 / Door sensor", otherwise
     * just the readable type name. The type name can carry the HWC " - Z<pin>" suffix added by
     * mapTypeToReadableTypeName.
     */
    fun getAreaTypeString(device: Device): String {
        val typeName: String = mapTypeToReadableTypeName(device)
        val prefixArea = MyApplication.instance.getString(R.string.v2_area)
        return when (FlavorFactory.getFlavorInstance().isShowAreaType) {
            true -> "$prefixArea ${device.area} / $typeName"
            else -> typeName
        }
    }

    // This function will check for device type and return corresponding icon resource
    fun setDegreeIcon(device: Device): Int {
        // mapTypeToDeviceIconResourceID calls this only for radiator and thermostat types. Any
        // type other than radiator, including thermostat, gets the thermostat icon.
        return if (device.type == "device_type.radiator") {
            R.drawable.device_radiator
        } else {
            R.drawable.device_thermostat
        }
    }

    fun getDegreeWithCurrentMeasurementUnit(device: Device, degree: String, resources: Resources): String {
        if (degree.isEmpty()) {
            return ""
        }
        return if (device.tempFormat == "F") {
            Math.round(degree.toDouble() * 9 / 5 + 32).toString() + resources.getString(R.string.v2_degree_f)
        } else degree + resources.getString(R.string.v2_degree_c)
    }

    /**
     * degree is an integer offset added to lowerbound, e.g. degree "5" with lowerbound 60 gives
     * "65" plus the °F suffix. Text that is not an integer, such as "5.5", makes toInt throw.
     */
    fun getDegreeWithFahrenheit(degree: String, resources: Resources, lowerbound: Int): String {
        return (degree.toInt() + lowerbound).toString() + resources.getString(R.string.v2_degree_f)
    }

    @DrawableRes
    fun getSceneIconResourceID(scene: Scene): Int {
        // Any scene type not listed, including an empty one, gets scene_default.
        return when (scene.mType) {
            "arm" -> R.drawable.scene_arm
            "disarm" -> R.drawable.scene_disarm
            "home" -> R.drawable.scene_home
            "cold" -> R.drawable.scene_cold
            "heat" -> R.drawable.scene_heat
            "sleep" -> R.drawable.scene_sleep
            "party" -> R.drawable.scene_party
            "wakeup" -> R.drawable.scene_wakeup
            else -> R.drawable.scene_default
        }
    }

    @DrawableRes
    fun mapTypeToDeviceIconResourceID(device: Device): Int {
        // The containsKey check comes first, so an unknown or null type returns device_unknown
        // before any special case runs. It also guarantees the !! lookup below finds a value,
        // since the table holds no null values.
        if (sTypeToDeviceIconMap.containsKey(device.type)) {
            val deviceType = device.type
            if (deviceType != null) {
                when (deviceType) {
                    "device_type.dio52_do" -> {
                        return getDIO52ModeIcon(device)
                    }

                    "device_type.dio52_di" -> {
                        return getDIO52ModeIcon(device)
                    }

                    "device_type.radiator" -> {
                        return setDegreeIcon(device)
                    }

                    "device_type.thermostat" -> {
                        return setDegreeIcon(device)
                    }

                    else -> {}
                }

            }

            // Reached for every listed type without a per-device rule; the key was already
            // confirmed present.
            return sTypeToDeviceIconMap[device.type]!!
        }
        return R.drawable.device_unknown
    }

    /**
     * A dio52 output picks its icon from its own mode "1" to "3". A dio52 input has no mode of its
     * own here, so it borrows the mode of its paired output, found among the DevicesCenter devices
     * matching HAPredicate. An unknown mode, a missing pair or any other type gives
     * device_unknown.
     */
    private fun getDIO52ModeIcon(device: Device): Int {
        return if (device.type == "device_type.dio52_do") {
            when (device.getDIO52Mode()) {
                "1" -> R.drawable.device_dio_52_do_m_1
                "2" -> R.drawable.device_dio_52_do_m_2
                "3" -> R.drawable.device_dio_52_do_m_3
                else -> R.drawable.device_unknown
            }
        } else {
            if (device.type == "device_type.dio52_di") {
                val sid = device.sid
                // Example: sid "ABCD0102" becomes "ABCD01", and the first dio52_do whose sid
                // starts with "ABCD01" is taken as the pair.
                val outputSubstring = sid.dropLast(2)

                // the paired output shares the sid except for the last two characters
                val devicesWithDO = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
                    .filter { it.type == "device_type.dio52_do" && it.sid.startsWith(outputSubstring) }
                // If no output matches, the input cannot know its mode and falls back to the
                // unknown icon.
                val matchingDevice = devicesWithDO.firstOrNull() ?: return R.drawable.device_unknown

                return when (matchingDevice.getDIO52Mode()) {
                    "1" -> R.drawable.device_dio_52_di_m_1
                    "2" -> R.drawable.device_dio_52_di_m_2
                    "3" -> R.drawable.device_dio_52_di_m_3
                    else -> R.drawable.device_unknown
                }

            } else {
                return R.drawable.device_unknown
            }
        }
    }

    /**
     * Works from the type string alone, so no per-device rule applies. Radiator, thermostat and
     * dio52 types return the fixed icon stored in the table rather than a mode- or device-specific
     * one.
     */
    fun mapDeviceTypeToDeviceIconResourceID(type: String): Int {
        return if (sTypeToDeviceIconMap.containsKey(type)) {
            sTypeToDeviceIconMap[type]!!
        } else R.drawable.device_unknown
    }

    /**
     * Matches by comparing against localized strings, so nonDeviceAction must be the displayed
     * text in the current locale. Branch order matters: any text containing "http" wins before the
     * mode and request checks.
     */
    fun mapSceneNonDeviceTypeToIconResourceID(context: Context, nonDeviceAction: String): Int {
        return when {
            nonDeviceAction.contains("http") -> R.drawable.http_request
            // The plain home mode and its A, B and C variants all share the arm-home icon.
            nonDeviceAction == context.getString(R.string.v2_security_mode_home) || nonDeviceAction == context.getString(R.string.v2_security_mode_home_a) || nonDeviceAction == context.getString(R.string.v2_security_mode_home_b) || nonDeviceAction == context.getString(R.string.v2_security_mode_home_c)-> R.drawable.armhome
            nonDeviceAction == context.getString(R.string.v2_security_mode_away) -> R.drawable.armaway
            nonDeviceAction == context.getString(R.string.v2_security_mode_disarm) -> R.drawable.disarm
            // Four image-request labels map to one icon, and two video-request labels map to
            // another.
            nonDeviceAction == context.getString(R.string.v2_et_request_image) ||
                    nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_all) ||
                    nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_nf) ||
                    nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_all_nf) -> R.drawable.request_allimg
            nonDeviceAction == context.getString(R.string.v2_et_request_video) ||
                    nonDeviceAction == context.getString(R.string.v2_ha_action_request_video_all) -> R.drawable.request_allvdo
            else -> R.drawable.device_unknown
        }
    }

    @DrawableRes
    fun mapTypeToTagGroupIconResourceID(group: Group): Int {
        // The table is always empty here, so this returns device_unknown.
        return if (sTypeToTagGroupIconMap.containsKey(group.mType))
            sTypeToTagGroupIconMap[group.mType]!!
        else
            R.drawable.device_unknown
    }

    @DrawableRes
    fun mapTypeToEventIconResourceID(deviceType: String): Int {
        // Any type outside the alarm table gets the generic event icon.
        return if (sTypeToEventIconMap.containsKey(deviceType))
            sTypeToEventIconMap[deviceType]!!
        else
            R.drawable.event_device
    }

    /**
     * Known types get their cached label. HWC devices also get the pin appended, e.g. "Door - Z3"
     * for hwcPin 3. Unknown types get the localized unknown string with no pin suffix.
     */
    fun mapTypeToReadableTypeName(device: Device): String {

        var typeName: String
        if (sDeviceTypeToReadableMap.containsKey(device.type)) {
            typeName = sDeviceTypeToReadableMap[device.type]!!
            if (device.isHWC_Device) typeName = "$typeName - Z${device.hwcPin}"
        } else {
            typeName = getResString(R.string.v2_unknown)
        }
        return typeName
    }

    /**
     * Same lookup as mapTypeToReadableTypeName, but without a device there is no HWC pin suffix.
     */
    fun mapTypeToReadableTypeNameByType(type: String): String {
        return if (sDeviceTypeToReadableMap.containsKey(type))
            sDeviceTypeToReadableMap[type]!!
        else
            getResString(R.string.v2_unknown)
    }

    //--------------------------------------------------------------------------------
    fun mapDPToPixel(dp: Int, context: Context): Float {
        val resources: Resources = context.resources
        // Scales by screen density, e.g. 16 dp on a density of 2.0 gives 32f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
    }

    fun mapSPToPixel(sp: Int, context: Context): Float {
        val resources: Resources = context.resources
        // Uses the scaled density, so the result also follows the user's font-size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), resources.displayMetrics)
    }

    //--------------------------------------------------------------------------------

    // android API less than 21 does not support new color state list for appcompat widget
    fun tintAppcomapRadioButtonForAPILess21(view: AppCompatRadioButton) {
        // On API 21 and above nothing is changed. Below that, both the checked and unchecked
        // states get the same cool-mode colour, so the button tint does not change with checked
        // state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            view.supportButtonTintList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                ),
                intArrayOf(
                    ContextCompat.getColor(view.context, R.color.thermostat_mode_cool),
                    ContextCompat.getColor(view.context, R.color.thermostat_mode_cool)
                )
            )
        }
    }


    fun tintWidget(view: View, @ColorRes color: Int) {
        // The background is wrapped and then mutated so the tint applies only to this view's
        // drawable and not to other views sharing the same drawable state. The wrapped drawable is
        // assigned back so the view draws the tinted copy.
        val wrappedDrawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(wrappedDrawable.mutate(),
            ContextCompat.getColor(view.context, color)
        )
        view.background = wrappedDrawable
    }

    /**
     * Resets every GlobalInfo session field to its starting value. All four logout listeners call
     * this right after finishAffinity, before any new login, so the next session starts from these
     * defaults.
     */
    fun logoutOrQuitCleanUpStaticItems() {
        GlobalInfo.sIsMasterUser = false
        GlobalInfo.sXML_Version = 6
        GlobalInfo.sUserID = ""
        GlobalInfo.sId = ""
        GlobalInfo.sMacID = ""
        GlobalInfo.sMasterMacID = ""
        GlobalInfo.sUserInfo = UserInfo("", "", "", "", "", 0)
        GlobalInfo.sFMVersion = ""
        GlobalInfo.sAskedRecordAudioPermission = false
        GlobalInfo.sServicePlanLevel = "0"
        GlobalInfo.sRegisterNewPanelUser = true
        GlobalInfo.sBioActivated = ""
        GlobalInfo.sIsFingerprintLogin = false
        GlobalInfo.sIpcamViewTime = "3"
        GlobalInfo.sSecomUserLevel = LevelType.Manager
        GlobalInfo.sTempertureFormat = "C"
        GlobalInfo.sWeightFormat = "kg"
        GlobalInfo.sArmLoading = false
        GlobalInfo.sAreaInfo = JSONArray()
        GlobalInfo.sEnableGeoFencing = false
        GlobalInfo.sGeoFencingLat = 0.0f
        GlobalInfo.sGeoFencingLong = 0.0f
        GlobalInfo.sGeoFencingRadius = 0.0f
        GlobalInfo.sGeofencingDataReady = false
        GlobalInfo.sGeofencingMethod = 1

        GlobalInfo.sOwnPanelsCount = 1
        GlobalInfo.sPanelName = ""
        GlobalInfo.sPanelType = ""

        GlobalInfo.sSecurity = "0"
        GlobalInfo.sPers = "0"
        GlobalInfo.sMedical = "0"

        LogUtils.d("climax.4secure", "clear static items")
    }

    fun getRotateAnimation(): RotateAnimation {
        // Pivots on the view's own centre (0.5, 0.5 relative to self) and turns 0 to 360 degrees.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.interpolator = LinearInterpolator()
        // One full turn every 3000 ms at constant speed, repeated until cancelled.
        rotate.duration = 3000
        rotate.repeatCount = Animation.INFINITE

        return rotate
    }

    fun startAnimation(imgView: ImageView?) {
        if (imgView != null) {
            // An animation already attached to the view is reused, so calling this again restarts
            // the same rotation instead of stacking a new one.
            var animation = imgView.animation
            if (animation == null) {
                animation = getRotateAnimation()
                imgView.animation = animation
            }
            // Not null here: either the view had one, or one was just created and assigned.
            animation!!.start()
        }
    }

    fun stopAnimation(imgView: ImageView?) {
        if (imgView != null) {
            val animation = imgView.animation
            // Cancelling and then clearing detaches the animation from the view, so the next
            // startAnimation builds a fresh rotation.
            animation?.cancel()
            imgView.clearAnimation()
        }
    }

    fun getResString(@StringRes res: Int): String {
        // Reads through the application context, so it works from any class without an activity
        // and follows the app's current configuration.
        return MyApplication.instance.getString(res)
    }

    fun getStringResourceByName(name: String): String? {
        val packageName = MyApplication.instance.packageName
        // getIdentifier returns 0 when no string resource has that name. getString(0) then throws
        // Resources.NotFoundException, which the catch below turns into null.
        val resId = MyApplication.instance.getResources().getIdentifier(name, "string", packageName)

        // try and if exception then return NULL
        try {
            return MyApplication.instance.getString(resId)
        } catch (e: Exception) {
            return null
        }
    }

    fun replaceFragmentWithAnimationNext(activity: SingleFragmentActivity, fragment: Fragment, tag: String? = null) {
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Forward transition: the new fragment enters from the right and the old one leaves left.
        // The last two animations reverse this when the back stack entry is popped.
        fragmentTransaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        fragmentTransaction.replace(R.id.fragment_container, fragment, tag)
        // Added to the back stack under the same tag, so Back returns to the previous fragment.
        // commit() runs the transaction asynchronously and throws IllegalStateException if the
        // activity has already saved its state.
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.commit()
    }

    fun replaceFragmentWithAnimationBack(activity: SingleFragmentActivity, fragment: Fragment) {
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // No back stack entry and no pop animations, so Back does not return to the replaced
        // fragment.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(R.id.fragment_container, fragment)
        fragmentTransaction.commit()
    }

    fun showToast(message: String) {
        // Posting to the main looper lets callers on any thread, such as the Timer threads in the
        // logout flow, show a toast.
        Handler(Looper.getMainLooper()).post(ShowToastRunnable(message))
    }

    fun logoutWhileAppInBackground(activity: SingleFragmentActivity) {
        val devicesCenter = DevicesCenter.getInstace()
        val ipCamDevices: List<IPCamDevice> = devicesCenter.ipCamDevices

        // Each camera with an audio, video, session or initializing peer connection adds 1000 ms
        // to the delay. Two active cameras give 1000 + 2000 = 3000 ms before logout.
        var offset = 0
        val activeIPCam = ipCamDevices.filter { device ->
            device.isP2PIceAudioConnected || device.isP2PIceVideoConnected || device.isP2PSessionCreated || device.isP2PInitializing
        }
        for (device in activeIPCam) {
            offset += 1000
        }

        // Token-expiration handling and the device center are cleared at once, before the delayed
        // request is sent.
        CommandFragment.clearTokenExpirationListener()
        DevicesCenter.getInstace().invalidateInstance()

        // No dialog or toast in this path, and the task runs the request on the Timer thread.
        // Timer(false) uses a non-daemon thread.
        Timer(false).schedule(LogoutBackgroundTimerTask(activity), (1000 + offset).toLong())
    }

    fun showConfirmExitDialog(activity: SingleFragmentActivity, confirmCallback: (() -> Unit)? = null) {
        // Skipped when the activity is finishing. The dialog is recorded in mDialogs and removed
        // again by ConfirmExitListener on Yes. There is no negative button, so only Back or an
        // outside touch cancels it.
        if (!activity.isFinishing) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_confirm_quit)
            builder.setPositiveButton(R.string.v2_yes, ConfirmExitListener(confirmCallback, activity))
            val dialog = builder.create()
            activity.mDialogs.add(dialog)
            dialog.show()
        }
    }

    fun logout(activity: SingleFragmentActivity, toastMessage: String?) {

        val devicesCenter = DevicesCenter.getInstace()
        val ipCamDevices: List<IPCamDevice> = devicesCenter.ipCamDevices
        // Same delay rule as logoutWhileAppInBackground: 1000 ms plus 1000 ms per camera with a
        // live or starting peer connection.
        var offset = 0
        val activeIPCam = ipCamDevices.filter { device ->
            device.isP2PIceAudioConnected || device.isP2PIceVideoConnected || device.isP2PSessionCreated || device.isP2PInitializing
        }
        for (device in activeIPCam) {
            offset += 1000
        }

        CommandFragment.clearTokenExpirationListener()
        DevicesCenter.getInstace().invalidateInstance()
        // The progress dialog cannot be cancelled by touch or Back. It stays up until
        // LogoutTimerTask dismisses it, or until the activity is finished.
        val progressDialog = ProgressDialog(activity)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getResString(R.string.v2_mg_cm_closing_all_connections))
        progressDialog.show()


        // because of p2p connection dismissal need some time
        // schedule a timer to wait until all p2p connection is closed
        Timer(false).schedule(LogoutTimerTask(activity, progressDialog, toastMessage), (1000 + offset).toLong())
        // The websocket is shut down right after scheduling, so it closes before the delayed
        // logout request is sent.
        WebsocketReceiver.getInstance().deInit()
    }

    fun runOnUIThread(runnable: Runnable) {
        // Always enqueued, even when called on the main thread, so the runnable runs later rather
        // than inline.
        Handler(Looper.getMainLooper()).post(runnable)
    }

    private fun doLogOut(activity: AppCompatActivity) {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getResString(R.string.v2_mg_loading))

        // The dialog is created either way but shown only while the activity is alive; the
        // listeners still check and dismiss it.
        if (!activity.isFinishing) {
            progressDialog.show()
        }

        // Weak references keep the queued Volley request from holding the activity or dialog
        // alive. Both listeners end the session the same way, so local logout completes whether
        // the server call succeeds or fails.
        val activityWeakReference: WeakReference<AppCompatActivity> = WeakReference<AppCompatActivity>(activity)
        val dialogWeakReference: WeakReference<ProgressDialog> = WeakReference<ProgressDialog>(progressDialog)
        val bodyObject = JSONObject()

        val jsonObjectRequest = Command.makeCommandRequest(HomePortalCommands.commandPrefix,
            HomePortalCommands.AUTH_LOGOUT, GlobalInfo.sToken, bodyObject,
            AUTH_LOGOUTResponseListener(activityWeakReference, dialogWeakReference),
            AUTH_LOGOUTErrorListener(activityWeakReference, dialogWeakReference))

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(jsonObjectRequest)

    }

    private fun doLogOutInBackground(activity: AppCompatActivity) {

        // No progress dialog, and its listeners do not open the login screen; they only finish the
        // activities and reset statics.
        val activityWeakReference: WeakReference<AppCompatActivity> = WeakReference<AppCompatActivity>(activity)
        val bodyObject = JSONObject()

        val jsonObjectRequest = Command.makeCommandRequest(HomePortalCommands.commandPrefix,
            HomePortalCommands.AUTH_LOGOUT, GlobalInfo.sToken, bodyObject,
            AUTH_LOGOUT_BackgroundResponseListener(activityWeakReference),
            AUTH_LOGOUT_BackgroundErrorListener(activityWeakReference))

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(jsonObjectRequest)

    }

    fun showSoftKeyboard(activity: Activity, focusView: View) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Passes no flags; the view normally needs focus for the keyboard to attach to it.
        inputMethodManager.showSoftInput(focusView, 0)
    }

    fun hideSoftKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val v = activity.window.decorView.rootView
        // Uses the window token of the root decor view, so it hides the keyboard whichever view
        // inside the window holds focus.
        inputManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
    }

    fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        // Multiplying by 1.0f first keeps the division in floating point. This turns 0..254 into a
        // whole percent that is then rounded to the nearest tenth.
        val percentage = (1.0f * saturationValue / 254 * 100).toInt()
        val remainder = percentage % 10
        var seekbarProgress = percentage / 10
        // Example: 140 gives 55.1, truncated to 55; 55/10 = 5 with remainder 5, so the result is
        // rounded up to 6. 254 gives 100, i.e. 10, so inputs 0..254 yield 0..10.
        if (remainder >= 5) {
            seekbarProgress++
        }

        LogUtils.d("climax.4secure", "map saturation from $saturationValue to seekbar progress $seekbarProgress")

        return seekbarProgress
    }

    fun mapHueValueToProgress(value: Int): Int {
        // Integer arithmetic truncates, e.g. 127*1535/254 = 767.5, which becomes 767. Values above
        // 254 are clamped, e.g. 255 gives 1541, which becomes 1535.
        val hue = value * 1535 / 254
        return if (hue <= 1535) { hue} else { 1535 }
    }

    /**
     * Hue color's range in HSV is between 0 and 360 degree excluding 360 that means 359
     *
     *
     * The valid range of colors on Hue seek bar is 6 * 256 = 1536
     *
     *
     * Map [0..360] into [0..1536] ==> hue_value * 1536 / 360 = 4.266 * hue_value
     *
     *
     *  0    red          leftbound: 0xff0000 ~ 0xffff00 :
     *  red component is 0xff, green from 00 --> ff. blue component = 00
     *
     *
     *  256   yellow      leftbound: 0xffff00 ~ 0x00ff00 :
     *  green component is 0xff, red from ff ---> 00, blue component = 00
     *
     *
     *  512   green       leftbound: 0x00ff00 ~ 0x00ffff :
     *  green component is 0xff, blue from 00 --> ff, red component = 00
     *
     *
     *  768   cyan        leftbound: 0x00ffff ~ 0x0000ff :
     *  blue component is 0xff, green from ff --> 00, red component = 00
     *
     *
     *  1024  blue        leftbound: 0x0000ff ~ 0xff00ff:
     *  blue component is 0xff, red from 00 --> ff, green component = 00
     *
     *
     *  1280 magenta      leftbound: 0xff00ff ~ 0xff0000:
     *  red component is 0xff, blue from ff --> 00, green component = 00
     *
     * @param progress the progress value in range (0..1536)
     * @return          the encoded RGB value in hex
     */
    fun mapHueSeekBarProgressToActualColor(progress: Int): Int {
        var r = 0 // 8 bit
        var g = 0 // 8 bit
        var b = 0 // 8 bit

        // Each 256-wide segment holds one channel at 0xff, one at 0 and ramps the third. Example:
        // 300 is in the second segment, so r = 255 - 44 = 211 and g = 255, giving (211, 255, 0). A
        // progress of 1536 or more matches no branch and returns opaque black.
        if (progress < 256) {
            r = 0xff // constant red
            b = 0 // constant blue
            g = progress //% 256; /// calculate green component
        } else if (progress < 512) {
            g = 0xff // constant green
            b = 0 // constant blue
            r = 0xff - progress % 256 // calculate red component
        } else if (progress < 768) {
            g = 0xff // constant green
            r = 0 // constant red
            b = progress % 256 // calculate blue component
        } else if (progress < 1024) {
            b = 0xff // constant blue
            r = 0 // constant red
            g = 0xff - progress % 256 // calculate green component
        } else if (progress < 1280) {
            b = 0xff // constant blue
            g = 0 // constant green
            r = progress % 256 // calculate red component
        } else if (progress < 1536) {
            r = 0xff // constant red
            g = 0 // constant green
            b = 0xff - progress % 256 // calculate blue component
        }

        // get AARRGGBB Hex value
        return Color.argb(0xff, r, g, b)
    }

    /**
     * Approximates the RGB colour of a black body at temp kelvin, with the formulas working on
     * kelvin/100. Example: 2700 gives tmpKelvin 27, so g = 99.47*ln 27 - 161.12 ≈ 167 and r = 255.
     * For blue, 138.52*ln 17 - 305.04 ≈ 87, giving (255, 167, 87). Each channel is clamped to
     * 0..255 and rounded.
     */
    fun temptoRGB(temp: Double): Array<Double> {
        //Temperature must fall between 1000 and 40000 degrees
        val tmpKelvin : Double = temp / 100

        var r = 0.0;
        var g = 0.0;
        var b = 0.0;

        // Up to 6504 red stays full and green rises with temperature. Above it, red and green both
        // fall as powers of (tmpKelvin - 60).
        if (temp <= 6504) {
            g = 99.4708025861 * ln(tmpKelvin) - 161.1195681661;
            if (g < 0) {
                g = 0.0
            }

            if (g > 255) {
                g = 255.0;
            }

            r = 255.0;
        } else {
            var tmpCalc = (tmpKelvin - 60);
            r = 329.698727446 * (tmpCalc.pow(-0.1332047592));
            if (r < 0 ) {
                r = 0.0;
            }

            if (r > 255 ){
                r = 255.0;
            }

            g = 288.1221695283 * (tmpCalc.pow(-0.0755148492));
            if (g < 0) {
                g = 0.0;
            }

            if (g > 255 ) {
                g = 255.0;
            }
        }

        // Blue uses its own thresholds: full at 6504 and above, zero at or below 1900 (tmpKelvin
        // 19), and a log curve in between.
        if (temp >= 6504) {
            b = 255.0;
        } else if (tmpKelvin <= 19) {
            b = 0.0;
        } else {
            b = 138.5177312231 * ln(tmpKelvin - 10) - 305.0447927307;
            if (b < 0) {
                b = 0.0
            }

            if (b > 255 ){
                b = 255.0;
            }
        }

        var rounded: Array<Double> = arrayOf(Math.round(r).toDouble(), Math.round(g).toDouble(), Math.round(b).toDouble())

        return rounded
    }

    /**
     * The blue/red ratio from temptoRGB grows with temperature, so when the trial ratio is at
     * least the input's, the search moves down; otherwise it moves up. Only r and b take part.
     * Halving 39000 K until the gap is at most 0.4 K takes 17 steps.
     */
    fun rgbToTemp(r: Int,g: Int,b: Int): Int {
        val minTempK: Double = 1000.0;
        val maxTempK: Double = 40000.0;

        var lastKelvin: Double = 0.0;

        var minKelvin: Double = minTempK;
        var maxKelvin: Double = maxTempK;

        // binary search for the temperature whose blue/red ratio matches the input
        while (maxKelvin - minKelvin > 0.4) {
            val tmpKelvin : Double = (maxKelvin + minKelvin ) / 2;
            lastKelvin = tmpKelvin;
            val rgb : Array<Double> = temptoRGB(tmpKelvin);

            // The input ratio is recomputed each step but never changes inside the loop.
            var temp_b_r : Double = rgb[2] / rgb[0];
            var temp_signal : Double = b.toDouble() / r.toDouble();
            if (temp_b_r >= temp_signal) {
                maxKelvin = tmpKelvin;
            } else {
                minKelvin = tmpKelvin;
            }
        }

        // Returns mireds, not kelvin: one million divided by the last midpoint, e.g. about 4000 K
        // gives 250.
        var result : Double = 10.0.pow(6) / lastKelvin;

        return result.toInt();
    }

    /**
     * Converts sRGB to CIE XYZ, derives the chromaticity x and y, and applies a cubic fit in n to
     * estimate a correlated temperature in kelvin, unlike rgbToTemp, which returns mireds.
     * Example: white (255, 255, 255) gives x ≈ 0.3127 and y ≈ 0.3290, so n ≈ 0.1348 and the result
     * is about 6505. Black (0, 0, 0) makes the XYZ sum zero, so x, y and the result are NaN.
     */
    fun testRGBtoTemp(r: Int,g: Int,b: Int): Double {

        var temp_xyz = DoubleArray(3)

        ColorUtils.RGBToXYZ(r, g, b, temp_xyz)

        var xvalue : Double = temp_xyz[0] / (temp_xyz[0] + temp_xyz[1] + temp_xyz[2]);
        var yvalue : Double = temp_xyz[1] / (temp_xyz[0] + temp_xyz[1] + temp_xyz[2]);

        var n = 0.0;

        n = (xvalue - 0.3320) / (0.1858 - yvalue);

        var cct : Double = 0.0;

        cct = 449 * (n.pow(3)) + 3525 * (n.pow(2)) + 6823.3 * n  + 5520.33;

        return cct;
    }

    /**
     * Example: 127 gives 180.0 and 254 gives 360.0. Inputs above 254 give angles past 360.
     */
    fun mapHueValueToColor(value: Int): Float {
        // Hue color range is 0 --> 359. 255 is undefined
        // need to map Hue value [0..254] to hue_color[0..359]
        // (hue_value / 254) * 360
        return value.toFloat() / 254.0f * 360
    }

    /**
     * Must run on the main thread, which showToast ensures. Cancelling the previous toast first
     * means a new message replaces the old one on screen instead of queueing behind it.
     */
    private class ShowToastRunnable internal constructor(toastMessage: String) : Runnable {
        private val mToastMessage: String
        override fun run() {
            if (sCurrentToast != null) {
                sCurrentToast!!.cancel()
                sCurrentToast = null
            }

            LogUtils.d("climax.4secure", "showToast message $mToastMessage")

            sCurrentToast = Toast.makeText(MyApplication.instance, mToastMessage, Toast.LENGTH_LONG)
            sCurrentToast?.show()
        }

        init {
            mToastMessage = toastMessage
        }
    }

    /**
     * Holds the activity weakly so the open dialog does not keep it alive.
     */
    private class ConfirmExitListener constructor(private val confirmCallback : (() -> Unit)?,
                                                  activity: SingleFragmentActivity
    ) : DialogInterface.OnClickListener {
        private val mActivityReference: WeakReference<SingleFragmentActivity?> = WeakReference<SingleFragmentActivity?>(activity)
        /**
         * On Yes the dialog is dismissed and logout starts, with a toast only for non-master
         * users. The callback runs after logout is scheduled, and none of this happens if the
         * activity is gone or finishing.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            val activity = mActivityReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.mDialogs.remove(dialog)
                if (GlobalInfo.sIsMasterUser) {
                    logout(activity, null)
                } else {
                    logout(activity, getResString(R.string.v2_adv_panel_logout))
                }
                confirmCallback?.let { confirmCallback.invoke() }
            }
        }

    }

    /**
     * Created by logout and fired after the camera-dependent delay on a Timer thread.
     */
    private class LogoutTimerTask internal constructor(activity: SingleFragmentActivity, dialog: ProgressDialog, toastMessage: String?) : TimerTask() {
        private val mActivityWeakReference: WeakReference<SingleFragmentActivity?> = WeakReference<SingleFragmentActivity?>(activity)
        private val mDialogWeakReference: WeakReference<ProgressDialog> = WeakReference<ProgressDialog>(dialog)
        private var mToastMessage: String? = null
        override fun run() {
            // Hops to the UI thread because it shows a toast, touches the dialog and starts a
            // request that shows another dialog.
            runOnUIThread(object : Runnable {
                override fun run() {
                    if (mToastMessage != null) {
                        showToast(mToastMessage!!)
                    }
                    val dialog: ProgressDialog? = mDialogWeakReference.get()
                    val activity: SingleFragmentActivity? = mActivityWeakReference.get()
                    if (activity != null) {
                        // The dialog is dismissed only while it is still showing and the activity
                        // is alive. doLogOut still runs whenever the activity reference survives,
                        // even if it is finishing.
                        if (dialog != null && dialog.isShowing && dialog.context != null && !activity.isFinishing) {
                            dialog.dismiss()
                        }
                        doLogOut(activity)
                    }
                }
            })
        }

        init {
            mToastMessage = toastMessage
        }
    }

    /**
     * Created by logoutWhileAppInBackground. Unlike LogoutTimerTask it stays on the Timer thread
     * and starts the request from there.
     */
    private class LogoutBackgroundTimerTask internal constructor(activity: SingleFragmentActivity) : TimerTask() {
        private val mActivityWeakReference: WeakReference<SingleFragmentActivity?> = WeakReference<SingleFragmentActivity?>(activity)
        override fun run() {
            val activity: SingleFragmentActivity? = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                doLogOutInBackground(activity)
            }
        }

    }

    /**
     * The response body is ignored; any successful reply ends the session.
     */
    private class AUTH_LOGOUTResponseListener internal constructor(activityWeakReference: WeakReference<AppCompatActivity>,
                                                                   dialogWeakReference: WeakReference<ProgressDialog>) : Response.Listener<JSONObject> {
        private val mActivityWeakReference: WeakReference<AppCompatActivity> = activityWeakReference
        private val mDialogWeakReference: WeakReference<ProgressDialog> = dialogWeakReference
        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                val aDialog = mDialogWeakReference.get()
                if (aDialog != null && aDialog.isShowing) {
                    aDialog.dismiss()
                }
                // finishAffinity closes this activity and those below it in the task, then the
                // statics are reset and the login screen is started from the application context.
                activity.finishAffinity()
                logoutOrQuitCleanUpStaticItems()
                MyApplication.instance.startActivity(LoginActivity.newIntent(MyApplication.instance))
            }
        }

    }

    /**
     * Mirrors AUTH_LOGOUTResponseListener, so a failed logout call still clears the session
     * locally and returns to the login screen.
     */
    private class AUTH_LOGOUTErrorListener internal constructor(activityWeakReference: WeakReference<AppCompatActivity>,
                                                                dialogWeakReference: WeakReference<ProgressDialog>) : Response.ErrorListener {
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
        private val mDialogWeakReference: WeakReference<ProgressDialog>

        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                val aDialog = mDialogWeakReference.get()
                if (aDialog != null && aDialog.isShowing && aDialog.context != null) {
                    aDialog.dismiss()
                }
                activity.finishAffinity()
                logoutOrQuitCleanUpStaticItems()
                MyApplication.instance.startActivity(LoginActivity.newIntent(MyApplication.instance))
            }
        }

        init {
            mActivityWeakReference = activityWeakReference
            mDialogWeakReference = dialogWeakReference
        }
    }

    /**
     * Background variant: it finishes the activities and resets statics but starts no login
     * screen.
     */
    private class AUTH_LOGOUT_BackgroundResponseListener internal constructor(activityWeakReference: WeakReference<AppCompatActivity>) : Response.Listener<JSONObject> {
        private val mActivityWeakReference: WeakReference<AppCompatActivity> = activityWeakReference
        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.finishAffinity()
                logoutOrQuitCleanUpStaticItems()
            }
        }

    }

    /**
     * Same as the background response listener, so the outcome does not depend on whether the
     * server call succeeded.
     */
    private class AUTH_LOGOUT_BackgroundErrorListener internal constructor(activityWeakReference: WeakReference<AppCompatActivity>) : Response.ErrorListener {
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.finishAffinity()
                logoutOrQuitCleanUpStaticItems()
            }
        }

        init {
            mActivityWeakReference = activityWeakReference
        }
    }

    //To make Co2 text with subscript for devices lower and upper to 7.0 android version
    fun co2Text():Spanned{
       // From API 24 the two-argument fromHtml with legacy mode is used. Older versions use the
       // single-argument form and also wrap the 2 in small so the subscript shrinks.
       return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            Html.fromHtml("CO<sub>2</sub>",Html.FROM_HTML_MODE_LEGACY)
        }else{
            Html.fromHtml("CO<sub>" + "<small>" + "2" + "</small>" + ("</sub>"))
        }
    }
}
