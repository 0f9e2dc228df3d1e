package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.haTab.rule.RuleConditionParser as P
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trigger and condition strings the rule editors write, read back. */
@RunWith(RobolectricTestRunner::class)
class RuleConditionParserTest {

    private fun d(s: String) = P.decodeRuleCondition(s)

    @Test
    fun eachTriggerKindIsReadBackWithItsValues() {
        d("a2.mode==1").run { assertEquals(P.MODE_CHANGE, type); assertEquals("2", mArea); assertEquals("1", mMode) }
        d("a1.mode==1&&a1.exit==1").run { assertEquals(P.MODE_CHANGE_EXIT, type); assertEquals("1", mMode) }
        d("a1z3.open").run { assertEquals(P.DC_OPEN, type); assertEquals("3", mZone) }
        d("{a1z3.open}>=120").run { assertEquals(P.DC_OPEN_FOR_AWHILE, type); assertEquals("120", mDCforAwhaleTimePeriod) }
        d("{a1z3.close}>=1800").run { assertEquals(P.DC_CLOSE_FOR_AWHILE, type); assertEquals("1800", mDCforAwhaleTimePeriod) }
        d("a1z12.motion==2").run { assertEquals(P.MOTION_DETECTED, type); assertEquals("12", mZone); assertEquals("2", mMotionRegion) }
        d("a1z2.motion").run { assertEquals(P.MOTION_DETECTED, type); assertEquals("3", mMotionRegion) }
        d("a1z2.no_motion").run { assertEquals(P.MOTION_RESTORED, type) }
        d("a1z14.button==2").run { assertEquals(P.SCENE_PRESSED, type); assertEquals("14", mZone); assertEquals("2", mSceneButtonPressed) }
        d("a1.alarm>0").run { assertEquals(P.TRIGGER_ALARM, type); assertEquals("0", mAlarm) }
        d("a1.alarm==12").run { assertEquals(P.TRIGGER_ALARM, type); assertEquals("12", mAlarm) }
        d("a1z13.temp>=2500").run { assertEquals(P.TEMPERATURE_ABOVE, type); assertEquals("2500", mTemperatureRangeMin) }
        d("a1z13.temp<=-500").run { assertEquals(P.TEMPERATURE_BELOW, type); assertEquals("-500", mTemperatureRangeMax) }
        d("a1z13.humi>=60").run { assertEquals(P.HUMIDITY_ABOVE, type); assertEquals("60", mHumidityRangeMin) }
        d("a1z13.pm2_5_aqi<=50").run { assertEquals(P.AIR_QUALITY_INDEX, type); assertEquals("50", mAirQualityIndex) }
        d("a1z13.pm2_5_aqi>50&&a1z13.pm2_5_aqi<=100").run { assertEquals(P.AIR_QUALITY_INDEX_FAIR, type) }
        d("a1z13.co2>=1000").run { assertEquals(P.AIR_QUALITY_CO2, type); assertEquals("1000", mAirQualityCO2) }
        d("a1z11.power>=250").run { assertEquals(P.POWER_CONSUMPTION_ABOVE, type); assertEquals("250", mPowerConsumptionRangeMin) }
        d("a1z13.lux>=3").run { assertEquals(P.LUX_ABOVE, type); assertEquals("3", mLuxRangeMin) }
        d("a1z13.lux<=2").run { assertEquals(P.LUX_BELOW, type); assertEquals("2", mLuxRangeMax) }
    }

    @Test
    fun schedulesKeepDateDayWeekdaysAndTimes() {
        d("YYYYMMDD_20190102_20190102&&HHMM_0830_0830").run {
            assertEquals(P.SCHEDULE_ONCE, type); assertEquals("2019/01/02", mScheduleOnceDate); assertEquals("08:30", mScheduleTimeStart)
        }
        d("day==15&&HHMM_0745_0745").run { assertEquals(P.SCHEDULE_EVERYMONTH, type); assertEquals("15", mScheduleEveryMonthDate); assertEquals("07:45", mScheduleTimeStart) }
        d("(WHHMM_10830_10830||WHHMM_30830_30830)").run {
            assertEquals(P.SCHEDULE_EVERYWEEK, type); assertEquals(listOf("1", "3"), mScheduleEveryWeekDays); assertEquals("08:30", mScheduleTimeStart)
        }
        d("(BWHHMM_41_0900_1000)").run { assertEquals(P.SCHEDULE_EVERYWEEK, type); assertEquals(listOf("0", "6"), mScheduleEveryWeekDays); assertEquals("10:00", mScheduleTimeEnd) }
        d("min==0&&HHMM_0000_2359").run { assertEquals(P.SCHEDULE_EVERYHOUR, type) }
        d("(min==0||min==30)&&HHMM_0000_2359").run { assertEquals(P.SCHEDULE_EVERY30MINS, type) }
        d("(min==0||min==10||min==20||min==30||min==40||min==50)&&HHMM_0000_2359").run { assertEquals(P.SCHEDULE_EVERY10MINS, type) }
    }

    @Test
    fun aTriggerHandsTheConditionsAfterItOn() {
        val t = d("a1z3.open&&a2.mode==1&&a1z13.temp>=2000&&a1z13.temp<=2500")
        assertEquals("a1z3.open", t.mRawString)
        val c1 = d(t.mRawStringRemains)
        assertEquals(P.MODE_CHANGE, c1.type)
        val c2 = d(c1.mRawStringRemains)
        assertEquals(P.TEMPERATURE_RANGE, c2.type)
        assertEquals("2000", c2.mTemperatureRangeMin); assertEquals("2500", c2.mTemperatureRangeMax)
        assertEquals("", c2.mRawStringRemains)

        val w = d("(WHHMM_10900_11000||WHHMM_20900_21000)&&a1z13.lux>=2&&a1z13.lux<=10")
        assertEquals(P.SCHEDULE_EVERYWEEK, w.type)
        d(w.mRawStringRemains).run { assertEquals(P.LUX_RANGE, type); assertEquals("2", mLuxRangeMin); assertEquals("10", mLuxRangeMax) }
        d("HHMM_0900_1000&&a1.mode==0").run { assertEquals(P.SCHEDULE_EVERYDAY, type); assertEquals("a1.mode==0", mRawStringRemains) }
    }

    @Test
    fun anUnknownConditionIsKeptAsForwardCompatible() {
        assertTrue(d("a1z3.rain>=5").isForwardCompatibleRuleCondition)
    }
}
