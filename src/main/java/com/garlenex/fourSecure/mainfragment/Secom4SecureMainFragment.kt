package com.garlenex.fourSecure.mainfragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SecomZ1HomeFragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.announcementTab.Announcement
import com.garlenex.fourSecure.announcementTab.AnnouncementFragment
import com.garlenex.fourSecure.announcementTab.AnnouncementsManager
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.privateGroup.PrivateGroupActivity
import com.garlenex.fourSecure.drawerMenu.privateSetting.PrivateSettingActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Secom4SecureMainFragment : MainFragment() {
    private var mRoot //main fragment base view
            : View? = null
    private lateinit var mTabLayout: TabLayout
    private var mHAFragment //keep a local reference of mHAFragment for checking if inner HA fragment is being visited
            : HAFragment? = null
    private var mDrawerLayout //the drawer layout
            : DrawerLayout? = null
    private var mUserAvatarImageView //user avatar image view
            : ImageView? = null
    private var mNameTextView //name text view
            : TextView? = null
    private var mPhoneTextView //phone text view
            : TextView? = null
    private var mEmailTextView //email text view
            : TextView? = null
    private var mMenuItemAddButton: MenuItem? = null
    private var mOfflineBlocker //blocks the security page while the panel is offline
            : View? = null
    private var mBadge: View? = null
    private var mBadgeText: TextView? = null
    private var mBadgeCount = 0
    private var mAnnouncementBadge: ImageView? = null
    private var mCurrentTabPosition = 0
    private var mCurrentTabStringID = 0

    private var mPanelList: JSONArray? = null

    private var TAB_POSITION_HOME = 0
    private val TAB_POSITION_HA = 1
    private val TAB_POSITION_CAMS = 2
    private val TAB_POSITION_EVENTS = 3
    private val TAB_POSITION_ANNOUNCEMENTS = 4

    private val TAB_INDICATOR_HEIGHT = 5

    private val CHANGE_PANEL_REQUEST = 201
    private val CHANGE_PANEL_SUCCESS = 200

    private var mPanelName:String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        mRoot = inflater.inflate(R.layout.fragment_main, container, false)

        mOfflineBlocker = mRoot!!.findViewById(R.id.offline_blocker)

        val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        CommandFragment.addUniqueTokenExpirationListener(this)

        init(false)

        mHAFragment = HAFragment.newInstance()//keep a local reference of mHAFragment for checking if inner HA fragment is being visited
        //jump to startup page, once the security page added by init() is in the fragment manager, so the tab removes it
        tabLayout.post { switchToStartupPage(tabLayout) }

        mTabLayout = tabLayout

        WebsocketReceiver.getInstance().init()

        return mRoot
    }

    private fun switchToStartupPage(tabLayout: TabLayout) {
        //Select the tab saved as the startup page
        val startupIndex = SharedPreferencesHelper(context).getStartupIndex(0)
        val securityTab = tabLayout.getTabAt(TAB_POSITION_HOME)

        when (startupIndex) {
            0 -> {
                securityTab!!.select()
            }
            1, 2, 3, 4, 5, 6 -> {
                mHAFragment?.setFromStartupFlag(true)
                val tabAt = tabLayout.getTabAt(TAB_POSITION_HA)
                tabAt!!.select()
            }
            7 -> {
                val tabAt = tabLayout.getTabAt(TAB_POSITION_CAMS)
                tabAt!!.select()
            }
            8 -> {
                val tabAt = tabLayout.getTabAt(TAB_POSITION_EVENTS)
                tabAt!!.select()
            }
            11 -> {
                val tabAt = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)
                tabAt!!.select()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**************************************
     * Toolbar area
     *  */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.open_drawer) {
            mDrawerLayout!!.openDrawer(GravityCompat.END)
            true
        } else super.onOptionsItemSelected(item)
    }

    fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            mHAFragment?.mIsVisitingInnerFragments = false
            mMenuItemAddButton!!.isVisible = false
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    override fun onBackKeyPressed() {
        val activity = activity as SingleFragmentActivity
        if (activity.isFinishing)
            return

        if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            activity.mDrawerLayout.closeDrawer(GravityCompat.END)
            return
        }

        if (!isShowHAInnerFragments()) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_confirm_quit)
            builder.setPositiveButton(R.string.v2_yes) { _, _ ->
                val activity = this@Secom4SecureMainFragment.activity as SingleFragmentActivity
                if (!activity.isFinishing) {
                    UIHelper.logout(activity, null)
                }
            }

            val dialog = builder.create()
            activity.mDialogs.add(dialog)
            dialog.show()
        } else {
            backOnToolBarPressed()
        }

    }

    //    Listens for panel online status updates
    private class PanelOnlineListener internal constructor(fragment: MainFragment) : DataCenter.OnDataCenterUpdatedListener {
        internal var mMainFragmentWeakReference: WeakReference<MainFragment> = WeakReference(fragment)

        override fun onDataUpdatedSuccessful() {
            val fragment = mMainFragmentWeakReference.get() as Secom4SecureMainFragment
            if (fragment.isAdded) {
                fragment.handlePanelOnlineStatus()
            }
        }

        override fun onDataUpdatedSuccessfulForControl() {
            //NOT NEED TO IMPLEMENT
        }

        override fun onDataUpdatedFailed() {
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val fragment = mMainFragmentWeakReference.get() as Secom4SecureMainFragment
                if (fragment.isAdded) {
                    fragment.handlePanelOnlineStatus()
                }
            }
        }
    }

    private class EventUnreadListener internal constructor(fragment: MainFragment) : DataCenter.OnDataCenterUpdatedListener {
        internal var mMainFragmentWeakReference: WeakReference<MainFragment>

        init {
            mMainFragmentWeakReference = WeakReference(fragment)
        }

        override fun onDataUpdatedSuccessful() {
            val fragment = mMainFragmentWeakReference.get() as Secom4SecureMainFragment
            if (fragment.isAdded) {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount

                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = ${unreadCount!!}")

                try {
                    fragment.mBadgeCount = Integer.valueOf(unreadCount)
                } catch (e: Exception) {
                    fragment.mBadge!!.visibility = View.INVISIBLE
                    fragment.mBadgeCount = 0
                    return
                }

                if (fragment.mBadgeCount > 99) {
                    fragment.mBadgeText!!.text = "99+"
                    fragment.mBadge!!.visibility = View.VISIBLE
                } else if (fragment.mBadgeCount <= 99 && fragment.mBadgeCount > 0) {
                    fragment.mBadgeText!!.text = unreadCount
                    fragment.mBadge!!.visibility = View.VISIBLE
                } else {
                    fragment.mBadge!!.visibility = View.INVISIBLE
                }
            }
        }

        override fun onDataUpdatedSuccessfulForControl() {
            //NOT NEED TO IMPLEMENT
        }

        override fun onDataUpdatedFailed() {
            //NOT NEED TO IMPLEMENT
        }
    }

    /**************************************************
     * Init the fragment, called from onCreateView
     */
    private fun init(shouldLoadVDPDirectly: Boolean) {
        setupTabLayout(mRoot!!, shouldLoadVDPDirectly)
        doGetPanelName()
        updateToolbarTitle(R.string.v2_hd_security)
        mCurrentTabStringID = R.string.v2_hd_security
        setupDrawer()
        doGetUserInfo()
        doGetServicePlanInfo()
        doPanelReady()
        setHasOptionsMenu(true)//toolbar should handle menu buttons' events
        mPanelOnlineListener = PanelOnlineListener(this)
        mEventUreadOnlineListener = EventUnreadListener(this)//monitor panel online status and unread events
        PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
        startPollingPanelOnlineCenterPeriodically(null)
        EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    /**********************************************
     * Handle panel online status
     */
    private fun handlePanelOnlineStatus() {
        val isPanelOnline = PanelOnlineCenter.getInstace().isOnline

        if (isPanelOnline) {
            val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            if (mCurrentTabPosition != TAB_POSITION_HA) {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }
            if (mCurrentTabPosition != TAB_POSITION_CAMS) {
                tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)
            }
            mOfflineBlocker!!.visibility = View.GONE
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)

            tabLayout.setSelectedTabIndicatorHeight(0)

            if (mCurrentTabPosition == TAB_POSITION_HOME) {
                mOfflineBlocker!!.visibility = View.VISIBLE
            }

            if (mCurrentTabPosition != TAB_POSITION_HOME && mCurrentTabPosition != TAB_POSITION_EVENTS && mCurrentTabPosition != TAB_POSITION_ANNOUNCEMENTS) {
                //                this occurs when the panel goes offline while the automation or camera tab is open
                tabLayout.getTabAt(TAB_POSITION_HOME)!!.select()
                mOfflineBlocker!!.visibility = View.VISIBLE
            }

            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_offline)

            if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_logged_in)
                builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                    startNewActivity(false, LanScanActivity.newIntent(context))
                }

                builder.setNegativeButton(R.string.v2_cancel) { _, _ -> }

                val dialog = builder.create()
                dialog.setCancelable(false)
                mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /***************
     * drawer
     */
    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)


        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        // Initialize FingerprintManager
        val fingerprintManager = FingerprintManagerCompat.from(context)

        //Not to show video settings
        val videoSettingLayout = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        videoSettingLayout.visibility = View.GONE

        //Not to show chime settings
        val chimeSettingLayout = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        chimeSettingLayout.visibility = View.GONE

        //Not to show device bypass
        val deviceBypassLayout = navigationView.findViewById<LinearLayout>(R.id.device_bypass)
        deviceBypassLayout.visibility = View.GONE

        //Find user info layout
        val userInfoLayout = navigationView.findViewById<LinearLayout>(R.id.user_info)
        val userInfoIcon = userInfoLayout.findViewById<ImageView>(R.id.icon_image_view)
        val userInfoText = userInfoLayout.findViewById<TextView>(R.id.text_view)
        userInfoIcon.setImageResource(R.drawable.icon_user_info)
        userInfoText.setText(R.string.v2_info_user)

        //Find notification layout
        val notificationLayout = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        notificationLayout.visibility = View.GONE
        val notificationIcon = notificationLayout.findViewById<ImageView>(R.id.icon_image_view)
        val notificationText = notificationLayout.findViewById<TextView>(R.id.text_view)
        notificationIcon.setImageResource(R.drawable.icon_notification_setting)
        notificationText.setText(R.string.v2_hd_notification)

        //Find smart alert layout
        val smartAlertLayout = navigationView.findViewById<LinearLayout>(R.id.smartalert_setting)
        smartAlertLayout.visibility = View.GONE
        val smartAlertIcon = smartAlertLayout.findViewById<ImageView>(R.id.icon_image_view)
        val smartAlertText = smartAlertLayout.findViewById<TextView>(R.id.text_view)
        smartAlertIcon.setImageResource(R.drawable.icon_geo_fance)
        smartAlertText.setText(R.string.v2_hd_smart_alert)

        //Find about layout
        val aboutLayout = navigationView.findViewById<LinearLayout>(R.id.about)
        val aboutIcon = aboutLayout.findViewById<ImageView>(R.id.icon_image_view)
        val aboutText = aboutLayout.findViewById<TextView>(R.id.text_view)
        aboutIcon.setImageResource(R.drawable.icon_about)
        aboutText.setText(R.string.v2_about)

        //Find logout layout
        val logoutLayout = navigationView.findViewById<LinearLayout>(R.id.logout)
        logoutLayout.visibility = View.GONE
        val logoutIcon = logoutLayout.findViewById<ImageView>(R.id.icon_image_view)
        val logoutText = logoutLayout.findViewById<TextView>(R.id.text_view)
        logoutIcon.setImageResource(R.drawable.icon_logout)
        logoutText.setText(R.string.v2_logout)

        // Find startup layout
        val startupLayout = navigationView.findViewById<LinearLayout>(R.id.startup)
        val startupIcon = startupLayout.findViewById<ImageView>(R.id.icon_image_view)
        val startupText = startupLayout.findViewById<TextView>(R.id.text_view)
        startupIcon.setImageResource(R.drawable.icon_home_setting)
        startupText.setText(R.string.v2_hd_startup_page)

        // Find private setting layout
        val privateSettingLayout = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        val privateSettingIcon = privateSettingLayout.findViewById<ImageView>(R.id.icon_image_view)
        val privateSettingText = privateSettingLayout.findViewById<TextView>(R.id.text_view)
        privateSettingIcon.setImageResource(R.drawable.icon_private_setting)
        privateSettingText.setText(R.string.v2_setting_private)

        // Find private group layout
        val privateGroupLayout = navigationView.findViewById<LinearLayout>(R.id.private_group)
        val privateGroupIcon = privateGroupLayout.findViewById<ImageView>(R.id.icon_image_view)
        val privateGroupText = privateGroupLayout.findViewById<TextView>(R.id.text_view)
        privateGroupIcon.setImageResource(R.drawable.icon_private_group)
        privateGroupText.setText(R.string.v2_setting_private_group)

        // Find fingerprint layout
        val fingerprintLayout = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprintLayout.visibility = View.GONE

        if(fingerprintManager.isHardwareDetected){
            // Use FlavorFactory to get the flavor instance
            val flavorBase: FlavorBase = FlavorFactory.getFlavorInstance()
            val isShowFingerprint = flavorBase.isShowFingerprint
            if(isShowFingerprint)
            {
                fingerprintLayout.visibility = View.VISIBLE

                //Set fingerprint layout
                val bindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()?:""
                val currentUserName = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128()?:""
                val currentMacID = SharedPreferencesHelper(context).getPanelMacByUserID(currentUserName, "").decryptedWithAES128()?:""
                val loginType = SharedPreferencesHelper(context).getLoginType(0)
                val isBioLoginActived = SharedPreferencesHelper(context).getIsBioLoginActived(false)

                if (GlobalInfo.sMacID != currentMacID && loginType == 0)
                {
                    fingerprintLayout.visibility = View.GONE
                }

                val fingerprintIcon = fingerprintLayout.findViewById<ImageView>(R.id.icon_image_view)
                val fingerprintText = fingerprintLayout.findViewById<TextView>(R.id.text_view)
                fingerprintIcon.setImageResource(R.drawable.icon_fingerprint)
                fingerprintText.setText(R.string.v2_setting_fingerprint)

                fingerprintLayout.setOnClickListener{
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        // Check if the fingerprint is already linked to another user
                        if (isBioLoginActived && (currentUserName != bindingUser)) {
                            // Show a warning message indicating the fingerprint is already linked
                            showWarningDialog(getString(R.string.v2_mg_bio_info_linked))
                        } else {
                            // Navigate to FingerprintActivity
                            startNewActivity(false, FingerprintActivity.newIntent(context))
                        }
                    } else {
                        // Show a warning message indicating no fingerprint is registered
                        showWarningDialog(getString(R.string.v2_mg_bio_info_not_registered))
                    }
                }
            }
        }

        //Find code layout
        val codeLayout = navigationView.findViewById<LinearLayout>(R.id.code)
        codeLayout.visibility = View.GONE

        //Set listener to user info layout
        userInfoLayout.setOnClickListener {
            startNewActivity(false, UserInfoActivity.newIntent(context))
        }
        //Set listener to about layout
        aboutLayout.setOnClickListener {
            //About activity
            startNewActivity(false, AboutActivity.newIntent(context))
        }
        //Set listener to logout layout
        logoutLayout.setOnClickListener {
            if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                //Read all events when users are standing on events and clicking on the logout button
                doEventReadAll()
            }
            UIHelper.logout(activity as SingleFragmentActivity, null)
        }
        //Set listener to notification layout
        notificationLayout.setOnClickListener {
            startNewActivity(false, NotificationActivity.newIntent(context))
        }

        //Set listener to startup layout
        startupLayout.setOnClickListener {
            startNewActivity(false, StartupActivity.newIntent(context))
        }

        //Set listener to private setting layout
        privateSettingLayout.setOnClickListener {
            startNewActivity(false, PrivateSettingActivity.newIntent(context))
        }

        //Set listener to private group layout
        privateGroupLayout.setOnClickListener {
            startActivityForResult(PrivateGroupActivity.newIntent(context), CHANGE_PANEL_REQUEST)
        }

        when (GlobalInfo.sSecomUserLevel) {
            LevelType.Normal ->{
                privateGroupLayout.visibility = View.GONE
                privateSettingLayout.visibility = View.GONE
                startupLayout.visibility = View.GONE
            }
            LevelType.ManagerFromOther ->{
                privateGroupLayout.visibility = View.VISIBLE
                privateSettingLayout.visibility = View.GONE
                startupLayout.visibility = View.GONE
                userInfoLayout.visibility = View.GONE
            }
            else ->{
                privateGroupLayout.visibility = View.VISIBLE
                privateSettingLayout.visibility = View.VISIBLE
                startupLayout.visibility = View.VISIBLE

                if (GlobalInfo.sMasterMacID != GlobalInfo.sMacID) {
                    privateSettingLayout.visibility = View.GONE
                    userInfoLayout.visibility = View.GONE
                    startupLayout.visibility = View.GONE
                }else{
                    privateSettingLayout.visibility = View.VISIBLE
                    userInfoLayout.visibility = View.VISIBLE
                    startupLayout.visibility = View.VISIBLE
                }

            }
        }


        //Set logout image view
        val logoutImg = navigationView.findViewById<ImageView>(R.id.logout_img)
        logoutImg.visibility = View.GONE
    }

    //    Check if inner fragments of the HA tab are being visited
    override fun isShowHAInnerFragments(): Boolean {
            if (mCurrentTabPosition == TAB_POSITION_HA && mHAFragment != null) {
                if (mHAFragment!!.mIsVisitingInnerFragments) {
                    return true
                }
            }
            return false
        }

    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.selectedTabPosition == TAB_POSITION_HOME) {
            tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_security_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_security)
        }

        val isPanelOnline = PanelOnlineCenter.getInstace().isOnline
        if (isPanelOnline) {
            if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }

            if (tabLayout.selectedTabPosition == TAB_POSITION_CAMS) {
                tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)
            }
        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_offline)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_EVENTS) {
            val tab = tabLayout.getTabAt(TAB_POSITION_EVENTS)
            val imageView = tab!!.customView?.findViewById<ImageView>(R.id.tab_events_image_view)
            imageView?.setImageResource(R.drawable.tab_event_on)
        } else {
            val tab = tabLayout.getTabAt(TAB_POSITION_EVENTS)
            val imageView = tab!!.customView?.findViewById<ImageView>(R.id.tab_events_image_view)
            imageView?.setImageResource(R.drawable.tab_event)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_ANNOUNCEMENTS) {
            val tab = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)
            val imageView = tab!!.customView?.findViewById<ImageView>(R.id.tab_announce_image_view)
            imageView?.setImageResource(R.drawable.tab_announce_on)
        } else {
            // The announcements tab is removed when the flavor hides it
            val tab = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)
            val imageView = tab?.customView?.findViewById<ImageView>(R.id.tab_announce_image_view)
            imageView?.setImageResource(R.drawable.tab_announce)
        }
    }

    //    Sets up the tabs and switches the content fragment when a tab is selected
    private fun setupTabLayout(v: View, shouldLoadVDPDirectly: Boolean) {
        mTabLayout = v.findViewById(R.id.tabs)
        // this build's fragment_main holds no tabs (GspMainFragment adds its own): the five tabs named by the positions above
        for (position in TAB_POSITION_HOME..TAB_POSITION_ANNOUNCEMENTS) {
            mTabLayout.addTab(mTabLayout.newTab())
        }

        initCustomTab(mTabLayout, TAB_POSITION_EVENTS)
        val isTabAnnouncement = FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom
        if (isTabAnnouncement) {
            initCustomTab(mTabLayout, TAB_POSITION_ANNOUNCEMENTS)
        } else if (!isTabAnnouncement) {
            mTabLayout.removeTabAt(TAB_POSITION_ANNOUNCEMENTS)
        }

        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            disableTablayout()
        }

        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!PanelOnlineCenter.getInstace().isOnline
                        && tab.position != TAB_POSITION_HOME
                        && tab.position != TAB_POSITION_EVENTS
                        && tab.position != TAB_POSITION_ANNOUNCEMENTS) {
                    return
                }

                if (!PanelOnlineCenter.getInstace().isOnline) {
                    if (mTabLayout.selectedTabPosition == TAB_POSITION_HOME) {
                        mOfflineBlocker!!.visibility = View.VISIBLE
                    } else {
                        mOfflineBlocker!!.visibility = View.GONE
                    }
                }

                if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
                    return
                }

                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    //Leaving the events tab, read all events
                    doEventReadAll()
                }

                mCurrentTabPosition = tab.position

                changeTabIcons(mTabLayout)

                if (tab.position == TAB_POSITION_HOME) {
                    //User select Home
                    val securityFragment = SecomZ1HomeFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_security
                    updateToolbarTitle(R.string.v2_hd_security)
                    mMenuItemAddButton?.isVisible = false

                    val sfm = requireFragmentManager()
                    val fragments = sfm.fragments
                    for (fragment in fragments) {
                        if (fragment !is MainFragment && fragment != null) {
                            sfm.beginTransaction().remove(fragment).commit()
                        }
                    }

                    sfm.beginTransaction().add(R.id.fragmentContainer, securityFragment).commit()

                    mHAFragment = null//release HAFragment

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_HA) {
                    //User select Home Automation
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }

                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton
                    mCurrentTabStringID = R.string.v2_hd_automation
                    updateToolbarTitle(R.string.v2_hd_automation)
                    mMenuItemAddButton?.isVisible = false

                    val sfm = requireFragmentManager()
                    val fragments = sfm.fragments
                    for (fragment in fragments) {
                        if (fragment !is MainFragment && fragment != null) {
                            sfm.beginTransaction().remove(fragment).commit()
                        }
                    }
                    sfm.beginTransaction().add(R.id.fragmentContainer, mHAFragment ?: return).commit()

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_CAMS) {
                    //User selects CAMs
                    val CAMsFragment = IPCamDeviceFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_cam
                    updateToolbarTitle(R.string.v2_hd_cam)
                    mMenuItemAddButton?.isVisible = false

                    val sfm = requireFragmentManager()
                    val fragments = sfm.fragments
                    for (fragment in fragments) {
                        if (fragment !is MainFragment && fragment != null) {
                            sfm.beginTransaction().remove(fragment).commit()
                        }
                    }
                    sfm.beginTransaction().add(R.id.fragmentContainer, CAMsFragment).commit()
                    mHAFragment = null//release HAFragment

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_EVENTS) {
                    //User selects Events
                    val eventsFragment = EventsFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_event
                    updateToolbarTitle(R.string.v2_hd_event)
                    mMenuItemAddButton?.isVisible = false

                    val sfm = requireFragmentManager()
                    val fragments = sfm.fragments
                    for (fragment in fragments) {
                        if (fragment !is MainFragment && fragment != null) {
                            sfm.beginTransaction().remove(fragment).commit()
                        }
                    }
                    sfm.beginTransaction().add(R.id.fragmentContainer, eventsFragment).commit()
                    mHAFragment = null//release HAFragment

                    stopPollingEventUnreadCenterPeriodically()
                    //finished clicked 'Events' tab, reset/clear the 'events unread count + red circle'
                    mBadge!!.visibility = View.INVISIBLE
                } else if (tab.position == TAB_POSITION_ANNOUNCEMENTS) {
                    val announcementFragment = AnnouncementFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_accouncement
                    updateToolbarTitle(R.string.v2_hd_accouncement)
                    mMenuItemAddButton?.isVisible = false

                    val sfm = requireFragmentManager()
                    val fragments = sfm.fragments
                    for (fragment in fragments) {
                        if (fragment !is MainFragment && fragment != null) {
                            sfm.beginTransaction().remove(fragment).commit()
                        }
                    }
                    sfm.beginTransaction().add(R.id.fragmentContainer, announcementFragment).commit()
                    mHAFragment = null//release HAFragment

                    startPollingEventUnreadCenterPeriodically(null)
                    //finished clicked 'Announcements' tab, hide the unread announcement badge
                    mAnnouncementBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        val securityFragment = SecomZ1HomeFragment.newInstance()
        val sfm = requireFragmentManager()
        if (sfm.findFragmentById(R.id.fragmentContainer) == null) {
            sfm.beginTransaction().add(R.id.fragmentContainer, securityFragment).commit()
        }
    }

    private fun initCustomTab(tabLayout: TabLayout, position: Int) {
        val tab = tabLayout.getTabAt(position)
        if (position == TAB_POSITION_EVENTS) {
            val customView = LayoutInflater.from(context).inflate(R.layout.tab_item_events, null, false)

            tab!!.customView = customView

            mBadge = customView.findViewById(R.id.badge)
            mBadgeText = customView.findViewById(R.id.badge_textview)
        } else if (position == TAB_POSITION_ANNOUNCEMENTS) {
            val customView = LayoutInflater.from(context).inflate(R.layout.tab_item_announcements, null, false)

            tab!!.customView = customView
            mAnnouncementBadge = customView.findViewById(R.id.tab_announcement_unread_image_view)

            AnnouncementsManager.instance(context).requestUpdate(object : AnnouncementsManager.OnUpdateListener {
                override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                    if (shouldUpdate) {
                        mAnnouncementBadge!!.visibility = View.VISIBLE
                    } else {
                        mAnnouncementBadge!!.visibility = View.INVISIBLE
                    }
                }
            })
        }
    }

    override fun updateToolbarTitle(titleResID: Int) {
        val activity = activity as AppCompatActivity
        var title = getString(titleResID)

        if(mPanelList != null){
            for (i in 0 until mPanelList!!.length()) {
                if(GlobalInfo.sMacID == mPanelList!!.getJSONObject(i).getString("mac")){
                    title = getString(titleResID) + " - " + mPanelList!!.getJSONObject(i).getString("gatewayName")
                }
            }
        }

        activity.supportActionBar?.let { it.setTitle(title) }
    }

    private class EventReadAllResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {}
    }

    private class EventReadAllErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

//    Marks all events as read.
    private fun doEventReadAll() {
        val requestJsonObject = JSONObject()
        try {
            requestJsonObject.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, requestJsonObject, EventReadAllResponseListener(this, false), EventReadAllErrorListener(this, false), false, null)
    }

    private class UserInfoResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as Secom4SecureMainFragment?

                var avatarUrl = ""
                try {
                    val data = responseJsonObject.getJSONObject("data")
                    var dataFormat = 0
                    if (data.has("date_format")) {
                        dataFormat = data.getInt("date_format")
                    }

                    GlobalInfo.sUserInfo = UserInfo(data.getString("id"), data.getString("dealer_id"), data.getString("mail_address"), data.getString("mobile_phone"), data.getString("first_name") + " " + data.getString("last_name"), dataFormat)
                    avatarUrl = data.getString("avatar")

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                fragment!!.updateUserInfoViews()

                Picasso.with(fragment.context).load(if (avatarUrl.isEmpty()) null else avatarUrl).placeholder(R.drawable.icon_group_no_pic).error(R.drawable.icon_group_no_pic).transform(CircleTransform()).resize(60, 60).into(fragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    private class ServicePlanInfoResponseListener internal constructor(outerclass: CommandFragment, needsHiden: Boolean) : VolleyResponseListener(outerclass, needsHiden) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                try {
                    val data = responseJsonObject.getJSONObject("data")
                    GlobalInfo.sServicePlanLevel = data.getString("level")

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
        }
    }

    private class ServicePlanInfoErrorListener internal constructor(outerclass: CommandFragment, needsHiden: Boolean) : VolleyErrorListener(outerclass, needsHiden, HomePortalCommands.VOUCHER_LEVEL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    private fun doGetUserInfo() {
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, JSONObject(), UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    private fun doGetServicePlanInfo() {
        val requestJsonObject = JSONObject()
        sendRESTCommand(HomePortalCommands.VOUCHER_LEVEL, GlobalInfo.sToken, requestJsonObject, ServicePlanInfoResponseListener(this, false), ServicePlanInfoErrorListener(this, false), false, null)
    }

    private class PanelReadyResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {}
    }

    private class PanelReadyErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    private fun doPanelReady() {
        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, JSONObject(), PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }

    private class GetPanelNameResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as Secom4SecureMainFragment?
                try {
                    val data = responseJsonObject.getJSONObject("data")
                    fragment!!.mPanelList = data.getJSONArray("gatewayList")

                    for (i in 0 until fragment.mPanelList!!.length()) {
                        if(GlobalInfo.sMacID == fragment.mPanelList!!.getJSONObject(i).getString("mac")){
                            fragment.mPanelList!!.getJSONObject(i).put("isCurrent", true)
                            fragment.mPanelName = fragment.mPanelList!!.getJSONObject(i).getString("gatewayName")
                        }else{
                            fragment.mPanelList!!.getJSONObject(i).put("isCurrent", false)
                        }
                    }

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                //Update title
                if(fragment!!.mPanelName.isNotEmpty() && fragment.mPanelName != ""){
                    fragment.updateToolbarTitle(fragment.mCurrentTabStringID)
                }
            }
        }
    }

    private class GetPanelNameErrorListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    private fun doGetPanelName() {
        sendRESTCommand(HomePortalCommands.PANEL_PRIVATE_GROUP, GlobalInfo.sToken, JSONObject(), GetPanelNameResponseListener(this, false), GetPanelNameErrorListener(this, false), false, null)
    }

    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo.mMailAddress
    }

    private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context)

        // Inflate the custom layout
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(view)
        val okButton = view.findViewById<Button>(R.id.ok_button)
        val textView = view.findViewById<TextView>(R.id.text2)
        textView.text = message

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        okButton.setOnClickListener {
            dialog.dismiss()
        }

        mDialogs.add(dialog)
        dialog.show()
    }

    private fun setToHomePage(tabLayout: TabLayout) {
        when (GlobalInfo.sSecomUserLevel) {
            LevelType.ManagerFromOther, LevelType.Normal ->{
                disableTablayout()
                switchToSecurityPage(tabLayout)
                startPollingEventUnreadCenterPeriodically(null)
            }
            else ->{
                enableTablayout()
                switchToSecurityPage(tabLayout)
                startPollingEventUnreadCenterPeriodically(null)
            }
        }
    }

    private fun switchToSecurityPage(tabLayout: TabLayout) {
        val tab = tabLayout.getTabAt(TAB_POSITION_HOME)
        tab!!.select()

        mCurrentTabPosition = tab.position
        changeTabIcons(tabLayout)


        val fragment = SecomZ1HomeFragment.newInstance()
        updateToolbarTitle(R.string.v2_hd_security)
        mMenuItemAddButton?.isVisible = false

        val sfm = requireFragmentManager()
        val fragments = sfm.fragments
        for (fragment in fragments) {
            if (fragment !is MainFragment && fragment != null) {
                sfm.beginTransaction().remove(fragment).commit()
            }
        }
        sfm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
        mHAFragment = null//release HAFragment
    }

    private fun disableTablayout() {
        val tabsContainer = mTabLayout.getChildAt(0) as LinearLayout
        tabsContainer.isEnabled = false

        for (i in 0 until tabsContainer.childCount) {
            val tab = tabsContainer.getChildAt(i)
            tab.isEnabled = false
        }
    }

    private fun enableTablayout() {
        val tabsContainer = mTabLayout.getChildAt(0) as LinearLayout
        tabsContainer.isEnabled = true

        for (i in 0 until tabsContainer.childCount) {
            val tab = tabsContainer.getChildAt(i)
            tab.isEnabled = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == CHANGE_PANEL_SUCCESS && requestCode == CHANGE_PANEL_REQUEST) {
            val activity = activity as SingleFragmentActivity
            updateToolbarTitle(R.string.v2_hd_security)

            if (!activity.isFinishing) {
                setupDrawer()
                setToHomePage(mTabLayout)

                if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    Handler().postDelayed({
                        activity.mDrawerLayout.closeDrawer(GravityCompat.END)
                    }, 500)
                }
            }
        }
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    companion object {

        fun newInstance(): MainFragment {
            return Secom4SecureMainFragment()
        }
    }
}
