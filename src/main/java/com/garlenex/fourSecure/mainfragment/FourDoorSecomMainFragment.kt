package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.privateGroup.PrivateGroupActivity
import com.garlenex.fourSecure.drawerMenu.privateSetting.PrivateSettingActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Video-door main screen of the Secom merge flavor: the VDP camera tab and the events tab, as
 * FourDoorClimaxMainFragment, with the drawer entries and user-level rules of
 * Secom4SecureMainFragment.
 */
class FourDoorSecomMainFragment : MainFragment() {
    private val TAB_INDICATOR_HEIGHT = 3
    private val TAB_POSITION_CAMS = 0
    private val TAB_POSITION_EVENTS = 1

    private val CHANGE_PANEL_REQUEST = 201
    private val CHANGE_PANEL_SUCCESS = 200

    private var mDrawerLayout: DrawerLayout? = null
    private var mRoot: View? = null
    private var mTabLayout: TabLayout? = null

    private var mUserAvatarImageView: ImageView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null

    private var mBadge: View? = null
    private var mBadgeText: TextView? = null
    private var mBadgeCount: Int = 0

    private var mCurrentTabPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main_door_climax, container, false)

        val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        mTabLayout = tabLayout

        CommandFragment.addUniqueTokenExpirationListener(this)
        init()
        return mRoot
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout!!.openDrawer(GravityCompat.END)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        setupTabLayout(mRoot!!)
        updateToolbarTitle(R.string.v2_de_type_video_door_phone)

        setupDrawer()
        doGetUserInfo()
        doPanelReady()

        setHasOptionsMenu(true)
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount: String = EventUnreadCenter.getInstace().mUnreadCount!!
                LogUtils.d("climax.4secure", "[FourDoorSecomMainFragment][mEventUreadOnlineListener] unreadCount = $unreadCount")
                try {
                    mBadgeCount = unreadCount.toInt()
                } catch (e: Exception) {
                    mBadge!!.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                if (mBadgeCount > 99) {
                    mBadgeText!!.text = "99+"
                    mBadge!!.visibility = View.VISIBLE
                } else if (mBadgeCount in 1..99) {
                    mBadgeText!!.text = unreadCount
                    mBadge!!.visibility = View.VISIBLE
                } else {
                    mBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }
        EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)

        startPollingEventUnreadCenterPeriodically(null)
    }

    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)
        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        // Entries this screen does not offer
        for (id in intArrayOf(R.id.code, R.id.device_bypass, R.id.video_setting, R.id.chime_setting,
                R.id.notification_setting, R.id.smartalert_setting, R.id.fingerprint, R.id.logout, R.id.startup)) {
            navigationView.findViewById<View>(id)?.visibility = View.GONE
        }

        val userInfoLayout = navigationView.findViewById<LinearLayout>(R.id.user_info)
        userInfoLayout.visibility = View.VISIBLE
        userInfoLayout.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.icon_user_info)
        userInfoLayout.findViewById<TextView>(R.id.text_view).setText(R.string.v2_info_user)
        userInfoLayout.setOnClickListener { startNewActivity(false, UserInfoActivity.newIntent(context)) }

        val aboutLayout = navigationView.findViewById<LinearLayout>(R.id.about)
        aboutLayout.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.icon_about)
        aboutLayout.findViewById<TextView>(R.id.text_view).setText(R.string.v2_about)
        aboutLayout.setOnClickListener { startNewActivity(false, AboutActivity.newIntent(context)) }

        val privateSettingLayout = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        privateSettingLayout.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.icon_private_setting)
        privateSettingLayout.findViewById<TextView>(R.id.text_view).setText(R.string.v2_setting_private)
        privateSettingLayout.setOnClickListener { startNewActivity(false, PrivateSettingActivity.newIntent(context)) }

        val privateGroupLayout = navigationView.findViewById<LinearLayout>(R.id.private_group)
        privateGroupLayout.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.icon_private_group)
        privateGroupLayout.findViewById<TextView>(R.id.text_view).setText(R.string.v2_setting_private_group)
        privateGroupLayout.setOnClickListener {
            startActivityForResult(PrivateGroupActivity.newIntent(context), CHANGE_PANEL_REQUEST)
        }

        // Same rules as Secom4SecureMainFragment
        when (GlobalInfo.sSecomUserLevel) {
            LevelType.Normal -> {
                privateGroupLayout.visibility = View.GONE
                privateSettingLayout.visibility = View.GONE
            }
            LevelType.ManagerFromOther -> {
                privateGroupLayout.visibility = View.VISIBLE
                privateSettingLayout.visibility = View.GONE
                userInfoLayout.visibility = View.GONE
            }
            else -> {
                privateGroupLayout.visibility = View.VISIBLE
                if (GlobalInfo.sMasterMacID != GlobalInfo.sMacID) {
                    privateSettingLayout.visibility = View.GONE
                    userInfoLayout.visibility = View.GONE
                } else {
                    privateSettingLayout.visibility = View.VISIBLE
                    userInfoLayout.visibility = View.VISIBLE
                }
            }
        }

        val logoutImg = navigationView.findViewById<ImageView>(R.id.logout_img)
        logoutImg.setOnClickListener {
            UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity, { doEventReadAll() })
        }
    }

    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.selectedTabPosition == TAB_POSITION_CAMS) {
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_EVENTS) {
            tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.setIcon(R.drawable.tab_event_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.setIcon(R.drawable.tab_event)
        }
    }

    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)

        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }

                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)

                val fragment: CommandFragment
                if (tab.position == TAB_POSITION_CAMS) {
                    fragment = IPCamDeviceFragment.newInstance()
                    updateToolbarTitle(R.string.v2_de_type_video_door_phone)
                    startPollingEventUnreadCenterPeriodically(null)
                } else {
                    fragment = EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge!!.visibility = View.INVISIBLE
                }

                // Delete all fragment except main fragment.
                val fm = requireFragmentManager()
                fm.fragments
                        .filter { it !is MainFragment && it != null }
                        .forEach { fm.beginTransaction().remove(it).commit() }
                fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        val fm = requireFragmentManager()
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, IPCamDeviceFragment.newInstance()).commit()
        }
    }

    override fun updatePanelNameUI() {
        if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
            updateToolbarTitle(R.string.v2_hd_event)
        } else {
            updateToolbarTitle(R.string.v2_de_type_video_door_phone)
        }
    }

    internal fun doEventReadAll() {
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken,
                params, IgnoredResponseListener(this),
                IgnoredErrorListener(this, HomePortalCommands.EVENT_READ_ALL), false, null)
    }

    private fun doGetUserInfo() {
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken,
                JSONObject(), UserInfoResponseListener(this),
                IgnoredErrorListener(this, HomePortalCommands.USER_INFO), false, null)
    }

    private fun doPanelReady() {
        val params = JSONObject()
        params.put("reset_stun", "1")

        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken,
                params, IgnoredResponseListener(this),
                IgnoredErrorListener(this, HomePortalCommands.PANEL_READY), false, null)
    }

    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo!!.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo!!.mMailAddress
    }

    private class IgnoredResponseListener(outerclass: CommandFragment) : VolleyResponseListener(outerclass, false) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class IgnoredErrorListener(outerclass: CommandFragment, commandName: String) : VolleyErrorListener(outerclass, false, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class UserInfoResponseListener(outerclass: CommandFragment) : VolleyResponseListener(outerclass, false) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as FourDoorSecomMainFragment

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                var avatar = ""
                try {
                    val data = responseJsonObject.getJSONObject("data")
                    // date_format is optional here, as in Secom4SecureMainFragment
                    GlobalInfo.sUserInfo = UserInfo(
                            data.getString("id"),
                            data.getString("dealer_id"),
                            data.getString("mail_address"),
                            data.getString("mobile_phone"),
                            data.getString("first_name") + " " + data.getString("last_name"),
                            if (data.has("date_format")) data.getInt("date_format") else 0
                    )
                    avatar = data.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                fragment.updateUserInfoViews()
                Picasso.with(fragment.context)
                        .load(if (avatar.isBlank()) null else avatar)
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(fragment.mUserAvatarImageView)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == CHANGE_PANEL_SUCCESS && requestCode == CHANGE_PANEL_REQUEST) {
            val activity = activity as SingleFragmentActivity
            if (!activity.isFinishing) {
                setupDrawer()
                mTabLayout?.getTabAt(TAB_POSITION_CAMS)?.select()
                if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    activity.mDrawerLayout.closeDrawer(GravityCompat.END)
                }
            }
        }
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    override fun onBackKeyPressed() {
        val singleFragmentActivity = activity as SingleFragmentActivity
        if (singleFragmentActivity.isFinishing) {
            return
        }
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.END)
            return
        }
        val builder = AlertDialog.Builder(singleFragmentActivity)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_quit)
        builder.setPositiveButton(R.string.v2_yes, DialogInterface.OnClickListener { _, _ ->
            if (!singleFragmentActivity.isFinishing) {
                UIHelper.logout(singleFragmentActivity, null)
            }
        })
        val dialog = builder.create()
        singleFragmentActivity.mDialogs.add(dialog)
        dialog.show()
    }

    companion object {
        fun newInstance(): MainFragment {
            return FourDoorSecomMainFragment()
        }
    }
}
