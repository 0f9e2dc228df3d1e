/*
 * Turns scene and automation action strings of key=value pairs, such as "a=20&z=4&sw=on", into
 * ActionResult objects that carry localized display text. decodeSceneAction tries the compiled
 * patterns in table order and passes the first match, with its type code, to parseActionString.
 * parseActionString fills in the area and zone or the group id, the action type, the action index
 * and an actionString whose parts are joined by ";". decodeTime and decode24HRTimeExpression
 * format durations and clock times. getUPICApplianceString looks up the UPIC device through
 * DevicesCenter and writes its appliance and button indices back into the result, so area and zone
 * must be set before it is called.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * The only state kept between calls is the compiled pattern table; each parse builds its labels
 * again from the given Context, while the UPIC lookup reads resources from MyApplication.
 */
object AutomationActionParser {
    /**
     * Flat table in which each even slot holds a regex and the next odd slot holds the decimal
     * code that parseActionString switches on. decodeSceneAction uses find(), which matches
     * anywhere in the input, and stops at the first hit, so more specific entries must come before
     * looser ones. For example, "a=20&req=img_all_nf" also contains a match for the img_all regex,
     * so img_all_nf is listed first, and sw=on&pd comes before plain sw=on. Codes 14, 11 and 31
     * appear twice so that either key order is accepted. In "(:?\\d+)" the colon is optional and
     * is captured, so a pd group can read ":30".
     */
    val action_pattern = arrayOf(
            "a=(\\d+)&z=(\\d+)&sw=off",       "1",      //pattern to specific zone e.g. a=20&z=4&sw=off
            "a=(\\d+)&z=(\\d+)&sw=on&pd=(:?\\d+)",       "14",
            "a=(\\d+)&z=(\\d+)&sw=on&ut=(\\d+)",       "24",
            "a=(\\d+)&z=(\\d+)&sw=(\\d+)&ut=(\\d+)",    "25",
            "a=(\\d+)&z=(\\d+)&sw=on",        "2",      //pattern to specific zone e.g. a=20&z=4&sw=on
            "a=(\\d+)&m=(\\d+)",              "5",	    //pattern to specific mode e.g. a=20&m=4
            "a=(\\d+)&z=(\\d+)&req=img_nf",   "16",     //pattern to specific zone e.g. a=20&z=4&req=img_nf
            "a=(\\d+)&req=img_all_nf",        "17",     //pattern to area e.g. a=20&req=img_all_nf
            "a=(\\d+)&z=(\\d+)&req=img",      "6",      //pattern to specific zone e.g. a=20&z=4&req=img
            "a=(\\d+)&req=img_all",           "7",      //pattern to area e.g. a=20&req=img_all
            "a=(\\d+)&z=(\\d+)&upic=(\\d+)",  "8",  	//pattern to specific zone e.g. a=20&z=4&upic=55
            "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=(\\d+)",   "20",
            "a=(\\d+)&z=(\\d+)&sw=(\\d+)&pd=(:?\\d+)",    "21",
            "a=(\\d+)&z=(\\d+)&hue=(\\d+)[,.](\\d+)",  "22",
            "a=(\\d+)&z=(\\d+)&hue=([A-Za-z]+)[,.](\\d+)",  "221",
            "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",  "23",
            "a=(\\d+)&z=(\\d+)&trigger=(\\w+)",        "10",
            "a=(\\d+)&z=(\\d+)&sw=toggle",        "11",
            "a=(\\d+)&z=(\\d+)&sw=(\\d+)",        "9",
            "a=(\\d+)&z=(\\d+)&req=vid",       "12",     //pattern to specific zone e.g. a=20&z=4&req=vid
            "a=(\\d+)&req=vid_all",            "13",     //pattern to area e.g. a=20&req=vid_all
            "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=on",        "14",
            "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=toggle",        "11",
            "a=(\\d+)&trigger=USR(\\d+)",        "18",
            "a=(\\d+)&z=(\\d+)&saanet=[0-9,.]*",     "19",
            "a=(\\d+)&z=(\\d+)&tmst=[0-9,.x]*",     "26",
            "z=(\\d+)&pu=(\\d+)&sw=off", "50",
            "z=(\\d+)&pu=(\\d+)&sw=on", "51",
            "tag=(\\d+)&sw=off", "27", //group code start here
            "tag=(\\d+)&sw=on&pd=(:?\\d+)", "31",
            "tag=(\\d+)&sw=on&ut=(\\d+)", "35",
            "tag=(\\d+)&sw=(\\d+)&ut=(\\d+)", "36",
            "tag=(\\d+)&sw=on", "28",
            "tag=(\\d+)&pd=(:?\\d+)&sw=(\\d+)", "32",
            "tag=(\\d+)&sw=(\\d+)&pd=(:?\\d+)", "33",
            "tag=(\\d+)&hue=(\\d+)[,.](\\d+)", "34",
            "tag=(\\d+)&hue=([A-Za-z]+)[,.](\\d+)", "341",
            "tag=(\\d+)&pd=(:?\\d+)&sw=toggle", "30",
            "tag=(\\d+)&sw=toggle", "38",
            "tag=(\\d+)&sw=(\\d+)",        "29",
            "tag=(\\d+)&pd=(:?\\d+)&sw=on",        "31",
            "tag=(\\d+)&tmst=[0-9,.x]*",     "37"
    )

    /**
     * Compiles the table once, when the object is initialized, pairing slot 2i with code 2i+1.
     * With an odd-length table, the integer division drops the last regex. A code that is not a
     * decimal integer throws NumberFormatException during initialization.
     */
    val patterns = Array((action_pattern.size / 2)) { i: Int ->
        val pattern: Pattern = Pattern.compile(action_pattern[i * 2])
        // The code text must parse as an Int because parseActionString compares it against integer
        // branches such as 221 and 341.
        val exeType = action_pattern[i * 2 + 1].toInt()

        PatternPair(pattern, exeType)
    }

    /**
     * Separator between the parts of a composed actionString, for example "<switch on for>;5
     * <minute>", and between appliance and operation for UPIC actions.
     */
    val DELIMITER_CHARACTER = ";"

    /**
     * Holder returned by getUPICApplianceString: the appliance display name first and the button
     * name second. Both are empty when no UPIC device is found.
     */
    data class UPICApplianceOperationPair(var mAppliance: String, var mOperation: String)

    /**
     * To decode th scene action string
     * @param context
     * @param actionString
     * @param deviceType
     * @param device
     * @return ActionResult.
     */
    fun decodeSceneAction(context: Context, actionString: String, deviceType: String, device: Device?): ActionResult {
        /**
         * The calling thread's name is logged with the raw input before any matching.
         */
        val thread = Thread.currentThread()
        LogUtils.d("climax.4secure","[" + thread.name + "] [AutomationActionParser][decodeSceneAction] actionString = " + actionString)
        /**
         * Patterns are tried in table order, and the first regex found anywhere in actionString
         * decides the type. For example, "a=20&z=4&sw=on&pd=5" reaches code 14 through the second
         * entry and never reaches code 2.
         */
        for (patternPair in patterns) {
            val matcher = patternPair.mPattern.matcher(actionString)
            if (matcher.find()) {
                return parseActionString(context, matcher, patternPair.mTypeCode, deviceType, device)
            }
        }
        LogUtils.e("climax.4secure","[AutomationActionParser][decodeSceneAction] $actionString does not match any pattern")
        /**
         * When no pattern matches, a freshly constructed ActionResult is returned, so callers see
         * only its declared defaults.
         */
        return ActionResult()
    }


    /**
     * Fills a new ActionResult from the matched groups according to exeType. Group numbers refer
     * to the regex that produced the code, so entries that share a code must keep their groups
     * aligned: both code 14 variants put pd in group 3, and both code 31 variants put it in group
     * 2.
     */
    private fun parseActionString(context: Context, mat: Matcher, exeType: Int, deviceType: String, device: Device?): ActionResult {
        val securityModes = arrayOf(context.resources.getString(R.string.v2_security_mode_disarm), context.resources.getString(R.string.v2_security_mode_away), context.resources.getString(R.string.v2_security_mode_home))
        // Labels by position: 0 toggle, 1 switch on, 2 switch on for, 3 switch on until, 4 switch
        // off. The branches below pick labels by these indices.
        val switchActions = arrayOf(context.getString(R.string.v2_ha_action_toggle), context.getString(R.string.v2_ha_action_switch_on), context.getString(R.string.v2_ha_action_switch_on_for), context.getString(R.string.v2_ha_action_switch_on_until), context.getString(R.string.v2_ha_action_switch_off))
        // If there is no device or the label is null, the empty string is used, so the dio52 array
        // can still be built.
        var dio52Str1 = device?.getDIO52Str1()
        if (dio52Str1 == null) {
            dio52Str1 = ""
        }
        var dio52Str0 = device?.getDIO52Str0()
        if (dio52Str0 == null) {
            dio52Str0 = ""
        }
        // Used for device_type.dio52_do outputs: 0 toggle, 1 the device's own "on" label, 2 that
        // label plus the localized "for", and 3 its "off" label. The dio52 branches store the same
        // position as the raw action value, so sw=off shows slot 3 and sets action 3.
        val dio52DOSwitchActions = arrayOf(
                context.getString(R.string.v2_ha_action_toggle), dio52Str1, dio52Str1 + " " + context.getString(R.string.v2_for), dio52Str0)
        // Position 0 is shown for sw=on and position 1 for sw=off on door locks.
        val lockActions = arrayOf(context.getString(R.string.v2_ha_action_to_lock), context.getString(R.string.v2_ha_action_to_unlock))
        // Position 0 is open and position 1 is close. Shutters and window coverings use 0 for "on"
        // or a non-zero level, and 1 for "off" or level 0.
        val shutterActions = arrayOf(context.getString(R.string.v2_ha_action_open), context.getString(R.string.v2_ha_action_close))
        val result = ActionResult()
        // Group numbers in each branch are relative to the regex quoted in that branch's comment.
        when (exeType) {
            1 -> { // pattern: a=(\d+)&z=(\d+)&sw=off
                // area and zone keep the captured digits as text.
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // The label is chosen by device type in this priority: door lock, then shutter or
                // window covering, then dio52 output, and otherwise the generic switch-off label.
                if (deviceType == "device_type.door_lock") {
                    result.actionString = lockActions[1]
                } else if (deviceType == "device_type.window_covering" || // Window Covering and Shutter Screen should have the same action string
                        deviceType == "device_type.shutter") {
                    result.actionString = shutterActions[1]
                } else {
                    if (deviceType == "device_type.dio52_do") {
                        result.actionString = dio52DOSwitchActions[3]
                    } else {
                        result.actionString = switchActions[4]
                    }
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                // The action value only separates dio52 outputs from everything else, so locks and
                // shutters still get ACTION_SWITCH_OFF_INDEX.
                if (deviceType == "device_type.dio52_do") {
                    result.action = 3
                } else {
                    result.action = EditActionFragment.ACTION_SWITCH_OFF_INDEX
                }
            }
            2 -> { // pattern: a=(\d+)&z=(\d+)&sw=on
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // Same device-type priority as sw=off, using the "on" side of each label pair.
                if (deviceType == "device_type.door_lock") {
                    result.actionString = lockActions[0]
                } else if (deviceType == "device_type.window_covering" || // Window Covering and Shutter Screen should have the same action string
                        deviceType == "device_type.shutter") {
                    result.actionString = shutterActions[0]
                } else {
                    if (deviceType == "device_type.dio52_do") {
                        result.actionString = dio52DOSwitchActions[1]
                    } else {
                        result.actionString = switchActions[1]
                    }
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                // dio52 outputs store raw index 1, which matches dio52DOSwitchActions[1]. Every
                // other type, locks and shutters included, gets ACTION_SWITCH_ON_INDEX.
                if (deviceType == "device_type.dio52_do") {
                    result.action = 1
                } else {
                    result.action = EditActionFragment.ACTION_SWITCH_ON_INDEX
                }
            }
            5 -> { // pattern: a=(\d+)&m=(\d+)
                result.area = mat.group(1)
                // Mode changes have no zone number, so zone carries the localized change-mode
                // label for display.
                result.zone = context.getString(R.string.v2_ha_scene_change_mode)
                result.actionType = EditActionFragment.MODE_CHANGE
                // A digit run too long for an Int makes toInt throw NumberFormatException, which
                // escapes through decodeSceneAction.
                result.mode = mat.group(2).toInt()

                // The mode is turned back into text and worded by the current flavor instance, so
                // the label depends on FlavorFactory.
                result.actionString = FlavorFactory.getFlavorInstance().toModeString(context, result.mode.toString())
            }
            // This branch is reached only when the req=img_nf entry, which comes earlier in the
            // table, did not match first.
            6 -> { // pattern:  a=(\d+)&z=(\d+)&req=img
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_et_request_image)
                result.actionType = EditActionFragment.REQUEST_IMAGE
            }
            7 -> { // pattern: a=(\d+)&req=img_all
                result.area = mat.group(1)
                // Area-wide requests have no zone number, so the localized all-devices label is
                // stored in zone instead.
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_all)
                result.actionType = EditActionFragment.REQUEST_IMAGE_ALL
            }
            8 -> { // pattern: a=(\d+)&z=(\d+)&upic=(\d+)
                result.area = mat.group(1)
                result.zone = mat.group(2)
                val upicHxCodedString = mat.group(3)
                // area and zone must already be set here, because getUPICApplianceString finds the
                // device by them and writes result.action and result.upicApplianceButtonIndex
                // itself. For example, upic=35 gives appliance 35/16=2 and button 35%16=3, stored
                // as 0-based action 1 and button index 2.
                val pair: UPICApplianceOperationPair = getUPICApplianceString(result, upicHxCodedString)
                val applianceString = pair.mAppliance
                val operationString = pair.mOperation
                // The text reads "appliance;operation". When no UPIC device is found, both parts
                // are empty and the text is just ";".
                result.actionString = applianceString + DELIMITER_CHARACTER + operationString
                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            9 -> {
                // Same order as switchActions, so index 4 is switch off, with a hue label added at
                // index 5.
                val actions = arrayOf(context.getString(R.string.v2_ha_action_toggle), context.getString(R.string.v2_ha_action_switch_on), context.getString(R.string.v2_ha_action_switch_on_for), context.getString(R.string.v2_ha_action_switch_on_until), context.getString(R.string.v2_ha_action_switch_off), context.getString(R.string.v2_de_hue_hue))
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                // Level 0 means off. Any other level gives the open or switch-on label plus a
                // percentage, and the text "99" is shown as 100%. So sw=50 gives "<switch on>;50%"
                // and sw=99 gives "<switch on>;100%". The 99 test compares text, so "099" is shown
                // as "099%".
                if (result.hueBrightnessLevel.toInt() == 0) {
                    result.actionString = actions[4]
                } else {
                    if (deviceType == "device_type.window_covering" || // Window Covering and Shutter Screen should have the same action string
                            deviceType == "device_type.shutter") {
                        result.actionString = shutterActions[0] + DELIMITER_CHARACTER + (if (result.hueBrightnessLevel == "99") "100%" else result.hueBrightnessLevel + "%")
                    } else {
                        result.actionString = switchActions[1] + DELIMITER_CHARACTER + if (result.hueBrightnessLevel == "99") "100%" else result.hueBrightnessLevel + "%"
                    }
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                // The action index is the hue switch-on index even when the level is 0 and the
                // label says off.
                result.action = EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX
            }
            16 -> { // pattern: a=(\d+)&z=(\d+)&req=img_nf
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_nf)
                result.actionType = EditActionFragment.REQUEST_IMAGE_NO_FLASH
            }
            17 -> { // pattern: a=(\d+)&req=img_all_nf
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_all_nf)
                result.actionType = EditActionFragment.REQUEST_IMAGE_ALL_NO_FLASH
            }
            10 -> { // pattern: a=(\d+)&z=(\d+)&trigger=(\w+)
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.alarm = mat.group(3)
                result.actionType = EditActionFragment.ALARM
                // The trigger word is kept in result.alarm and mapped to a localized alarm label.
                // TSH and TSL choose between two labels using the flavor's
                // isRuleTriggerAlarm_Secom flag. Any other word gives an empty label.
                result.actionString = when (result.alarm) {
                    "HMH" -> {
                        context.getString(R.string.v2_cid_1171)
                    }
                    "HML" -> {
                        context.getString(R.string.v2_cid_1172)
                    }
                    "PCH" -> {
                        context.getString(R.string.v2_cid_1170)
                    }
                    "TSH" -> {
                        if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()) {
                            context.getString(R.string.v2_cid_1173)
                        } else {
                            context.getString(R.string.v2_cid_1158)
                        }
                    }
                    "TSL" -> {
                        if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()) {
                            context.getString(R.string.v2_cid_1174)
                        } else {
                            context.getString(R.string.v2_cid_1159)
                        }
                    }
                    else -> ""
                }
            }
            11 -> {// pattern: a=(\d+)&z=(\d+)&sw=toggle
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // Both table variants, with or without a pd key, arrive here. dio52 outputs use
                // their own toggle label and raw action 0; all other types use
                // ACTION_TOGGLE_INDEX.
                if (deviceType == "device_type.dio52_do") {
                    result.actionString = dio52DOSwitchActions[0]
                } else {
                    result.actionString = switchActions[0]
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                if (deviceType == "device_type.dio52_do") {
                    result.action = 0
                } else {
                    result.action = EditActionFragment.ACTION_TOGGLE_INDEX
                }
            }
            12 -> { // pattern: a=(\d+)&z=(\d+)&req=vid
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_et_request_video)
                result.actionType = EditActionFragment.REQUEST_VIDEO
            }
            13 -> { // pattern: a=(\d+)&req=vid_all
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_video_all)
                result.actionType = EditActionFragment.REQUEST_VIDEO_ALL
            }
            14 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.switchOnTime = mat.group(3) // eg. 5 or :30
                // The text is "<on for>;<duration>", with the duration from decodeTime. For
                // example, pd=5 gives "...;5 <minute>" and pd=:30 gives "...;30 <second>", while
                // pd=0 leaves nothing after the delimiter.
                if (deviceType == "device_type.dio52_do") {
                    result.actionString = dio52DOSwitchActions[2] + DELIMITER_CHARACTER + decodeTime(context,
                            result.switchOnTime)
                } else {
                    result.actionString = switchActions[2] + DELIMITER_CHARACTER + decodeTime(context,
                            result.switchOnTime)
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                if (deviceType == "device_type.dio52_do") {
                    // Raw 2 matches the dio52DOSwitchActions[2] label used above.
                    result.action = 2
                } else {
                    result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
                }
            }
            18 -> { // pattern: a=(\d+)&trigger=USR(\d+)
                result.area = mat.group(1)
                // The USR digits become sceneNo, and zone carries the localized apply-scene label
                // because there is no zone number.
                result.sceneNo = mat.group(2)
                result.zone = context.getString(R.string.v2_ha_apply_scene)
                result.actionType = EditActionFragment.APPLY_SCENE
            }
            19 -> {
                // The saanet list is not a capture group, so it is recovered below from the
                // matcher's text description.
                result.area = mat.group(1)
                result.zone = mat.group(2)

                //pattern: a=(\d+)&z=(\d+)&saanet=[0-9,.]*
                // the matcher's description ends with the matched text followed by ']'
                val requestString = mat.toString()

                // Matcher.toString() gives "java.util.regex.Matcher[pattern=<regex>
                // region=<start>,<end> lastmatch=<matched text>]". Splitting on "&" first cuts at
                // the two '&' inside the regex text and only then at those in the matched text, so
                // element 4 is "saanet=...]". Adding or removing an '&' in this regex shifts that
                // index.
                val keyAndValues = Pattern.compile("&").split(requestString)
                // Drops the 7-character "saanet=" key and the closing ']', leaving the raw list,
                // for example "01800001.01830025".
                val powerModeFanspeedSetpointHex = keyAndValues[4].substring(7, keyAndValues[4].length - 1) //prefix: saanet=
                // '.' is replaced with ',' so either character separates entries; the example list
                // splits into "01800001" and "01830025". An empty list gives one empty entry,
                // which the length check below skips.
                val powerModeFanspeedSetpoints = Pattern.compile(",").split(
                    powerModeFanspeedSetpointHex.replace('.',  ',', false))

                for (powerModeFanspeedSetpoint in powerModeFanspeedSetpoints) {
                    // Each entry is a six-character key followed by its value; shorter entries
                    // are ignored. For example, "018100" then "02" sets the mode to "02". Entries
                    // with any other key are ignored.
                    if (powerModeFanspeedSetpoint.length < 6) continue
                    val prefix = powerModeFanspeedSetpoint.substring(0, 6)
                    val value = powerModeFanspeedSetpoint.substring(6)
                    when (prefix) {
                        "018000" -> result.mTaiseiaPower = value
                        "018100" -> result.mTaiseiaMode = value
                        "018200" -> result.mTaiseiaFanspeed = value
                        "018300" -> result.mTaiseiaSetpoint = value
                    }
                }
                // This type sets no action index. Only the mTaiseia fields whose keys were present
                // are written; the others keep their defaults.
                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            20 -> { // pattern: a=(\d+)&z=(\d+)&pd=(:?\d+)&sw=(\d+)
                result.area = mat.group(1)
                result.zone = mat.group(2)

                // In this key order, group 3 is the pd duration and group 4 the sw level. For
                // example, pd=5&sw=50 gives "50%;5 <minute>", sw=0 puts the close or off label
                // first, and sw=99 shows "100%".
                val value = mat.group(4).toInt()
                val levelString = when (value) {
                    0 -> {
                        if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }
                    99 -> "100%"
                    else -> value.toString() + "%"
                }

                result.actionString = levelString + DELIMITER_CHARACTER + decodeTime(context, mat.group(3))
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            21 -> { // pattern: a=(\d+)&z=(\d+)&sw=(\d+)&pd=(:?\d+)
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // In this key order, group 3 is sw and group 4 is pd.
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnTime = mat.group(4)

                val value = result.hueBrightnessLevel.toInt()
                val levelString = when (value) {
                    0 -> {
                        if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }
                    99 -> "100%"
                    else -> value.toString() + "%"
                }

                // The on-for label comes first, then the duration, then the level. For example,
                // sw=50&pd=:30 gives "<switch on for>;30 <second>;50%".
                result.actionString = switchActions[2] + DELIMITER_CHARACTER + decodeTime(
                    context, result.switchOnTime) + DELIMITER_CHARACTER + levelString
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            22 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueHueLevel = mat.group(3)
                result.hueSaturationLevel = mat.group(4)
                // Hue and saturation stay as text and are shown as "<hue>: H;<saturation>: S".
                // Code 221 below accepts a word of letters in place of the hue number and differs
                // only in its action index.
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + result.hueHueLevel + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + result.hueSaturationLevel
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_HUE_CONTROL_INDEX
            }
            221 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueHueLevel = mat.group(3)
                result.hueSaturationLevel = mat.group(4)
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + result.hueHueLevel + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + result.hueSaturationLevel
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_WHITES_CONTROL_INDEX
            }
            // Matches only input that begins with http, https, ftp or file, because this regex is
            // anchored with ^.
            23 -> {
                result.zone = context.getString(R.string.v2_ha_scene_http_request)
                // Only zone, set to the localized HTTP-request label, and the full matched URL are
                // filled in; area and actionType keep their defaults.
                result.actionString = mat.group(0)
            }
            24 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.switchOnUntilTime = mat.group(3) // eg. 1400
                // The until time is shown only when it is exactly four digits. For example,
                // ut=1400 gives "<switch on until>;14:00"; any other length leaves the time part
                // empty.
                result.actionString = switchActions[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(
                        result.switchOnUntilTime)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            25 -> { // pattern: a=(\d+)&z=(\d+)&sw=(\d+)&ut=(\d+)
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnUntilTime = mat.group(4)

                val value = result.hueBrightnessLevel.toInt()
                val levelString = when {
                    value == 0 -> {
                        if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }
                    value == 99 -> "100%"
                    else -> value.toString() + "%"
                }

                // Same level rules as code 21, with a clock time instead of a duration. For
                // example, sw=30&ut=0715 gives "<switch on until>;07:15;30%".
                result.actionString = switchActions[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(
                    result.switchOnUntilTime) + DELIMITER_CHARACTER + levelString
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            26 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)

                //pattern: a=(\d+)&z=(\d+)&tmst=[0-9,.x]*
                // the matcher's description ends with the matched text followed by ']'
                val requestString = mat.toString()

                // Same description-splitting approach as code 19. This regex also has two '&', so
                // element 4 holds "tmst=...]".
                val keyAndValues = Pattern.compile("&").split(requestString)
                // Drops the 5-character "tmst=" key and the closing ']'.
                val powerModeFanspeedSetpointHex = keyAndValues[4].substring(5, keyAndValues[4].length - 1) //prefix: tmst=
                val powerModeFanspeedSetpoints = Pattern.compile(",").split(
                    powerModeFanspeedSetpointHex.replace('.', ',', false))

                // Values are positional: mode, heat temperature, cool temperature, schedule, fan
                // mode and offset. Values past the sixth are ignored, and fields with no value are
                // left unchanged. For example, tmst=1,20,26 sets mode "1", heat "20" and cool
                // "26". Pattern.split drops trailing empty entries.
                var index = 0
                for (powerModeFanspeedSetpoint in powerModeFanspeedSetpoints) {
                    when (index) {
                        0 -> result.mThermoMode = powerModeFanspeedSetpoint
                        1 -> result.mThermoHeatTemp = powerModeFanspeedSetpoint
                        2 -> result.mThermoCoolTemp = powerModeFanspeedSetpoint
                        3 -> result.mThermoSchedule = powerModeFanspeedSetpoint
                        4 -> result.mThermoFanMode = powerModeFanspeedSetpoint
                        5 -> result.mThermoOffset = powerModeFanspeedSetpoint
                    }
                    index++
                }
                // Power is on for any mode text other than exactly "0", so "00" or an empty mode
                // also count as on.
                result.mThermoPower = result.mThermoMode != "0"
                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            27 -> {// pattern: tag=(\d+)&sw=off  // group code starts here.
                result.mGroupID = mat.group(1)
                // Group actions carry only the group id. The group is looked up in GroupsCenter to
                // choose shutter wording; an unknown id or any type other than "shutter" falls
                // back to the switch labels.
                val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                if (group != null && group.mType == "shutter") {
                    result.actionString = shutterActions[1]
                } else {
                    result.actionString = switchActions[4]
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_OFF_INDEX
            }
            28 -> {// pattern: tag=(\d+)&sw=on
                result.mGroupID = mat.group(1)
                val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                if (group != null && group.mType == "shutter") {
                    result.actionString = shutterActions[0]
                } else {
                    result.actionString = switchActions[1]
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_INDEX
            }
            29 -> {// pattern: tag=(\d+)&sw=(\d+)
                val actions = arrayOf(
                    context.getString(R.string.v2_ha_action_toggle), context.getString(R.string.v2_ha_action_switch_on), context.getString(R.string.v2_ha_action_switch_on_for), context.getString(R.string.v2_ha_action_switch_on_until), context.getString(R.string.v2_ha_action_switch_off), context.getString(R.string.v2_de_hue_hue))
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                // Same level rules as code 9, applied to a group: 0 gives close or off, "99" is
                // shown as "100%", and other levels appear as "N%" after the open or switch-on
                // label.
                if (result.hueBrightnessLevel.toInt() == 0) {
                    val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                    if (group != null && group.mType == "shutter") {
                        result.actionString = shutterActions[1]
                    } else {
                        result.actionString = actions[4]
                    }
                } else {
                    val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                    if (group != null && group.mType == "shutter") {
                        result.actionString = shutterActions[0] + DELIMITER_CHARACTER + (if (result.hueBrightnessLevel == "99") "100%" else result.hueBrightnessLevel + "%")
                    } else {
                        result.actionString = actions[1] + DELIMITER_CHARACTER + if (result.hueBrightnessLevel == "99") "100%" else result.hueBrightnessLevel + "%"
                    }
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX
            }
            30 -> {// pattern: tag=(\d+)&pd=(:?\d+)&sw=toggle
                result.mGroupID = mat.group(1)
                // A group toggle shows only the toggle label, the same as code 38.
                result.actionString = switchActions[0]

                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_TOGGLE_INDEX
            }
            31 -> {// pattern: tag=(\d+)&sw=on&pd=(:?\d+)
                result.mGroupID = mat.group(1)
                // Both key orders of sw=on with pd arrive here with the duration in group 2. For
                // example, pd=10 gives "<switch on for>;10 <minute>".
                result.switchOnTime = mat.group(2) // eg. 5 or :30
                result.actionString = switchActions[2] + DELIMITER_CHARACTER + decodeTime(context,
                    result.switchOnTime)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            32 -> {// pattern: tag=(\d+)&pd=(:?\d+)&sw=(\d+)
                result.mGroupID = mat.group(1)
                // Key order pd then sw: group 2 is the duration and group 3 the level. The text
                // reads "<level>;<duration>", so pd=:15&sw=99 gives "100%;15 <second>".
                val value = mat.group(3).toInt()
                val levelString = when (value) {
                    0 -> {
                        val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }
                    99 -> "100%"
                    else -> value.toString() + "%"
                }

                result.actionString = levelString + DELIMITER_CHARACTER + decodeTime(context, mat.group(2))
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            33 -> { // pattern: tag=(\d+)&sw=(\d+)&pd=(:?\d+)
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                result.switchOnTime = mat.group(3)

                val value = result.hueBrightnessLevel.toInt()
                val levelString = when (value) {
                    0 -> {
                        val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }
                    99 -> "100%"
                    else -> value.toString() + "%"
                }

                // Key order sw then pd: the text is "<switch on for>;<duration>;<level>", as in
                // code 21.
                result.actionString = switchActions[2] + DELIMITER_CHARACTER + decodeTime(
                    context, result.switchOnTime) + DELIMITER_CHARACTER + levelString
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            34 -> {// pattern: tag=(\d+)&hue=(\d+)[,.](\d+)
                result.mGroupID = mat.group(1)
                result.hueHueLevel = mat.group(2)
                result.hueSaturationLevel = mat.group(3)
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + result.hueHueLevel + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + result.hueSaturationLevel
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_CONTROL_INDEX
            }
            341 -> { // pattern: tag=(\d+)&hue=([A-Za-z]+)[,.](\d+)
                result.mGroupID = mat.group(1)
                result.hueHueLevel = mat.group(2)
                result.hueSaturationLevel = mat.group(3)
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + result.hueHueLevel + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + result.hueSaturationLevel
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_WHITES_CONTROL_INDEX
            }
            35 -> {// pattern: tag=(\d+)&sw=on&ut=(\d+)
                result.mGroupID = mat.group(1)
                result.switchOnUntilTime = mat.group(2) // eg. 1400
                // Group form of code 24: ut must be four digits to produce "HH:MM".
                result.actionString = switchActions[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(
                        result.switchOnUntilTime)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            36 -> { // pattern: tag=(\d+)&sw=(\d+)&ut=(\d+)
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                result.switchOnUntilTime = mat.group(3)

                val value = result.hueBrightnessLevel.toInt()
                val levelString = when (value) {
                    0 -> {
                        val group = GroupsCenter.getInstace().getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }
                    99 -> "100%"
                    else -> value.toString() + "%"
                }

                // Group form of code 25, giving "<switch on until>;HH:MM;<level>". At level 0, the
                // group's type decides between close and off.
                result.actionString = switchActions[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(
                    result.switchOnUntilTime) + DELIMITER_CHARACTER + levelString
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            37 -> {
                result.mGroupID = mat.group(1)

                //pattern: tag=(\d+)&tmst=[0-9,.x]*
                // the matcher's description ends with the matched text followed by ']'
                val requestString = mat.toString()

                // This regex has only one '&' before the matched text in the description, so the
                // tmst entry is element 2 here rather than 4.
                val keyAndValues = Pattern.compile("&").split(requestString)
                val powerModeFanspeedSetpointHex = keyAndValues[2].substring(5, keyAndValues[2].length - 1) //prefix: tmst=
                val powerModeFanspeedSetpoints = Pattern.compile(",").split(
                    powerModeFanspeedSetpointHex.replace('.', ',', false))

                var index = 0
                for (powerModeFanspeedSetpoint in powerModeFanspeedSetpoints) {
                    when (index) {
                        0 -> result.mThermoMode = powerModeFanspeedSetpoint
                        1 -> result.mThermoHeatTemp = powerModeFanspeedSetpoint
                        2 -> result.mThermoCoolTemp = powerModeFanspeedSetpoint
                        3 -> result.mThermoSchedule = powerModeFanspeedSetpoint
                        4 -> result.mThermoFanMode = powerModeFanspeedSetpoint
                        5 -> result.mThermoOffset = powerModeFanspeedSetpoint
                    }
                    index++
                }
                result.mThermoPower = (result.mThermoMode != "0")
                // Group thermostat actions set the thermostat fields and GROUP_ACTION but no
                // action index.
                result.actionType = EditActionFragment.GROUP_ACTION
            }
            38 -> {// pattern: tag=(\d+)&sw=toggle
                result.mGroupID = mat.group(1)
                result.actionString = switchActions[0]
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_TOGGLE_INDEX
            }
            50 -> { // pattern: z=(\d+)&pu=(\d+)&sw=off
                // External outputs carry only a zone and the pu value, which is stored in
                // switchOnTime; no area is set.
                result.zone = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionType = EditActionFragment.EXTERNAL_OUTPUT
                var pulseduration = 0
                try {
                    // A pu value too long for an Int throws NumberFormatException. It is caught
                    // here, so the duration counts as 0 and only the plain label is shown.
                    pulseduration = result.switchOnTime.toInt()
                } catch (e: Exception) {
                }
                if (pulseduration == 0) {
                    //if no pulse duration, just put the action string.
                    result.actionString = switchActions[4]
                } else {
                    // The pulse is joined with a space, not the delimiter. For example, pu=500
                    // gives "<switch off> 500 ms".
                    result.actionString = switchActions[4] + " " + result.switchOnTime + " ms"
                }
                result.action = EditActionFragment.ACTION_EXTERNAL_OUTPUT_OFF_INDEX
            }
            51 -> { // pattern: z=(\d+)&pu=(\d+)&sw=on
                result.zone = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionType = EditActionFragment.EXTERNAL_OUTPUT
                var pulseduration = 0
                try {
                    pulseduration = result.switchOnTime.toInt()
                } catch (e: Exception) {
                }
                if (pulseduration == 0) {
                    //if no pulse duration, just put the action string.
                    result.actionString = switchActions[1]
                } else {
                    result.actionString = switchActions[1] + " " + result.switchOnTime + " ms"
                }
                result.action = EditActionFragment.ACTION_EXTERNAL_OUTPUT_ON_INDEX
            }
        }
        // Fields that a branch did not set keep ActionResult's defaults.
        return result
    }

    /**
     * Pairs a compiled regex with the type code that parseActionString switches on.
     */
    class PatternPair constructor(val mPattern: Pattern, val mTypeCode: Int)

    /**
     * @param context
     * @param period
     * @return to compose the proper time string to be shown.
     */
    private fun decodeTime(context: Context, period: String): String {
        /**
         * Formats a pd value. "0" gives an empty string, a leading ':' means seconds and anything
         * else means minutes. For example, ":45" becomes "45 <second>" and "12" becomes "12
         * <minute>". Callers pass regex groups that hold at least one digit, so period[0] exists.
         */
        var timeString = ""
        if ("0" == period) {
            timeString = ""
        } else if (period[0] == ':') {
            timeString = period.substring(1) + " " + context.getString(R.string.v2_second)
        } else {
            timeString = period + " " + context.getString(R.string.v2_minute)
        }
        return timeString
    }

    /**
     * Turns four-character HHMM text into "HH:MM", so "0930" becomes "09:30". Any other length
     * returns an empty string.
     */
    private fun decode24HRTimeExpression(expression: String): String {
        var formattedTimeExpression = ""
        if (expression.length == 4) {
            formattedTimeExpression = expression.substring(0, 2) + ":" + expression.substring(2, 4)
        }
        return formattedTimeExpression
    }

    /**
     * Return the UPIC appliance and operation string.
     *
     * @param result the action whose area and zone select the device; its action and button index are set here
     * @param upicHexCodedString the UPIC code; code / 16 is the appliance, code % 16 the button
     * @return a pair of strings, appliance and operation
     */
    fun getUPICApplianceString(result: ActionResult, upicHexCodedString: String): UPICApplianceOperationPair {
        // The code must be decimal text that fits an Int; otherwise toInt throws
        // NumberFormatException.
        val code = upicHexCodedString.toInt()
        // If the device at result's area and zone is missing or is not a UPIC device, an empty
        // pair is returned and result.action and upicApplianceButtonIndex are left untouched.
        val device = DevicesCenter.getInstace().getDeviceByAreaZone(result.area, result.zone)
        if (device == null || device.type != "device_type.upic") {
            return UPICApplianceOperationPair("", "")
        }

        val deviceTypes = device.getUPICType()
        // appliance and button are both 1-based
        val applianceCode = code / 16
        // For example, code 35 gives appliance 2 and button 3. Code 16 gives appliance 1 and
        // button 0, so the button index becomes -1 and is clamped to 0 below. Code 5 gives
        // appliance 0, which is clamped the same way.
        val buttonCode = code % 16
        result.action = applianceCode - 1
        result.upicApplianceButtonIndex = buttonCode - 1
        // clamp invalid codes to the first entry
        if (result.action < 0) {
            result.action = 0
        }
        if (result.upicApplianceButtonIndex < 0) {
            result.upicApplianceButtonIndex = 0
        }

        // Appliance names come from a fixed resource list when isSecomUPIC() is true, and from the
        // device's own names otherwise.
        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        val applianceStringArray: Array<String>
        if (flavor.isSecomUPIC()) {
            applianceStringArray = MyApplication.getInstance().getResources().getStringArray(R.array.action_upic_appliances)
        } else {
            val deviceName = device.getUPICName()
            // check empty names
            for (i in deviceName.indices) {
                // If device name is empty, give a default name
                if (deviceName[i].toString().equals("")) {
                    // A blank name is replaced in place with the localized appliance label plus
                    // its 1-based position, so an empty third slot becomes "<appliance> 3".
                    deviceName[i] = MyApplication.getInstance().getResources().getString(R.string.v2_ha_upic_appliance) + " "  +(i + 1)
                }
            }
            applianceStringArray = deviceName.toTypedArray()
        }
        // An appliance index past the end of the list falls back to the first appliance. This
        // happens before the button list is chosen from that index.
        if (result.action >= applianceStringArray.size) {
            result.action = 0
        }

        val buttonsStringArray: Array<String>

        if (FlavorFactory.getFlavorInstance().isSecomUPIC()) {
            val stringResource = MyApplication.getInstance().getResources()
            val applianceIndex = result.action
            // In the isSecomUPIC() flavor, the button list is chosen from the appliance index
            // constants. Appliances 1 and 4, and any index not listed, use the TV and set-top
            // list.
            val resource: Int = if (applianceIndex == EditActionFragment.UPIC_APPLIANCE1_INDEX || applianceIndex == EditActionFragment.UPIC_APPLIANCE4_INDEX) /* tv, set-op*/
            {
                R.array.action_upic_appliance_tv_setopbox_buttons_secom
            } else if (applianceIndex == EditActionFragment.UPIC_APPLIANCE3_INDEX) { //audio player
                R.array.action_upic_appliance_audioplayer_buttons_secom
            } else if (applianceIndex == EditActionFragment.UPIC_APPLIANCE2_INDEX) { //ac
                R.array.action_upic_appliance_ac_buttons_secom
            } else if (applianceIndex == EditActionFragment.UPIC_APPLIANCE5_INDEX) { //ac fan
                R.array.action_upic_appliance_ac_fan_buttons_secom
            } else {
                R.array.action_upic_appliance_tv_setopbox_buttons_secom
            }
            buttonsStringArray = stringResource.getStringArray(resource)

        } else {

            val stringResource = MyApplication.getInstance().getResources()
            // Other flavors choose the list by the device's type letter at the appliance index: A
            // or B for TV and set-top, C for audio player, D for AC and E for AC fan. A missing or
            // unknown letter keeps the TV and set-top list.
            val type = deviceTypes.getOrNull(result.action)
            var resource = R.array.action_upic_appliance_tv_setopbox_buttons

            if ('A' == type || 'B' == type) {
                resource = R.array.action_upic_appliance_tv_setopbox_buttons
            } else if ('C' == type) {
                resource = R.array.action_upic_appliance_audioplayer_buttons
            } else if ('D' == type) {
                resource = R.array.action_upic_appliance_ac_buttons
            } else if ('E' == type) {
                resource = R.array.action_upic_appliance_ac_fan_buttons
            }
            buttonsStringArray = stringResource.getStringArray(resource)
        }

        // A button index past the end of the chosen list falls back to its first button.
        if (result.upicApplianceButtonIndex >= buttonsStringArray.size) {
            result.upicApplianceButtonIndex = 0
        }
        // getOrElse returns "" for that part if a list is empty, so the lookup cannot go out of
        // range.
        val applianceState = applianceStringArray.getOrElse(result.action) { "" }
        val operationState = buttonsStringArray.getOrElse(result.upicApplianceButtonIndex) { "" }

        return UPICApplianceOperationPair(applianceState,operationState)
    }
}
