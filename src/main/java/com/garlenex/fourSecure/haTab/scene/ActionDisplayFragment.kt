/*
 * Shows up to five scene actions held in one delimited action string, and lets the user add, edit
 * and delete them. updateActionViews splits the string into items, parses each item's key=value
 * fields into a SceneAction, folds a hue item into the switch or hue-group item just before it,
 * and then fills one row view per parsed action. Adding, editing and deleting each rewrite
 * mActionString first, from the EditActionActivity result or by dropping an entry, and then call
 * updateActionViews again, so the rows and mParsedActions are rebuilt from that string. The
 * delimiter between items depends on GlobalInfo.sXML_Version, and row i shows mParsedActions[i],
 * which the click handlers rely on.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.helpers.toTwoDigitSceneNumber
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.SceneAction

import java.net.URLDecoder

/**
 * The row views are bound in onCreateView, so hideAllActionViews and setActionItemsClickable need
 * the view to exist. Before that, updateActionViews only stores the string, and onCreateView
 * renders it once the rows are bound.
 */
class ActionDisplayFragment : PollingCommandFragment() {

    /**
     * Matches the five row views bound in onCreateView, and is also the cap the add button checks
     * against numberOfActions.
     */
    private val NUM_MAX_ACTIONS = 5

    private lateinit var mAddActionButton: ImageView
    private lateinit var mActionHeaderBlock: View

    /**
     * Row index of the action opened by a click. onActivityResult reads it back to pick the
     * mParsedActions entry whose raw string gets replaced.
     */
    private var mCurrentEditingIndex = 0

    /**
     * When false, the add button is invisible, rows are not long-clickable and the click listener
     * ignores taps; setEditableUI applies it.
     */
    private var mEditable = false

    //For modify, delete
    private val mActionItemViews = ArrayList<View>()

    /**
     * Filled by updateActionViews in row order, so entry i backs row i. onActivityResult rebuilds
     * mActionString from these entries' raw strings after an edit.
     */
    private val mParsedActions = ArrayList<SceneAction>()

    //the  action string of current displayed actions
    var mActionString = ""


    /**
     * Passed to EditActionActivity both for new actions and for edited ones.
     */
    var mShowApplyScene = true

    companion object {
        /**
         * Request codes that let onActivityResult tell an added action from an edited one.
         */
        val ADD_NEW_ACTION_ACTIVITY_REQUEST = 500
        val EDIT_CURRENT_ACTION_ACTIVITY_REQUEST = 600

        /**
         * With no argument the fragment allows the apply-scene option in EditActionActivity.
         */
        fun newInstance(showApplyScene: Boolean = true): ActionDisplayFragment {

            val fragment = ActionDisplayFragment()
            fragment.mShowApplyScene = showApplyScene
            return fragment
        }
    }

    /**
     * Removes the entry at indexInActionString from mActionString but does not redraw;
     * showDeleteActionDialog calls updateActionViews right after. The index counts entries after
     * hue grouping, so a switch item and the hue item after it count as one entry, in line with
     * the single row updateActionViews builds when it merges them. An empty mActionString is left
     * as it is.
     */
    fun removeActionByIndex(indexInActionString: Int) {
        var delimiter = ";"
        if (mActionString != "") {
            // One leading and one trailing ';' are stripped before splitting, whatever the
            // version.
            if (mActionString.startsWith(";")) {
                mActionString = mActionString.substring(1)
            }
            if (mActionString.endsWith(";")) {
                mActionString = mActionString.substring(0,mActionString.length - 1)
            }

            // Version 2 uses a space between items and every other version uses ';'.
            // updateActionViews instead uses ';' only for versions 3 and 9 and a space for the
            // rest.
            if (GlobalInfo.sXML_Version == 2) {
                delimiter = " "
            }

            // dropLastWhile removes trailing empty items only; empty items in the middle stay in
            // the array.
            var tempResult = mActionString.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Each hue item is joined with the item before it into one entry, and every entry ends
            // with ';'. Example with version 3: "a;b;hue=1,2" splits into ["a", "b", "hue=1,2"],
            // giving "a;", then "b;", then "b;hue=1,2;" with "b;" removed, so the result is ["a;",
            // "b;hue=1,2;"].
            if (mActionString.contains("hue=")) {
                val tempArrayList = ArrayList<String>()
                val size = tempResult.size
                for (i in 0..size - 1) {
                    if (tempResult[i].contains("hue=")) {
                        tempArrayList.add(tempResult[i - 1] + ";" + tempResult[i] + ";")
                        tempArrayList.remove(tempResult[i - 1] + ";")
                    } else if (tempResult[i] != "") {
                        tempArrayList.add(tempResult[i] + ";")
                    }
                }
                tempResult = tempArrayList.toTypedArray()
            }
            // Rebuilds mActionString from every item except the removed one, joined with the
            // version's delimiter.
            if (tempResult.size > indexInActionString) {
                // An index at or beyond the entry count leaves the trimmed string unchanged.
                // Continuing the example above, index 0 leaves mActionString = "b;hue=1,2;", and
                // the entry's own ';' characters stay inside it.
                mActionString = ""
                tempResult.indices
                    .filter {
                        it != indexInActionString
                    }
                    .forEach {
                        if (mActionString == "") {
                            mActionString = tempResult[it]
                        } else {
                            mActionString += delimiter + tempResult[it]
                        }
                    }
            }

        }
    }

    /**
     * Parses actionString into mParsedActions and redraws the rows. The string is stored before
     * the isAdded check, so a call made before the fragment is added is still rendered later by
     * onCreateView. An empty string hides every row and leaves mParsedActions as it was.
     */
    fun updateActionViews(actionString: String) {
        val startTime = System.currentTimeMillis()
        mActionString = actionString
        // Nothing below runs while the fragment is not added.
        if (!isAdded) return

        // Refresh Action Views.
        hideAllActionViews()

        if (actionString != "") {
            var delimiter = ";"
            // Versions 3 and 9 split on ';' and every other version splits on a space.
            if (GlobalInfo.sXML_Version == 3
                || GlobalInfo.sXML_Version == 9
            ) {
                delimiter = ";"
            } else {
                delimiter = " "
            }
            // Cleared here, so parsing rebuilds the list from scratch for every non-empty string.
            mParsedActions.clear()
            // Splitting and rejoining drops empty items, which normalises mActionString. Example
            // with ';': ";;a;b;" gives ["a", "b"] and mActionString becomes "a;b".
            var listActions: List<String> = actionString.split(delimiter.toRegex()).filter { it.isNotEmpty() }
            mActionString = ""
            listActions.forEachIndexed { i, value->
                if (i == listActions.size-1) {
                    mActionString+= value
                } else {
                    mActionString += value + delimiter
                }
            }
            // Splitting the normalised string again yields the same non-empty items, now in the
            // form stored in mActionString.
            listActions = mActionString.split(delimiter.toRegex()).filter { it.isNotEmpty() }
            listActions.forEach {
                if (it != "") {
                    // Each item becomes one SceneAction, and its raw text is kept so it can be
                    // merged with another item or written back after an edit.
                    val action = SceneAction()
                    action.mRawActionString = it
                    // Fields are split on '&' and matched by prefix, so their order does not
                    // matter and a later field with the same key overwrites an earlier one.
                    // Example: "a=1&z=3&name=Lamp" sets area "1", zone "3" and name "Lamp".
                    val actionArray = it.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    actionArray.forEach { action_deitals ->
                        if (action_deitals.startsWith("a=")) {
                            action.mArea = action_deitals.substring(2)
                        }

                        if (action_deitals.startsWith("z=")) {
                            action.mZone = action_deitals.substring(2)
                        }

                        if (action_deitals.startsWith("type=")) {
                            action.mType = action_deitals.substring(5)
                        }

                        if (action_deitals.startsWith("name=")) {
                            // The name is stored as it appears in the item; the row decodes it
                            // with URLDecoder when it is shown.
                            action.mName = action_deitals.substring(5)
                        }

                        if (action_deitals.startsWith("hue=")) {
                            // Takes the value as "hue,saturation". Example: "hue=30000,200" sets
                            // hue "30000" and saturation "200". Any other number of parts leaves
                            // both fields unchanged.
                            val hsValues = action_deitals.substring(4).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (hsValues.size == 2) {
                                action.mHueValue = hsValues[0]
                                action.mSaturationValue = hsValues[1]
                            }
                        }

                        // Each comma item is a 6-character key followed by its value, e.g.
                        // "018300" + "1A" sets the setpoint to "1A". An item shorter than 6
                        // characters is ignored.
                        if (action_deitals.startsWith("saanet=")) {
                            val thermoData = action_deitals.substring(7)
                            val thermoDataArray = thermoData.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            thermoDataArray.filter { it.length >= 6 }.forEach {
                                val key = it.substring(0, 6)
                                val value = it.substring(6)
                                // Keys other than these four are ignored, so an item can carry
                                // more settings without affecting the row.
                                when (key) {
                                    "018000" -> {
                                        action.mTaiseiaPower = value
                                    }
                                    "018100" -> {
                                        action.mTaiseiaMode = value
                                    }
                                    "018200" -> {
                                        action.mTaiseiaFanspeed = value
                                    }
                                    "018300" -> {
                                        action.mTaiseiaSetpoint = value
                                    }
                                }
                            }
                        }
                        // Values are positional: mode, heat temperature, cool temperature,
                        // schedule, fan mode and offset, and any extra values are ignored.
                        // Example: "tmst=4,2150,2500,0,1,0" sets mode "4", heat "2150", cool
                        // "2500", schedule "0", fan "1" and offset "0".
                        if (action_deitals.startsWith("tmst=")) {
                            val thermoData = action_deitals.substring(5)
                            val thermoDataArray = thermoData.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            var i = 0
                            for (value in thermoDataArray) {
                                when (i) {
                                    0 -> {
                                        action.mThermoMode = value
                                    }
                                    1 -> {
                                        action.mThermoHeatTemp = value
                                    }
                                    2 -> {
                                        action.mThermoCoolTemp = value
                                    }
                                    3 -> {
                                        action.mThermoSchedule = value
                                    }
                                    4 -> {
                                        action.mThermoFanMode = value
                                    }
                                    5 -> {
                                        action.mThermoOffset = value
                                    }
                                }
                                i++
                            }
                            // Any mode other than "0" counts as powered on, so "tmst=0,..." gives
                            // mThermoPower false.
                            action.mThermoPower = action.mThermoMode != "0"
                        }
                    }

                    // A device is looked up only when both zone and area are set; otherwise
                    // tempDevice stays null, and so does the device passed to the decoder.
                    var tempDevice: Device? = null
                    if (action.mZone != "" && action.mArea != "") {
                        tempDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(action.mZone, action.mArea)
                        //device not include zone and area tag
                        if (action.mName == "" && tempDevice != null) {
                            // The device name is used only when the item carries no name= field.
                            action.mName = tempDevice.getName()
                        }
                        if (tempDevice != null) {
                            // This device type is handed to decodeSceneAction below, which
                            // replaces mActionResult with its own result.
                            action.mActionResult.deviceType = tempDevice.getType()
                        }
                    } else if (action.mGroupID != "") {
                        val group = GroupsCenter.getInstace().getGroupByID(action.mGroupID)
                        if (action.mName == "" && group != null) {
                            action.mName = group.mName
                        }
                    }

                    // From here on, the rows read action type, group id, thermostat mode, power
                    // and temperatures, and the hue levels from mActionResult. The Taiseia values
                    // and the hue saturation still come from the fields parsed above.
                    action.mActionResult = AutomationActionParser.decodeSceneAction(context, it, action.mActionResult.deviceType, tempDevice)
                    //If decode a TW hue action, merge with pre-actions.
                    if (it.contains("hue=")) {
                        // A hue item merges only with the action parsed just before it, and only
                        // if the hue item has no brightness of its own. The previous action must
                        // be either a switch item ("sw=") with the same zone and no "tag=", or a
                        // tag item whose group has type "hue".
                        val mCurrentUpDatedIndex = mParsedActions.size
                        var isMerged = false
                        var mMergedIndex = mParsedActions.size
                        if (mCurrentUpDatedIndex > 0) {
                            if (mParsedActions[mParsedActions.size-1].mRawActionString.contains("sw=")) {
                                if (mParsedActions[mParsedActions.size-1].mZone == action.mZone) {
                                    if (!mParsedActions[mParsedActions.size-1].mRawActionString.contains("tag=") && action.mActionResult.hueBrightnessLevel == "") {
                                        action.mActionResult.hueBrightnessLevel = mParsedActions[mParsedActions.size-1].mActionResult.hueBrightnessLevel
                                        // The merged raw string is "<previous raw>;<hue raw>",
                                        // which onActivityResult writes back, so the hue item and
                                        // the item it was merged with stay together in
                                        // mActionString.
                                        action.mRawActionString = mParsedActions[mParsedActions.size-1].mRawActionString+";"+action.mRawActionString
                                        mMergedIndex = mParsedActions.size-1
                                        isMerged = true
                                    }
                                }
                            }
                            //group brightness vs group on off
                            if (mParsedActions[mParsedActions.size-1].mRawActionString.startsWith("tag=")) {
                                // A group id that is not in GroupsCenter merges nothing.
                                val mGroup = GroupsCenter.getInstace().getGroupByID(mParsedActions[mParsedActions.size-1].mActionResult.mGroupID)
                                // mGroup is null for an unknown group id, so the type check fails
                                // and nothing merges.
                                if (mGroup?.mType == "hue" && action.mActionResult.hueBrightnessLevel == "") {
                                    action.mActionResult.hueBrightnessLevel = mParsedActions[mParsedActions.size-1].mActionResult.hueBrightnessLevel
                                    action.mRawActionString = mParsedActions[mParsedActions.size-1].mRawActionString+";"+action.mRawActionString
                                    mMergedIndex = mParsedActions.size-1

                                    isMerged = true
                                }
                            }
                        }
                        // The previous action is removed and the merged one appended, so it takes
                        // the last place. A hue item that merges with nothing is never added, so
                        // it gets no row.
                        if (isMerged) {
                            mParsedActions.removeAt(mMergedIndex)
                            mParsedActions.add(action)
                        }
                    } else {
                        mParsedActions.add(action)
                    }
                }
            }
            // Fills row i from mParsedActions[i]. Rows beyond the parsed count stay hidden by the
            // earlier hideAllActionViews call.
            val length = mParsedActions.size
            var i = 0
            while (i < length) {
                // Row views are found again on every pass because all five rows share the same
                // layout ids.
                val actionNameTextView = mActionItemViews[i].findViewById<View>(R.id.action_device_name) as TextView
                val actionAreaZoneTextView = mActionItemViews[i].findViewById<View>(R.id.action_device_area_text) as TextView
                val actionTextView = mActionItemViews[i].findViewById<View>(R.id.action_device_action_text) as TextView
                val mDeviceIcon = mActionItemViews[i].findViewById<View>(R.id.icon_image_view) as ImageView
                val mHueStatus = mActionItemViews[i].findViewById<View>(R.id.shape_hue_status) as ImageView
                val mHueStatusBlock = mActionItemViews[i].findViewById<View>(R.id.hue_status_block)
                val mHueStatusBg = mActionItemViews[i].findViewById<View>(R.id.hue_color_bg) as ImageView

                // The area line is shown or hidden per flavor, and an apply-scene action below can
                // turn it invisible again.
                if (FlavorFactory.getFlavorInstance().isShowAreaType()) {
                    actionAreaZoneTextView.visibility = View.VISIBLE
                } else {
                    actionAreaZoneTextView.visibility = View.GONE
                }

                // Rows are reused between calls, so the hue dot is hidden and the action text
                // shown again before this action decides what it needs.
                mHueStatusBlock.visibility = View.GONE
                actionTextView.visibility = View.VISIBLE

                val action = mParsedActions[i]
                mActionItemViews[i].visibility = View.VISIBLE
                //update device icon
                val tempDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(action.mZone, action.mArea)
                // display device icons based on device type.
                if (tempDevice != null) {
                    var deviceName: Int?
                    when (tempDevice.getType()) {
                        "device_type.dio52_do" -> {
                            deviceName = R.drawable.device_dio_52_do_m_2
                            mDeviceIcon.setImageResource(deviceName)
                        }
                        "device_type.dio52_di" -> {
                            deviceName = R.drawable.device_dio_52_di_m_2
                            mDeviceIcon.setImageResource(deviceName)
                        }
                        else -> {
                            deviceName = UIHelper.mapTypeToDeviceIconResourceID(tempDevice)
                            mDeviceIcon.setImageResource(deviceName)
                        }
                    }
                }
                //update area&zone
                if (action.mArea != "") {
                    // Apply-scene actions hide the area line instead of showing "Area n".
                    if (action.mActionResult.actionType == EditActionFragment.APPLY_SCENE) {
                        actionAreaZoneTextView.visibility = View.INVISIBLE
                    } else {
                        actionAreaZoneTextView.text = UIHelper.getResString(R.string.v2_area) + " " + action.mArea
                    }
                }
                //update name
                if (action.mName != "") {
                    // Example: a stored name "Living%20Room" is shown as "Living Room". Without a
                    // name, the row shows "Zone n", or, when there is no zone either, the zone
                    // text from the decoded result.
                    val name = URLDecoder.decode(action.mName, "UTF-8")
                    actionNameTextView.text = name
                } else if (action.mZone != "") {
                    actionNameTextView.text = UIHelper.getResString(R.string.v2_zone) + " " + action.mZone
                } else {
                    actionNameTextView.text = action.mActionResult.zone
                }

                if (action.mActionResult.actionType == EditActionFragment.APPLY_SCENE) {
                    // The scene number from the decoded action is formatted as two digits for
                    // version 2 and five digits otherwise before being compared with each scene's
                    // mNo. When no scene matches, the text and icon are left as they were.
                    val scene = ScenesCenter.getInstace().scenes.find {
                        if (GlobalInfo.sXML_Version == 2) {
                            it.mNo == action.mActionResult.sceneNo.toTwoDigitSceneNumber()
                        } else {
                            it.mNo == action.mActionResult.sceneNo.toFiveDigitSceneNumber()
                        }
                    }
                    if (scene != null) {
                        actionTextView.text = scene.mName
                        mDeviceIcon.setImageResource(UIHelper.getSceneIconResourceID(scene))
                    }
                } else {
                    // hue colour actions (of a device or a hue group) show brightness and colour instead of text
                    val isHueColorAction = (action.mRawActionString.contains("hue=") && action.mActionResult.hueHueLevel != "")
                        || (action.mRawActionString.contains("tag=") && GroupsCenter.getInstace().getGroupByID(action.mActionResult.mGroupID)?.mType == "hue" && action.mActionResult.hueHueLevel != "")
                    // A hue colour row shows brightness and a colour dot. Every other action falls
                    // through to Taiseia, thermostat or generic text, in that order of precedence.
                    if (!isHueColorAction) {
                        val taiseiaPower = action.mTaiseiaPower
                        val thermoMode = action.mActionResult.mThermoMode
                        // A non-blank Taiseia power wins over thermostat data, so an item with
                        // both saanet= and tmst= is shown as a Taiseia action.
                        if (taiseiaPower != null && taiseiaPower.trim().isNotEmpty()) {
                            // Power "00" shows only the off text; any other power value picks the
                            // text from the mode.
                            if (action.mTaiseiaPower == "00") {
                                actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_off)
                            } else {
                                // The setpoint and fan speed are parsed as hexadecimal. Modes
                                // "00", "01" and "04" show a setpoint, while "02" and "03" show
                                // none. Any other mode leaves the text unchanged.
                                when (action.mTaiseiaMode) {
                                    "00" -> {
                                        val setpoint = if (tempDevice != null) {
                                            // Example: setpoint "1A" is parsed to 26. With a known
                                            // device, UIHelper formats it in the device's unit;
                                            // with no device, the row gets the air-conditioner
                                            // icon and "26" followed by the Celsius sign.
                                            UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, Integer.parseInt(action.mTaiseiaSetpoint, 16).toString(), resources)
                                        } else {
                                            mDeviceIcon.setImageResource(R.drawable.device_sannet_a_c)
                                            Integer.parseInt(action.mTaiseiaSetpoint, 16).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                        // Example: fan speed "00" parses to 0 and is shown as the
                                        // auto text, while "03" is shown as "3".
                                        var fanSpeed = Integer.parseInt(action.mTaiseiaFanspeed, 16).toString()
                                        if (Integer.parseInt(fanSpeed) == 0) {
                                            fanSpeed = context!!.getString(R.string.v2_ha_thermostat_auto)
                                        }
                                        actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_on) + " / " +
                                            context!!.getString(R.string.v2_ha_thermostat_cool) + " / " + setpoint + " / " +
                                            context!!.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeed
                                    }
                                    "01" -> {
                                        val setpoint = if (tempDevice != null) {
                                            UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, Integer.parseInt(action.mTaiseiaSetpoint, 16).toString(), resources)
                                        } else {
                                            mDeviceIcon.setImageResource(R.drawable.device_sannet_a_c)
                                            Integer.parseInt(action.mTaiseiaSetpoint, 16).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                        // In this mode a zero fan speed is shown as "0", not as
                                        // the auto text.
                                        val fanSpeed = Integer.parseInt(action.mTaiseiaFanspeed, 16).toString()
                                        actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_on) + " / " +
                                            context!!.getString(R.string.v2_ha_taiseia_hvac_mode_1) + " / " + setpoint + " / " +
                                            context!!.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeed
                                    }
                                    "02" -> {
                                        // Same as mode "01" in not replacing a zero fan speed with
                                        // the auto text.
                                        val fanSpeed = Integer.parseInt(action.mTaiseiaFanspeed, 16).toString()
                                        actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_on) + " / " +
                                            context!!.getString(R.string.v2_ha_taiseia_hvac_mode_2) + " / " +
                                            context!!.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeed
                                    }
                                    "03" -> {
                                        var fanSpeed = Integer.parseInt(action.mTaiseiaFanspeed, 16).toString()
                                        if (Integer.parseInt(fanSpeed) == 0) {
                                            fanSpeed = context!!.getString(R.string.v2_ha_thermostat_auto)
                                        }
                                        actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_on) + " / " +
                                            context!!.getString(R.string.v2_ha_thermostat_auto) + " / " +
                                            context!!.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeed
                                    }
                                    "04" -> {
                                        val setpoint = if (tempDevice != null) {
                                            UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, Integer.parseInt(action.mTaiseiaSetpoint, 16).toString(), resources)
                                        } else {
                                            mDeviceIcon.setImageResource(R.drawable.device_sannet_a_c)
                                            Integer.parseInt(action.mTaiseiaSetpoint, 16).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                        var fanSpeed = Integer.parseInt(action.mTaiseiaFanspeed, 16).toString()
                                        if (Integer.parseInt(fanSpeed) == 0) {
                                            fanSpeed = context!!.getString(R.string.v2_ha_thermostat_auto)
                                        }
                                        actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_on) + " / " +
                                            context!!.getString(R.string.v2_ha_thermostat_heat) + " / " + setpoint + " / " +
                                            context!!.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeed
                                    }
                                }
                            }
                        } else if (thermoMode != null && thermoMode.trim().isNotEmpty()) {
                            // Group thermostat actions take their icon and name from the group,
                            // and an unknown group gets the thermostat icon and an empty name. The
                            // area line is cleared in both cases.
                            if (action.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                                val mGroup = GroupsCenter.getInstace().getGroupByID(action.mActionResult.mGroupID)
                                if (mGroup != null) {
                                    if (mGroup.mType == "radiator") {
                                        mDeviceIcon.setImageResource(R.drawable.group_radiator)
                                    } else {
                                        mDeviceIcon.setImageResource(R.drawable.group_thermostat)
                                    }
                                    actionNameTextView.text = mGroup.mName
                                } else {
                                    mDeviceIcon.setImageResource(R.drawable.group_thermostat)
                                    actionNameTextView.text = ""
                                }
                                actionAreaZoneTextView.text = ""
                                if (!action.mActionResult.mThermoPower) {
                                    actionTextView.text = context!!.getString(R.string.v2_de_status_off)
                                } else {
                                    // Fahrenheit is chosen from the global temperature format, not
                                    // from a device, since a group has no single device.
                                    val isFahrenheit = GlobalInfo.sTempertureFormat == "F"
                                    when (action.mActionResult.mThermoMode) {
                                        "4" -> {
                                            // Temperatures are stored times 100. For a known
                                            // non-radiator group, Celsius uses integer division,
                                            // so "2150" shows as 21. For a radiator group or an
                                            // unknown group it uses float division, so "2150"
                                            // shows as 21.5. Fahrenheit goes through
                                            // ThermostatController.converCtoF either way.
                                            val heatTemp = if (mGroup != null && mGroup.mType != "radiator") {
                                                if (isFahrenheit) {
                                                    ThermostatController.converCtoF(action.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                                } else {
                                                    (action.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                }
                                            } else {
                                                if (isFahrenheit) {
                                                    ThermostatController.converCtoF(action.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                                } else {
                                                    (action.mActionResult.mThermoHeatTemp.toFloat() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                }
                                            }
                                            actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_heat) + " / " + heatTemp
                                        }
                                        "3" -> {
                                            // Cool temperatures always use integer division for
                                            // Celsius, so "2550" shows as 25.
                                            val coolTemp = if (isFahrenheit) {
                                                ThermostatController.converCtoF(action.mActionResult.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                (action.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }
                                            actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_cool) + " / " + coolTemp
                                        }
                                        "240" -> {
                                            // Away and auto modes show the cool temperature first,
                                            // then the heat temperature.
                                            val coolTemp: String
                                            val heatTemp: String
                                            if (isFahrenheit) {
                                                coolTemp = ThermostatController.converCtoF(action.mActionResult.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                                heatTemp = ThermostatController.converCtoF(action.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                coolTemp = (action.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                heatTemp = (action.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }
                                            actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_away) + " / " + coolTemp + " / " + heatTemp
                                        }
                                        "1" -> {
                                            val coolTemp: String
                                            val heatTemp: String
                                            if (isFahrenheit) {
                                                coolTemp = ThermostatController.converCtoF(action.mActionResult.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                                heatTemp = ThermostatController.converCtoF(action.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                coolTemp = (action.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                heatTemp = (action.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }
                                            actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_auto) + " / " + coolTemp + " / " + heatTemp
                                        }
                                    }
                                }
                            } else if (!action.mActionResult.mThermoPower) {
                                // A non-group thermostat that is powered off shows the off text,
                                // whether or not its device is known.
                                actionTextView.text = context!!.getString(R.string.v2_ha_action_switch_off)
                            } else if (tempDevice != null) {
                                // With a known device, temperatures are divided by 100 as doubles
                                // and passed to UIHelper for the device's unit. Example: heat
                                // "2150" becomes "21.5" before formatting.
                                when (action.mActionResult.mThermoMode) {
                                    "4" -> {
                                        if (tempDevice.getType() == "device_type.radiator") {
                                            val heatTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                            actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_heat) + " / " + heatTemp
                                        } else {
                                            val heatTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                            actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_heat) + " / " + heatTemp
                                        }
                                    }
                                    "3" -> {
                                        val coolTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoCoolTemp.toDouble() / 100).toString(), resources)
                                        actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_cool) + " / " + coolTemp
                                    }
                                    "240" -> {
                                        val coolTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoCoolTemp.toDouble() / 100).toString(), resources)
                                        val heatTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                        actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_away) + " / " + coolTemp + " / " + heatTemp
                                    }
                                    "1" -> {
                                        val coolTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoCoolTemp.toDouble() / 100).toString(), resources)
                                        val heatTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(tempDevice, (action.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                        actionTextView.text = context!!.getString(R.string.v2_ha_thermostat_auto) + " / " + coolTemp + " / " + heatTemp
                                    }
                                }
                            }
                        } else {
                            // A switch item with no hue level shows the status block. A raw string
                            // ending in "off" gets a dot in the default hue colour; any other
                            // string shows the colour background image instead.
                            if (action.mRawActionString.contains("sw=") && action.mActionResult.hueHueLevel == "") {
                                mHueStatusBlock.visibility = View.VISIBLE
                                val gradientDrawable = mHueStatus.background as GradientDrawable
                                if (action.mRawActionString.endsWith("off")) {
                                    mHueStatus.visibility = View.VISIBLE
                                    mHueStatusBg.visibility = View.GONE
                                    gradientDrawable.setColor(ContextCompat.getColor(context!!, R.color.hue_default_corlor))
                                } else {
                                    mHueStatus.visibility = View.GONE
                                    mHueStatusBg.visibility = View.VISIBLE
                                }
                            }

                            //update action string to UI
                            val actionStrings = action.mActionResult.actionString.split(AutomationActionParser.DELIMITER_CHARACTER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            // Joins the decoded parts with a newline after every part except the
                            // last, so parts "A" and "B" become "A\nB". The check compares
                            // references, which matches only the final element of the split array.
                            var actionDisplayString = ""
                            for (s in actionStrings) {
                                actionDisplayString += s
                                if (action.mZone == "") {
                                    // With no zone, the icon follows each part in turn, so the
                                    // last part decides the final icon.
                                    mDeviceIcon.setImageResource(UIHelper.mapSceneNonDeviceTypeToIconResourceID(context, s))
                                }
                                if (s !== actionStrings[actionStrings.size - 1]) {
                                    actionDisplayString += "\n"
                                }

                            }
                            // External-output actions are named by zone: zone "97" gives output 2,
                            // and any other zone gives output 1.
                            if (action.mActionResult.actionType == EditActionFragment.EXTERNAL_OUTPUT) {
                                mDeviceIcon.setImageResource(R.drawable.device_external_output)
                                if (action.mZone == "97") {
                                    actionNameTextView.text = context!!.getString(R.string.v2_ha_action_external_output) + " 2"
                                } else {
                                    actionNameTextView.text = context!!.getString(R.string.v2_ha_action_external_output) + " 1"
                                }
                            }

                            //door lock action
                            if (actionDisplayString == EditActionFragment.DOOR_LOCK_RULE) {
                                mDeviceIcon.setImageResource(R.drawable.device_door_lock_lock)
                            }
                            //update group icons
                            var mGroup: Group?
                            if (action.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                                mGroup = GroupsCenter.getInstace().getGroupByID(action.mActionResult.mGroupID)
                                if (mGroup != null) {
                                    when (mGroup.mType) {
                                        "radiator" -> mDeviceIcon.setImageResource(R.drawable.group_radiator)
                                        "hue" -> mDeviceIcon.setImageResource(R.drawable.group_hue)
                                        "switch" -> mDeviceIcon.setImageResource(R.drawable.group_switch)
                                        "dimmer" -> mDeviceIcon.setImageResource(R.drawable.group_dimmer)
                                        "thermostat" -> mDeviceIcon.setImageResource(R.drawable.group_thermostat)
                                        "shutter" -> mDeviceIcon.setImageResource(R.drawable.group_shutter)
                                    }
                                    actionNameTextView.text = mGroup.mName
                                }
                            }

                            // The joined text is set last, after any icon and name overrides
                            // above.
                            actionTextView.text = actionDisplayString
                        }
                    } else {
                        //update action string to UI
                        actionTextView.text = action.mActionResult.hueBrightnessLevel + "%"
                        // Only the plain colour dot is shown here; the colour background image is
                        // hidden.
                        mHueStatusBlock.visibility = View.VISIBLE
                        mHueStatus.visibility = View.VISIBLE
                        mHueStatusBg.visibility = View.GONE
                        // Colour temperature case: the saturation level is inverted as 1,000,000
                        // divided by the level and rounded before being passed to
                        // UIHelper.temptoRGB. Example: level "250" gives 4000.0. The RGB result
                        // goes through HSV to produce the dot colour.
                        if (action.mActionResult.hueHueLevel == "ctemp") {
                            val gradientDrawable = mHueStatus.background as GradientDrawable
                            val value = Math.round(Math.pow(10.0, 6.0) / Integer.valueOf(action.mActionResult.hueSaturationLevel)).toDouble()
                            val mRGB = UIHelper.temptoRGB(value)

                            var hsv = floatArrayOf(0f, 0f, 0f)
                            Color.RGBToHSV(mRGB[0].toInt(), mRGB[1].toInt(), mRGB[2].toInt(), hsv)
                            gradientDrawable.setColor(Color.HSVToColor(hsv))
                        } else {
                            val gradientDrawable = mHueStatus.background as GradientDrawable
                            // The hue level is mapped to an HSV hue by UIHelper, saturation is
                            // mSaturationValue divided by 254, and value is fixed at 1. Example:
                            // saturation "127" gives 0.5.
                            var hsv = floatArrayOf(
                                UIHelper.mapHueValueToColor(Integer.parseInt(action.mActionResult.hueHueLevel)), action.mSaturationValue.toInt().toFloat() / 254, 1.0f
                            )
                            gradientDrawable.setColor(Color.HSVToColor(hsv))
                        }
                        // For a hue group the icon is always the hue group icon, and the area line
                        // is cleared. The name is replaced only when the group is found.
                        if (action.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                            val mGroup = GroupsCenter.getInstace().getGroupByID(action.mActionResult.mGroupID)
                            mDeviceIcon.setImageResource(R.drawable.group_hue)
                            if (mGroup != null) {
                                actionNameTextView.text = mGroup.mName
                            }
                            actionAreaZoneTextView.text = ""
                        }
                    }
                }
                i++
            }
        }
        // Logs how long parsing and drawing took, in seconds.
        val timeNow = System.currentTimeMillis()
        LogUtils.w("climax.4secure", "[ActionDisplayFragment][updateActionViews] time used = "
                + (timeNow - startTime).toDouble() / 1000 + " secs")
    }

    /**
     * Stores the flag and applies it at once if the fragment is added. onCreateView applies it
     * again, so a value set earlier still takes effect.
     */
    fun setEditalbe(editalbe: Boolean) {
        this.mEditable = editalbe
        setEditableUI()
    }

    /**
     * Needs all five rows bound by onCreateView; it indexes mActionItemViews directly.
     */
    fun hideAllActionViews() {
        for (i in 0..NUM_MAX_ACTIONS - 1) {
            mActionItemViews[i].visibility = View.GONE
        }
    }

    /**
     * Only long-click is toggled here. Plain clicks stay enabled and are gated by mEditable inside
     * the click listener.
     */
    fun setActionItemsClickable(clickable: Boolean) {
        for (i in 0..NUM_MAX_ACTIONS - 1) {
            mActionItemViews[i].setLongClickable(clickable)
        }
    }

    /**
     * Does nothing until the fragment is added, since mAddActionButton is bound only in
     * onCreateView.
     */
    private fun setEditableUI() {
        if (isAdded) {
            if (mEditable) {
                mAddActionButton.visibility = View.VISIBLE
                setActionItemsClickable(true)
            } else {
                mAddActionButton.visibility = View.INVISIBLE
                setActionItemsClickable(false)
            }
        }
    }

    /**
     * Binds the add button and the five rows, attaches their listeners, applies the editable state
     * and draws any action string set before the view existed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val startTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.fragment_actiondisplay, container, false)
        mAddActionButton = view.findViewById<View>(R.id.add_action_button) as ImageView
        mActionHeaderBlock = view.findViewById(R.id.header_action)
        // Cleared first so a recreated view does not append five more rows after the old ones.
        mActionItemViews.clear()
        mActionItemViews.add(view.findViewById(R.id.action_item_1))
        mActionItemViews.add(view.findViewById(R.id.action_item_2))
        mActionItemViews.add(view.findViewById(R.id.action_item_3))
        mActionItemViews.add(view.findViewById(R.id.action_item_4))
        mActionItemViews.add(view.findViewById(R.id.action_item_5))
        var i = 0
        // finalI fixes each listener to its own row index. setOnLongClickListener makes a view
        // long-clickable, so setEditableUI has to run after this loop to reapply mEditable.
        while (i < NUM_MAX_ACTIONS) {
            val finalI = i
            mActionItemViews[i].setOnLongClickListener {
                showDeleteActionDialog(finalI)
                true
            }
            mActionItemViews[i].setOnClickListener {
                // Remembers the row so onActivityResult can update that same mParsedActions entry
                // when the editor returns.
                if (mEditable) {
                    mCurrentEditingIndex = finalI
                    val action = mParsedActions[mCurrentEditingIndex]
                    startActivityForResult(EditActionActivity.newIntent(context, mParsedActions[mCurrentEditingIndex], mShowApplyScene), EDIT_CURRENT_ACTION_ACTIVITY_REQUEST)
                }
            }
            i++
        }
        mAddActionButton.setOnClickListener {
            // Counts entries with hue grouping, so a switch item and its hue item use one of the
            // five slots. At the cap, the editor is not opened and a message dialog is shown
            // instead.
            if (numberOfActions(mActionString) < NUM_MAX_ACTIONS) {
                startActivityForResult(EditActionActivity.newIntent(context, SceneAction(true), mShowApplyScene), ADD_NEW_ACTION_ACTIVITY_REQUEST)
            } else {
                val builder = android.support.v7.app.AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_max_limit_reached)

                val alertDialog = builder.create()
                mDialogs.add(alertDialog)
                alertDialog.show()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)
            }
        }
        //init
        setEditableUI()
        // Draws an action string that was set, for example through updateActionViews, before the
        // view existed.
        if (mActionString != "") {
            updateActionViews(mActionString)
        }

        val timeNow = System.currentTimeMillis()
        LogUtils.w("climax.4secure", "[ActionDisplayFragment][onCreate] time used = " + (timeNow - startTime).toDouble() / 1000 + " secs")
        return view
    }

    /**
     * Each branch rewrites mActionString and then redraws. A result other than RESULT_OK, or one
     * with no intent, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == ADD_NEW_ACTION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)) {
                val actionStr = intent.getStringExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)
                // New actions are appended with a space for version 2 and ';' otherwise.
                if (mActionString == "") {
                    // The first action is taken as it is, with no delimiter in front.
                    mActionString = actionStr
                } else {
                    mActionString += (if (GlobalInfo.sXML_Version == 2) " " else ";") + actionStr
                }
                updateActionViews(mActionString)
            }
        } else if (requestCode == EDIT_CURRENT_ACTION_ACTIVITY_REQUEST) {
            // An OK result without the extra sets the edited action's raw string to empty, and the
            // empty item then disappears when updateActionViews re-splits the string.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                var actionStr = ""
                if (intent.hasExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)) {
                    actionStr = intent.getStringExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)
                }
                // Version 2 joins with a space and every other version with ';', the same rule
                // removeActionByIndex and numberOfActions use.
                var delimiter = ";"
                if (GlobalInfo.sXML_Version == 2) {
                    delimiter = " "
                }
                var count = 0
                // Only the edited entry's raw string changes; all entries are then joined in row
                // order. Example with ';': raw strings "a", "x" (edited) and "c" give "a;x;c". A
                // merged hue entry writes back both of its items.
                val editedAction = mParsedActions[mCurrentEditingIndex]
                editedAction.mRawActionString = actionStr
                mActionString = ""
                for (mAction in mParsedActions) {
                    if (count == mParsedActions.size - 1) {
                        mActionString = mActionString + mAction.mRawActionString
                    } else {
                        mActionString = mActionString + mAction.mRawActionString + delimiter
                    }
                    count++
                }
                updateActionViews(mActionString)
            }
        }
    }

    /**
     * Counts the entries the add button compares with NUM_MAX_ACTIONS, using the same split and
     * hue grouping as removeActionByIndex. Example with ';': "a;b;hue=1,2" counts as 2, and empty
     * input counts as 0.
     */
    private fun numberOfActions(actionString: String): Int {
        var tempResult: Array<String>
        var delimiter = ";"
        if (GlobalInfo.sXML_Version == 2) {
            delimiter = " "
        } else {
            delimiter = ";"
        }
        var tempArrayList = ArrayList<String>()
        tempResult = actionString.split(delimiter.toRegex()).filter { !it.isEmpty() }.toTypedArray()
        if (mActionString.contains("hue=")) {
            tempArrayList = ArrayList<String>()
            val size = tempResult.size
            for (i in 0..size - 1) {
                if (tempResult[i].contains("hue=")) {
                    tempArrayList.add(tempResult[i - 1] + ";" + tempResult[i] + ";")
                    tempArrayList.remove(tempResult[i - 1] + ";")
                } else if (tempResult[i] != "") {
                    tempArrayList.add(tempResult[i] + ";")
                }
            }
            tempResult = tempArrayList.toTypedArray()
        }
        return tempResult.size
    }

    private fun isNotHueDimlevel(s: String): Boolean {
        var indexOfHue = 0
        var index = 0
        for (i in mParsedActions.indices) {
            if (mParsedActions[i].mRawActionString.contains("hue=")) {
                indexOfHue = i + 1
            }
            if (mParsedActions[i].mRawActionString == s) {
                index = i
            }
        }
        return index != indexOfHue
    }

    /**
     * Asks for confirmation before deleting the row at actionIndex. Row indexes match the grouped
     * entries that removeActionByIndex counts.
     */
    fun showDeleteActionDialog(actionIndex: Int) {
        val builder = android.support.v7.app.AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)

        builder.setPositiveButton(R.string.v2_yes,
            DialogInterface.OnClickListener { dialog, value ->
                removeActionByIndex(actionIndex)
                // Redraws from the shortened string, which also rebuilds mParsedActions, so later
                // clicks map to the new row order.
                updateActionViews(mActionString)
            })



        // The dialog can be dismissed by back or by an outside touch without deleting anything.
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)

        mDialogs.add(alertDialog)
        alertDialog.show()
    }
}
