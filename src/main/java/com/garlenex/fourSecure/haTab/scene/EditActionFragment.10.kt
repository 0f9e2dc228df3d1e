package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.findGroupIndex
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.SceneAction

class EditActionFragment : CommandFragment() {

    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private var mCurrentShownGroupList: ArrayList<Group> = ArrayList()

    var mGroup: Group? = null

    lateinit var mSceneAction: SceneAction

    // Picks the group list matching the selected group type, hides the option blocks,
    // fills the group spinner and restores the saved selection.
    private fun setGroupSpinnerWithGroupsList() {
        var list = ArrayList<Group>()
        val selectedItem = mGroupTypeSpinner.selectedItem
        // The selected type is matched by its displayed text, so the type spinner must be filled
        // from these same string resources. Any other value leaves the list empty and every block
        // hidden.
        val ss = arrayOf(getString(R.string.v2_filter_switch), getString(R.string.v2_de_type_dimmer),
                getString(R.string.v2_de_type_hue), getString(R.string.v2_de_type_shutter),
                getString(R.string.v2_de_type_radiator), getString(R.string.v2_de_type_thermostat))
        if (selectedItem == ss[0]) {
            list = GroupsCenter.instace.switchList
        } else if (selectedItem == ss[1]) {
            list = GroupsCenter.instace.dimmerList
        } else if (selectedItem == ss[2]) {
            list = GroupsCenter.instace.hueList
        } else if (selectedItem == ss[3]) {
            list = GroupsCenter.instace.shutterList
        } else if (selectedItem == ss[4]) {
            list = GroupsCenter.instace.radiatorList
        } else if (selectedItem == ss[5]) {
            list = GroupsCenter.instace.thermostaList
        }
        mCurrentShownGroupList.clear()
        // Every block is hidden first. Only the group block is shown again here; the others are
        // left to the action spinner set up once a group is selected.
        for (view in listOf(mDeviceSpinnerBlock, mGroupSpinnerBlock, mActionSpinnerBlock,
                mExtraAttributeSpinnerBlock, mHueBlock, mSaturationBlock, mBrightnessBlock,
                mAlarmSpinnerBlock)) {
            view.visibility = View.GONE
        }
        // With no groups of this type, mGroup keeps its previous value.
        if (!list.isEmpty()) {
            mCurrentShownGroupList = list
            mGroupSpinnerBlock.visibility = View.VISIBLE
            val list1 = mCurrentShownGroupList.toGroupNameList()
            val adapter = GroupListSpinnerAdapter(context, R.layout.group_list_row_action_spinner, list1)
            adapter.setDropDownViewResource(R.layout.group_list_row_action_spinner)
            adapter.groups = mCurrentShownGroupList
            mGroupSpinner.adapter = adapter
            // The listener is attached before setSelection so that the restored choice also runs
            // through onItemSelected and fills the action spinner.
            mGroupSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position indexes mCurrentShownGroupList, so the adapter's names must
                    // come from that same list in the same order.
                    mGroup = mCurrentShownGroupList[position]
                    LogUtils.d("climax.4secure",
                            "[EditActionFragment][setGroupSpinnerWithGroupsList] onItemSelected group = $mGroup")
                    setActionSpinnerWithGroupType(mGroup!!.mType)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            // A new (empty) action starts on the first group; an existing one returns to its saved
            // group ID.
            if (!mSceneAction.mEmptyAction) {
                mGroupSpinner.setSelection(mCurrentShownGroupList.findGroupIndex(
                        mSceneAction.mActionResult.mGroupID))
            } else {
                mGroupSpinner.setSelection(0)
            }
        }
    }
}
