/*
 * Hosts the home-automation hub: buttons that open device, room, group, scene and rule pages
 * inside the shared fragment container, plus a health button that only shows a "coming soon"
 * dialog. Each page button first removes every other fragment except MainFragment and HAFragment
 * instances. It then hides this hub and adds the new page on the back stack, marks that an inner
 * page is being visited and retitles the toolbar. When the startup flag is set, onResume opens the
 * page stored as the startup index, then clears the flag so this happens once. The perform*Click
 * methods trigger the same navigation from outside, which needs onCreateView to have bound the
 * buttons first.
 */
package com.garlenex.fourSecure.haTab

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.garlenex.fourSecure.haTab.group.GroupFragment
import com.garlenex.fourSecure.haTab.room.RoomFragment
import com.garlenex.fourSecure.haTab.rule.RuleFragment
import com.garlenex.fourSecure.haTab.scene.SceneFragment
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.mainfragment.MainFragment

class HAFragment : CommandFragment() {

    private lateinit var mSceneButton: Button
    private lateinit var mRoomButton: Button
    private lateinit var mGroupButton: Button
    private lateinit var mDeviceButton: Button
    private lateinit var mRuleButton: Button
    private lateinit var mHealthButton: Button
    /**
     * The group row, hidden in onCreateView for XML version 2 when the flavor turns groups off.
     */
    private lateinit var mGroup: View

    /**
     * Each holds the latest page opened by its button and is replaced with a new instance on every
     * click.
     */
    private var mGroupFragment: GroupFragment? = null
    private var mRoomFragment: RoomFragment? = null

    /**
     * Set through setFromStartupFlag and consumed by performItemClick on the next onResume.
     */
    private var mIsFromStartup = false

    /**
     * Set to true whenever any inner page opens; nothing in this class sets it back to false.
     */
    var mIsVisitingInnerFragments = false
    var mRoomMenuItem: MenuItem? = null

    fun setFromStartupFlag(isFromStartup: Boolean) {
        mIsFromStartup = isFromStartup
    }

    /**
     * The buttons are lateinit, so calling this or the other perform*Click methods before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    fun performSceneClick() {
        mSceneButton.performClick()
    }

    fun performRoomClick() {
        mRoomButton.performClick()
    }

    fun performGroupClick() {
        mGroupButton.performClick()
    }

    fun performDeviceClick() {
        mDeviceButton.performClick()
    }

    fun performRuleClick() {
        mRuleButton.performClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_automation, container, false)
        mSceneButton = view.findViewById(R.id.scene_button)
        mRoomButton = view.findViewById(R.id.room_button)
        mGroupButton = view.findViewById(R.id.group_button)
        mDeviceButton = view.findViewById(R.id.device_button)
        mRuleButton = view.findViewById(R.id.rule_button)
        mHealthButton = view.findViewById(R.id.health_button)
        mGroup = view.findViewById(R.id.group)

        // The flavor check runs only for XML version 2; for other versions the group row stays
        // visible.
        if (GlobalInfo.sXML_Version == 2) {
            val flavorInstance = FlavorFactory.getFlavorInstance() as FlavorBase
            if (!flavorInstance.isShowTagGroup())
                mGroup.visibility = View.GONE
        }

        mDeviceButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fmList = fm.fragments

            // Each stale page is removed in its own transaction, so only one inner page sits above
            // the hub. MainFragment, HAFragment and null entries are kept.
            for (index in fmList.indices) {
                val fragment = fmList[index]
                if (fragment !is MainFragment && fragment !is HAFragment && fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                }
            }

            // Hiding the hub instead of replacing it keeps its state. Because of addToBackStack,
            // Back pops the page and shows the hub again.
            fm.beginTransaction()
                    .hide(this)
                    .add(R.id.fragmentContainer, HADeviceFragment())
                    .addToBackStack(null)
                    .commit()

            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_automation_device)
        }

        mRoomButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fmList = fm.fragments

            for (index in fmList.indices) {
                val fragment = fmList[index]
                if (fragment !is MainFragment && fragment !is HAFragment && fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                }
            }
            mRoomFragment = RoomFragment()
            // Inside run, this is the new RoomFragment, so the hub must be named as
            // this@HAFragment for the hide call.
            mRoomFragment?.run {
                fm.beginTransaction()
                        .hide(this@HAFragment)
                        .add(R.id.fragmentContainer, this)
                        .addToBackStack(null)
                        .commit()
            }
            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_room)
        }

        mGroupButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fmList = fm.fragments

            for (index in fmList.indices) {
                val fragment = fmList[index]
                if (fragment !is MainFragment && fragment !is HAFragment && fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                }
            }
            mGroupFragment = GroupFragment()
            mGroupFragment?.run {
                fm.beginTransaction()
                        .hide(this@HAFragment)
                        .add(R.id.fragmentContainer, this)
                        .addToBackStack(null)
                        .commit()
            }
            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_group)
        }

        mSceneButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fmList = fm.fragments

            for (index in fmList.indices) {
                val fragment = fmList[index]
                if (fragment !is MainFragment && fragment !is HAFragment && fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                }
            }

            fm.beginTransaction()
                    .hide(this)
                    .add(R.id.fragmentContainer, SceneFragment())
                    .addToBackStack(null)
                    .commit()

            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_scene)
        }

        mRuleButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fmList = fm.fragments

            for (index in fmList.indices) {
                val fragment = fmList[index]
                if (fragment !is MainFragment && fragment !is HAFragment && fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                }
            }

            fm.beginTransaction()
                    .hide(this)
                    .add(R.id.fragmentContainer, RuleFragment())
                    .addToBackStack(null)
                    .commit()

            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_rule)
        }

        mHealthButton.setOnClickListener {
            val alertBuilder = AlertDialog.Builder(context)
            alertBuilder.setTitle("")
            alertBuilder.setMessage(R.string.v2_mg_coming_soon)

            val dialog = alertBuilder.create()
            // Adding the dialog to mDialogs, inherited from CommandFragment, puts it in that
            // shared list along with the fragment's other dialogs.
            mDialogs.add(dialog)
            dialog.show()

            // These flags are applied after show, and they still affect the visible dialog,
            // letting Back or an outside touch close it.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
        }

        return view
    }

    private fun updateToolbarTitle(titleResID: Int) {
        // The cast throws if the host is not an AppCompatActivity, and the title is set only when
        // an action bar exists.
        val activity = activity as AppCompatActivity
        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setTitle(titleResID)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, but it acts only while mIsFromStartup is still true.
        performItemClick()
    }

    companion object {
        fun newInstance(): HAFragment {
            return HAFragment()
        }
    }

    // Opens the inner page chosen as startup page, once
    private fun performItemClick() {
        if (mIsFromStartup) {
            // The stored index defaults to 0. Only values 2 through 6 open a page; for example, 3
            // clicks the room button, while 0, 1 or anything above 6 leaves the hub showing.
            val startupIndex = SharedPreferencesHelper(context).getStartupIndex(0)

            when (startupIndex) {
                2 -> performSceneClick()
                3 -> performRoomClick()
                4 -> performGroupClick()
                5 -> performDeviceClick()
                6 -> performRuleClick()
            }
        }
        // The flag is cleared even when no page matched, so returning to this fragment later does
        // not reopen the startup page.
        setFromStartupFlag(false)
    }
}
