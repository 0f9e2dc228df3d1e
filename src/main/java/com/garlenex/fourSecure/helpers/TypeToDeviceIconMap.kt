/*
 * Builds a lookup from the same device_type.<name> keys to drawable resource ids used as device
 * icons. As with the label map, invoking the object creates and fills a new HashMap on every call,
 * so callers get a fresh, separately mutable map each time. The values are plain Int ids from
 * R.drawable, and get returns null for any key not listed, which leaves the choice of a fallback
 * icon to the caller. Many keys share one drawable, so an icon id alone does not identify a device
 * type.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

/**
 * Only resource ids are stored; no drawable is loaded while the map is built.
 */
internal object TypeToDeviceIconMap: () -> HashMap<String, Int> {
    /**
     * The return type HashMap<String, Int> is inferred from apply, which returns the receiver map
     * after all the put calls have run.
     */
    override fun invoke() = HashMap<String, Int>().apply {
        put("device_type.vcm", R.drawable.device_vcm)
        put("device_type.power_switch_sensor", R.drawable.device_p_s_s)
        put("device_type.power_switch_meter", R.drawable.device_p_s_m)
        put("device_type.dimmer", R.drawable.device_p_s_d_on)
        put("device_type.dimmer_meter", R.drawable.device_p_s_m_d_on)
        put("device_type.hue", R.drawable.device_hue)
        put("device_type.window_covering", R.drawable.device_dio_30)
        put("device_type.shutter", R.drawable.device_shutter_3)
        put("device_type.wss", R.drawable.device_w_s_s)
        put("device_type.switch", R.drawable.device_remote_switch)
        put("device_type.upic", R.drawable.device_u_p_i_c_5)
        put("device_type.radiator", R.drawable.device_radiator)
        put("device_type.thermostat", R.drawable.device_thermostat)
        put("device_type.door_lock", R.drawable.device_door_lock_unlock)
        put("device_type.temperature_sensor", R.drawable.sensor_temperature_sensor)
        put("device_type.light_meter", R.drawable.sensor_light)
        put("device_type.power_meter",R.drawable.device_s_v_g_s)
        put("device_type.room_sensor", R.drawable.sensor_room_sensor)
        put("device_type.remote_controller",R.drawable.device_r_c_15)
        put("device_type.door_contact", R.drawable.sensor_d_c)
        // sensor_i_r is shared by ir_sensor, pir, eir, ir and occupancy_sensor, even though eir
        // and occupancy_sensor have labels of their own in DeviceTypeToReadableMap.
        put("device_type.ir_sensor", R.drawable.sensor_i_r)
        put("device_type.smoke_sensor", R.drawable.sensor_smoke_detector)
        put("device_type.gas", R.drawable.sensor_g_a_s)
        put("device_type.universal_tx", R.drawable.device_universal_transmitter)
        put("device_type.remote_keypad", R.drawable.device_remote_keypad)
        put("device_type.glass_sensor", R.drawable.sensor_glass)
        put("device_type.water_sensor", R.drawable.sensor_water_sensor)
        put("device_type.night_switch", R.drawable.device_night_switch)
        put("device_type.fix_panic", R.drawable.device_panic_button)
        // fix_panic and panic_button share device_panic_button, in line with their shared label.
        put("device_type.panic_button", R.drawable.device_panic_button)
        put("device_type.co_detector", R.drawable.sensor_carbon_monoxide_detector)
        put("device_type.ir_camera", R.drawable.sensor_p_i_r_cam)
        put("device_type.ir_camcoder", R.drawable.sensor_p_i_r_cam)
        put("device_type.smoke_detector", R.drawable.sensor_smoke_detector)
        put("device_type.heat_detector", R.drawable.sensor_heat)
        put("device_type.keypad", R.drawable.device_remote_keypad)
        put("device_type.tag_reader", R.drawable.device_tag_reader)
        // bx and siren share the device_siren drawable while their labels differ.
        put("device_type.bx", R.drawable.device_siren)
        put("device_type.siren", R.drawable.device_siren)
        put("device_type.repeater", R.drawable.device_repeater)
        put("device_type.out_view", R.drawable.sensor_p_i_r_cam)
        // sensor_e_p_w_t is shared by fall_sensor, wrist_tx, falla, fallc and wtr.
        put("device_type.fall_sensor", R.drawable.sensor_e_p_w_t)
        put("device_type.wrist_tx", R.drawable.sensor_e_p_w_t)
        put("device_type.glass", R.drawable.sensor_glass)
        put("device_type.pir", R.drawable.sensor_i_r)
        put("device_type.eir", R.drawable.sensor_i_r)
        put("device_type.ir", R.drawable.sensor_i_r)
        put("device_type.ut", R.drawable.sensor_universal_sensor)
        put("device_type.tg9",R.drawable.device_tag_reader)
        // wtrv and 808rv share device_voice_satellite.
        put("device_type.wtrv", R.drawable.device_voice_satellite)
        put("device_type.falla", R.drawable.sensor_e_p_w_t)
        put("device_type.fallc", R.drawable.sensor_e_p_w_t)
        put("device_type.808rv", R.drawable.device_voice_satellite)
        put("device_type.wtr", R.drawable.sensor_e_p_w_t)
        // ipcam uses sensor_i_r_cam, a different drawable from sensor_p_i_r_cam, which ir_camera,
        // ir_camcoder and out_view use.
        put("device_type.ipcam", R.drawable.sensor_i_r_cam)
        put("device_type.door_lock_secure", R.drawable.device_door_lock_unlock)
        put("device_type.vdp", R.drawable.device_v_d_p)
        put("device_type.aqs",R.drawable.sensor_air_quality)
        put("device_type.dido50",R.drawable.device_dio_50)
        put("device_type.dio52_di",R.drawable.device_dio_52_di_m_2)
        put("device_type.dio52_do",R.drawable.device_dio_52_do_m_2)
        put("device_type.taiseia_hvac",R.drawable.device_sannet_a_c)
        put("device_type.cgms", R.drawable.sensor_cgms)
        put("device_type.scs",R.drawable.device_scs)
        put("device_type.occupancy_sensor", R.drawable.sensor_i_r)
        put("device_type.svgs", R.drawable.sensor_glass)
        put("device_type.bgpm", R.drawable.device_bp)
        put("device_type.bgm", R.drawable.device_bs)
        put("device_type.bpm", R.drawable.device_bp)
        put("device_type.brpd", R.drawable.device_brdp)
        put("device_type.lmht", R.drawable.sensor_lmht)
        put("device_type.wired_sensor", R.drawable.sensor_wired_sensor)
        put("device_type.weight_scale" ,R.drawable.device_weight_scale)
        put("device_type.ear_thermometer" ,R.drawable.device_ear_thermostater)
        put("device_type.pvt" ,R.drawable.device_pvt)
        put("device_type.dect" ,R.drawable.device_809)
        put("device_type.pcu" ,R.drawable.device_pcu)
        put("device_type.dbt" ,R.drawable.device_dbt)
        // A type that has a label but no entry here gets null from this map's get. Each new key
        // therefore needs a put in both maps with exactly the same spelling.
        put("device_type.co2_detector", R.drawable.sensor_co_2_detector)

    }
}
