package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter

class EditActionFragment : CommandFragment() {

    /**
     * Lower bound of the group-type loop; with GROUP6 it covers indexes 0 to 5, one per entry of
     * the groupType array in initGroupTypeSpinner.
     */
    private var GROUP1 = 0

    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mModeSpinner: Spinner

    lateinit var mSceneAction: SceneAction

    /**
     * AREA1..AREA5 are the area numbers 1 to 5; areaArray is indexed with idx - 1.
     */
    private val AREA1 = 1
    private val AREA5 = 5

    /**
     * Upper bound of the group-type loop, so its value is 5, not 6.
     */
    private val GROUP6 = 5

    /**
     * Gates both ALARM and APPLY_SCENE in the action type list.
     */
    private var mShowApplyScene = false

    private var mCurrentShownDeviceList = ArrayList<Device>()

    private var mCurrentShownGroupList = ArrayList<Group>()

    /**
     * The list contents and order depend on flavor flags and mShowApplyScene, so positions are not
     * fixed per action type.
     */
    private fun initActionTypeSpinner() {
        val actionArray = ArrayList<String>()
        actionArray.add(DEVICE_ACTION)
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData()) actionArray.add(GROUP_ACTION)
        if (FlavorFactory.getFlavorInstance().isSupportModeChange) actionArray.add(MODE_CHANGE)

        if (mShowApplyScene) {
            actionArray.add(ALARM)
        }

        if (mShowApplyScene) {
            actionArray.add(APPLY_SCENE)
        }

        run {
            actionArray.add(REQUEST_VIDEO)
            actionArray.add(REQUEST_VIDEO_ALL)
            actionArray.add(REQUEST_IMAGE)
            actionArray.add(REQUEST_IMAGE_ALL)
            actionArray.add(REQUEST_IMAGE_NO_FLASH)
            actionArray.add(REQUEST_IMAGE_ALL_NO_FLASH)
        }

        val actions = actionArray.toTypedArray()

        val adapter = ArrayAdapter(context, R.layout.spinner_text, actions)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionTypeSpinner.adapter = adapter
        mActionTypeSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View,
                position: Int, id: Long
            ) {
                // Every optional block is hidden first so that switching action type never leaves
                // blocks from the previous type visible.
                listOf(
                    mDeviceSpinnerBlock,
                    mActionSpinnerBlock,
                    mExtraAttributeSpinnerBlock,
                    mHueBlock, mSaturationBlock, mBrightnessBlock,
                    mModeSpinnerBlock, mSceneSpinnerBlock, mAreaSpinnerBlock, mAlarmSpinnerBlock, mTimePicker,
                    mTaiseiaModeBlock, mTaiseiaTempBlock, mTaiseiaFanBlock,
                    mThermoModeBlock, mThermoCoolTempBlock, mThermoHeatTempBlock,
                    mThermo15ModeBlock, mThermo15CoolTempBlock, mThermo15HeatTempBlock,
                    mGroupTypeSpinnerBlock, mGroupSpinnerBlock,
                ).forEach {
                    it.visibility = GONE
                }

                val action = adapter.getItem(position).toString()

                if (action == DEVICE_ACTION) {
                    mAreaSpinnerBlock.visibility = VISIBLE
                    // This must run before the check below, which reads mCurrentShownDeviceList as
                    // refreshed here; an empty list hides the action block.
                    setDeviceSpinnerWithDevicesList()
                    mActionSpinnerBlock.visibility =
                        if (mCurrentShownDeviceList.isNotEmpty()) VISIBLE else GONE
                } else if (action == GROUP_ACTION) {
                    // Rebuilds the group type choices each time group action is picked, so they
                    // follow the current GroupsCenter lists.
                    initGroupTypeSpinner()
                    mGroupTypeSpinnerBlock.visibility = VISIBLE
                    mActionSpinnerBlock.visibility =
                        if (mCurrentShownGroupList.isNotEmpty()) VISIBLE else GONE
                } else if (action == ALARM) {
                    mAreaSpinnerBlock.visibility = VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    mAlarmSpinnerBlock.visibility =
                        if (mCurrentShownDeviceList.isNotEmpty()) VISIBLE else GONE
                } else if (action == MODE_CHANGE) {
                    mAreaSpinnerBlock.visibility = VISIBLE
                    mModeSpinnerBlock.visibility = VISIBLE
                } else if (action == APPLY_SCENE) {
                    mSceneSpinnerBlock.visibility =
                        if (ScenesCenter.getInstace().scenes.isNotEmpty()) VISIBLE else GONE
                } else if (action == REQUEST_VIDEO || action == REQUEST_IMAGE || action == REQUEST_IMAGE_NO_FLASH) {
                    mAreaSpinnerBlock.visibility = VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (action == REQUEST_VIDEO_ALL || action == REQUEST_IMAGE_ALL || action == REQUEST_IMAGE_ALL_NO_FLASH) {
                    mAreaSpinnerBlock.visibility = VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })

        // The saved action type is restored by its text, not its position, because the list order
        // shifts with the flavor flags.
        if (!mSceneAction.mEmptyAction) {
            val pos = actions.indexOf(mSceneAction.mActionResult.actionType)
            mActionTypeSpinner.setSelection(pos)
        } else {
            mActionTypeSpinner.setSelection(0)
        }
    }

    /**
     * Only areas holding at least one device are listed, so spinner positions need not match area
     * numbers; devices only in areas 2 and 4 give "Area 2" at 0 and "Area 4" at 1.
     */
    private fun initAreaSpinner() {
        val areaList = ArrayList<String>()
        val areaArray = arrayOf(
            getString(R.string.v2_area) + " 1",
            getString(R.string.v2_area) + " 2",
            getString(R.string.v2_area) + " 3",
            getString(R.string.v2_area) + " 4",
            getString(R.string.v2_area) + " 5"
        )
        for (idx in AREA1..AREA5) {
            if (DevicesCenter.getInstace().devices.filterByArea("${idx}").isNotEmpty()) {
                areaList.add(areaArray[idx - 1])
            }
        }

        // With no device in any area, the adapter and listener are never set.
        if (areaList.isNotEmpty()) {
            val adapter = ArrayAdapter(context, R.layout.spinner_text, areaList)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = adapter
            mAreaSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View,
                    position: Int, id: Long
                ) {
                    // Each area change refreshes the device list for the chosen area.
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })

            // Get the last choose
            val pos = mSceneAction.mActionResult.area.toAreaIndex()
            mAreaSpinner.setSelection(pos)
        }
    }

    /**
     * availableGroupType holds labels and availableGroupTypeKey holds the matching mType values;
     * both are appended together, so the same index refers to the same group type.
     */
    private fun initGroupTypeSpinner() {
        val availableGroupType = ArrayList<String>()
        val availableGroupTypeKey = ArrayList<String>()

        val groupType = arrayOf(
            getString(R.string.v2_filter_switch),
            getString(R.string.v2_de_type_dimmer),
            getString(R.string.v2_de_type_hue),
            getString(R.string.v2_de_type_shutter),
            getString(R.string.v2_de_type_radiator),
            getString(R.string.v2_de_type_thermostat),
        )

        // idx picks both the label in groupType and the GroupsCenter list in the branch, so the
        // when branches must follow the groupType order.
        for (idx in GROUP1..GROUP6) {
            when (idx) {
                0 -> {
                    val switchList = GroupsCenter.getInstace().switchList
                    if (switchList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        // The type key is taken from the first group, since a list holds groups of
                        // one type.
                        availableGroupTypeKey.add(switchList[0].mType)
                    }
                }

                1 -> {
                    val dimmerList = GroupsCenter.getInstace().dimmerList
                    if (dimmerList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(dimmerList[0].mType)
                    }
                }

                2 -> {
                    val hueList = GroupsCenter.getInstace().hueList
                    if (hueList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(hueList[0].mType)
                    }
                }

                3 -> {
                    val shutterList = GroupsCenter.getInstace().shutterList
                    if (shutterList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(shutterList[0].mType)
                    }
                }

                4 -> {
                    val radiatorList = GroupsCenter.getInstace().radiatorList
                    if (radiatorList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(radiatorList[0].mType)
                    }
                }

                5 -> {
                    val thermostaList = GroupsCenter.getInstace().thermostaList
                    if (thermostaList.isNotEmpty()) {
                        availableGroupType.add(groupType[idx])
                        availableGroupTypeKey.add(thermostaList[0].mType)
                    }
                }
            }
        }

        // With no groups of any type, the spinner keeps whatever adapter it had before.
        if (availableGroupType.isNotEmpty()) {
            val adapter = ArrayAdapter(context, R.layout.spinner_text, availableGroupType)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mGroupTypeSpinner.adapter = adapter
            mGroupTypeSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View,
                    position: Int, id: Long
                ) {
                    setGroupSpinnerWithGroupsList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })

            // Get the last choose
            if (mSceneAction.mActionResult.mGroupID != "") {
                val group =
                    GroupsCenter.getInstace().getGroupByID(mSceneAction.mActionResult.mGroupID)
                if (group != null) {
                    // Falls back to the first type when the saved group's type is not among the
                    // available keys.
                    var groupTypePos = 0
                    val availableSize = availableGroupTypeKey.size
                    for (i in 0 until availableSize) {
                        if (group.mType.equals(availableGroupTypeKey[i])) {
                            groupTypePos = i
                            break
                        }
                    }
                    mGroupTypeSpinner.setSelection(groupTypePos)
                } else {
                    mGroupTypeSpinner.setSelection(0)
                }
            } else {
                mGroupTypeSpinner.setSelection(0)
            }
        }
    }

    /**
     * The stored mode is used directly as the spinner position, so the order disarm, away, home
     * must stay as is.
     */
    private fun initModeSpinner() {
        val modeArray = arrayOf(
            getString(R.string.v2_security_mode_disarm),
            getString(R.string.v2_security_mode_away),
            getString(R.string.v2_security_mode_home)
        )

        val adapter = ArrayAdapter(context, R.layout.spinner_text, modeArray)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = adapter

        if (!mSceneAction.mEmptyAction) {
            mModeSpinner.setSelection(mSceneAction.mActionResult.mode)
        } else {
            mModeSpinner.setSelection(0)
        }
    }
}
