package com.garlenex.fourSecure.haTab.rule

import java.io.Serializable

/**
 * Every property has a default, so an empty condition can be built with no arguments, and type
 * starts as MODE_CHANGE. Because it is a data class with var properties, equals and hashCode
 * change when a field is changed, so don't mutate one held in a set or as a map key. copy() shares
 * the same mScheduleEveryWeekDays list.
 */
data class ParsedRuleCondition(
    var mArea: String = "",                     // this is used to match the Area object
    var mZone: String = "",                     // this is used to match the Zone object
    var type: Int = RuleConditionParser.MODE_CHANGE,        // MODE_CHANGE, SCENE_BUTTON, SCHEDULE
    var mMode: String = "",                     // Adap / 4S
    var mRawString: String = "",                // ezSharing / A=Office/Z:PIR_192.168.1.22_1_3
    var mRawStringRemains: String = "",         // ezSharing / A=Office/Z:PIR_192.168.1.22_1_3
    var mTemperatureRangeMin: String = "",      // 20, 21, 22 min of range-th point 0-40
    var mTemperatureRangeMax: String = "",      // 20, 21, 22 max of range-th point 0-40
    var mHumidityRangeMin: String = "",         // 20 min of range-th point 0-100
    var mHumidityRangeMax: String = "",         // 20 max of range-th point 0-100
    var mScheduleOnceDate: String = "",         // 2017-06-20
    var mScheduleEveryMonthDate: String = "",   // 1, 11, 12, 13
    var mScheduleEveryWeekDays: ArrayList<String> = ArrayList(), // Mon, Tue, Wed
    var mScheduleTimeStart: String = "",        // 00:00
    var mScheduleTimeEnd: String = "",          // 23:59
    var mLuxRangeMin: String = "",              // min index of Lux array (start from 1)
    var mLuxRangeMax: String = "",              // max index of Lux array (start from 1)
    var mEmptyRuleCondition: Boolean = false,   // when task executed, if condition not set
    var mSceneButtonPressed: String = "",       // "Pressed" only (for now)
    var mAlarm: String = "",                    // "Alarm" for whole house, "Home" for Home user only
                                                // "Area Living" will be one of parsed value for area
    var mPowerConsumptionRangeMin: String = "",     // Interger max range 999999

    // ICA
    var mAirQualityIndex: String = "",
    var mAirQualityCO2: String = "",

    // HDT
    var mMotionRegion: String = "",

    // A-Whale
    var mDCforAwhaleTimePeriod: String = "",

    // Set when no known pattern matched the condition string
    var isForwardCompatibleRuleCondition: Boolean = false
) : Serializable
