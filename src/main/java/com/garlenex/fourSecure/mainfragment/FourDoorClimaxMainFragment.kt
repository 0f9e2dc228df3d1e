package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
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
import com.garlenex.fourSecure.drawerMenu.ChimeActivity
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

class FourDoorClimaxMainFragment : MainFragment() {
    private val TAB_INDICATOR_HEIGHT = 3
    private var mDrawerLayout: DrawerLayout? = null
    private var mRoot: View? = null

    private var mUserAvatarImageView: ImageView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null

    private var mPanelIconImageView: ImageView? = null
    private var mPanelNameTextView: TextView? = null
    private var mBadge: View? = null
    private var mBadgeText: TextView? = null
    private var mBadgeCount: Int = 0

    private var mCurrentTabPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mRoot = inflater.inflate(R.layout.fragment_main_door_climax, container, false)

        val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        init()
        return mRoot
    }

    override fun onResume() {
        super.onResume()

        CommandFragment.addUniqueTokenExpirationListener(this)
    }

    /*
    Sync UI interactive section
     */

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

    /*
    Async interactive section
     */

    private fun init() {
        setupTabLayout(mRoot!!)
        updateToolbarTitle(R.string.v2_de_type_video_door_phone)

        setupDrawer()

        // Request user information
        doGetUserInfo()

        // Request panel ready
        doPanelReady()

        setHasOptionsMenu(true)
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount: String = EventUnreadCenter.getInstace().mUnreadCount!!
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = $unreadCount")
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

        val privateGroup = navigationView.findViewById<LinearLayout>(R.id.private_group)
        privateGroup.visibility = View.GONE

        val privateSetting = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        privateSetting.visibility = View.GONE

        val codeLinearLayout = navigationView.findViewById<LinearLayout>(R.id.code)
        codeLinearLayout.visibility = View.GONE

        val startupLinearLayout = navigationView.findViewById<LinearLayout>(R.id.startup)
        startupLinearLayout.visibility = View.GONE

        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isEnableSingleAccountMultiplePanels) {
            val header = navigationView.findViewById<View>(R.id.header)
            header.visibility = View.GONE

            val headBorder = navigationView.findViewById<View>(R.id.header_separator)
            headBorder.visibility = View.GONE

            val logoutBottomBlock = navigationView.findViewById<View>(R.id.logout_bottom_block)
            logoutBottomBlock.visibility = View.VISIBLE
            logoutBottomBlock.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            UIHelper.showConfirmExitDialog(
                                    this@FourDoorClimaxMainFragment.activity as SingleFragmentActivity,
                                    { this@FourDoorClimaxMainFragment.doEventReadAll() }
                            )
                        }
                    }
            )

            val accountListBlock = navigationView.findViewById<View>(R.id.account_list)
            if (GlobalInfo.sIsMasterUser) {
                accountListBlock.visibility = View.VISIBLE
            }
            accountListBlock.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            this@FourDoorClimaxMainFragment.startNewActivity(false, AccountListActivity.newIntent(context))
                        }
                    }
            )
            val iconImageView: ImageView = accountListBlock.findViewById(R.id.icon_image_view)
            iconImageView.setImageResource(R.drawable.icon_user_info)
            val item_textView: TextView = accountListBlock.findViewById(R.id.text_view)
            item_textView.text = getString(R.string.v2_account_list)

        } else {
            val userInfo = navigationView.findViewById<LinearLayout>(R.id.user_info)
            userInfo.visibility = View.VISIBLE
            val iconImageView: ImageView = userInfo.findViewById(R.id.icon_image_view)
            val item_textView: TextView = userInfo.findViewById(R.id.text_view)
            iconImageView.setImageResource(R.drawable.icon_user_info)
            item_textView.setText(R.string.v2_info_user)
            userInfo.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            this@FourDoorClimaxMainFragment.startNewActivity(false, UserInfoActivity.newIntent(context))
                        }
                    }
            )
        }

        val notificationSettingItem = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        val iconImageView: ImageView = notificationSettingItem.findViewById(R.id.icon_image_view)
        val item_textView: TextView = notificationSettingItem.findViewById(R.id.text_view)
        iconImageView.setImageResource(R.drawable.icon_about_2)
        item_textView.setText(R.string.v2_hd_notification)

        val videoSetting = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        val videoSettingIconImageView: ImageView = videoSetting.findViewById(R.id.icon_image_view)
        val videoSettingText: TextView = videoSetting.findViewById(R.id.text_view)
        videoSettingIconImageView.setImageResource(R.drawable.icon_video_adjustment)
        videoSettingText.setText(R.string.v2_cm_hd_video_adjustment)
        videoSetting.visibility = View.GONE

        val chimeSetting = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        val chimeSettingIconImageView: ImageView = chimeSetting.findViewById(R.id.icon_image_view)
        val chimeSettingTextView: TextView = chimeSetting.findViewById(R.id.text_view)
        chimeSettingIconImageView.setImageResource(R.drawable.icon_chime_setting)
        chimeSettingTextView.setText(R.string.v2_hd_chime_volume)
        chimeSetting.visibility = View.GONE

        val fingerprintLinearLayout = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprintLinearLayout.visibility = View.GONE

        //About
        val about = navigationView.findViewById<LinearLayout>(R.id.about)
        val aboutIconImageView: ImageView = about.findViewById(R.id.icon_image_view)
        val aboutTextView: TextView = about.findViewById(R.id.text_view)
        aboutIconImageView.setImageResource(R.drawable.icon_about)
        aboutTextView.setText(R.string.v2_about)

        //Logout
        val logout = navigationView.findViewById<LinearLayout>(R.id.logout)
        val logoutIconImageView: ImageView = logout.findViewById(R.id.icon_image_view)
        val logoutTextView: TextView = logout.findViewById(R.id.text_view)
        logoutIconImageView.setImageResource(R.drawable.icon_logout)
        logoutTextView.setText(R.string.v2_logout)

        val flavorInstance = FlavorFactory.getFlavorInstance()
        if (flavorInstance.isShowPanelNameAtSettings) {
            val panelManagementBlock = navigationView.findViewById<View>(R.id.header_panel_management)
            panelManagementBlock.visibility = View.VISIBLE
            mPanelIconImageView = navigationView.findViewById(R.id.panel_icon_image_view)
            mPanelIconImageView!!.setImageResource(getDefaultPanelIconResId())
            mPanelNameTextView = navigationView.findViewById(R.id.panel_name_text_view)
            val switchPanelImageView = navigationView.findViewById<ImageView>(R.id.switch_panel_image_view)
            switchPanelImageView.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            this@FourDoorClimaxMainFragment.startNewActivity(false, PanelSelectionActivity.newIntent(context))
                        }
                    }
            )

            val flavorForPanels = FlavorFactory.getFlavorInstance()
            if (flavorForPanels.isEnableSingleAccountMultiplePanels) {
                switchPanelImageView.visibility = View.VISIBLE
            }
        }

        about.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@FourDoorClimaxMainFragment.startNewActivity(false, AboutActivity.newIntent(context))
                    }
                }
        )

        videoSetting.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@FourDoorClimaxMainFragment.startNewActivity(false, VideoAdjustmentActivity.newIntent(context, ""))
                    }
                }
        )

        chimeSetting.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@FourDoorClimaxMainFragment.startNewActivity(false, ChimeActivity.newIntent(context, ""))
                    }
                }
        )

        logout.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        UIHelper.logout(this@FourDoorClimaxMainFragment.activity as SingleFragmentActivity, null)
                    }
                }
        )

        val logoutImg = navigationView.findViewById<ImageView>(R.id.logout_img)
        logoutImg.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        UIHelper.showConfirmExitDialog(this@FourDoorClimaxMainFragment.activity as SingleFragmentActivity, { this@FourDoorClimaxMainFragment.doEventReadAll() })
                    }
                }
        )

        notificationSettingItem.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@FourDoorClimaxMainFragment.startNewActivity(false, NotificationActivity.newIntent(this@FourDoorClimaxMainFragment.context))
                    }
                }
        )

    }

    private fun changeTabIcons(tabLayout: TabLayout) {

        if (tabLayout.selectedTabPosition == 0) {
            tabLayout.getTabAt(0)!!.setIcon(R.drawable.tab_cam_on)
        } else {
            tabLayout.getTabAt(0)!!.setIcon(R.drawable.tab_cam)
        }

        if (tabLayout.selectedTabPosition == 1) {
            tabLayout.getTabAt(1)!!.setIcon(R.drawable.tab_event_on)
        } else {
            tabLayout.getTabAt(1)!!.setIcon(R.drawable.tab_event)
        }
    }

    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)

        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview)


        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                if (mCurrentTabPosition == 1) {
                    doEventReadAll()
                }

                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)

                val fm: FragmentManager

                if (tab.position == 0) {
                    val fragment = IPCamDeviceFragment.newInstance()


                    updateToolbarTitle(R.string.v2_de_type_video_door_phone)

                    // Delete all fragment except main fragment.
                    fm = requireFragmentManager()
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is FourDoorClimaxMainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()

                    startPollingEventUnreadCenterPeriodically(null)
                } else {
                    val fragment = EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)

                    // Delete all fragment except main fragment.
                    fm = requireFragmentManager()
                    val fragments = fm.fragments
                    fragments
                            .filter { it !is FourDoorClimaxMainFragment && it != null }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()

                    stopPollingEventUnreadCenterPeriodically()

                    mBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        val fm = requireFragmentManager()
        val ipCamFragment = IPCamDeviceFragment.newInstance()
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, ipCamFragment).commit()
        }
    }

    override fun updatePanelNameUI() {
        mPanelNameTextView?.text = GlobalInfo.sPanelName

        if (mCurrentTabPosition == 0) {
            updateToolbarTitle(R.string.v2_de_type_video_door_phone)
        } else if (mCurrentTabPosition == 1) {
            updateToolbarTitle(R.string.v2_hd_event)
        } else {
            updateToolbarTitle(R.string.v2_de_type_video_door_phone)
        }
    }

    /*
    Async interactive section
     */

    private class EventReadAllResponseListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllErrorListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /*
    This function is Event Read All
     */
    internal fun doEventReadAll() {
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken,
                params, EventReadAllResponseListener(this, false),
                EventReadAllErrorListener(this, false), false, null)
    }

    private class UserInfoResponseListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as FourDoorClimaxMainFragment

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(response)) {

                var avatar = ""

                try {
                    val data = response.getJSONObject("data")
                    GlobalInfo.sUserInfo = UserInfo(
                            data.getString("id"),
                            data.getString("dealer_id"),
                            data.getString("mail_address"),
                            data.getString("mobile_phone"),
                            data.getString("first_name") + " " + data.getString("last_name"),
                            data.getInt("date_format")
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

    private class UserInfoErrorListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /*
    This function is Get User Info
     */
    private fun doGetUserInfo() {
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken,
                JSONObject(), UserInfoResponseListener(this, false),
                UserInfoErrorListener(this, false), false, null)
    }

    private class PanelReadyResponseListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {

        }
    }


    /*
    Sends the panel ready command, asking for a STUN reset
     */
    private fun doPanelReady() {
        val params = JSONObject()
        params.put("reset_stun", "1")

        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken,
                params, PanelReadyResponseListener(this, false),
                PanelReadyErrorListener(this, false), false, null)
    }

    /*
    Data update section
     */

    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo.mMailAddress
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    override fun onBackKeyPressed() {
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.END)
        } else {
            val singleFragmentActivity = activity as SingleFragmentActivity

            if (!singleFragmentActivity.isFinishing) {
                val builder = AlertDialog.Builder(singleFragmentActivity)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_quit)
                builder.setPositiveButton(R.string.v2_yes,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                val singleActivity = this@FourDoorClimaxMainFragment.activity as SingleFragmentActivity

                                if (!singleActivity.isFinishing) {
                                    UIHelper.logout(singleActivity, null)
                                }
                            }

                        })
                val dialog = builder.create()
                singleFragmentActivity.mDialogs.add(dialog)
                dialog.show()
            } else {
                // If activity is finishing, do nothing
            }
        }
    }

    companion object {

        fun newInstance(): FourDoorClimaxMainFragment {
            return FourDoorClimaxMainFragment()
        }
    }
}
