/*
 * Shows one type of device group as a list with per-row controls, and lets the user add, rename
 * and delete groups through dialogs. The type comes from newInstance and picks which GroupsCenter
 * list is shown. Whenever a GroupsCenter update succeeds, checkEmptyList re-reads that list, the
 * adapter gets the new list and is redrawn, and a pending add opens the add-device screen for the
 * new group. Each row is drawn from a per-group TagGroup record that getTagData looks up or
 * creates, and its taps are handed to separate listener classes that get the adapter and the
 * group.
 */
package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter

import kotlin.math.pow

class GroupListFragment : PollingCommandFragment() {
    /**
     * Shown in place of the list when the current group list has no entries.
     */
    private var mListEmptyView: View? = null
    /**
     * Overlay with up, stop, down and level controls; its click listeners are attached once in
     * initShutterControlMask.
     */
    internal var mShutterControlMask: RelativeLayout? = null
    /**
     * Together with bAddGroup this is a one-shot request: after the next successful data update,
     * the group with this ID is opened in GroupAddDeviceActivity, and then bAddGroup is cleared.
     */
    internal var addGroupID = ""
    internal var bAddGroup = false

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: ListAdapter? = null

    private var mMenuItemAddButton: MenuItem? = null

    internal val TAG = GroupListFragment::class.java.simpleName

    // 0 switch, 1 dimmer, 2 hue, 3 shutter, 4 radiator, 5 thermostat
    internal var mType = 0
    internal var mPosition = 0

    /**
     * Created in onCreateView, so getTagData and row binding must not run before the view is
     * created.
     */
    internal lateinit var mTagDB: TagGroupsDatabaseHandler

    /**
     * Upper bound on groups per type, enforced by checkMaxGroupNumber before the create dialog
     * opens.
     */
    private val MAX_NUM_GROUPS = 10

    /**
     * Replaced (not filled) by each read from GroupsCenter; with an mType outside 0 to 5 it stays
     * the initial empty list.
     */
    internal var mGroups = ArrayList<Group>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_group_list, container, false)
        setHasOptionsMenu(true)

        // Opened before the adapter is attached, because binding a row calls getTagData, which
        // reads this handler.
        mTagDB = TagGroupsDatabaseHandler(context)

        mListEmptyView = view.findViewById(R.id.list_empty)

        initShutterControlMask(view)

        // Same type-to-list choice as in checkEmptyList; it is repeated here because
        // checkEmptyList also sets view visibility and needs mRecyclerView, which is not assigned
        // until further down.
        when (mType) {
            0 -> mGroups = GroupsCenter.getInstace().getSwitchList()
            1 -> mGroups = GroupsCenter.getInstace().getDimmerList()
            2 -> mGroups = GroupsCenter.getInstace().getHueList()
            3 -> mGroups = GroupsCenter.getInstace().getShutterList()
            4 -> mGroups = GroupsCenter.getInstace().getRadiatorList()
            5 -> mGroups = GroupsCenter.getInstace().getThermostaList()
        }

        mAdapter = ListAdapter(mType, mGroups)

        mRecyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // Runs on each successful GroupsCenter update; the failure and control callbacks do
        // nothing here.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Must come before setTyepList: checkEmptyList reassigns mGroups to the current
                // GroupsCenter list, and the adapter keeps its own reference that only setTyepList
                // replaces.
                checkEmptyList()

                mAdapter!!.setTyepList(mType, mGroups)
                mAdapter!!.notifyDataSetChanged()

                // The pending add is handled only when the flag is set, and the flag is cleared
                // even if the group ID is not found yet, so the screen opens at most once per
                // request.
                if (bAddGroup) {
                    val group = GroupsCenter.getInstace().getGroupByID(addGroupID)
                    if (group != null) {
                        startNewActivity(false, GroupAddDeviceActivity.newIntent(context, group))
                    }
                    bAddGroup = false
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        startPollingGroupsCenterPeriodically(null)

        checkEmptyList()

        return view
    }

    /**
     * Each control is looked up and null-checked before a listener is attached, so a layout
     * without a given button skips it, except btn_shutter_level, which is expected to exist.
     */
    private fun initShutterControlMask(v: View) {
        mShutterControlMask = v.findViewById<RelativeLayout>(R.id.shutter_control_mask)
        if (null != mShutterControlMask) {
            mShutterControlMask!!.setOnClickListener(ShutterMaskClickListener)
        }

        var btn: Button? = v.findViewById(R.id.btn_shutter_up)
        if (null != btn) {
            btn.setOnClickListener(ShutterUpClickListener(this))
        }
        btn = v.findViewById(R.id.btn_shutter_stop)
        if (null != btn) {
            btn.setOnClickListener(ShutterStopClickListener(this))
        }
        btn = v.findViewById(R.id.btn_shutter_down)
        if (null != btn) {
            btn.setOnClickListener(ShutterDownClickListener(this))
        }
        // btn_shutter_level is not clickable
        btn = v.findViewById(R.id.btn_shutter_level)
        btn!!.isClickable = false

        // Since the level button is not clickable, taps on it reach this enclosing layout, which
        // carries the level listener.
        val layout = v.findViewById<ViewGroup>(R.id.layout_shutter_level)
        if (null != layout) {
            layout.setOnClickListener(ShutterLevelClickListener(this))
        }
    }

    /**
     * Tags are keyed by the current sMacID, sUserID and group ID. When none is stored, a default
     * TagGroup is created and saved at once, so every row bind gets a record, and later binds read
     * the saved one instead of creating another.
     */
    internal fun getTagData(group: Group): TagGroup {
        val macID = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        var groupTag = mTagDB.getTag(macID, userID, group.mId)
        if (groupTag == null) {
            groupTag = TagGroup(macID, userID, group.mId)
            mTagDB.addTag(groupTag)
        }
        return groupTag
    }

    /**
     * Reuses the drawer menu resource: the add item is shown with the group icon, and the
     * open-drawer item is hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater!!.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu!!.findItem(R.id.add_button)
        if (null != mMenuItemAddButton) {
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.isVisible = true
        }
        val drawer_menu_item = menu.findItem(R.id.open_drawer)
        drawer_menu_item!!.isVisible = false
    }

    /**
     * Only the add item is handled here; it opens the name dialog, which first checks the group
     * limit.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.add_button) {
            showEnterGroupNameDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks GroupsCenter for a fresh update each time the fragment resumes, reporting to the
     * listener built in onCreateView; the null check covers the case where onCreateView has not
     * assigned it.
     */
    override fun onResume() {
        super.onResume()
        if (null != mGroupsCenterListener) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    private fun mapProgressToHueValue(progress: Int): Int {
        var hue = progress * 254 / 1535
        if (hue > 254) {
            hue = 254
        }
        return hue
    }

    /**
     * Counts the group about to be created: with 9 groups, 9 + 1 > 10 is false and creation may go
     * on; with 10 groups, 11 > 10, so the limit message is shown and false is returned.
     */
    private fun checkMaxGroupNumber(): Boolean {
        if (mGroups.size + 1 > MAX_NUM_GROUPS) {
            val dialog = AlertDialog.Builder(context)

            dialog.setTitle("")
            dialog.setMessage(R.string.v2_mg_max_limit_reached)
            val ad = dialog.create()
            mDialogs.add(ad)
            ad.show()
            ad.setCancelable(true)
            ad.setCanceledOnTouchOutside(true)
            return false
        }
        return true
    }

    /**
     * Names are compared ignoring case, so "Kitchen" clashes with "kitchen". The group passed in
     * is skipped through != (equals), which lets a rename keep its own name; passing null, as for
     * a new group, checks against all groups. On a clash, a message dialog is shown before false
     * is returned.
     */
    internal fun checkNameUnique(groupName: String, mGroup: Group?): Boolean {
        var unique = true
        for (group in mGroups) {
            if (groupName.equals(group.mName, true)) {
                if (mGroup == null || group != mGroup) {
                    unique = false
                    break
                }
            }
        }
        if (!unique) {
            val dialog = AlertDialog.Builder(context)

            dialog.setTitle("")
            dialog.setMessage(R.string.v2_mg_name_exists_try_another)
            val ad = dialog.create()
            mDialogs.add(ad)
            ad.show()
            ad.setCancelable(true)
            ad.setCanceledOnTouchOutside(true)
        }

        return unique
    }


    /**
     * Returns without showing anything when the limit is reached. The OK listener gets the
     * EditText, so it reads the name only when OK is pressed.
     */
    fun showEnterGroupNameDialog() {
        if (!checkMaxGroupNumber()) {
            return
        }

        val dialog = AlertDialog.Builder(context)
        val inflater = getLayoutInflater(null)
        val dialogLayout = inflater.inflate(R.layout.dialog_create_group, null)
        val name_text = dialogLayout.findViewById(R.id.group_name_edit_text) as EditText

        dialog.setPositiveButton(R.string.v2_ok, EnterGroupNameClickListener(this, name_text))
        dialog.setView(dialogLayout)
        val ad = dialog.create()
        ad.setCancelable(true)
        ad.setCanceledOnTouchOutside(true)
        mDialogs.add(ad)
        ad.show()
    }

    /**
     * Uses the same layout as the create dialog, but fills in the current name and swaps the
     * title; the OK listener also gets the group that is being renamed.
     */
    internal fun showRenameGroupNameDialog(mGroup: Group) {
        val dialog = AlertDialog.Builder(context)
        val inflater = getLayoutInflater(null)
        val dialogLayout = inflater.inflate(R.layout.dialog_create_group, null)
        val name_text = dialogLayout.findViewById(R.id.group_name_edit_text) as EditText
        name_text.setText(mGroup.mName)
        val title = dialogLayout.findViewById(R.id.title) as TextView
        title.setText(R.string.v2_ha_group_rename)

        dialog.setPositiveButton(R.string.v2_ok, RenameGroupNameClickListener(this, name_text, mGroup))
        dialog.setView(dialogLayout)

        val ad = dialog.create()
        ad.setCancelable(true)
        ad.setCanceledOnTouchOutside(true)
        mDialogs.add(ad)
        ad.show()
    }


    /**
     * Re-reads the list for mType from GroupsCenter on every call, so mGroups always points at the
     * latest list after an update, and then shows either the list or the empty view.
     */
    private fun checkEmptyList() {
        when (mType) {
            0 -> mGroups = GroupsCenter.getInstace().getSwitchList()
            1 -> mGroups = GroupsCenter.getInstace().getDimmerList()
            2 -> mGroups = GroupsCenter.getInstace().getHueList()
            3 -> mGroups = GroupsCenter.getInstace().getShutterList()
            4 -> mGroups = GroupsCenter.getInstace().getRadiatorList()
            5 -> mGroups = GroupsCenter.getInstace().getThermostaList()
        }
        if (mGroups.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Looks up every control a row can show once per holder; onBindViewHolder decides per group
     * type which of them are visible.
     */
    internal inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView = itemView.findViewById(R.id.group_name_text_view) as TextView
        var mImageView: ImageView = itemView.findViewById(R.id.group_icon_image_view) as ImageView
        var mSwitchOffButton: Button = itemView.findViewById(R.id.switch_off) as Button
        var mSwitchOnButton: Button = itemView.findViewById(R.id.switch_on) as Button
        var mDimmerOffButton: Button = itemView.findViewById(R.id.dimmer_off) as Button
        var mDimmerOnButton: ImageView = itemView.findViewById(R.id.dimmer_on) as ImageView
        var mDimmerOnColor: ImageView = itemView.findViewById(R.id.dimmer_on_color) as ImageView
        var mDownButton: Button = itemView.findViewById(R.id.btn_shutter_down) as Button
        var mStopButton: Button = itemView.findViewById(R.id.btn_shutter_stop) as Button
        var mUpButton: Button = itemView.findViewById(R.id.btn_shutter_up) as Button
        var mDimmerLevelTextView: TextView = itemView.findViewById(R.id.dimmer_level) as TextView
        var mRadiatorHeatTextView: TextView = itemView.findViewById(R.id.radiator_heat) as TextView
        var mThermoModeImage: ImageView = itemView.findViewById(R.id.thermo_mode_image) as ImageView
        var mShutterButton: Button = itemView.findViewById(R.id.btn_shutter_cur) as Button
        var mShutterBlock: View = itemView.findViewById(R.id.btn_shutter_block) as View
        var mShutterLevelTextView: TextView = itemView.findViewById(R.id.shutter_level) as TextView

    }

    /**
     * Keeps its own type and list reference, separate from the fragment's mGroups; both change
     * only through setTyepList, and getItemCount counts only this list.
     */
    internal inner class ListAdapter(private var mGroupType: Int, private var mGroups: ArrayList<Group>) : RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Gives the listener classes, which receive the adapter, access to the enclosing fragment.
         */
        val fragment get() = this@GroupListFragment

        fun setTyepList(type: Int, list: ArrayList<Group>) {
            mGroupType = type
            mGroups = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.group_list_row, parent, false)

            return ListRowViewHolder(view)
        }

        /**
         * The tag record is fetched (or created and saved) for every bind, and the row's displayed
         * values come from it, not from the Group.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val group = mGroups[position]
            val groupTag = getTagData(group)
            holder.mNameTextView.text = group.mName

            //Set buttons to invisible first, pick and turn visible when necessary.
            holder.mSwitchOffButton.visibility = View.GONE
            holder.mSwitchOnButton.visibility = View.GONE
            holder.mDimmerOffButton.visibility = View.GONE
            holder.mDimmerOnButton.visibility = View.GONE
            holder.mDimmerOnColor.visibility = View.GONE
            holder.mDimmerLevelTextView.visibility = View.GONE
            holder.mShutterBlock.visibility = View.GONE
            holder.mRadiatorHeatTextView.visibility = View.GONE
            holder.mThermoModeImage.visibility = View.GONE

            when (mGroupType) {
                0 -> {
                    holder.mImageView.setImageResource(R.drawable.group_switch)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                }

                1 -> {
                    holder.mImageView.setImageResource(R.drawable.group_dimmer)
                    holder.mDimmerOffButton.visibility = View.VISIBLE
                    holder.mDimmerOnButton.visibility = View.VISIBLE
                    holder.mDimmerLevelTextView.visibility = View.VISIBLE
                    // The stored dimmer value is scaled by 10, so a stored "7" is shown as "70%".
                    holder.mDimmerLevelTextView.text = (groupTag.dimmer.toInt() * 10).toString() + "%"
                }

                2 -> {
                    holder.mImageView.setImageResource(R.drawable.group_hue)
                    holder.mDimmerOffButton.visibility = View.VISIBLE
                    holder.mDimmerOnButton.visibility = View.VISIBLE
                    holder.mDimmerOnColor.visibility = View.VISIBLE
                    // The swatch colour is set on the view's background GradientDrawable, so one
                    // colour value changes only this row's swatch drawable.
                    val color = holder.mDimmerOnColor!!.background as GradientDrawable
                    // A non-empty hue_color with a mode other than "ctemp" is colour mode: the
                    // value is parsed as an int colour, and 0 means the fixed default colour.
                    // Otherwise the swatch shows a colour temperature.
                    if (groupTag.hue_color.isNotEmpty() && groupTag.hue_hue != "ctemp") {
                        if (Integer.parseInt(groupTag!!.hue_color) == 0) {
                            color.setColor(Color.parseColor("#FFA757"))
                        } else {
                            val hueColor = Integer.parseInt(groupTag!!.hue_color)
                            color.setColor(hueColor)
                        }
                    } else {
                        // In temperature mode, an empty or zero hue_color also falls back to the
                        // default colour before hue_sat is read.
                        if (groupTag!!.hue_color.isEmpty() || groupTag!!.hue_color.toInt() == 0) {
                            color.setColor(Color.parseColor("#FFA757"))
                        } else {
                            val sat = groupTag!!.hue_sat.toInt()
                            // hue_sat holds the colour temperature in mireds; convert to Kelvin
                            val temptoKelvin = Math.round(10.0.pow(6.0) / sat).toDouble()
                            val tempRGB = UIHelper.temptoRGB(temptoKelvin)
                            val hsv = FloatArray(3)
                            // The RGB channels are run through HSV and back to get one packed
                            // colour int that GradientDrawable.setColor can take.
                            Color.RGBToHSV(tempRGB[0].toInt(), tempRGB[1].toInt(), tempRGB[2].toInt(), hsv)
                            val tempColor = Color.HSVToColor(hsv)
                            color.setColor(tempColor)
                        }

                    }
                    holder.mDimmerLevelTextView.visibility = View.VISIBLE
                    // Brightness uses the same times-10 scale as the dimmer, so "5" is shown as
                    // "50%".
                    holder.mDimmerLevelTextView.text = Integer.toString(Integer.parseInt(groupTag.hue_bright) * 10) + "%"
                }

                3 -> {
                    holder.mImageView.setImageResource(R.drawable.group_shutter)
                    holder.mShutterBlock.visibility = View.VISIBLE
                    // The shutter position is shown times 10, so a stored "3" reads "30%".
                    holder.mShutterLevelTextView.setText(Integer.toString(Integer.parseInt(groupTag!!.shutter) * 10) + "%")

                }

                5 -> {
                    holder.mImageView.setImageResource(R.drawable.group_thermostat)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                    holder.mThermoModeImage.visibility = View.VISIBLE
                    // Modes "0" to "3" each map to their own icon; any other value leaves the
                    // image as it is.
                    when (groupTag.thermostat_mode) {
                        "0" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_auto))
                        "1" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_cool))
                        "2" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_heat))
                        "3" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_away))
                    }

                }

                4 -> {
                    holder.mImageView.setImageResource(R.drawable.group_radiator)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                    holder.mRadiatorHeatTextView.visibility = View.VISIBLE
                    // In Celsius the stored radiator step is halved and offset by 5, so a stored
                    // "30" shows as 20.0 followed by the degree-C string; Fahrenheit formatting is
                    // done by UIHelper with the radiator lower bound.
                    if (GlobalInfo.sTempertureFormat == "F")
                        holder.mRadiatorHeatTextView.text = UIHelper.getDegreeWithFahrenheit(groupTag.radiator, resources, EditActionFragment.RADIATOR_LOWER_BOUND_F)
                    else
                        holder.mRadiatorHeatTextView.text = (groupTag.radiator.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c)
                }
            }

            // Listeners are attached on every bind with the group at this position, so a recycled
            // holder never acts on the group it showed before.
            holder.mRoot.setOnLongClickListener(RowLongClickListener(this, group))
            holder.mRoot.setOnClickListener(RowClickListener(this, group))

            holder.mSwitchOffButton.setOnClickListener(GroupOffClickListener(this, group))
            holder.mSwitchOnButton.setOnClickListener(GroupOnClickListener(this, group))
            holder.mDimmerOffButton.setOnClickListener(GroupHueDimmerOffClickListener(this, group))
            holder.mDimmerOnButton.setOnClickListener(GroupHueDimmerOnClickListener(this, group))
            // The shutter buttons inside the row are made non-clickable so that taps reach
            // mShutterBlock, whose listener also gets the row position.
            holder.mUpButton.isClickable = false
            holder.mDownButton.isClickable = false
            holder.mShutterButton.isClickable = false
            holder.mStopButton.isClickable = false
            holder.mShutterBlock.setOnClickListener(ShutterBlockClickListener(this, position, group))

        }

        override fun getItemCount(): Int {
            return mGroups.size
        }

        /**
         * Item 0 is rename and item 1 is delete; RenameOrDeleteClickListener gets the group and
         * chooses the action by that index.
         */
        internal fun showRenameOrDeleteDialog(group: Group) {
            val renameOrDeleteDialog = AlertDialog.Builder(context)
            renameOrDeleteDialog.setItems(
                    arrayOf<CharSequence>(
                            UIHelper.getResString(R.string.v2_ha_group_rename),
                            UIHelper.getResString(R.string.v2_delete)),
                    RenameOrDeleteClickListener(this, group))

            val ad = renameOrDeleteDialog.create()
            ad.setCancelable(true)
            ad.setCanceledOnTouchOutside(true)
            mDialogs.add(ad)
            ad.show()
        }

        /**
         * Deletion is handed to DeleteGroupClickListener only when OK is pressed; cancelling or
         * tapping outside closes the dialog without acting.
         */
        internal fun showDeleteGroupDialog(group: Group) {
            val deleteGroupDialog = AlertDialog.Builder(context)
            deleteGroupDialog.setMessage(R.string.v2_mg_confirm_delete)
            deleteGroupDialog.setPositiveButton(R.string.v2_ok, DeleteGroupClickListener(this, group))

            val ad = deleteGroupDialog.create()
            ad.setCancelable(true)
            ad.setCanceledOnTouchOutside(true)
            mDialogs.add(ad)
            ad.show()
        }
    }

    companion object {
        /**
         * The type is stored straight into mType, so it must be set here, before onCreateView
         * reads it to pick the list and row layout.
         */
        fun newInstance(type: Int): GroupListFragment {
            val fragment = GroupListFragment()
            fragment.mType = type

            return fragment
        }
    }


}
