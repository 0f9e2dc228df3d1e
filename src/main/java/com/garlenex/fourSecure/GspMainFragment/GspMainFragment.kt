package com.garlenex.fourSecure.GspMainFragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.panelManagement.PanelManagementActivity
import com.garlenex.fourSecure.drawerMenu.service.ServicePaymentActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.Flavor4SecureEUFlavor
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.homeTab.Z1HomeFragment
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.mainfragment.TabIndex
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Main screen with three tabs (security, all devices, events) and a right-hand drawer of settings;
 * tab content is swapped into R.id.fragmentContainer by removing every fragment that is not a
 * MainFragment.
 */
class GspMainFragment : MainFragment() {
    /**
     * Position of the last handled tab selection; it is read before being overwritten, so the
     * previous tab can be detected on a switch.
     */
    internal var mCurrentTabPosition: Int = 0
    private var TAB_POSITION_HOME: Int = 0
    private val TAB_POSTION_ALLDEVICE = 1
    private val TAB_POSITION_EVENTS = 2
    /**
     * A firmware version starting with this prefix makes the security tab use Z1HomeFragment
     * instead of HomeFragment.
     */
    private val Z1_FW_PREFIX = "Z1 "
    private val TAB_INDICATOR_HEIGHT = 5

    private var mHAFragment: HAFragment? = null
    private var mCheckPassword: EditText? = null

    private var mConfirmPasswordDialog: AlertDialog? = null
    private var mBadgeCount: Int = 0

    private lateinit var mRoot: View
    private lateinit var mDrawerLayout: DrawerLayout

    private lateinit var mBadgeText: TextView
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    private var mPanelIconImageView: ImageView? = null
    private var mPanelNameTextView: TextView? = null

    private var mMenuItemAddButton: MenuItem? = null
    private lateinit var mOfflineBlocker: View

    private lateinit var mBadge: View
    private var mTabSecurity: TabIndex? = null
    private var mTabAllDevice: TabIndex? = null
    private var mTabHA: TabIndex? = null
    internal var mTabEvent: TabIndex? = null

    /**
     * Tags carried through the PANEL_MODE request, so the response knows whether the code or the
     * bypass entry was tapped.
     */
    private val SETTING_CODE_BLOCK = 1
    private val SETTING_BY_PASS_BLOCK = 2
    /**
     * Insertion order is the tab order; positions are always looked up with indexOf, so reordering
     * here moves both the tabs and the handlers.
     */
    internal var mTabList = ArrayList<TabIndex>()

    companion object {
        fun newInstance(): GspMainFragment {
            return GspMainFragment()
        }
    }

    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        // Assigned before init(), because the online-status handling started from init() shows and
        // hides this view.
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)
        // Registers for token expiry; onTokenExpired logs the user out.
        CommandFragment.addUniqueTokenExpirationListener(this)
        init()

        WebsocketReceiver.getInstance().init()

        return mRoot
    }

    override fun onResume() {
        super.onResume()
        updatePanelNameUI()
    }




    /**
     * The events tab must stay last: the offline rules and the read-all call treat position
     * mTabList.size - 1 as the events tab.
     */
    private fun initTabList() {
        val fragment: CommandFragment
        // Example: a firmware version "Z1 x" selects Z1HomeFragment; any other value, including
        // one without the space, selects HomeFragment.
        fragment = if (GlobalInfo.sFMVersion.startsWith(Z1_FW_PREFIX)) {
            Z1HomeFragment.newInstance()
        } else {
            HomeFragment.newInstance()
        }
        mTabSecurity = TabIndex(R.string.v2_hd_security,
                0,
                R.drawable.tab_security_on,
                R.drawable.tab_security_on,
                fragment)
        mTabAllDevice = TabIndex(R.string.v2_hd_all_device,
                1,
                R.drawable.tab_device,
                R.drawable.tab_device_on,
                AllDevicesFragment.newInstance())
        mTabEvent = TabIndex(R.string.v2_hd_event,
                4,
                R.drawable.tab_event,
                R.drawable.tab_event_on,
                EventsFragment.newInstance())

        mTabList.add(mTabSecurity!!)
        mTabList.add(mTabAllDevice!!)
        if (isAutomationTabAllowed()) {
            mHAFragment = HAFragment.newInstance()
            mTabHA = TabIndex(R.string.v2_hd_automation,
                    2,
                    R.drawable.tab_automation,
                    R.drawable.tab_automation_on,
                    mHAFragment!!)
            mTabList.add(mTabHA!!)
        }
        mTabList.add(mTabEvent!!)
    }

    /**
     * The automation tab follows the flavor and, where the flavor has service plan levels, the
     * level: as on the startup page list, levels 0 to 2 have no automation pages, except in the
     * TW, EU and US flavors, which always have them.
     */
    private fun isAutomationTabAllowed(): Boolean {
        val flavor = FlavorFactory.getFlavorInstance()
        if (!flavor.isShowAutomationTab) {
            return false
        }
        if (!flavor.isEnableServicePlanLevel || flavor is Flavor4SecureTWFlavor
                || flavor is Flavor4SecureEUFlavor || flavor is Flavor4SecureUSFlavor) {
            return true
        }
        val level = GlobalInfo.sServicePlanLevel.toIntOrNull()
        return level == null || level !in 0..2
    }

    /**
     * Stored startup index: 0 selects the home position when security is first, 9 selects all
     * devices, 8 selects events; any other value leaves the current selection unchanged.
     */
    private fun switchToStartupPage(tabLayout: TabLayout) {
        val sharedPreferencesHelper = SharedPreferencesHelper(context)
        val startupPage = sharedPreferencesHelper.getStartupIndex(0)

        val homeTab = tabLayout.getTabAt(TAB_POSITION_HOME)
        // Posted: the security page added just before is in the fragment manager by then, so the selected tab removes it
        tabLayout.post {
            when (startupPage) {
                0 -> {
                    if (mTabList.indexOf(mTabSecurity) == 0) {
                        homeTab!!.select()
                    }

                }
                1, 2, 3, 4, 5, 6 -> {
                    if (mTabHA != null) {
                        mHAFragment?.setFromStartupFlag(true)
                        tabLayout.getTabAt(mTabList.indexOf(mTabHA))!!.select()
                    }
                }
                9 -> {
                    val tabNew = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
                    tabNew!!.select()
                }
                8 -> {
                    val tabNew = tabLayout.getTabAt(mTabList.indexOf(mTabEvent))
                    tabNew!!.select()
                }
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.open_drawer) {
            // The drawer opens from the end edge, matching the Gravity.END checks in
            // onBackKeyPressed.
            mDrawerLayout.openDrawer(Gravity.END)
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    }

    /**
     * Does nothing when the back stack is empty; otherwise pops one entry and returns the toolbar
     * to the automation title with the add button hidden.
     */
    private fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            if (mHAFragment != null) {
                mHAFragment!!.mIsVisitingInnerFragments = false
            }
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.isVisible = false
            }
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }


    private fun init() {
        if (Panel.isZXPanel()) {
            updateToolbarTitle(R.string.v2_hd_all_device)
        } else {
            updateToolbarTitle(R.string.v2_hd_security)
        }

        // A successful update always refreshes the offline UI; a failed one refreshes it only when
        // base_url contains "v2", so on other servers the last shown state stays.
        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedFailed() {
                if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                    handlePanelOnlineStatus()
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val eventCenter = EventUnreadCenter.getInstace()
                // The double-bang throws if the unread count has not been set yet.
                val unreadCount = eventCenter.mUnreadCount!!
                var count = 0


                LogUtils.d("climax.4secure", "[GspGspMainFragment][mEventUreadOnlineListener] unreadCount = $unreadCount")

                // A count that is not a whole number hides the badge and resets the stored count
                // to zero.
                try {
                    count = Integer.valueOf(unreadCount)
                } catch (ex: Exception) {
                    mBadge.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                // Example: 150 shows "99+", 7 shows "7", and 0 or a negative count hides the
                // badge.
                mBadgeCount = count
                if (mBadgeCount > 99) {
                    mBadgeText.text = "99+"
                    mBadge.visibility = View.VISIBLE
                } else if (mBadgeCount <= 99 && count > 0) {
                    mBadgeText.text = unreadCount
                    mBadge.visibility = View.VISIBLE
                } else {
                    mBadge.visibility = View.INVISIBLE
                }
            }


            override fun onDataUpdatedFailed() {}

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }


        // With service plan levels enabled, drawer, tabs and polling are built only after the
        // voucher request returns, whether it succeeds or fails.
        if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
            doGetVoucherLevel()
        } else if (!FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
            createDrawer()
            createTabLayout()
            startPolling()
        }
    }

    private fun doGetVoucherLevel() {
        val method = HomePortalCommands.VOUCHER_LEVEL
        val voucherLevel = JSONObject()
        // Both the response and the error path build the screen, so the UI appears even when the
        // request fails.
        sendRESTCommand(method, GlobalInfo.sToken, voucherLevel, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // The level decides the tabs built below, as it decides the startup pages.
                val level = responseJsonObject.optJSONObject("data")?.optString("level", "") ?: ""
                if (level.isNotEmpty()) {
                    GlobalInfo.sServicePlanLevel = level
                }
                createDrawer()
                createTabLayout()
                startPolling()
            }
        }, object : VolleyErrorListener(this@GspMainFragment, true, method) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                createDrawer()
                createTabLayout()
                startPolling()
            }
        }, true, null)
    }

    /**
     * Must run before createTabLayout and the menu callbacks, because it assigns mDrawerLayout and
     * the drawer views they use.
     */
    internal fun createDrawer() {
        setupDrawer()
        doGetUserInfo()
        doPanelReady()
        setHasOptionsMenu(true)
    }

    /**
     * Must run before startPolling: the polling listeners use mBadge, mBadgeText and the tab list,
     * which are set here.
     */
    internal fun createTabLayout() {
        initTabList()
        setupTabLayout(mRoot)
        val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
        // The same height is restored when the panel comes back online; offline sets it to 0 to
        // hide the selection marker.
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        switchToStartupPage(tabLayout)
    }

    /**
     * Each listener gets one immediate request followed by periodic polling.
     */
    internal fun startPolling() {
        if (mPanelOnlineListener != null) {
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }

        if (mEventUreadOnlineListener != null) {
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    /**
     * Offline, only the first tab and the last (events) tab are usable, and the all-devices icon
     * switches to its offline variant.
     */
    private fun handlePanelOnlineStatus() {

        val panelCenter = PanelOnlineCenter.getInstace()
        if (panelCenter.isOnline) {


            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)


            // Keeps the "on" icon when all devices is the current tab; otherwise resets it from
            // the offline icon.
            if (mCurrentTabPosition != mTabList.indexOf(mTabAllDevice)) {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
                tab?.setIcon(R.drawable.tab_device)
            }
            if (mTabHA != null && mCurrentTabPosition != mTabList.indexOf(mTabHA)) {
                tabLayout.getTabAt(mTabList.indexOf(mTabHA))?.setIcon(R.drawable.tab_automation)
            }
            mOfflineBlocker.visibility = View.GONE

            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {

            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
            tabLayout.setSelectedTabIndicatorHeight(0)
            // The blocker covers the home tab only; other tabs clear it on selection.
            if (mCurrentTabPosition == TAB_POSITION_HOME) {
                mOfflineBlocker.visibility = View.VISIBLE
            }

            // Switch back to the first tab when the current tab cannot be used offline
            if (mCurrentTabPosition != TAB_POSITION_HOME && mCurrentTabPosition != mTabList.size - 1) {
                val tabSecurity = tabLayout.getTabAt(TAB_POSITION_HOME)
                tabSecurity!!.select()
                mOfflineBlocker.visibility = View.VISIBLE
            }
            val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
            tab?.setIcon(R.drawable.tab_device_offline)
            if (mTabHA != null) {
                tabLayout.getTabAt(mTabList.indexOf(mTabHA))?.setIcon(R.drawable.tab_automation_offline)
            }
        }
    }

    /**
     * Fills the right-hand drawer; entries start hidden and are shown according to the flavor
     * settings and the master-user flag.
     */
    private fun setupDrawer() {
        val activity = requireActivity()
        mDrawerLayout = activity.findViewById(R.id.drawer_layout)
        val rightMenuView = activity.findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = rightMenuView.findViewById(R.id.avatar_imageView)
        mNameTextView = rightMenuView.findViewById(R.id.name_text_view)
        mPhoneTextView = rightMenuView.findViewById(R.id.phone_text_view)
        mEmailTextView = rightMenuView.findViewById(R.id.email_text_view)

        val fingerprintManager = FingerprintManagerCompat.from(context)

        val privateGroup = rightMenuView.findViewById<LinearLayout>(R.id.private_group)
        privateGroup.visibility = View.GONE
        val privateSetting = rightMenuView.findViewById<LinearLayout>(R.id.private_setting)
        privateSetting.visibility = View.GONE
        val videoSetting: LinearLayout? = rightMenuView.findViewById(R.id.video_setting)
        // The double-bang throws if the layout lacks this view.
        videoSetting!!.visibility = View.GONE
        val chimeSetting: LinearLayout? = rightMenuView.findViewById(R.id.chime_setting)
        chimeSetting!!.visibility = View.GONE

        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
            //hide header
            rightMenuView.findViewById<View>(R.id.header).visibility = View.GONE
            rightMenuView.findViewById<View>(R.id.header_separator).visibility = View.GONE

            //setup logout bottom block
            val logoutBottomBlock: View = rightMenuView.findViewById<View>(R.id.logout_bottom_block)
            logoutBottomBlock.visibility = View.VISIBLE
            logoutBottomBlock.setOnClickListener(View.OnClickListener { UIHelper.logout(this.activity as SingleFragmentActivity, null) })

            //setup account list
            val accountListView: View = rightMenuView.findViewById<View>(R.id.account_list)
            // The double-bang throws if the master-user flag has not been set; only master users
            // see the account list.
            if (GlobalInfo.sIsMasterUser!!) {
                accountListView.visibility = View.VISIBLE
            }
            accountListView.setOnClickListener(View.OnClickListener { startNewActivity(false, AccountListActivity.newIntent(context)) })
            val icon = accountListView.findViewById<ImageView>(R.id.icon_image_view)
            icon.setImageResource(R.drawable.icon_user_info)
            val text = accountListView.findViewById<TextView>(R.id.text_view)
            text.text = getString(R.string.v2_account_list)
        } else {
            val userInfo = rightMenuView.findViewById<LinearLayout>(R.id.user_info)
            userInfo.visibility = View.VISIBLE
            val icon = userInfo.findViewById<ImageView>(R.id.icon_image_view)
            val text = userInfo.findViewById<TextView>(R.id.text_view)
            icon.setImageResource(R.drawable.icon_user_info)
            text.setText(R.string.v2_info_user)
            userInfo.setOnClickListener(View.OnClickListener { startNewActivity(false, UserInfoActivity.newIntent(context)) })
        }

        val notificationSetting = rightMenuView.findViewById<LinearLayout>(R.id.notification_setting)
        val notificationSettingIcon = notificationSetting.findViewById<ImageView>(R.id.icon_image_view)
        val notificationSettingText = notificationSetting.findViewById<TextView>(R.id.text_view)
        notificationSettingIcon.setImageResource(R.drawable.icon_notification_setting)
        notificationSettingText.setText(R.string.v2_hd_notification)

        val startup = rightMenuView.findViewById<LinearLayout>(R.id.startup)
        val startupIcon = startup.findViewById<ImageView>(R.id.icon_image_view)
        val startupText = startup.findViewById<TextView>(R.id.text_view)
        startupIcon.setImageResource(R.drawable.icon_home_setting)
        startupText.setText(R.string.v2_hd_startup_page)

        val fingerprint = rightMenuView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprint.visibility = View.GONE
        if (fingerprintManager.isHardwareDetected) {
            if (FlavorFactory.getFlavorInstance().isShowFingerprint) {
                fingerprint.visibility = View.VISIBLE
                val fingerprintIcon = fingerprint.findViewById<ImageView>(R.id.icon_image_view)
                val fingerprintText = fingerprint.findViewById<TextView>(R.id.text_view)
                fingerprintIcon.setImageResource(R.drawable.icon_fingerprint)
                fingerprintText.setText(R.string.v2_setting_fingerprint)
                fingerprint.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Both stored names are decrypted; a null result is treated as an empty
                        // name.
                        var fingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
                        var lastLoginUser = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128()

                        if (fingerprintBindingUser == null) {
                            fingerprintBindingUser = ""
                        }

                        if (lastLoginUser == null) {
                            lastLoginUser = ""
                        }

                        // Fingerprint setup opens only when fingerprints are enrolled and either
                        // no user is bound yet or the bound user is the last logged-in user.
                        if (fingerprintManager.hasEnrolledFingerprints()) {
                            if (fingerprintBindingUser != lastLoginUser && fingerprintBindingUser != "") {
                                showWarningDialog(getString(R.string.v2_mg_bio_info_linked))
                            } else {
                                startNewActivity(false, FingerprintActivity.newIntent(context))
                            }
                        } else {
                            showWarningDialog(getString(R.string.v2_mg_bio_info_not_registered))
                        }
                    }
                })
            }
        }

        if (FlavorFactory.getFlavorInstance().isShowServiceAndPayment) {
            val service = rightMenuView.findViewById<LinearLayout>(R.id.service)
            service.visibility = View.VISIBLE
            val serviceIcon = service.findViewById<ImageView>(R.id.icon_image_view)
            val serviceText = service.findViewById<TextView>(R.id.text_view)
            serviceIcon.setImageResource(R.drawable.icon_service_payment)
            serviceText.setText(R.string.v2_hd_service_payment)
            service.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startNewActivity(false, ServicePaymentActivity.newIntent(context))
                }
            })
        }

        val about = rightMenuView.findViewById<LinearLayout>(R.id.about)
        val aboutIcon = about.findViewById<ImageView>(R.id.icon_image_view)
        val aboutText = about.findViewById<TextView>(R.id.text_view)
        aboutIcon.setImageResource(R.drawable.icon_about)
        aboutText.setText(R.string.v2_about)

        val logout = rightMenuView.findViewById<LinearLayout>(R.id.logout)
        val logoutIcon = logout.findViewById<ImageView>(R.id.icon_image_view)
        val logoutText = logout.findViewById<TextView>(R.id.text_view)
        logoutIcon.setImageResource(R.drawable.icon_logout)
        logoutText.setText(R.string.v2_logout)

        // Show panel name
        if (FlavorFactory.getFlavorInstance().isShowPanelNameAtSettings) {
            rightMenuView.findViewById<View>(R.id.header_panel_management).visibility = View.VISIBLE
            mPanelIconImageView = rightMenuView.findViewById(R.id.panel_icon_image_view)
            // Shows the default icon until a panel-specific one is applied elsewhere.
            mPanelIconImageView!!.setImageResource(getDefaultPanelIconResId())
            mPanelNameTextView = rightMenuView.findViewById(R.id.panel_name_text_view)
            val switchPanelImageView = rightMenuView.findViewById<ImageView>(R.id.switch_panel_image_view)
            switchPanelImageView.setOnClickListener(View.OnClickListener { startNewActivity(false, PanelSelectionActivity.newIntent(context)) })

            if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
                switchPanelImageView.visibility = View.VISIBLE
            }
        }

        // Show panel management.
        if (FlavorFactory.getFlavorInstance().isShowPanelManagement && GlobalInfo.sIsMasterUser!!) {
            val panelMgt = rightMenuView.findViewById<LinearLayout>(R.id.panel_management)
            panelMgt.visibility = View.VISIBLE
            val panelMgtIcon = panelMgt.findViewById<ImageView>(R.id.icon_image_view)
            val panelMgtText = panelMgt.findViewById<TextView>(R.id.text_view)
            panelMgtIcon.setImageResource(R.drawable.icon_panel_list)
            panelMgtText.text = requireActivity().resources.getString(R.string.v2_hd_panel_mgt)
            panelMgt.setOnClickListener(View.OnClickListener { startNewActivity(false, PanelManagementActivity.newIntent(context)) })
        }

        notificationSetting.setOnClickListener {
            startNewActivity(
                    false,
                    NotificationActivity.newIntent(context
                    )
            )
        }

        // Code and bypass entries exist only for master users; tapping either first asks the panel
        // for its mode.
        if (GlobalInfo.sIsMasterUser!!) {
            val code = rightMenuView.findViewById<LinearLayout>(R.id.code)
            code.visibility = View.VISIBLE

            val codeIcon = code.findViewById<ImageView>(R.id.icon_image_view)
            val codeText = code.findViewById<TextView>(R.id.text_view)
            codeIcon.setImageResource(R.drawable.icon_pincode_setting)
            codeText.setText(R.string.v2_panel_code)

            val bypass = rightMenuView.findViewById<LinearLayout>(R.id.device_bypass)
            bypass.visibility = View.VISIBLE
            val bypassIcon = bypass.findViewById<ImageView>(R.id.icon_image_view)
            val bypassText = bypass.findViewById<TextView>(R.id.text_view)
            bypassIcon.setImageResource(R.drawable.icon_bypass_setting)
            bypassText.setText(R.string.v2_setting_device_bypass)

            code.setOnClickListener {
                val method = HomePortalCommands.PANEL_MODE
                sendRESTCommand(method, GlobalInfo.sToken, JSONObject(), PanelModeResponseListener(this, SETTING_CODE_BLOCK), PanelModeErrorListener(this, SETTING_CODE_BLOCK, method), true, null)
            }

            bypass.setOnClickListener {
                val method = HomePortalCommands.PANEL_MODE
                sendRESTCommand(method, GlobalInfo.sToken, JSONObject(), PanelModeResponseListener(this, SETTING_BY_PASS_BLOCK), PanelModeErrorListener(this, SETTING_BY_PASS_BLOCK, method), true, null)
            }
        }

        startup.setOnClickListener {
            startNewActivity(
                    false,
                    StartupActivity.newIntent(context)
            )
        }

        about.setOnClickListener {
            startNewActivity(
                    false,
                    AboutActivity.newIntent(context)
            )
        }

        logout.setOnClickListener(View.OnClickListener { UIHelper.logout(this.activity as SingleFragmentActivity, null) })
        val logoutImg = rightMenuView.findViewById<ImageView>(R.id.logout_img)
        logoutImg.setOnClickListener(View.OnClickListener { UIHelper.logout(this.activity as SingleFragmentActivity, null) })


    }

    /**
     * Sets each tab icon from the current selection; the all-devices icon always shows the offline
     * variant while the panel is offline, selected or not.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        if (mTabList.contains(mTabSecurity)) {
            if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabSecurity)) {
                val tabSecurity = tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))
                tabSecurity!!.setIcon(R.drawable.tab_security_on)
            } else {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))
                tab!!.setIcon(R.drawable.tab_security)
            }
        }


        val panelOnlineCenter = PanelOnlineCenter.getInstace()
        if (panelOnlineCenter.isOnline) {
            if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabAllDevice)) {
                val tabAllDevice = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
                tabAllDevice!!.setIcon(R.drawable.tab_device_on)
            } else {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
                tab?.setIcon(R.drawable.tab_device)
            }
        } else {
            val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))

            tab?.setIcon(R.drawable.tab_device_offline)
        }

        if (mTabHA != null) {
            val tab = tabLayout.getTabAt(mTabList.indexOf(mTabHA))
            if (!panelOnlineCenter.isOnline) {
                tab?.setIcon(R.drawable.tab_automation_offline)
            } else if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabHA)) {
                tab?.setIcon(R.drawable.tab_automation_on)
            } else {
                tab?.setIcon(R.drawable.tab_automation)
            }
        }

        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabEvent)) {
            val tabEvent = tabLayout.getTabAt(mTabList.indexOf(mTabEvent))
            tabEvent!!.setIcon(R.drawable.tab_event_on)
        } else {
            val tab = tabLayout.getTabAt(mTabList.indexOf(mTabEvent))
            tab!!.setIcon(R.drawable.tab_event)
        }
    }

    /**
     * Assigns the badge views and adds one tab per mTabList entry, in list order.
     */
    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)
        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview)
        for (i in 0 until mTabList.size) {
            tabLayout.addTab(tabLayout.newTab().setIcon(mTabList[i].icon))
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                val panelCenter = PanelOnlineCenter.getInstace()

                // Offline, selecting any tab but the first or the last is ignored, and
                // mCurrentTabPosition keeps the previous tab.
                if (!panelCenter.isOnline && tab.position != TAB_POSITION_HOME && tab.position != mTabList.size - 1) {
                    return
                }

                // While arming is in progress, the user is held on the security tab.
                if (mCurrentTabPosition == TAB_POSITION_HOME && (GlobalInfo.sArmLoading!!)) {
                    val tabSecurity = tabLayout.getTabAt(TAB_POSITION_HOME)
                    tabSecurity!!.select()
                    return
                }

                if (!panelCenter.isOnline) {
                    if (tabLayout.selectedTabPosition == TAB_POSITION_HOME) {
                        mOfflineBlocker.visibility = View.VISIBLE
                    } else {
                        mOfflineBlocker.visibility = View.GONE
                    }
                }

                // Checked before mCurrentTabPosition is overwritten: leaving the events tab marks
                // all events as read.
                if (mCurrentTabPosition == mTabList.size - 1) {
                    doEventReadAll()
                }
                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)
                val position = tab.position
                if (position == mTabList.indexOf(mTabSecurity)) {
                    updateToolbarTitle(R.string.v2_hd_security)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }

                    val fm = requireFragmentManager()
                    // Removes the previous tab content, keeping only MainFragment instances,
                    // before adding the new one; each tab reuses its TabIndex fragment instance.
                    for (f in fm.fragments) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabSecurity!!.fragment).commit()
                    mHAFragment = null
                    // Unread polling runs on every tab except events.
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (position == mTabList.indexOf(mTabAllDevice)) {
                    updateToolbarTitle(R.string.v2_hd_all_device)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }

                    val fm = requireFragmentManager()
                    for (f in fm.fragments) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabAllDevice!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (position == mTabList.indexOf(mTabHA)) {
                    updateToolbarTitle(R.string.v2_hd_automation)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    // Every other tab releases the HAFragment, so each visit shows a fresh page; the
                    // one flagged by switchToStartupPage is kept until then.
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }
                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton

                    val fm = requireFragmentManager()
                    for (f in fm.fragments) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer, mHAFragment!!).commit()
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (position == mTabList.indexOf(mTabEvent)) {
                    updateToolbarTitle(R.string.v2_hd_event)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }

                    val fm = requireFragmentManager()
                    for (f in fm.fragments) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabEvent!!.fragment).commit()
                    mHAFragment = null

                    // The events tab shows unread events itself, so unread polling stops and the
                    // badge is hidden while it is open.
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // Initial content before any selection event: the security tab's own fragment, which the
        // first selection of another tab removes like any other non-MainFragment fragment.
        val fm = requireFragmentManager()
        fm.beginTransaction().add(R.id.fragmentContainer, mTabSecurity!!.fragment).commit()
    }

    /**
     * Any position not matching all devices or events falls back to the security title.
     */
    override fun updatePanelNameUI() {
        if (mPanelNameTextView != null) mPanelNameTextView!!.text = GlobalInfo.sPanelName

        var toolbarTitle = R.string.v2_hd_security

        if (mCurrentTabPosition != mTabList.indexOf(mTabSecurity)) {
            if (mCurrentTabPosition == mTabList.indexOf(mTabAllDevice)) {
                toolbarTitle = R.string.v2_hd_all_device
            } else if (mCurrentTabPosition == mTabList.indexOf(mTabEvent)) {
                toolbarTitle = R.string.v2_hd_event
            } else if (mCurrentTabPosition == mTabList.indexOf(mTabHA)) {
                toolbarTitle = R.string.v2_hd_automation
            }
        }
        updateToolbarTitle(toolbarTitle)
    }


    internal fun doEventReadAll() {
        val method = HomePortalCommands.EVENT_READ_ALL
        val jsonObject = JSONObject()
        try {
            // "all" asks the server to mark every event as read; the result is ignored.
            jsonObject.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(method, GlobalInfo.sToken, jsonObject, EventReadAllResponseListener(this, false), EventReadAllErrorListener(this, false), false, null)
    }

    private fun doGetUserInfo() {
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, JSONObject(), UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    private fun doPanelReady() {
        val method = HomePortalCommands.PANEL_READY
        val jsonObject = JSONObject()
        // Sent as the string "1"; the response and any error are ignored.
        jsonObject.put("reset_stun", "1")
        sendRESTCommand(method, GlobalInfo.sToken, jsonObject, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }

    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        // Requires GlobalInfo.sUserInfo to be non-null; the double-bang throws otherwise.
        mPhoneTextView.text = GlobalInfo.sUserInfo!!.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo!!.mMailAddress

    }

    /**
     * Can be closed with the back key or the OK button but not by touching outside; it is tracked
     * in mDialogs with the fragment's other dialogs.
     */
    private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(layout)
        val okButton = layout.findViewById<Button>(R.id.ok_button)
        val textMessage = layout.findViewById<TextView>(R.id.text2)
        textMessage.text = message

        val warningDialog = builder.create()
        warningDialog.setCancelable(true)
        warningDialog.setCanceledOnTouchOutside(false)
        okButton.setOnClickListener(View.OnClickListener { warningDialog.dismiss() })
        mDialogs.add(warningDialog)
        warningDialog.show()
    }

    private fun confirmPassword(panel_passcode: String, intent: Intent) {
        // Example: a flavor that replaces the passcode with the master code passes 0 to
        // CodeDialogManager, others pass 2.
        val replaceSecurityModeToMasterCode = if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
            0
        } else {
            2
        }
        val dialog = CodeDialogManager(this, panel_passcode, replaceSecurityModeToMasterCode, FlavorFactory.getFlavorInstance().pinCodeCheckType(), object : CodeDialogManager.OnConfirmPasswordListener {
            override fun onSuccess() {
                // The target screen opens only after the code is confirmed; a failure shows the
                // message as a toast and stays here.
                startNewActivity(false, intent)
            }

            override fun onFailure(message: String) {
                UIHelper.showToast(message)
            }


        }).dialog
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * True while the automation tab shows one of its inner pages.
     */
    override fun isShowHAInnerFragments(): Boolean {
        return mCurrentTabPosition == mTabList.indexOf(mTabHA) && mHAFragment != null && mHAFragment!!.mIsVisitingInnerFragments
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Order matters: ignored while arming is in progress, then the drawer closes first, then an HA
     * inner fragment is popped, and only then is quitting confirmed.
     */
    override fun onBackKeyPressed() {
        if (GlobalInfo.sArmLoading!!) {
            return
        }
        val activity = this.activity as SingleFragmentActivity
        if (activity.isFinishing) {
            return
        }
        if (activity.mDrawerLayout.isDrawerOpen(Gravity.END)) {
            activity.mDrawerLayout.closeDrawer(Gravity.END)
        } else {
            if (isShowHAInnerFragments()) {
                backOnToolBarPressed()
            } else {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_quit)
                builder.setPositiveButton(R.string.v2_yes, BackKeyLogoutListener(activity))
                val alertDialog = builder.create()
                activity.mDialogs.add(alertDialog)
                alertDialog.show()
            }
        }
    }


    /**
     * Opens the code or bypass screen only when no partition reports "arm" or "home"; otherwise
     * warns that the system is armed.
     */
    internal class PanelModeResponseListener(val fragment: GspMainFragment, val from: Int) : VolleyResponseListener(fragment, true) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // A response without "data" does nothing.
                if (responseJsonObject.has("data")) {
                    val panelMode = responseJsonObject.getJSONArray("data")
                    // An empty "data" array counts as away, so the screen opens.
                    var isAway = true
                    for (i in 0 until panelMode.length()) {
                        val jsonObjectMode = panelMode.getJSONObject(i)
                        if (jsonObjectMode.getString("mode") == "arm" || jsonObjectMode.getString("mode") == "home") {
                            isAway = false
                            break
                        }
                    }

                    // Remembered users, and flavors that use the master code, must confirm the
                    // stored password first; others go straight in.
                    if (isAway) {
                        val isUserRemembered = SharedPreferencesHelper(fragment.getContext()).getIsUserRemembered(false)
                        val loggedPsd = SharedPreferencesHelper(fragment.getContext()).getPassword("")
                        if (from == fragment.SETTING_CODE_BLOCK) {
                            if (isUserRemembered || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
                                fragment.confirmPassword(loggedPsd, CodeActivity.newIntent(fragment.getContext()))
                            } else {
                                fragment.startNewActivity(false, CodeActivity.newIntent(fragment.getContext()))
                            }
                        } else if (from == fragment.SETTING_BY_PASS_BLOCK) {
                            if (isUserRemembered || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
                                fragment.confirmPassword(loggedPsd, ByPassActivity.newIntent(fragment.getContext()))
                            } else {
                                fragment.startNewActivity(false, ByPassActivity.newIntent(fragment.getContext()))
                            }
                        }
                    } else {
                        showWarningDialog()
                    }
                }
            }
        }


        private fun showWarningDialog() {
            val builder = AlertDialog.Builder(fragment.getContext())
            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed)
            builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

            val warningDialog = builder.create()
            warningDialog.setCancelable(true)
            warningDialog.setCanceledOnTouchOutside(true)
            fragment.mDialogs.add(warningDialog)
            warningDialog.show()
        }
    }

    /**
     * PANEL_MODE failures have no extra handling here.
     */
    private class PanelModeErrorListener(val fragment: GspMainFragment, val from: Int, method: String) : VolleyErrorListener(fragment, true, method) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }


    private class EventReadAllErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class UserInfoResponseListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {

                var avatarUrl = ""
                try {
                    val data = responseJsonObject.getJSONObject("data")
                    // date_format is optional and defaults to 0.
                    var dateFormat = 0
                    if (data.has("date_format")) {
                        dateFormat = data.getInt("date_format")
                    }
                    // The display name is first and last name joined by one space; any missing
                    // field throws and leaves the previous user info in place.
                    GlobalInfo.sUserInfo = UserInfo(data.getString("id")
                            , data.getString("dealer_id")
                            , data.getString("mail_address")
                            , data.getString("mobile_phone")
                            , data.getString("first_name") + " " + data.getString("last_name"),
                            dateFormat)
                    avatarUrl = data.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }


                (referencedFragment as GspMainFragment).updateUserInfoViews()

                // The avatar is circle-cropped at 60 x 60, with the no-picture image both while
                // loading and on failure.
                Picasso.with(referencedFragment.getContext())
                        .load(if (avatarUrl.isBlank()) null else avatarUrl)
                        .placeholder(R.drawable.icon_group_no_pic)   // optional
                        .error(R.drawable.icon_group_no_pic)      // optional
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(referencedFragment.mUserAvatarImageView)
            }
        }

    }

    private class UserInfoErrorListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(fragment, showProgressDialog, HomePortalCommands.USER_INFO) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
