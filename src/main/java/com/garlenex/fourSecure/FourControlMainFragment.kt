/*
 * Hosts a two-tab control screen and swaps each tab's content fragment into a shared container,
 * while also filling a right-side navigation drawer with the signed-in user's details. Startup
 * runs through init: it builds the tabs and drawer, sends the user-info and panel-ready requests,
 * then registers a listener on PanelOnlineCenter and starts polling so an offline blocker follows
 * the panel's online state. Tab selection, the toolbar title and the add-button menu item all
 * change together, and mHAFragment records whether automation content is shown. The back key
 * closes the drawer, pops an inner automation screen, or asks whether to quit, in that order.
 */
package com.garlenex.fourSecure

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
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
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.favoritesTab.FavoritesFragment
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

class FourControlMainFragment : MainFragment() {
    /**
     * Tab indices compared against TabLayout positions; automation is index 0, which is the tab
     * whose content setupTabLayout adds at startup.
     */
    private val TAB_POSITION_FAVORITE = 1
    private var TAB_POSITION_HA = 0
    /**
     * Indicator height used while online; handlePanelOnlineStatus sets it to 0 while offline so no
     * tab looks selected.
     */
    private val TAB_INDICATOR_HEIGHT: Int = 5

    private lateinit var mRoot: View
    private lateinit var mDrawerLayout: DrawerLayout
    /**
     * Starts at 0 to match the automation content added at startup, and changes only when a tab is
     * selected while the panel is online.
     */
    private var mCurrentTabPosition: Int = 0
    private lateinit var mOfflineBlocker: View
    /**
     * Non-null while automation content is shown and null after the favorites tab is chosen;
     * isShowHAInnerFragments and backOnToolBarPressed read it.
     */
    private var mHAFragment: HAFragment? = null
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    /**
     * Null until onCreateOptionsMenu runs, so every use goes through a null check; tab switches
     * and back navigation hide it.
     */
    private var mMenuItemAddButton: MenuItem? = null


    /**
     * mRoot must be assigned before init, because init and setupTabLayout look up views through
     * it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRoot = inflater.inflate(R.layout.fragment_main_control, container, false)
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)


        val tabLayout = mRoot.findViewById(R.id.tabs) as TabLayout
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)



        // Registers this fragment for token expiry, which reaches onTokenExpired and logs the user
        // out.
        addUniqueTokenExpirationListener(this)
        init()
        return mRoot
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        // Kept so that tab handlers, the automation fragment and back navigation can show or hide
        // the item later.
        mMenuItemAddButton = menu.findItem(R.id.add_button)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        var handled: Boolean = false
        // open_drawer opens the drawer on the END edge; every other item id is left to the
        // superclass.
        when (item.getItemId()) {
            R.id.open_drawer -> {
                mDrawerLayout.openDrawer(Gravity.END)
                handled = true
            }
            else -> {
                handled = super.onOptionsItemSelected(item)
            }
        }
        return handled
    }

    /**
     * Does nothing when the activity's back stack is empty; otherwise pops one entry and returns
     * the screen to the automation tab's plain state: no inner navigation, add button hidden,
     * automation title.
     */
    private fun backOnToolBarPressed() {
        val _activity = requireActivity()
        val fragmentManager = _activity.supportFragmentManager
        val count = fragmentManager.backStackEntryCount

        if (count > 0) {
            fragmentManager.popBackStack()

            mHAFragment?.mIsVisitingInnerFragments = false

            mMenuItemAddButton?.setVisible(false)

            updateToolbarTitle(R.string.v2_hd_automation)
        }

    }

    /**
     * setupDrawer must run before doGetUserInfo, because the user-info response writes into the
     * lateinit drawer views that setupDrawer assigns.
     */
    private fun init() {
        setupTabLayout(mRoot)
        updateToolbarTitle(R.string.v2_hd_security)
        setupDrawer()

        doGetUserInfo()
        doPanelReady()

        // Without this call onCreateOptionsMenu is never invoked, and mMenuItemAddButton stays
        // null.
        setHasOptionsMenu(true);

        mPanelOnlineListener = (object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            // On a failed update the blocker is refreshed only when the base_url resource contains
            // "v2"; otherwise the last shown state stays as it is.
            override fun onDataUpdatedFailed() {
                if(UIHelper.getResString(R.string.base_url).contains("v2"))
                    handlePanelOnlineStatus()
            }
        })

        if (mPanelOnlineListener != null) {
            // Asks for one update right away so the blocker is correct before the first periodic
            // poll.
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }
    }

    /**
     * Example: if isOnline is false, the indicator height becomes 0 and the blocker becomes
     * VISIBLE over the content. Tab icons are not touched here.
     */
    private fun handlePanelOnlineStatus() {
        if (PanelOnlineCenter.getInstace().isOnline) {
            val tabLayout = mRoot.findViewById(R.id.tabs) as TabLayout
            mOfflineBlocker?.setVisibility(View.GONE)
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot.findViewById(R.id.tabs) as TabLayout
            tabLayout.setSelectedTabIndicatorHeight(0)
            mOfflineBlocker?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Both the drawer and the navigation view come from the activity's layout, so requireActivity
     * throws if the fragment is not attached.
     */
    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)

        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)
        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        // Seven drawer entries are hidden; only the notification, about and logout rows remain
        // visible.
        val videoSetting = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        videoSetting.setVisibility(View.GONE)
        val chimeSetting = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        chimeSetting.setVisibility(View.GONE)
        val privateGroup = navigationView.findViewById<LinearLayout>(R.id.private_group)
        privateGroup.setVisibility(View.GONE)
        val privateSetting = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        privateSetting.setVisibility(View.GONE)
        val code = navigationView.findViewById<LinearLayout>(R.id.code)
        code.setVisibility(View.GONE)
        val startup = navigationView.findViewById<LinearLayout>(R.id.startup)
        startup.setVisibility(View.GONE)
        val userInfo = navigationView.findViewById<LinearLayout>(R.id.user_info)
        userInfo.setVisibility(View.GONE)

        // Each row reuses the ids icon_image_view and text_view, so the icon and text are looked
        // up inside that row rather than in the whole navigation view.
        val notification = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        val notificationImage = notification.findViewById<ImageView>(R.id.icon_image_view)
        val notificationText = notification.findViewById<TextView>(R.id.text_view)
        notificationImage.setImageResource(R.drawable.icon_about_2)
        notificationText.setText(R.string.v2_hd_notification)

        val about = navigationView.findViewById<LinearLayout>(R.id.about)
        val aboutImage = about.findViewById<ImageView>(R.id.icon_image_view)
        val aboutText = about.findViewById<TextView>(R.id.text_view)
        aboutImage.setImageResource(R.drawable.icon_about)
        aboutText.setText(R.string.v2_about)

        val logout = navigationView.findViewById<LinearLayout>(R.id.logout)
        val logoutImage = logout.findViewById<ImageView>(R.id.icon_image_view)
        val logoutText = logout.findViewById<TextView>(R.id.text_view)
        logoutImage.setImageResource(R.drawable.icon_logout)
        logoutText.setText(R.string.v2_logout)

        about.setOnClickListener {
            startNewActivity(false, AboutActivity.newIntent(context))
        }

        // Logout casts the activity to SingleFragmentActivity, so this drawer only works inside
        // that activity type.
        logout.setOnClickListener {
            UIHelper.logout(activity as SingleFragmentActivity, null)
        }

        notification.setOnClickListener {
            startNewActivity(false, NotificationActivity.newIntent(context))
        }

    }

    /**
     * True only when the automation tab is current and its fragment reports that it is showing an
     * inner screen; onBackKeyPressed uses this to choose between popping a screen and offering to
     * quit.
     */
    override fun isShowHAInnerFragments(): Boolean {
        if (mCurrentTabPosition == TAB_POSITION_HA) {
            if (mHAFragment != null && mHAFragment!!.mIsVisitingInnerFragments) {
                return true
            }
        }

        return false
    }

    /**
     * The first block is overwritten by the branch that follows. Example: online with position 1
     * selected, the automation tab gets tab_automation and favorites gets tab_favorite_on;
     * offline, both tabs get their offline icons whatever is selected.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
        }

        if (PanelOnlineCenter.getInstace().isOnline) {
            if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }


            if (tabLayout.selectedTabPosition == TAB_POSITION_FAVORITE) {
                tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite)
            }
        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite_offline)
        }
    }

    /**
     * The listener covers only later selections, so the starting automation content is added
     * directly at the end of this method.
     */
    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById(R.id.tabs) as TabLayout

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // While offline the selection is ignored, so mCurrentTabPosition, the icons and
                // the content keep their previous state, even though TabLayout has already moved
                // its selection.
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    return
                }

                mCurrentTabPosition = tab.position

                changeTabIcons(tabLayout)

                if (tab.position == TAB_POSITION_HA) {
                    // A new automation fragment is built on every selection and given the
                    // add-button item so it can control that item itself.
                    mHAFragment = HAFragment.newInstance()
                    mHAFragment?.mRoomMenuItem = mMenuItemAddButton

                    updateToolbarTitle(R.string.v2_hd_automation)
                    if(mMenuItemAddButton != null)
                        mMenuItemAddButton!!.setVisible(false)

                    val manager = requireFragmentManager()
                    val fraglist = manager.fragments
                    // Copies the fragment list so the loop walks a fixed snapshot. Every fragment
                    // except this host is removed, each in its own transaction, which drops the
                    // previous tab content and any inner screens.
                    val removeList = List(fraglist.size, { pos -> fraglist[pos] })

                    removeList.iterator().forEach {
                        if (it != null && it !is FourControlMainFragment)
                            manager.beginTransaction().remove(it).commit()
                    }

                    // The elvis only satisfies the mutable property's type; the value was assigned
                    // a few lines above.
                    manager.beginTransaction()
                            .add(R.id.fragmentContainer, mHAFragment ?: return)
                            .commit()

                } else if (tab.position == TAB_POSITION_FAVORITE) {
                    // Favorites content is not kept in a field; a new instance replaces the old
                    // one on each selection.
                    val favoriteFragment = FavoritesFragment.newInstance()

                    updateToolbarTitle(R.string.v2_hd_favorite)
                    if(mMenuItemAddButton != null)
                        mMenuItemAddButton!!.setVisible(false)

                    val manager = requireFragmentManager()
                    val fraglist = manager.fragments
                    val removeList = List(fraglist.size, { pos -> fraglist[pos] })

                    removeList.iterator().forEach {
                        if (it != null && it !is FourControlMainFragment)
                            manager.beginTransaction().remove(it).commit()
                    }

                    manager.beginTransaction()
                            .add(R.id.fragmentContainer, favoriteFragment)
                            .commit()

                    // Cleared so isShowHAInnerFragments returns false and the back key offers to
                    // quit while favorites are shown.
                    mHAFragment = null

                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })
        mHAFragment = HAFragment.newInstance()
        // When fragmentManager is null, no starting content is added.
        val manager = fragmentManager
        manager?.beginTransaction()
                ?.add(R.id.fragmentContainer, mHAFragment ?: return)
                ?.commit()
    }

    /**
     * Casts the activity to AppCompatActivity; if it has no support action bar, the title is left
     * unchanged.
     */
    override protected fun updateToolbarTitle(titleResID: Int) {
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.setTitle(titleResID)
    }

    companion object {
        fun newInstance(): FourControlMainFragment {
            return FourControlMainFragment()
        }
    }

    /**
     * Sends USER_INFO with the stored token and an empty JSON body; the false flags passed to both
     * listeners mean no progress dialog is shown.
     */
    private fun doGetUserInfo() {
        sendRESTCommand(
                HomePortalCommands.USER_INFO,
                GlobalInfo.sToken, JSONObject(),
                UserInfoResponseListener(this, false),
                UserInfoErrorListener(this, false), false, null)
    }

    /**
     * On a response the server accepts, the data object is stored in GlobalInfo.sUserInfo. The
     * display name joins first_name and last_name with one space, so "A" and "B" become "A B".
     */
    private class UserInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isResponseOK = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // The cast holds because doGetUserInfo builds this listener only with this fragment.
            val fragment = referencedFragment as FourControlMainFragment

            if (isResponseOK) {
                val jsonData: JSONObject
                var avatar = ""
                try {
                    jsonData = responseJsonObject.getJSONObject("data")
                    GlobalInfo.sUserInfo = UserInfo(jsonData.getString("id"),
                            jsonData.getString("dealer_id"),
                            jsonData.getString("mail_address"),
                            jsonData.getString("mobile_phone"),
                            jsonData.getString("first_name") + " " + jsonData.getString("last_name"),
                            jsonData.getInt("date_format"))

                    // The avatar is read last, so any missing key earlier skips it and leaves it
                    // blank; the exception is logged and the views are still refreshed.
                    avatar = jsonData.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                fragment.updateUserInfoViews()

                // A blank avatar is passed as null, so Picasso shows the no-picture drawable. Any
                // other avatar is loaded, cropped to a circle by CircleTransform and resized to 60
                // by 60.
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

    /**
     * Adds no handling of its own for a failed user-info request.
     */
    private class UserInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Same request shape as doGetUserInfo, but both listeners below are empty, so this fragment
     * does nothing with the reply.
     */
    private fun doPanelReady() {
        sendRESTCommand(
                HomePortalCommands.PANEL_READY,
                GlobalInfo.sToken, JSONObject(),
                PanelReadyResponseListener(this, false),
                PanelReadyErrorListener(this, false), false, null)
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * The name view shows GlobalInfo.sUserID, while the phone and email come from sUserInfo, which
     * the response listener has just set.
     */
    private fun updateUserInfoViews() {
        mNameTextView.setText(GlobalInfo.sUserID)
        mPhoneTextView.setText(GlobalInfo.sUserInfo!!.mMobilePhone)
        mEmailTextView.setText(GlobalInfo.sUserInfo!!.mMailAddress)
    }

    /**
     * Reached through the listener registered in onCreateView; it follows the same logout path as
     * the drawer's logout row.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Does nothing if the activity is finishing. Otherwise an open drawer is closed first, then an
     * inner automation screen is popped, and only when neither applies is the quit prompt shown.
     */
    override fun onBackKeyPressed() {
        val _activity = activity as SingleFragmentActivity
        if (!_activity.isFinishing) {
            if (_activity.mDrawerLayout.isDrawerOpen(Gravity.END)) {
                _activity.mDrawerLayout.closeDrawer(Gravity.END)
            } else {
                if (!isShowHAInnerFragments()) {
                    val alertDialogBuilder = AlertDialog.Builder(_activity)
                    alertDialogBuilder.setTitle("")

                    alertDialogBuilder.setMessage(R.string.v2_mg_confirm_quit)
                    alertDialogBuilder.setPositiveButton(R.string.v2_yes, { _, _ -> _activity.finish() })
                    val alert_dialog = alertDialogBuilder.create()
                    // The dialog is added to the activity's mDialogs list before it is shown.
                    _activity.mDialogs.add(alert_dialog)
                    alert_dialog.show()
                } else {
                    backOnToolBarPressed()
                }
            }
        }
    }
}
