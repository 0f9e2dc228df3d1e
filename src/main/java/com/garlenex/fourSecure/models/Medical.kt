package com.garlenex.fourSecure.models

import org.json.JSONException
import org.json.JSONObject

/**
 * One healthcare device with the last reading of each of its users, from an element of the
 * MEDICAL_GET_LAST_RECORD "data" array. The device keys are required; "records" is optional.
 */
class Medical @Throws(JSONException::class) constructor(obj: JSONObject) {
    val area: String = obj.getString("area")
    val zone: String = obj.getString("zone")
    val type: String = obj.getString("type")
    val name: String = obj.getString("name")
    val sid: String = obj.getString("device_id")
    val mMeasurements: ArrayList<Measurement> = ArrayList()

    init {
        val records = obj.optJSONArray("records")
        if (records != null) {
            for (i in 0 until records.length()) {
                mMeasurements.add(Measurement(records.getJSONObject(i), type))
            }
        }
    }

    // The measurement whose user equals the given 1-based user number, else null.
    fun getMeasureData(user: String): Measurement? {
        for (m in mMeasurements) {
            if (m.getmUser() == user) {
                return m
            }
        }
        return null
    }
}
