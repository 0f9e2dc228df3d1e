/*
 * Builds a lookup from device-type keys of the form device_type.<name> to display labels, each
 * label fetched from string resources through UIHelper.getResString. The object is itself the
 * function: calling DeviceTypeToReadableMap() runs invoke, which allocates a new HashMap and fills
 * it. Each call therefore returns an independent map that a caller may change without affecting
 * later results, and every call repeats all the resource lookups. A key not listed here comes back
 * as null from get, so callers need their own fallback.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

/**
 * Implementing the function type () -> HashMap<String, String> lets callers use the object name
 * like a function call. The object holds no fields, so no map is cached between calls.
 */
internal object DeviceTypeToReadableMap : () -> HashMap<String, String> {
    /**
     * apply runs every put on the fresh map and then returns that same map as the result of
     * invoke. HashMap keeps no insertion order, so the order of these lines has no effect on
     * iteration. If two put calls ever used the same key, the later one would replace the earlier
     * label without any error.
     */
    override fun invoke(): HashMap<String, String> = HashMap<String, String>() .apply {
        // Keys are matched exactly and case-sensitively, including the device_type. prefix. For
        // example, get("dimmer") returns null, while get("device_type.dimmer") returns the dimmer
        // label.
        put("device_type.dimmer",UIHelper.getResString(R.string.v2_de_type_dimmer))
        put("device_type.dimmer_meter",UIHelper.getResString(R.string.v2_de_type_dimmer_meter))
        put("device_type.power_switch_sensor",UIHelper.getResString(R.string.v2_de_type_power_switch))
        put("device_type.power_switch_meter",UIHelper.getResString(R.string.v2_de_type_power_switch_meter))
        put("device_type.vcm",UIHelper.getResString(R.string.v2_de_type_vcm))
        put("device_type.shutter",UIHelper.getResString(R.string.v2_de_type_shutter))
        put("device_type.window_covering",UIHelper.getResString(R.string.v2_de_type_window_covering))
        put("device_type.hue",UIHelper.getResString(R.string.v2_de_type_hue))
        put("device_type.wss",UIHelper.getResString(R.string.v2_de_type_wss))
        put("device_type.upic",UIHelper.getResString(R.string.v2_de_type_upic))
        put("device_type.switch",UIHelper.getResString(R.string.v2_de_type_switch))
        put("device_type.thermostat",UIHelper.getResString(R.string.v2_de_type_thermostat))
        put("device_type.door_lock",UIHelper.getResString(R.string.v2_de_type_door_lock))
        put("device_type.radiator",UIHelper.getResString(R.string.v2_de_type_radiator))
        put("device_type.temperature_sensor",UIHelper.getResString(R.string.v2_de_type_temperature_sensor))
        put("device_type.light_meter",UIHelper.getResString(R.string.v2_de_type_light_meter))
        put("device_type.power_meter", UIHelper.getResString(R.string.v2_de_type_power_meter))
        put("device_type.room_sensor", UIHelper.getResString(R.string.v2_de_type_room_sensor))
        put("device_type.aqs" ,UIHelper.getResString(R.string.v2_de_type_aqs))
        put("device_type.remote_controller",UIHelper.getResString(R.string.v2_de_type_remote_controller))
        put("device_type.door_contact", UIHelper.getResString(R.string.v2_de_type_door_contact))
        // ir_sensor reuses the pir string, as do the pir and ir keys further down, so all three
        // keys show the same label.
        put("device_type.ir_sensor", UIHelper.getResString(R.string.v2_de_type_pir))
        put("device_type.smoke_sensor", UIHelper.getResString(R.string.v2_de_type_smoke_detector))
        put("device_type.gas", UIHelper.getResString(R.string.v2_de_type_gas_meter))
        put("device_type.universal_tx", UIHelper.getResString(R.string.v2_de_type_universal_tx))
        put("device_type.remote_keypad", UIHelper.getResString(R.string.v2_de_type_remote_keypad))
        // glass_sensor, glass and svgs all resolve to the svgs string.
        put("device_type.glass_sensor", UIHelper.getResString(R.string.v2_de_type_svgs))
        put("device_type.water_sensor", UIHelper.getResString(R.string.v2_de_type_water_sensor))
        put("device_type.night_switch", UIHelper.getResString(R.string.v2_de_type_night_switch))
        put("device_type.fix_panic", UIHelper.getResString(R.string.v2_de_type_fix_panic))
        // fix_panic and panic_button are separate keys that share one label, so changing that
        // string changes both.
        put("device_type.panic_button", UIHelper.getResString(R.string.v2_de_type_fix_panic))
        put("device_type.co_detector", UIHelper.getResString(R.string.v2_de_type_co_detector))
        put("device_type.ir_camera", UIHelper.getResString(R.string.v2_de_type_ir_camera))
        put("device_type.ir_camcoder", UIHelper.getResString(R.string.v2_de_type_ir_camcoder))
        // smoke_detector and smoke_sensor above share the smoke_detector string.
        put("device_type.smoke_detector", UIHelper.getResString(R.string.v2_de_type_smoke_detector))
        put("device_type.heat_detector", UIHelper.getResString(R.string.v2_de_type_heat_detector))
        put("device_type.keypad", UIHelper.getResString(R.string.v2_de_type_keypad))
        put("device_type.tag_reader", UIHelper.getResString(R.string.v2_de_type_tag_reader))
        put("device_type.bx", UIHelper.getResString(R.string.v2_de_type_bx))
        put("device_type.siren", UIHelper.getResString(R.string.v2_de_type_siren))
        put("device_type.repeater", UIHelper.getResString(R.string.v2_de_type_repeater))
        put("device_type.out_view", UIHelper.getResString(R.string.v2_de_type_out_view))
        put("device_type.fall_sensor", UIHelper.getResString(R.string.v2_de_type_fall_sensor))
        put("device_type.wrist_tx", UIHelper.getResString(R.string.v2_de_type_wrist_tx))
        put("device_type.glass", UIHelper.getResString(R.string.v2_de_type_svgs))
        put("device_type.pir", UIHelper.getResString(R.string.v2_de_type_pir))
        put("device_type.eir", UIHelper.getResString(R.string.v2_de_type_eir))
        put("device_type.ir", UIHelper.getResString(R.string.v2_de_type_pir))
        put("device_type.ut", UIHelper.getResString(R.string.v2_de_type_ut))
        // tg9 reuses the tag_reader label rather than having a string of its own.
        put("device_type.tg9", UIHelper.getResString(R.string.v2_de_type_tag_reader))
        put("device_type.wtrv", UIHelper.getResString(R.string.v2_de_type_wtrv))
        put("device_type.falla", UIHelper.getResString(R.string.v2_de_type_falla))
        put("device_type.fallc", UIHelper.getResString(R.string.v2_de_type_fallc))
        put("device_type.808rv", UIHelper.getResString(R.string.v2_de_type_808rv))
        put("device_type.wtr", UIHelper.getResString(R.string.v2_de_type_wtr))
        put("device_type.ipcam", UIHelper.getResString(R.string.v2_de_type_ipcam))
        put("device_type.door_lock_secure", UIHelper.getResString(R.string.v2_de_type_door_lock_secure))
        // The key suffix vdp differs from the resource name video_door_phone, so searching the
        // resources by the key text alone will not find this string.
        put("device_type.vdp", UIHelper.getResString(R.string.v2_de_type_video_door_phone))
        put("device_type.dido50", UIHelper.getResString(R.string.v2_de_type_dido50))
        put("device_type.dio52_di", UIHelper.getResString(R.string.v2_de_type_dio52_di))
        put("device_type.dio52_do", UIHelper.getResString(R.string.v2_de_type_dio52_do))
        put("device_type.taiseia_hvac", UIHelper.getResString(R.string.v2_de_type_taiseia_hvac))
        // The resource name uses upper-case CGMS while the key is lower-case cgms. Only the key
        // has to match what callers pass to get.
        put("device_type.cgms", UIHelper.getResString(R.string.v2_de_type_CGMS))
        put("device_type.scs", UIHelper.getResString(R.string.v2_de_type_scs))
        put("device_type.occupancy_sensor", UIHelper.getResString(R.string.v2_de_type_occupancy_sensor))
        put("device_type.svgs", UIHelper.getResString(R.string.v2_de_type_svgs))
        put("device_type.bgpm", UIHelper.getResString(R.string.v2_de_type_bgpm))
        put("device_type.bgm", UIHelper.getResString(R.string.v2_de_type_bgm))
        put("device_type.bpm", UIHelper.getResString(R.string.v2_de_type_bpm))
        put("device_type.brpd", UIHelper.getResString(R.string.v2_de_type_brpd))
        put("device_type.lmht", UIHelper.getResString(R.string.v2_de_type_lmht))
        put("device_type.wired_sensor", UIHelper.getResString(R.string.v2_de_type_wired_sensor))
        put("device_type.weight_scale", UIHelper.getResString(R.string.v2_de_type_weight_scale))
        put("device_type.ear_thermometer", UIHelper.getResString(R.string.v2_de_type_ear_thermometer))
        put("device_type.pvt", UIHelper.getResString(R.string.v2_de_type_pvt))
        put("device_type.dect", UIHelper.getResString(R.string.v2_de_type_dect))
        put("device_type.pcu", UIHelper.getResString(R.string.v2_de_type_pcu))
        put("device_type.dbt", UIHelper.getResString(R.string.v2_de_type_dbt))
        // Both this map and TypeToDeviceIconMap are keyed by the same device_type strings. A new
        // type therefore needs a put with an identical key in each, or one of the two lookups
        // returns null for it.
        put("device_type.co2_detector", UIHelper.getResString(R.string.v2_de_type_co2_detector))
    }
}
