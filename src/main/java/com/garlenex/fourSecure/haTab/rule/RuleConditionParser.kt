/*
 * Decodes one textual rule condition into a ParsedRuleCondition by trying an ordered list of
 * regular expressions against the start of the string. decodeRuleCondition picks the first pattern
 * that matches and hands the matcher to parse, which reads the capture groups into the fields for
 * that condition type. parse also stores the matched text in mRawString and the text after the
 * match and its two-character joiner in mRawStringRemains, which can be passed back in to decode
 * the next condition. A string that no pattern matches yields a result flagged as forward
 * compatible rather than an error.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.helpers.LogUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Holds no mutable state: each decode call builds its own pattern list, matcher and result object,
 * so calls do not affect each other.
 */
object RuleConditionParser {
    /**
     * Condition type codes; each is both the second item of a pattern pair in decodeRuleCondition
     * and the value written to ParsedRuleCondition.type.
     */
    val MODE_CHANGE = 1
    val MODE_CHANGE_EXIT = 2
    val MODE_START_ENTRY = 3
    val DC_OPEN = 4
    val DC_CLOSE = 5
    val MOTION_DETECTED = 6
    val MOTION_RESTORED = 7
    val SCENE_PRESSED = 8
    val TRIGGER_ALARM = 9
    val LUX_RANGE = 10
    val TEMPERATURE_ABOVE = 11
    val TEMPERATURE_BELOW = 12
    val HUMIDITY_ABOVE = 13
    val HUMIDITY_BELOW = 14
    val POWER_CONSUMPTION_ABOVE = 15
    /**
     * The schedule codes are declared as explicit Int but are used exactly like the untyped codes
     * above.
     */
    val SCHEDULE_ONCE: Int = 17
    val SCHEDULE_EVERYMONTH: Int = 18
    val SCHEDULE_EVERYWEEK: Int = 19
    val SCHEDULE_EVERYDAY: Int = 20
    val TEMPERATURE_RANGE = 21
    val AIR_QUALITY_INDEX = 22
    val AIR_QUALITY_INDEX_FAIR = 23
    val AIR_QUALITY_CO2 = 24
    val AIR_QUALITY_CO2_FAIR = 25
    val LUX_ABOVE = 26
    val LUX_BELOW = 27
    val SCHEDULE_EVERYHOUR: Int = 28
    val SCHEDULE_EVERY30MINS: Int = 29
    val SCHEDULE_EVERY20MINS: Int = 30
    val SCHEDULE_EVERY15MINS: Int = 31
    val SCHEDULE_EVERY10MINS: Int = 32
    /**
     * This code selects the hex-mask weekly branch in parse, but the result it produces carries
     * type SCHEDULE_EVERYWEEK.
     */
    val SCHEDULE_EVERYWEEK_NEW: Int = 33
    /**
     * Door/contact "for a while" codes, whose patterns are wrapped in braces and followed by a >=
     * period value.
     */
    val DC_OPEN_FOR_AWHILE: Int = 34
    val DC_CLOSE_FOR_AWHILE: Int = 35

    /**
     * Week day strings, Sunday "0" through Saturday "6"; both weekly branches of parse add day
     * numbers in this same form to mScheduleEveryWeekDays.
     */
    val SCHEDULE_EVERYWEEK_SUNDAY = "0"
    val SCHEDULE_EVERYWEEK_MONDAY = "1"
    val SCHEDULE_EVERYWEEK_TUESDAY = "2"
    val SCHEDULE_EVERYWEEK_WEDNESDAY = "3"
    val SCHEDULE_EVERYWEEK_THURSDAY = "4"
    val SCHEDULE_EVERYWEEK_FRIDAY = "5"
    val SCHEDULE_EVERYWEEK_SATURDAY = "6"

    /**
     * Returns the parsed condition for the first matching pattern, or a placeholder with
     * isForwardCompatibleRuleCondition set when none match; the input is never modified.
     */
    fun decodeRuleCondition(conditionString: String): ParsedRuleCondition {
        // Pairs of (pattern, condition type), tried in order; the first match wins
        val patterns = arrayOf(
            "^a(\\d{1})\\.mode==(\\d+)&&a(\\d{1})\\.exit==(\\d{1})", MODE_CHANGE_EXIT.toString(),
            "^a(\\d{1})\\.mode==(\\d+)&&a(\\d{1})\\.entry==(\\d{1})", MODE_START_ENTRY.toString(),
            "^a(\\d{1})\\.mode==(\\d+)", MODE_CHANGE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.open", DC_OPEN.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.close", DC_CLOSE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.motion==(\\d{1})", MOTION_DETECTED.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.motion", MOTION_DETECTED.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.trigger", MOTION_DETECTED.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.no_motion", MOTION_RESTORED.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.button==([-0-9]+)", SCENE_PRESSED.toString(),
            "^a(\\d{1})\\.alarm==(\\d{1,2})", TRIGGER_ALARM.toString(),
            "^a(\\d{1})\\.alarm>(\\d{1,2})", TRIGGER_ALARM.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.lux>=([-0-9]+)&&a(\\d{1})z(\\d{1,2})\\.lux<=([-0-9]+)", LUX_RANGE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.temp>=([-0-9]+)&&a(\\d{1})z(\\d{1,2})\\.temp<=([-0-9]+)", TEMPERATURE_RANGE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.temp>=([-0-9]+)", TEMPERATURE_ABOVE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.temp<=([-0-9]+)", TEMPERATURE_BELOW.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.humi>=([-0-9]+)", HUMIDITY_ABOVE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.humi<=([-0-9]+)", HUMIDITY_BELOW.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)&&a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_INDEX_FAIR.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_INDEX.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)&&a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_CO2_FAIR.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_CO2.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.lux>=([-0-9]+)", LUX_ABOVE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.lux<=([-0-9]+)", LUX_BELOW.toString(),
            "^\\{a(\\d{1})z(\\d{1,2})\\.open\\}>=([-0-9]+)", DC_OPEN_FOR_AWHILE.toString(),
            "^\\{a(\\d{1})z(\\d{1,2})\\.close\\}>=([-0-9]+)", DC_CLOSE_FOR_AWHILE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.power>=([-0-9]+)", POWER_CONSUMPTION_ABOVE.toString(),
            "^YYYYMMDD_(\\d{4})(\\d{2})(\\d{2})_(\\d{4})(\\d{2})(\\d{2})&&HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_ONCE.toString(),
            "^day==(\\d{1,2})&&HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_EVERYMONTH.toString(),
            "^\\(WHHMM_(\\d{1})(\\d{2})(\\d{2})_(\\d{1})(\\d{2})(\\d{2})", SCHEDULE_EVERYWEEK.toString(),
            "^\\(BWHHMM_([a-fA-F0-9]{2})_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_EVERYWEEK_NEW.toString(),
            "^HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_EVERYDAY.toString(),
            "min==0&&HHMM_0000_2359", SCHEDULE_EVERYHOUR.toString(),
            "\\(min==0\\|\\|min==30\\)&&HHMM_0000_2359", SCHEDULE_EVERY30MINS.toString(),
            "\\(min==0\\|\\|min==20\\|\\|min==40\\)&&HHMM_0000_2359", SCHEDULE_EVERY20MINS.toString(),
            "\\(min==0\\|\\|min==15\\|\\|min==30\\|\\|min==45\\)&&HHMM_0000_2359", SCHEDULE_EVERY15MINS.toString(),
            "\\(min==0\\|\\|min==10\\|\\|min==20\\|\\|min==30\\|\\|min==40\\|\\|min==50\\)&&HHMM_0000_2359", SCHEDULE_EVERY10MINS.toString(),
        )
        LogUtils.d("climax.4secure", "[RuleConditionParser][decodeRuleCondition] conditionString = $conditionString")

        // Entries alternate pattern then type, so half the array size is the number of pairs; pair
        // i has its pattern at index i*2 and its type at i*2+1.
        val count = patterns.size / 2
        // Order is significant because find stops at the first hit: the mode exit and entry
        // patterns must come before plain mode change, ".motion==n" before ".motion", and the lux
        // and temperature ranges and the two-part air quality forms before their one-sided
        // versions, or the shorter pattern would claim the longer string and drop its second half.
        for (i in 0..<count) {
            // Without MULTILINE, "^" ties a match to index 0; the minute-interval patterns have no
            // "^", so find can match them anywhere in the string.
            val m = Pattern.compile(patterns[i * 2]).matcher(conditionString)
            if (m.find()) {
                // The type is stored as text in the same array as the patterns, so it is parsed
                // back to Int here.
                val conditionType = Integer.parseInt(patterns[i * 2 + 1])
                LogUtils.d("climax.4secure", "[RuleConditionParser][decodeRuleCondition] conditionString = $conditionString matched to $conditionType")
                // The first hit ends the search; later patterns are not tried even if parse leaves
                // fields empty.
                return parse(m, conditionType, conditionString)
            }
        }

        // Unrecognised condition: returned as a forward compatible placeholder
        return ParsedRuleCondition(isForwardCompatibleRuleCondition = true)
    }

    /**
     * Fills a fresh ParsedRuleCondition from the matcher's groups according to conditionType; each
     * branch guards on groupCount, and fields a branch does not assign keep ParsedRuleCondition's
     * initial values.
     */
    private fun parse(m: Matcher, conditionType: Int, conditionStr: String): ParsedRuleCondition {
        // Only the no-match path in decodeRuleCondition sets isForwardCompatibleRuleCondition;
        // this object is returned as built, even when a group check fails.
        val condition = ParsedRuleCondition()
        if (conditionType == MODE_CHANGE) {
            if (m.groupCount() >= 2) {
                // Group 1 is the single digit after "a" and group 2 the mode number, e.g.
                // "a1.mode==2" gives area "1" and mode "2".
                condition.mArea = m.group(1)
                condition.mMode = m.group(2)
                condition.type = MODE_CHANGE
                // For the "^" anchored patterns m.start() is 0, so this is the leading piece of
                // the input that was consumed.
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                // The +2 skips the two-character joiner after the match: for
                // "a1.mode==2&&a1z3.open" the match ends at 10, so the remainder is "a1z3.open"
                // from index 12; a string ending right at the match leaves the field unset, and
                // one ending in just the joiner sets it to "".
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == MODE_CHANGE_EXIT) {
            // The exit flag in groups 3 and 4 is not stored; the area and mode come from the first
            // half only.
            if (m.groupCount() >= 4) {
                condition.mArea = m.group(1)
                condition.mMode = m.group(2)
                condition.type = MODE_CHANGE_EXIT
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == MODE_START_ENTRY) {
            // The entry flag in groups 3 and 4 is not stored either; only the type distinguishes
            // this case from a plain mode change.
            if (m.groupCount() >= 4) {
                condition.mArea = m.group(1)
                condition.mMode = m.group(2)
                condition.type = MODE_START_ENTRY
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == DC_OPEN) {
            // Group 2 is the zone number of one or two digits after "z", e.g. "a1z12.open" gives
            // area "1" and zone "12".
            if (m.groupCount() >= 2) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.type = DC_OPEN
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == DC_CLOSE) {
            if (m.groupCount() >= 2) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.type = DC_CLOSE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == MOTION_DETECTED) {
            // Three patterns map to this type: ".motion==n" with a region digit, and ".motion" and
            // ".trigger", which have only two groups.
            if (m.groupCount() >= 2) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                try {
                    // Matcher.group throws IndexOutOfBoundsException when the pattern has no third
                    // group, which is how the ".motion" and ".trigger" forms are told apart from
                    // ".motion==n".
                    condition.mMotionRegion = m.group(3)
                } catch (e: IndexOutOfBoundsException) {
                    // Patterns without a region group store the default region "3", e.g.
                    // "a1z4.motion" yields region "3" while "a1z4.motion==1" yields "1".
                    condition.mMotionRegion = "3"
                }
                condition.type = MOTION_DETECTED
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == MOTION_RESTORED) {
            if (m.groupCount() >= 2) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.type = MOTION_RESTORED
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == SCENE_PRESSED) {
            // Group 3 allows a minus sign and digits, so the button value is kept as raw text,
            // e.g. "-1".
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mSceneButtonPressed = m.group(3)
                condition.type = SCENE_PRESSED
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == TRIGGER_ALARM) {
            // Both "alarm==n" and "alarm>n" land here and only the number is stored, so the
            // comparison operator survives only in mRawString.
            if (m.groupCount() >= 2) {
                condition.mArea = m.group(1)
                condition.mAlarm = m.group(2)
                condition.type = TRIGGER_ALARM
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == TEMPERATURE_ABOVE) {
            // The value after ">=" is stored as the range minimum, so TEMPERATURE_ABOVE sets only
            // mTemperatureRangeMin.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mTemperatureRangeMin = m.group(3)
                condition.type = TEMPERATURE_ABOVE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == TEMPERATURE_BELOW) {
            // The value after "<=" is stored as the range maximum, so TEMPERATURE_BELOW sets only
            // mTemperatureRangeMax.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mTemperatureRangeMax = m.group(3)
                condition.type = TEMPERATURE_BELOW
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == HUMIDITY_ABOVE) {
            // As with temperature, ">=" fills only the minimum humidity field.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mHumidityRangeMin = m.group(3)
                condition.type = HUMIDITY_ABOVE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == AIR_QUALITY_INDEX) {
            // Group 3 is the operator and group 4 the number, so "a1z2.pm2_5_aqi>=50" stores "50"
            // and the ">=" stays only in mRawString.
            if (m.groupCount() >= 4) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mAirQualityIndex = m.group(4)
                condition.type = AIR_QUALITY_INDEX
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == AIR_QUALITY_INDEX_FAIR) {
            // The two-sided form stores no thresholds or operators; groups 3, 4, 7 and 8 are only
            // present in mRawString.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.type = AIR_QUALITY_INDEX_FAIR
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == AIR_QUALITY_CO2) {
            // CO2 follows the same layout as the air quality index: group 4 is the value, group 3
            // the operator.
            if (m.groupCount() >= 4) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mAirQualityCO2 = m.group(4)
                condition.type = AIR_QUALITY_CO2
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == AIR_QUALITY_CO2_FAIR) {
            // As with the two-sided air quality index, only area and zone are read, and both
            // bounds stay in the raw text.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.type = AIR_QUALITY_CO2_FAIR
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == HUMIDITY_BELOW) {
            // "<=" fills only the maximum humidity field.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mHumidityRangeMax = m.group(3)
                condition.type = HUMIDITY_BELOW
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == POWER_CONSUMPTION_ABOVE) {
            // Only a ">=" form exists for power, stored as the minimum.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mPowerConsumptionRangeMin = m.group(3)
                condition.type = POWER_CONSUMPTION_ABOVE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == LUX_RANGE) {
            // Groups 4 and 5 repeat area and zone for the upper bound and are not compared with
            // groups 1 and 2; e.g. "a1z2.lux>=10&&a1z2.lux<=300" gives min "10" from group 3 and
            // max "300" from group 6.
            if (m.groupCount() >= 6) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mLuxRangeMin = m.group(3)
                condition.mLuxRangeMax = m.group(6)
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
                condition.type = LUX_RANGE
            }
        } else if (conditionType == SCHEDULE_ONCE) {
            // Groups 1 to 3 form the start date joined with "/", and groups 7 and 8 the start
            // time; the end date in groups 4 to 6 and the end time in groups 9 and 10 are matched
            // but not stored.
            if (m.groupCount() >= 10) {
                condition.mScheduleOnceDate = m.group(1) + "/" + m.group(2) + "/" + m.group(3)
                condition.mScheduleTimeStart = m.group(7) + ":" + m.group(8)
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
                condition.type = SCHEDULE_ONCE
            }
        } else if (conditionType == SCHEDULE_EVERYMONTH) {
            // Group 1 is the day of the month and groups 2 and 3 the start time; the end time in
            // groups 4 and 5 is not stored.
            if (m.groupCount() >= 5) {
                condition.mScheduleEveryMonthDate = m.group(1)
                condition.mScheduleTimeStart = m.group(2) + ":" + m.group(3)
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
                condition.type = SCHEDULE_EVERYMONTH
            }
        } else if (conditionType == SCHEDULE_EVERYWEEK) {
            // This branch ignores the matcher's groups and re-reads the string itself; without any
            // "&&" the whole input becomes arr[0].
            val arr = conditionStr.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (arr.isNotEmpty()) {
                // Removing the parentheses and turning "||" into ";" splits
                // "(WHHMM_10800_11700||WHHMM_30800_31700)" into the entries "WHHMM_10800_11700"
                // and "WHHMM_30800_31700".
                val weekPart = arr[0].replace("(", "").replace(")", "").replace("||", ";")
                val weekEntries = weekPart.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (weekEntries.isNotEmpty()) {
                    for (i in weekEntries.indices) {
                        val entry = weekEntries[i]
                        // Each entry is expected as "WHHMM_" (6 characters), day digit and HHMM
                        // (5), "_" and end day digit with HHMM (6), 17 in total; shorter entries
                        // are skipped.
                        if (entry.length >= 17) {
                            // Index 6 is the start day digit, so the example entries add days "1"
                            // and "3".
                            val day = entry.substring(6, 7)
                            condition.mScheduleEveryWeekDays.add(day)
                            // Times come from the first entry only, so in the example start is
                            // "08:00" and end "17:00" from indexes 7 to 11 and 13 to 17; the end
                            // day digit at index 12 is not read.
                            if (i == 0) {
                                var time = entry.substring(7, 11)
                                val hour = time.substring(0, 2)
                                val mins = time.substring(2, 4)
                                condition.mScheduleTimeStart = "$hour:$mins"
                                time = entry.substring(13, 17)
                                val hourEnd = time.substring(0, 2)
                                val minsEnd = time.substring(2, 4)
                                condition.mScheduleTimeEnd = "$hourEnd:$minsEnd"
                            }
                        }
                    }
                    // The raw piece is the whole first "&&" segment, parentheses included, and the
                    // remainder starts two characters after it.
                    condition.mRawString = arr[0]
                    if (conditionStr.length >= arr[0].length + 2) condition.mRawStringRemains = conditionStr.substring(arr[0].length + 2)
                    condition.type = SCHEDULE_EVERYWEEK
                }
            }
        } else if (conditionType == SCHEDULE_EVERYWEEK_NEW) {
            // Same segmenting as the older weekly form, but only the first entry is read and its
            // days come from a bitmask.
            val arr = conditionStr.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (arr.isNotEmpty()) {
                val weekPart = arr[0].replace("(", "").replace(")", "").replace("||", ";")
                val weekEntries = weekPart.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (weekEntries.isNotEmpty()) {
                    // An entry such as "BWHHMM_3E_0800_1700" splits on "_" into a prefix, the hex
                    // mask, start HHMM and end HHMM, read at indexes 1, 2 and 3.
                    val entryFields = weekEntries[0].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (entryFields.isNotEmpty()) {
                        // Hex bitmask of week days, bit 0 = Sunday
                        val dayMask = Integer.parseInt(entryFields[1], 16)
                        val dayList = mutableListOf<Int>()
                        // Only bits 0 to 6 are tested, so higher bits in the two hex digits are
                        // ignored; mask 3E (62) has bits 1 to 5 set and adds days "1" through "5".
                        for (i in 0..6) {
                            if (((1 shl i) and dayMask) != 0)
                                dayList.add(i)
                        }
                        for (d in dayList) condition.mScheduleEveryWeekDays.add(d.toString())
                        var time = entryFields[2]
                        val hour = time.substring(0, 2)
                        val mins = time.substring(2, 4)
                        condition.mScheduleTimeStart = "$hour:$mins"
                        time = entryFields[3]
                        val hourEnd = time.substring(0, 2)
                        val minsEnd = time.substring(2, 4)
                        condition.mScheduleTimeEnd = "$hourEnd:$minsEnd"
                        // The parentheses removed earlier are added back so the raw length lines
                        // up with the input for the remainder offset.
                        condition.mRawString = "("+weekEntries[0]+")"
                        if (conditionStr.length >= condition.mRawString.length + 2) condition.mRawStringRemains = conditionStr.substring(condition.mRawString.length + 2)
                        condition.type = SCHEDULE_EVERYWEEK
                    }
                }
            }
        } else if (conditionType == SCHEDULE_EVERYDAY) {
            // Groups 1 and 2 give the start time and 3 and 4 the end time, e.g. "HHMM_0800_1700"
            // gives "08:00" and "17:00".
            if (m.groupCount() >= 4) {
                condition.mScheduleTimeStart = m.group(1) + ":" + m.group(2)
                condition.mScheduleTimeEnd = m.group(3) + ":" + m.group(4)
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
                condition.type = SCHEDULE_EVERYDAY
            }
        } else if (conditionType == SCHEDULE_EVERYHOUR) {
            // The minute-interval branches have no capture groups; the type and raw text are all
            // they record, and since these patterns are unanchored, m.start() can be past index 0.
            condition.mRawString = conditionStr.substring(m.start(), m.end())
            condition.type = SCHEDULE_EVERYHOUR
            if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
        } else if (conditionType == SCHEDULE_EVERY30MINS) {
            condition.mRawString = conditionStr.substring(m.start(), m.end())
            condition.type = SCHEDULE_EVERY30MINS
            if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
        } else if (conditionType == SCHEDULE_EVERY20MINS) {
            condition.mRawString = conditionStr.substring(m.start(), m.end())
            condition.type = SCHEDULE_EVERY20MINS
            if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
        } else if (conditionType == SCHEDULE_EVERY15MINS) {
            condition.mRawString = conditionStr.substring(m.start(), m.end())
            condition.type = SCHEDULE_EVERY15MINS
            if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
        } else if (conditionType == SCHEDULE_EVERY10MINS) {
            condition.mRawString = conditionStr.substring(m.start(), m.end())
            condition.type = SCHEDULE_EVERY10MINS
            if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
        } else if (conditionType == TEMPERATURE_RANGE) {
            // Same group layout as LUX_RANGE: group 3 is the lower bound, group 6 the upper.
            if (m.groupCount() >= 6) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mTemperatureRangeMin = m.group(3)
                condition.mTemperatureRangeMax = m.group(6)
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
                condition.type = TEMPERATURE_RANGE
            }
        } else if (conditionType == LUX_ABOVE) {
            // ">=" fills only the minimum lux field.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mLuxRangeMin = m.group(3)
                condition.type = LUX_ABOVE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == LUX_BELOW) {
            // "<=" fills only the maximum lux field.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mLuxRangeMax = m.group(3)
                condition.type = LUX_BELOW
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == DC_OPEN_FOR_AWHILE) {
            // Group 3 is the period after "}>=", e.g. "{a1z2.open}>=300" stores "300"; both door
            // states write the same period field and differ only by type.
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mDCforAwhaleTimePeriod = m.group(3)
                condition.type = DC_OPEN_FOR_AWHILE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        } else if (conditionType == DC_CLOSE_FOR_AWHILE) {
            if (m.groupCount() >= 3) {
                condition.mArea = m.group(1)
                condition.mZone = m.group(2)
                condition.mDCforAwhaleTimePeriod = m.group(3)
                condition.type = DC_CLOSE_FOR_AWHILE
                condition.mRawString = conditionStr.substring(m.start(), m.end())
                if (conditionStr.length >= m.end() + 2) condition.mRawStringRemains = conditionStr.substring(m.end() + 2)
            }
        }
        // Reached for every type; a branch whose guard failed returns the object without a type or
        // raw text assigned here.
        return condition
    }
}
