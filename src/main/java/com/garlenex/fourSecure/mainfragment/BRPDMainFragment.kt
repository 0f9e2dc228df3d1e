package com.garlenex.fourSecure.mainfragment

import android.os.Bundle
import android.support.design.widget.NavigationView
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
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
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

class BRPDMainFragment : MainFragment() {
    private var mRoot: View? = null
    private var mUserAvatarImageView: ImageView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mPanelNameTextView: TextView? = null
    private var mPanelIconImageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main_brpd, container, false)
        init()
        return mRoot
    }

    override fun onResume() {
        super.onResume()
        addUniqueTokenExpirationListener(this)
        updatePanelNameUI()
    }

    override fun onPause() {
        super.onPause()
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
        updateToolbarTitle(R.string.v2_hd_event)
        setupDrawer()

        val manager = requireFragmentManager()
        val fragment = EventsFragment.newInstance()
        if (manager.findFragmentById(R.id.fragmentContainer) == null) {
            manager.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit()
        }
        doGetUserInfo()
        setHasOptionsMenu(true)

        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = ${unreadCount!!}")
                try {
                    // Parsed only to check the value; the result is not used
                    unreadCount.toInt()
                } catch (e: Exception) {}
            }

            override fun onDataUpdatedFailed() {}
        }
        EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    private fun setupDrawer(): Unit {
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)

        val navView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)
        mUserAvatarImageView = navView.findViewById(R.id.avatar_imageView)
        mNameTextView = navView.findViewById(R.id.name_text_view)
        mPhoneTextView = navView.findViewById(R.id.phone_text_view)
        mEmailTextView = navView.findViewById(R.id.email_text_view)

        val privateGroup = navView.findViewById<View>(R.id.private_group)
        privateGroup.visibility = View.GONE

        val privateSetting = navView.findViewById<View>(R.id.private_setting)
        privateSetting.visibility = View.GONE

        val videoSetting = navView.findViewById<View>(R.id.video_setting)
        videoSetting!!.visibility = View.GONE

        val chimeSetting = navView.findViewById<View>(R.id.chime_setting)
        chimeSetting!!.visibility = View.GONE

        val flavorInstance = FlavorFactory.getFlavorInstance()
        if (flavorInstance.isEnableSingleAccountMultiplePanels()) {
            val header = navView.findViewById<View>(R.id.header)
            header.visibility = View.GONE

            val headerSeparator = navView.findViewById<View>(R.id.header_separator)
            headerSeparator.visibility = View.GONE

            val logoutBottomBlock = navView.findViewById<View>(R.id.logout_bottom_block)
            logoutBottomBlock.visibility = View.VISIBLE
            logoutBottomBlock.setOnClickListener {
                UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity,
                        { doEventReadAll() })
            }

            val accountListBlock = navView.findViewById<View>(R.id.account_list)

            if (GlobalInfo.sIsMasterUser) {
                accountListBlock.visibility = View.VISIBLE
            }

            accountListBlock.setOnClickListener { startNewActivity(false, AccountListActivity.newIntent(context)) }
            val accountListIconImageView = accountListBlock.findViewById<ImageView>(R.id.icon_image_view)
            accountListIconImageView.setImageResource(R.drawable.icon_user_info)
            val accountListTextView = accountListBlock.findViewById<TextView>(R.id.text_view)
            accountListTextView.text = getString(R.string.v2_account_list)
        } else {
            val userInfoBlock = navView.findViewById<View>(R.id.user_info)
            userInfoBlock.visibility = View.VISIBLE
            val iconImageView = userInfoBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView = userInfoBlock.findViewById<TextView>(R.id.text_view)
            iconImageView.setImageResource(R.drawable.icon_user_info)
            textView.setText(R.string.v2_info_user)
            userInfoBlock.setOnClickListener {
                startNewActivity(false, UserInfoActivity.newIntent(context))
            }
        }

        val notificationSetting = navView.findViewById<View>(R.id.notification_setting)
        val notificationIconImageView = notificationSetting.findViewById<ImageView>(R.id.icon_image_view)
        val notificationTextView = notificationSetting.findViewById<TextView>(R.id.text_view)
        notificationIconImageView.setImageResource(R.drawable.icon_about_2)
        notificationTextView.setText(R.string.v2_hd_notification)

        val startupBlock = navView.findViewById<View>(R.id.startup)
        startupBlock.visibility = View.GONE

        val aboutBlock = navView.findViewById<View>(R.id.about)
        val aboutBlockIcon = aboutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val aboutBlockText = aboutBlock.findViewById<TextView>(R.id.text_view)
        aboutBlockIcon.setImageResource(R.drawable.icon_about)
        aboutBlockText.setText(R.string.v2_about)

        val logoutBlock = navView.findViewById<View>(R.id.logout)
        logoutBlock.visibility = View.GONE

        val flavorAtSettings = FlavorFactory.getFlavorInstance()
        if (flavorAtSettings.isShowPanelNameAtSettings()) {
            val panelManagementBlock = navView.findViewById<View>(R.id.header_panel_management)
            panelManagementBlock.visibility = View.VISIBLE

            mPanelIconImageView = navView.findViewById<ImageView>(R.id.panel_icon_image_view)
            mPanelIconImageView!!.setImageResource(getDefaultPanelIconResId())

            mPanelNameTextView = navView.findViewById<TextView>(R.id.panel_name_text_view)

            val switchPanelImageView = navView.findViewById<ImageView>(R.id.switch_panel_image_view)
            switchPanelImageView.setOnClickListener { startNewActivity(false, PanelSelectionActivity.newIntent(context)) }

            val flavorForPanels = FlavorFactory.getFlavorInstance()
            if (flavorForPanels.isEnableSingleAccountMultiplePanels()) {
                switchPanelImageView.visibility = View.VISIBLE
            }
        }

            notificationSetting.setOnClickListener {
                startNewActivity(false, NotificationActivity.newIntent(context))
            }
        val codeBlock = navView.findViewById<View>(R.id.code)
        codeBlock.visibility = View.GONE
        val bypassBlock = navView.findViewById<View>(R.id.device_bypass)
        bypassBlock.visibility = View.GONE
        val brpdBlock = navView.findViewById<View>(R.id.brpd)
        val brpdBlockIcon = brpdBlock.findViewById<ImageView>(R.id.icon_image_view)
        val brpdBlockText = brpdBlock.findViewById<TextView>(R.id.text_view)
        brpdBlockIcon.setImageResource(R.drawable.icon_bluetooth)
        brpdBlockText.text = getString(R.string.v2_de_type_brpd)
        brpdBlock.visibility = View.VISIBLE
        brpdBlock.setOnClickListener {
            startNewActivity(false, BRPDActivity.newIntent(context))
        }
        val reportingBlock = navView.findViewById<View>(R.id.reporting)
        val reportingBlockIcon = reportingBlock.findViewById<ImageView>(R.id.icon_image_view)
        val reportingBlockText = reportingBlock.findViewById<TextView>(R.id.text_view)
        reportingBlockIcon.setImageResource(R.drawable.icon_reporting)
        reportingBlockText.text = getString(R.string.v2_setting_reporting)

        val flavorForReporting = FlavorFactory.getFlavorInstance()
        if (flavorForReporting.isShowReportingSetting()) {
            reportingBlock.visibility = View.VISIBLE
        } else {
            reportingBlock.visibility = View.GONE
        }

        reportingBlock.setOnClickListener {
            startNewActivity(false, ReportingActivity.newIntent(context))
        }

        aboutBlock.setOnClickListener {
            startNewActivity(false, AboutActivity.newIntent(context))
        }


        val logoutImageView = navView.findViewById<ImageView>(R.id.logout_img)
        logoutImageView.setOnClickListener {
            UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity,
                    { doEventReadAll() })
        }
    }

    override fun updatePanelNameUI() {
        val flavorInstance = FlavorFactory.getFlavorInstance()
        if (flavorInstance.isEnableSingleAccountMultiplePanels()) {
            mPanelNameTextView?.text = GlobalInfo.sPanelName
        }
        updateToolbarTitle(R.string.v2_hd_event)
    }

    internal fun doEventReadAll() {
        val data = JSONObject()
        try {
            data.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, data,
                EventReadAllResponseListener(this, false),
                EventReadAllErrorListener(this, false),
                false, null)
    }

    private fun doGetUserInfo() {
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, JSONObject(),
                UserInfoResponseListener(this, false),
                UserInfoErrorListener(this, false),
                false, null)
    }


    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo!!.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo!!.mMailAddress
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    override fun onBackKeyPressed() {
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.END)
        } else {
            val activity = activity as SingleFragmentActivity
            if (activity != null && !activity.isFinishing) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_quit)

                builder.setPositiveButton(R.string.v2_yes) { _, _ ->
                    val localActivity = getActivity() as SingleFragmentActivity
                    if (localActivity != null && !localActivity.isFinishing) {
                        UIHelper.logout( localActivity, null)
                    }
                }
                val alertDialog = builder.create()
                activity.mDialogs.add(alertDialog)
                alertDialog.show()
            }
        }
    }

    private class EventReadAllResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
            VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {}
    }

    private class EventReadAllErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
            VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {}
    }

    private class UserInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
            VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
            val isResponseValid = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
            val mainFragment = referencedFragment as BRPDMainFragment
            if (isResponseValid) {
                var avatarUrl = ""
                try {
                    val data = response.getJSONObject("data")
                    GlobalInfo.sUserInfo = UserInfo(data.getString("id"),
                            data.getString("dealer_id"),
                            data.getString("mail_address"),
                            data.getString("mobile_phone"),
                            data.getString("first_name") + " " + data.getString("last_name"),
                            data.getInt("date_format"))
                    avatarUrl = data.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    avatarUrl = ""
                }

                mainFragment.updateUserInfoViews()
                Picasso.with(mainFragment.context)
                        .load(if (avatarUrl.isEmpty()) null else avatarUrl)
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
            VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {

        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {}
    }

    companion object {

        fun newInstance(): BRPDMainFragment {
            return BRPDMainFragment()
        }
    }
}
