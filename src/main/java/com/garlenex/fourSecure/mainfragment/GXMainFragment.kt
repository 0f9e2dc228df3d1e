package com.garlenex.fourSecure.mainfragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.brpd.SampleGattAttributes
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

class GXMainFragment : MainFragment() {

    /**
     * These positions are the order of the tabs setupTabLayout adds. handlePanelOnlineStatus and
     * changeTabIcons use them for the same tabs.
     */
    private var TAB_POSTION_ALLDEVICE = 0
    internal var mCurrentTabPosition = 0
    private var mHAFragment: HAFragment? = null
    private val TAB_POSITION_HA = 1
    private val TAB_POSITION_HEALTHCARE = 2
    private val TAB_POSITION_CAMS = 3
    internal val TAB_POSITION_EVENTS = 4

    private lateinit var mUserAvatarImageView: ImageView

    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    private var mMenuItemAddButton: MenuItem? = null
    private var mPanelIconImageView: ImageView? = null
    private var mPanelNameTextView: TextView? = null

    private lateinit var mRoot: View
    private lateinit var mOfflineBlocker: View
    private lateinit var mDrawerLayout: DrawerLayout

    internal var mCheckPassword: EditText? = null
    private val Z1_FW_PREFIX = "Z1 "

    private lateinit var mBadge: View
    private lateinit var mBadgeText: TextView
    private var mBadgeCount = 0

    /**
     * Passed to setSelectedTabIndicatorHeight, which takes pixels, so this is not scaled by screen
     * density.
     */
    private val TAB_INDICATOR_HEIGHT = 5

    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"
    val SHARED_PREFERENCES = "brpdsharedpreferences"
    /**
     * Holds one list of characteristics per discovered service, in service order.
     * displayGattServices replaces it.
     */
    private var mGattCharacteristics: ArrayList<ArrayList<BluetoothGattCharacteristic>> = ArrayList()
    private var mBlueDevice: BluetoothDevice? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeService: BluetoothLeService? = null
    private val PERMISSION_REQUEST_COARSE_LOCATION = 1
    val SAVEUSERINFO = "save_user_id"

    // manages the service
    private val mServiceConnection = object : ServiceConnection {

        // mBlueDevice must be set before this service is bound. A connect is attempted only if
        // initialize() returns true.
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            if (mBluetoothLeService!!.initialize()) {
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    // handles the GATT broadcast intents
    private val mGattUpdateReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                // On a GATT disconnect the device is asked to bond.
                mBlueDevice!!.createBond()
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                displayGattServices(mBluetoothLeService!!.getSupportedGattServices())
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            }
        }
    }

    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {

        // A null list leaves mGattCharacteristics as it was. Any other list, even an empty one,
        // replaces it.
        if (gattServices == null) return

        var uuid: String
        var unknownServiceString = resources.getString(R.string.v2_unknown_service)
        var unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Rebuilt from scratch, with one inner list per service in the order the services are
        // given.
        mGattCharacteristics = ArrayList()

        gattServices.map {
            val currentServiceData = HashMap<String, String>()
            uuid = it.uuid.toString()
            // UUIDs that SampleGattAttributes doesn't recognise get the localized unknown-service
            // label, and characteristics get the unknown-characteristic label.
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = it.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            gattCharacteristics.map {
                charas.add(it);
                val currentCharaData = HashMap<String, String>();
                uuid = it.uuid.toString();
                currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                // Notifications are enabled only for the characteristic with this UUID. All other
                // characteristics are listed without them.
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(it, true);
                }
            }

            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * These action strings must match the ones compared in mGattUpdateReceiver.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot!!.findViewById(R.id.offline_blocker)
        val tabs = mRoot!!.findViewById(R.id.tabs) as TabLayout
        tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        // set onTokenExpired listener
        addUniqueTokenExpirationListener(this)

        init()

        // Created here so switchToStartupPage can flag it before the automation tab is selected.
        // The tab listener only builds a new one when this is null.
        mHAFragment = com.garlenex.fourSecure.haTab.HAFragment.newInstance()

        // Must run after init(), which installs the tab listener, so selecting the startup tab
        // swaps in its page. It must also run after mHAFragment is created, so the flag set for
        // indices 1–6 lands on the instance the automation branch reuses. Posted, so the first page added by init() is
        // in the fragment manager by then and the selected tab removes it.
        tabs.post { switchToStartupPage(tabs) }

        WebsocketReceiver.getInstance().init()

        return mRoot
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the panel name and title each time the fragment resumes, such as after an
        // activity opened from the drawer closes.
        updatePanelNameUI()
    }

    private fun switchToStartupPage(tabLayout: TabLayout) {
        val startupIndex =
            SharedPreferencesHelper(context).getStartupIndex(9)
        // Maps the stored startup index to a tab: 1–6 automation, 7 cameras, 8 events, 9 all
        // devices, 10 healthcare. Any other value leaves the current tab unchanged.
        when (startupIndex) {
            1, 2, 3, 4, 5, 6
            -> {
                if (mHAFragment != null) {
                    mHAFragment!!.setFromStartupFlag(true)
                }
                var tabHA = tabLayout.getTabAt(TAB_POSITION_HA)
                tabHA!!.select()
            }
            7 // CAMS

            -> {
                var tabCams = tabLayout.getTabAt(TAB_POSITION_CAMS)
                tabCams!!.select()
            }

            8 // Events
            -> {
                var tabEvents = tabLayout.getTabAt(TAB_POSITION_EVENTS)
                tabEvents!!.select()
            }

            // Index 9 is also the default when nothing is stored. If tab 0 is already selected,
            // select() only reaches onTabReselected, which does nothing here, so the icons are
            // refreshed directly.
            9 -> {
                var tabAllDevices = tabLayout.getTabAt(TAB_POSTION_ALLDEVICE)
                tabAllDevices!!.select()
                changeTabIcons(tabLayout)
            }

            10 -> {
                var tabAllHealthcare = tabLayout.getTabAt(TAB_POSITION_HEALTHCARE)
                tabAllHealthcare!!.select()
            }

            else -> {

            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var retValue = false

        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout!!.openDrawer(GravityCompat.END) // For right drawer
            retValue = true
        } else {
            retValue = super.onOptionsItemSelected(item)
        }

        return retValue

    }

    private fun backOnToolBarPressed() {
        val manager = requireActivity().supportFragmentManager
        // Does nothing when the back stack is empty. After the pop, the automation page is at its
        // top level again, so the inner-page flag, add button and title are reset.
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack()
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

        // TabLayout

        setupTabLayout(mRoot)

        /*TitleBar*/
        updateToolbarTitle(R.string.v2_hd_all_device)

        setupDrawer()

        doGetUserInfo()

        doPanelReady()

        /*Enable the options menu*/
        setHasOptionsMenu(true)


        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {

                handlePanelOnlineStatus()

            }

            // A failed update still re-checks the online state only when base_url contains "v2".
            // Otherwise the tabs and blocker keep their last state.
            override fun onDataUpdatedFailed() {
                var baseurl = UIHelper.getResString(R.string.base_url)
                if (baseurl.contains("v2"))
                    handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {
                TODO("not implemented")
            }
        }

        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount

                LogUtils.d("sample.app", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)

                var count = 0

                // A count that doesn't parse as an integer hides the badge and resets the stored
                // count to 0.
                try {
                    count = Integer.valueOf(unreadCount)
                } catch (e: Exception) {
                    mBadge.visibility = TextView.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                mBadgeCount = count

                // For example, 150 unread shows "99+", 42 shows "42", and 0 or a negative count
                // hides the badge.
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

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }


        if (mPanelOnlineListener != null) {
            // Each center is fetched once immediately and then polled periodically. Later results
            // arrive through the listeners above.
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }

        if (mEventUreadOnlineListener != null) {
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    private fun handlePanelOnlineStatus() {
        // When online, each tab 0–3 that isn't selected gets its plain icon back, so the selected
        // tab keeps its "on" icon, and the blocker is removed. The events tab icon is never
        // touched here.
        if (PanelOnlineCenter.getInstace().isOnline) {
            var tabs = mRoot!!.findViewById(R.id.tabs) as TabLayout
            if (mCurrentTabPosition != TAB_POSTION_ALLDEVICE)
                tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!.setIcon(R.drawable.tab_device)
            if (mCurrentTabPosition != TAB_POSITION_HA)
                tabs.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            if (mCurrentTabPosition != TAB_POSITION_HEALTHCARE)
                tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!.setIcon(R.drawable.tab_healthcare)
            if (mCurrentTabPosition != TAB_POSITION_CAMS)
                tabs.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)

            mOfflineBlocker!!.visibility = View.GONE
            tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        } else {
            var tabs = mRoot!!.findViewById(R.id.tabs) as TabLayout
            tabs.setSelectedTabIndicatorHeight(0)
            // Offline on the events tab leaves it usable, matching the rule in onTabSelected.
            if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                mOfflineBlocker!!.visibility = View.GONE
            } else {
                if (mCurrentTabPosition != TAB_POSTION_ALLDEVICE)
                    tabs.getTabAt(TAB_POSTION_ALLDEVICE)!!.setIcon(R.drawable.tab_device)
                if (mCurrentTabPosition != TAB_POSITION_HA)
                    tabs.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
                if (mCurrentTabPosition != TAB_POSITION_HEALTHCARE)
                    tabs.getTabAt(TAB_POSITION_HEALTHCARE)!!.setIcon(R.drawable.tab_healthcare)
                if (mCurrentTabPosition != TAB_POSITION_CAMS)
                    tabs.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)

                mOfflineBlocker!!.visibility = View.VISIBLE
            }

            tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        }
    }

    /**
     * The drawer lives in the activity layout, not in this fragment's view. Lookups therefore go
     * through requireActivity() and need the activity's content view already set.
     */
    private fun setupDrawer() {

        // For right drawer
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)

        val navigationView = requireActivity().findViewById(R.id.nav_right_view) as NavigationView


        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)

        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        val privateGroup = navigationView.findViewById(R.id.private_group) as LinearLayout
        privateGroup.visibility = View.GONE

        val privateSetting = navigationView.findViewById(R.id.private_setting) as LinearLayout
        privateSetting.visibility = View.GONE

        val videoSetting = navigationView.findViewById(R.id.video_setting) as LinearLayout
        videoSetting.visibility = View.GONE

        val chimeSetting = navigationView.findViewById(R.id.chime_setting) as LinearLayout
        chimeSetting.visibility = View.GONE

        // When one account can hold several panels, the user header gives way to the bottom logout
        // block and an account list. Otherwise the drawer shows the user info entry.
        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {

            // Find the header.
            val header = navigationView.findViewById<View>(R.id.header)
            header.visibility = View.GONE

            val headerSeparator = navigationView.findViewById<View>(R.id.header_separator)
            headerSeparator.visibility = View.GONE

            // Find bottom logout block.
            val logoutBottomBlock = navigationView.findViewById<View>(R.id.logout_bottom_block)
            logoutBottomBlock.visibility = View.VISIBLE
            logoutBottomBlock.setOnClickListener {
                UIHelper.logout(requireActivity() as SingleFragmentActivity, null)
            }

            val accountList = navigationView.findViewById<View>(R.id.account_list)

            // Make account list visible for master user.
            if (GlobalInfo.sIsMasterUser) {
                // Only master users see the account list, but its click listener is attached
                // either way.
                accountList.visibility = View.VISIBLE
            }
            accountList.setOnClickListener {
                startNewActivity(
                    false,
                    AccountListActivity.newIntent(context)
                )
            }
            val accountListIcon = accountList.findViewById(R.id.icon_image_view) as ImageView
            accountListIcon.setImageResource(R.drawable.icon_user_info)

            val accountListText = accountList.findViewById(R.id.text_view) as TextView
            accountListText.text = getString(R.string.v2_account_list)

        } else {
            val userInfo = navigationView.findViewById(R.id.user_info) as LinearLayout
            userInfo.visibility = View.VISIBLE

            val iconImageView = userInfo.findViewById(R.id.icon_image_view) as ImageView
            val textView = userInfo.findViewById(R.id.text_view) as TextView

            iconImageView.setImageResource(R.drawable.icon_user_info)
            textView.setText(R.string.v2_info_user)

            userInfo.setOnClickListener {
                startNewActivity(false, UserInfoActivity.newIntent(context))
            }
        }

        val notification = navigationView.findViewById(R.id.notification_setting) as LinearLayout
        val notificationImageView = notification.findViewById(R.id.icon_image_view) as ImageView
        val textView = notification.findViewById(R.id.text_view) as TextView
        notificationImageView.setImageResource(R.drawable.icon_about_2)
        textView.setText(R.string.v2_hd_notification)

        val smartalert = navigationView.findViewById(R.id.smartalert_setting) as LinearLayout
        val smartalertImageView = smartalert.findViewById(R.id.icon_image_view) as ImageView
        val smartalertTextView = smartalert.findViewById(R.id.text_view) as TextView
        smartalertImageView.setImageResource(R.drawable.icon_geo_fance)
        smartalertTextView.setText(R.string.v2_hd_smart_alert)

        // Smart alert is made visible only when the flavor supports geofencing. Otherwise the
        // layout's own visibility stands.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            smartalert.visibility = View.VISIBLE
        }

        val startup = navigationView.findViewById(R.id.startup) as LinearLayout
        val startupImageView = startup.findViewById(R.id.icon_image_view) as ImageView
        val startupTextView = startup.findViewById(R.id.text_view) as TextView
        startupImageView.setImageResource(R.drawable.icon_home_setting)
        startupTextView.setText(R.string.v2_hd_startup_page)

        val about = navigationView.findViewById(R.id.about) as LinearLayout
        val aboutImageView = about.findViewById(R.id.icon_image_view) as ImageView
        val aboutTextView = about.findViewById(R.id.text_view) as TextView
        aboutImageView.setImageResource(R.drawable.icon_about)
        aboutTextView.setText(R.string.v2_about)

        val logout = navigationView.findViewById(R.id.logout) as LinearLayout
        val logoutImageView = logout.findViewById(R.id.icon_image_view) as ImageView
        val logoutTextView = logout.findViewById(R.id.text_view) as TextView
        logoutImageView.setImageResource(R.drawable.icon_logout)
        logoutTextView.setText(R.string.v2_logout)

        // Define header_panel_management element.
        if (FlavorFactory.getFlavorInstance().isShowPanelNameAtSettings) {
            // Show the panel management header.
            val headerPanelManagement = navigationView.findViewById<View>(R.id.header_panel_management)
            // mPanelIconImageView and mPanelNameTextView are assigned only under this flag. They
            // stay null otherwise, and updatePanelNameUI then skips the panel name.
            headerPanelManagement.visibility = View.VISIBLE

            // Find icon image view for current selected panel.
            mPanelIconImageView =
                navigationView.findViewById(R.id.panel_icon_image_view) as ImageView
            mPanelIconImageView!!.setImageResource(getDefaultPanelIconResId())

            // Find name text view for current selected panel.
            mPanelNameTextView = navigationView.findViewById(R.id.panel_name_text_view) as TextView

            // Find swith panel button and make it visible if feature is enabled.
            val switchButton =
                navigationView.findViewById(R.id.switch_panel_image_view) as ImageView
            switchButton.setOnClickListener {
                startNewActivity(
                    false,
                    PanelSelectionActivity.newIntent(context)
                )
            }
            // The switch button appears only when single-account-multiple-panels is also enabled.
            if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
                switchButton.visibility = View.VISIBLE
            }
        }

        notification.setOnClickListener { startNewActivity(false, NotificationActivity.newIntent(context)) }
        smartalert.setOnClickListener { startNewActivity(false, SmartAlertActivity.newIntent(context)) }

        if (GlobalInfo.sIsMasterUser) {
            val code = navigationView.findViewById(R.id.code) as LinearLayout
            code.visibility = View.GONE
            val codeImageView = code.findViewById(R.id.icon_image_view) as ImageView
            val codeTextView = code.findViewById(R.id.text_view) as TextView
            codeImageView.setImageResource(R.drawable.icon_pincode_setting)
            codeTextView.setText(R.string.v2_panel_code)

            val bypass = navigationView.findViewById(R.id.device_bypass) as LinearLayout
            bypass.visibility = View.GONE
            val bypassImageView = bypass.findViewById(R.id.icon_image_view) as ImageView
            val bypassTextView = bypass.findViewById(R.id.text_view) as TextView
            bypassImageView.setImageResource(R.drawable.icon_bypass_setting)
            bypassTextView.setText(R.string.v2_setting_device_bypass)

            code.setOnClickListener { }

            bypass.setOnClickListener { }
        }

        startup.setOnClickListener { startNewActivity(false, StartupActivity.newIntent(context)) }
        var brpd = navigationView.findViewById(R.id.brpd) as LinearLayout
        var brpdImageView = brpd.findViewById(R.id.icon_image_view) as ImageView
        var brpdTextView = brpd.findViewById(R.id.text_view) as TextView
        brpdImageView.setImageResource(R.drawable.icon_bluetooth)
        brpdTextView.setText(getString(R.string.v2_de_type_brpd))
        if (FlavorFactory.getFlavorInstance().isShowBRPDsetting) {
            brpd.setVisibility(View.VISIBLE)
        } else {
            // by default GONE.
            brpd.setVisibility(View.GONE)
        }
        brpd.setOnClickListener { startNewActivity(false, BRPDActivity.newIntent(context)) }

        var reporting = navigationView.findViewById(R.id.reporting) as View
        var reportingImageView = reporting.findViewById(R.id.icon_image_view) as ImageView
        var reportingTextView = reporting.findViewById(R.id.text_view) as TextView
        reportingImageView.setImageResource(R.drawable.icon_reporting)
        reportingTextView.setText(getString(R.string.v2_setting_reporting))
        if (FlavorFactory.getFlavorInstance().isShowReportingSetting) {
            reporting.visibility = View.VISIBLE
        } else {
            // by default GONE.
            reporting.visibility = View.GONE
        }

        reporting.setOnClickListener { startNewActivity(false, ReportingActivity.newIntent(context)) }


        about.setOnClickListener { startNewActivity(false, AboutActivity.newIntent(context)) }

        // This row, logout_img and, in multi-panel mode, logout_bottom_block all log out the same
        // way.
        logout.setOnClickListener {
            UIHelper.logout(requireActivity() as SingleFragmentActivity, null)
        }

        var logoutImgBtn = navigationView.findViewById(R.id.logout_img) as ImageView
        logoutImgBtn.setOnClickListener {
            UIHelper.logout(requireActivity() as SingleFragmentActivity, null)
        }
    }

    /**
     * Returns true only on the automation tab while HAFragment is showing one of its inner pages.
     * In that case onBackKeyPressed pops the back stack instead of offering to quit.
     */
    override fun isShowHAInnerFragments(): Boolean {
        if (mCurrentTabPosition == TAB_POSITION_HA) {
            if (mHAFragment != null) {
                if (mHAFragment!!.mIsVisitingInnerFragments) {
                    return true
                }
            }
        }
        return false
    }

    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.getSelectedTabPosition() == TAB_POSTION_ALLDEVICE)
            tabLayout.getTabAt(TAB_POSTION_ALLDEVICE)!!.setIcon(R.drawable.tab_device_on)
        else
            tabLayout.getTabAt(TAB_POSTION_ALLDEVICE)!!.setIcon(R.drawable.tab_device)

        if (tabLayout.getSelectedTabPosition() == TAB_POSITION_HA)
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
        else
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)

        if (tabLayout.getSelectedTabPosition() == TAB_POSITION_HEALTHCARE)
            tabLayout.getTabAt(TAB_POSITION_HEALTHCARE)!!.setIcon(R.drawable.tab_healthcare_on)
        else
            tabLayout.getTabAt(TAB_POSITION_HEALTHCARE)!!.setIcon(R.drawable.tab_healthcare)

        if (tabLayout.getSelectedTabPosition() == TAB_POSITION_CAMS)
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_on)
        else
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)

        if (tabLayout.getSelectedTabPosition() == TAB_POSITION_EVENTS)
            tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.setIcon(R.drawable.tab_event_on)
        else
            tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.setIcon(R.drawable.tab_event)
    }

    private fun setupTabLayout(v: View) {

        var tabLayout = v.findViewById(R.id.tabs) as TabLayout
        // this build's fragment_main holds no tabs (GspMainFragment adds its own): the five tabs named by the positions above
        for (position in TAB_POSTION_ALLDEVICE..TAB_POSITION_EVENTS) {
            tabLayout.addTab(tabLayout.newTab())
        }
        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview) as TextView

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // While the panel is offline, the blocker covers every tab except events (position
                // 4), which stays usable.
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    if (tabLayout.getSelectedTabPosition() == TAB_POSITION_EVENTS)
                        mOfflineBlocker!!.visibility = View.GONE
                    else
                        mOfflineBlocker!!.visibility = View.VISIBLE
                }

                // mark all events as read when leaving the events tab
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }

                // mCurrentTabPosition still holds the tab being left until this line, so the
                // read-all check above must stay before it. Moving it after would mark events read
                // on entering the events tab instead of on leaving it.
                mCurrentTabPosition = tab.position

                changeTabIcons(tabLayout)

                var fragment: Fragment
                val manager = requireFragmentManager()

                if (tab.position == TAB_POSTION_ALLDEVICE) {
                    fragment = com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_all_device)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    // Every child fragment except MainFragment instances is removed before the new
                    // page is added, so only one tab page sits in fragmentContainer. Each removal
                    // is its own commit, and the other branches follow the same pattern.
                    manager.fragments.filter { it !is MainFragment && it != null }.forEach {
                        manager.beginTransaction().remove(it!!).commit()
                    }
                    manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    // Cleared so the next visit to the automation tab builds a fresh HAFragment.
                    // Only the automation branch keeps and reuses it.
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_HA) {
                    // Reused across visits to the automation tab, including the instance flagged
                    // by switchToStartupPage.
                    if (mHAFragment == null) {
                        mHAFragment = com.garlenex.fourSecure.haTab.HAFragment.newInstance()
                    }
                    //Pass menu reference to fragment
                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton

                    updateToolbarTitle(R.string.v2_hd_automation)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    manager.fragments.filter { it !is MainFragment && it != null }.forEach {
                        manager.beginTransaction().remove(it!!).commit()
                    }
                    manager.beginTransaction().add(R.id.fragmentContainer, mHAFragment ?: return).commit()
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_HEALTHCARE) {
                    fragment = com.garlenex.fourSecure.healthcareTab.HealthCareFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_healthcare)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    manager.fragments.filter { it !is MainFragment && it != null }.forEach {
                        manager.beginTransaction().remove(it!!).commit()
                    }
                    manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_CAMS) {
                    fragment = com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_cam)
                    if (mMenuItemAddButton != null) {
                        // The add button is shown only on the cameras tab.
                        mMenuItemAddButton!!.isVisible = true
                    }
                    manager.fragments.filter { it !is MainFragment && it != null }.forEach {
                        manager.beginTransaction().remove(it!!).commit()
                    }
                    manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_EVENTS) {
                    fragment = com.garlenex.fourSecure.eventTab.EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)
                    if (mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    manager.fragments.filter { it !is MainFragment && it != null }.forEach {
                        manager.beginTransaction().remove(it!!).commit()
                    }
                    manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null
                    // Polling stops and the badge is hidden while the events list is open. Every
                    // other tab restarts polling.
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // Add the initial page by startup index
        var startupIndex = SharedPreferencesHelper(context).getStartupIndex(9)

        var fragment: Fragment
        var manager = requireFragmentManager()
        fragment = if (startupIndex == 10) {
            com.garlenex.fourSecure.healthcareTab.HealthCareFragment.newInstance()
        } else {
            com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment.newInstance()
        }

        if (manager.findFragmentById(R.id.fragmentContainer) == null) {
            manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
        }
    }

    override fun updatePanelNameUI() {

        if (mPanelNameTextView != null) {
            mPanelNameTextView!!.text = GlobalInfo.sPanelName
        }

        val id = when {
            // The title follows the current tab, and an unknown position falls back to all
            // devices.
            mCurrentTabPosition == TAB_POSTION_ALLDEVICE -> R.string.v2_hd_all_device
            mCurrentTabPosition == TAB_POSITION_HA -> R.string.v2_hd_automation
            mCurrentTabPosition == TAB_POSITION_HEALTHCARE -> R.string.v2_hd_healthcare
            mCurrentTabPosition == TAB_POSITION_CAMS -> R.string.v2_hd_cam
            mCurrentTabPosition == TAB_POSITION_EVENTS -> R.string.v2_hd_event
            else -> R.string.v2_hd_all_device
        }

        updateToolbarTitle(id)
    }

    /**
     * Marks every event read with {"type":"all"}. No progress dialog is shown, and the listeners
     * below ignore both success and error.
     */
    internal fun doEventReadAll() {
        val requestJsonObject = JSONObject()
        try {
            requestJsonObject.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(
            HomePortalCommands.EVENT_READ_ALL,
            GlobalInfo.sToken,
            requestJsonObject,
            EventReadAllResponseListener(this, false),
            EventReadAllErrorListener(this, false),
            false,
            null
        )
    }

    private class EventReadAllResponseListener constructor(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {

        }
    }

    private class EventReadAllErrorListener constructor(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private fun doGetUserInfo() {
        sendRESTCommand(
            HomePortalCommands.USER_INFO,
            GlobalInfo.sToken,
            JSONObject(),
            UserInfoResponseListener(this, false),
            UserInfoErrorListener(this, false),
            false,
            null
        )
    }


    private fun doPanelReady() {
        val requestJsonObject = JSONObject()
        // reset_stun is sent only for flavors with isReplaceIPtoDomain. Otherwise the body is an
        // empty object.
        if (FlavorFactory.getFlavorInstance().isReplaceIPtoDomain) {
            requestJsonObject.put("reset_stun", "2")
        }
        sendRESTCommand(
            HomePortalCommands.PANEL_READY,
            GlobalInfo.sToken,
            requestJsonObject,
            PanelReadyResponseListener(this, false),
            PanelReadyErrorListener(this, false),
            false,
            null
        )
    }

    private fun updateUserInfoViews() {
        // The name field shows the login user ID, not the first and last name stored in sUserInfo.
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo.mMailAddress
    }

    /**
     * The listener classes here are nested, not inner, so they hold no reference to this fragment.
     * The fragment arrives as referencedFragment instead.
     */
    private class UserInfoResponseListener constructor(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // If this check fails, nothing in the drawer changes.
            var isSuccessful = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val mainFragment = referencedFragment as GXMainFragment

            if (isSuccessful) {
                var avatar: String = ""
                try {
                    var data = responseJsonObject.getJSONObject("data")
                    // The stored name is the first and last name joined by a single space. If any
                    // field is missing, the JSONException skips this assignment, so sUserInfo
                    // keeps its previous value and the views below still refresh from it.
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

                // The avatar is cropped to a circle at 60×60. The placeholder shows while loading
                // and again if the load fails.
                mainFragment.updateUserInfoViews()
                Picasso.with(mainFragment.context)
                    .load(if (avatar.isBlank()) null else avatar)
                    .placeholder(R.drawable.icon_group_no_pic)
                    .error(R.drawable.icon_group_no_pic)
                    .transform(CircleTransform())
                    .resize(60, 60)
                    .into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener constructor(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_INFO) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyResponseListener constructor(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
        }
    }

    private class PanelReadyErrorListener constructor(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Registered in onCreateView. An expired token logs the user out.
     */
    override fun onTokenExpired() {
        UIHelper.logout(getActivity() as SingleFragmentActivity, null)
    }

    /**
     * Handling order: nothing happens once the activity is finishing, and an open right drawer is
     * closed first. After that, back either leaves an automation inner page or asks before
     * finishing the activity.
     */
    override fun onBackKeyPressed() {

        val activity = getActivity() as SingleFragmentActivity

        if (activity.isFinishing()) {
            return
        }

        if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            activity.mDrawerLayout.closeDrawer(GravityCompat.END)
        } else if (!isShowHAInnerFragments()) {
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle("")
            alertDialogBuilder.setMessage(R.string.v2_mg_confirm_quit)
            alertDialogBuilder.setPositiveButton(
                R.string.v2_yes,
                DialogInterface.OnClickListener { _, _ -> activity.finish() }
            )
            val dialog = alertDialogBuilder.create()
            // Besides being shown, the dialog is registered in the activity's mDialogs list.
            activity.mDialogs.add(dialog)
            dialog.show()
        } else {
            backOnToolBarPressed()
        }
    }

    companion object {
        fun newInstance(): com.garlenex.fourSecure.mainfragment.MainFragment {
            return com.garlenex.fourSecure.mainfragment.GXMainFragment()
        }
    }
}
