package com.garlenex.fourSecure.haTab.scene

import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.toOneDigitSceneNumber
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.ScenesCenter

/**
 * Builds the action string for a scene from the current spinner and seek bar selections.
 */
class EditActionFragment : CommandFragment() {

    private lateinit var mActionSpinner: Spinner
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mSceneSpinner: Spinner
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()
    private var mCurrentShownGroupList: ArrayList<Group> = ArrayList()

    /**
     * Returns null when no action type matches, when the device or group selection is out of
     * range, or when no scene has the selected name.
     */
    private fun produceActionString(): String? {
        var action: String? = null
        // Each branch compares the selected item with a String by equality, so the companion
        // labels must already be assigned, or access throws UninitializedPropertyAccessException.
        if (mActionTypeSpinner.selectedItem == MODE_CHANGE) {
            action = "a=${getAreaFromSpinnerSelectedItem()}&m=${mModeSpinner.selectedItemPosition.toString()}"
        } else if (mActionTypeSpinner.selectedItem == REQUEST_VIDEO) {
            // The position can be INVALID_POSITION (-1) when nothing is selected, or past the end
            // if the shown list is shorter than the spinner. Only this branch logs the failure;
            // the others just leave the action null.
            if (mCurrentShownDeviceList.size <= mDeviceSpinner.selectedItemPosition
                || mDeviceSpinner.selectedItemPosition == AdapterView.INVALID_POSITION
            ) {
                LogUtils.e("climax.4secure", "[EditActionFragment][produceActionString] REQUEST_VIDEO error")
            } else {
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                action = "a=${getAreaFromSpinnerSelectedItem()}&z=${device.zone}&req=vid"
            }
        } else if (mActionTypeSpinner.selectedItem == REQUEST_VIDEO_ALL) {
            action = "a=${getAreaFromSpinnerSelectedItem()}&req=vid_all"
        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                action =  "a=${getAreaFromSpinnerSelectedItem()}&z=${device.zone}&req=img"
            }
        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE_ALL) {
            action = "a=${getAreaFromSpinnerSelectedItem()}&req=img_all"
        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE_NO_FLASH) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                action =  "a=${getAreaFromSpinnerSelectedItem()}&z=${device.zone}&req=img_nf"
            }

        } else if (mActionTypeSpinner.selectedItem == REQUEST_IMAGE_ALL_NO_FLASH) {
            action = "a=${getAreaFromSpinnerSelectedItem()}&req=img_all_nf"
        } else if (mActionTypeSpinner.selectedItem == APPLY_SCENE) {
            val scene =
                ScenesCenter.instace.getScenes().find { it.mName == mSceneSpinner.selectedItem }
            if (scene != null) {
                // The area is always 1 here, whatever the area spinner shows.
                action = "a=1&trigger=USR${scene.mNo.toOneDigitSceneNumber()}"
            }
        } else if (mActionTypeSpinner.selectedItem == DEVICE_ACTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                    && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.selectedItemPosition)
                val area = getAreaFromSpinnerSelectedItem()
                val zone = device.zone
                // The seek bar progress is scaled by 10, so progress 7 gives sw=70.
                val brightness = 10 * mBrightnessSeekbar.getProgress()
                // Devices are matched on "device_type.hue", while groups are matched on "hue"
                // further down.
                if (device.type == "device_type.hue") {
                    // Hue control actions send the brightness command before the selected action
                    if (mActionSpinner.selectedItemPosition == ACTION_HUE_CONTROL_INDEX ||
                            mActionSpinner.selectedItemPosition == ACTION_WHITES_CONTROL_INDEX ||
                            mActionSpinner.selectedItemPosition == ACTION_PRESET_CONTROL_INDEX) {
                        action =
                            "a=$area&z=$zone&sw=$brightness;" +
                                    "a=$area&z=$zone" + actionSelectedByType(device.type);
                    } else {
                        action =
                            "a=$area&z=$zone" + actionSelectedByType(device.type);
                    }
                } else {
                    action = "a=$area&z=$zone" + actionSelectedByType(device.type);
                }
            }
        } else if (mActionTypeSpinner.selectedItem == GROUP_ACTION) {
            if (mCurrentShownGroupList.size > mGroupSpinner.selectedItemPosition
                    && mGroupSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val group = mCurrentShownGroupList.get(mGroupSpinner.selectedItemPosition)
                val brightness = 10 * mBrightnessSeekbar.getProgress()
                if (group.mType == "hue") {
                    // As with devices, hue groups get two commands joined by ';', with the
                    // brightness command first.
                    if (mActionSpinner.selectedItemPosition == ACTION_HUE_CONTROL_INDEX ||
                        mActionSpinner.selectedItemPosition == ACTION_WHITES_CONTROL_INDEX ||
                        mActionSpinner.selectedItemPosition == ACTION_PRESET_CONTROL_INDEX) {
                        action =
                            "tag=${group.mId}&sw=$brightness;" +
                                    "tag=${group.mId}" + actionSelectedByGroupType(group.mType);
                    } else
                        action = "tag=${group.mId}" + actionSelectedByGroupType(group.mType);

                } else {
                    action = "tag=${group.mId}" + actionSelectedByGroupType(group.mType);
                }
            }
        } else if (mActionTypeSpinner.selectedItem == ALARM) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition
                    && mDeviceSpinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                val area = getAreaFromSpinnerSelectedItem()
                val zone = mCurrentShownDeviceList.get(mDeviceSpinner.selectedItemPosition).zone

                // The selected label is matched against localized strings, so the result follows
                // the current locale. Two labels each map to TSH and to TSL, and any unmatched
                // selection, including null, falls through to HML.
                action = "a=$area&z=$zone&trigger=${when (mAlarmSpinner.selectedItem) {
                    context!!.getString(R.string.v2_cid_1170) -> {
                        "PCH"
                    }
                    context!!.getString(R.string.v2_cid_1158),
                    context!!.getString(R.string.v2_cid_1173) -> {
                        "TSH"
                    }
                    context!!.getString(R.string.v2_cid_1159),
                    context!!.getString(R.string.v2_cid_1174) -> {
                        "TSL"
                    }
                    context!!.getString(R.string.v2_cid_1171) -> {
                        "HMH"
                    }
                    else -> {
                        "HML"
                    }
                }}"
            }
        }

        return action;
    }

    companion object {
        private lateinit var DEVICE_ACTION: String
        private lateinit var GROUP_ACTION: String
        private lateinit var MODE_CHANGE: String
        private lateinit var ALARM: String
        private lateinit var APPLY_SCENE: String
        private lateinit var REQUEST_VIDEO: String
        private lateinit var REQUEST_VIDEO_ALL: String
        private lateinit var REQUEST_IMAGE: String
        private lateinit var REQUEST_IMAGE_ALL: String
        private lateinit var REQUEST_IMAGE_NO_FLASH: String
        private lateinit var REQUEST_IMAGE_ALL_NO_FLASH: String
        /**
         * All three indexes start at 0. Until they are assigned, action position 0 counts as a
         * control action and adds the brightness command.
         */
        private var ACTION_HUE_CONTROL_INDEX = 0
        private var ACTION_WHITES_CONTROL_INDEX = 0
        private var ACTION_PRESET_CONTROL_INDEX = 0
    }
}
