/*
 * Builds a lookup from device type keys, all prefixed "device_type.", to event icon drawable
 * resources. The object itself is a function type, so callers can write EventIconMapFactory() to
 * get the map. Each call fills a new HashMap with 78 distinct keys, so a caller may change its
 * copy without affecting others, and a type not listed yields null from get.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

/**
 * Implementing () -> HashMap lets the object be passed wherever a map supplier is expected, as
 * well as invoked directly.
 */
internal object EventIconMapFactory : () -> HashMap<String, Int> {

    override fun invoke(): HashMap<String, Int> {
        // Created per call rather than cached, so repeated invokes return separate maps with equal
        // contents.
        val eventIconMap = HashMap<String, Int>()
        // Keys must match the type strings exactly, including case, because HashMap compares them
        // with equals.
        eventIconMap["device_type.vcm"] = R.drawable.event_vcm
        eventIconMap["device_type.power_switch_sensor"] = R.drawable.event_p_s_s
        eventIconMap["device_type.power_switch_meter"] = R.drawable.event_p_s_m
        eventIconMap["device_type.dimmer"] = R.drawable.event_p_s_d_on
        eventIconMap["device_type.dimmer_meter"] = R.drawable.event_p_s_m_d_on
        eventIconMap["device_type.hue"] = R.drawable.event_h_u_e
        // Several keys share one drawable; window_covering and shutter both resolve to
        // event_shutter_3.
        eventIconMap["device_type.window_covering"] = R.drawable.event_shutter_3
        eventIconMap["device_type.shutter"] = R.drawable.event_shutter_3
        eventIconMap["device_type.wss"] = R.drawable.event_w_s_s
        eventIconMap["device_type.switch"] = R.drawable.event_remote_switch
        eventIconMap["device_type.upic"] = R.drawable.event_u_p_i_c_5
        eventIconMap["device_type.radiator"] = R.drawable.event_radiator
        eventIconMap["device_type.thermostat"] = R.drawable.event_thermostat
        eventIconMap["device_type.door_lock"] = R.drawable.event_door_lock
        eventIconMap["device_type.temperature_sensor"] = R.drawable.event_temperature_sensor
        eventIconMap["device_type.light_meter"] = R.drawable.event_light
        eventIconMap["device_type.power_meter"] = R.drawable.event_s_v_g_s
        eventIconMap["device_type.room_sensor"] = R.drawable.event_room_sensor
        eventIconMap["device_type.remote_controller"] = R.drawable.event_r_c_15
        eventIconMap["device_type.door_contact"] = R.drawable.event_d_c
        eventIconMap["device_type.ir_sensor"] = R.drawable.event_i_r
        // smoke_sensor here and smoke_detector further down are separate keys that point to the
        // same icon.
        eventIconMap["device_type.smoke_sensor"] = R.drawable.event_smoke_detector
        eventIconMap["device_type.gas"] = R.drawable.event_g_a_s
        eventIconMap["device_type.universal_tx"] = R.drawable.event_universal_transmitter
        eventIconMap["device_type.remote_keypad"] = R.drawable.event_remote_keypad
        // glass_sensor, glass and svgs all map to event_glass.
        eventIconMap["device_type.glass_sensor"] = R.drawable.event_glass
        eventIconMap["device_type.water_sensor"] = R.drawable.event_water
        eventIconMap["device_type.night_switch"] = R.drawable.event_night_switch
        // fix_panic and panic_button share event_panic_button.
        eventIconMap["device_type.fix_panic"] = R.drawable.event_panic_button
        eventIconMap["device_type.panic_button"] = R.drawable.event_panic_button
        eventIconMap["device_type.co_detector"] = R.drawable.event_co_detector
        // ir_camera, ir_camcoder and out_view use event_p_i_r_cam, which is a different drawable
        // from the event_i_r_cam that ipcam uses.
        eventIconMap["device_type.ir_camera"] = R.drawable.event_p_i_r_cam
        eventIconMap["device_type.ir_camcoder"] = R.drawable.event_p_i_r_cam
        eventIconMap["device_type.smoke_detector"] = R.drawable.event_smoke_detector
        eventIconMap["device_type.heat_detector"] = R.drawable.event_heat
        // keypad and remote_keypad share event_remote_keypad, and tag_reader and tg9 share
        // event_tag_reader.
        eventIconMap["device_type.keypad"] = R.drawable.event_remote_keypad
        eventIconMap["device_type.tag_reader"] = R.drawable.event_tag_reader
        // bx and siren both show event_siren.
        eventIconMap["device_type.bx"] = R.drawable.event_siren
        eventIconMap["device_type.siren"] = R.drawable.event_siren
        eventIconMap["device_type.repeater"] = R.drawable.event_repeater
        eventIconMap["device_type.out_view"] = R.drawable.event_p_i_r_cam
        // fall_sensor, wrist_tx, falla, fallc and wtr all share event_e_p_w_t, while wtrv and
        // 808rv use event_voice_satellite.
        eventIconMap["device_type.fall_sensor"] = R.drawable.event_e_p_w_t
        eventIconMap["device_type.wrist_tx"] = R.drawable.event_e_p_w_t
        eventIconMap["device_type.glass"] = R.drawable.event_glass
        // ir_sensor, pir, eir, ir and occupancy_sensor all resolve to event_i_r.
        eventIconMap["device_type.pir"] = R.drawable.event_i_r
        eventIconMap["device_type.eir"] = R.drawable.event_i_r
        eventIconMap["device_type.ir"] = R.drawable.event_i_r
        // ut reuses the icon of universal_tx.
        eventIconMap["device_type.ut"] = R.drawable.event_universal_transmitter
        eventIconMap["device_type.tg9"] = R.drawable.event_tag_reader
        eventIconMap["device_type.wtrv"] = R.drawable.event_voice_satellite
        eventIconMap["device_type.falla"] = R.drawable.event_e_p_w_t
        eventIconMap["device_type.fallc"] = R.drawable.event_e_p_w_t
        eventIconMap["device_type.808rv"] = R.drawable.event_voice_satellite
        eventIconMap["device_type.wtr"] = R.drawable.event_e_p_w_t
        eventIconMap["device_type.ipcam"] = R.drawable.event_i_r_cam
        // door_lock_secure reuses the icon of door_lock.
        eventIconMap["device_type.door_lock_secure"] = R.drawable.event_door_lock
        eventIconMap["device_type.vdp"] = R.drawable.event_v_d_p
        eventIconMap["device_type.dido50"] = R.drawable.event_dio_50
        // dio52_di and dio52_do keep two distinct icons.
        eventIconMap["device_type.dio52_di"] = R.drawable.event_dio_52_di
        eventIconMap["device_type.dio52_do"] = R.drawable.event_dio_52_do
        eventIconMap["device_type.taiseia_hvac"] = R.drawable.event_sannet_ac
        eventIconMap["device_type.cgms"] = R.drawable.event_cgms
        eventIconMap["device_type.occupancy_sensor"] = R.drawable.event_i_r
        eventIconMap["device_type.svgs"] = R.drawable.event_glass
        // bgpm, bgm and bpm all map to event_bp.
        eventIconMap["device_type.bgpm"] = R.drawable.event_bp
        eventIconMap["device_type.bgm"] = R.drawable.event_bp
        eventIconMap["device_type.bpm"] = R.drawable.event_bp
        eventIconMap["device_type.aqs"] = R.drawable.event_air_quality
        eventIconMap["device_type.brpd"] = R.drawable.event_brpd
        eventIconMap["device_type.lmht"] = R.drawable.event_lmht
        eventIconMap["device_type.wired_sensor"] = R.drawable.event_wired_sensor
        eventIconMap["device_type.pvt"] = R.drawable.event_pvt
        eventIconMap["device_type.weight_scale"] = R.drawable.event_weight_scale
        eventIconMap["device_type.ear_thermometer"] = R.drawable.event_ear_thermostater
        eventIconMap["device_type.dect"] = R.drawable.event_809
        eventIconMap["device_type.pcu"] = R.drawable.event_pcu
        eventIconMap["device_type.dbt"] = R.drawable.event_dbt
        // Last of the 78 entries; since no key repeats, the order of these puts does not change
        // the result.
        eventIconMap["device_type.co2_detector"] = R.drawable.event_co_2_detector
        // Returned as a mutable HashMap, so a caller can add entries for types not covered here.
        return eventIconMap
    }

}
